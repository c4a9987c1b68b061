/*
 * Tests the property checks in ConfigUtils using small Properties objects built from key/value
 * pairs. File-mode and memory-mode filtering are tested for the keys they keep and the keys they
 * require. The crypto check is tested for refusing keys it has no validator for, and the lifetime
 * bound is tested too. Each validator is tested at its last good value and at its first bad one.
 */
package com.huawei.kmc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.Properties;

/**
 * The configuration rules that initialization rests on.
 */
class ConfigUtilsTest {
    /**
     * Reads the arguments as alternating key and value; an odd count makes keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Properties props(String... keyValues) {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    @Test
    void fileModeDropsUnknownKeysAndNeedsBothPaths() throws AppException {
        Properties filtered = ConfigUtils.checkIntegrityAndFilterProp(props("primary_key_store_file", "/tmp/a.ksf",
            "standby_key_store_file", "/tmp/b.ksf", "domain_count", "4", "work_key_iter", "2", "color", "blue"));
        // Four known keys remain, so the unknown color key is the one dropped.
        assertEquals(4, filtered.size());
        assertFalse(filtered.containsKey("color"));

        AppException e = assertThrows(AppException.class, () -> ConfigUtils.checkIntegrityAndFilterProp(
            props("primary_key_store_file", "/tmp/a.ksf", "domain_count", "4")));
        // The error must name the missing standby path key.
        assertTrue(e.getMessage().contains("standby_key_store_file"));
        assertThrows(AppException.class, () -> ConfigUtils.checkIntegrityAndFilterProp(new Properties()));
    }

    @Test
    void memoryModeNeedsOnlyDomainCount() throws AppException {
        Properties filtered = ConfigUtils.checkMemoryAndFilterProp(props("domain_count", "2",
            "primary_key_store_file", "/tmp/a.ksf", "color", "blue"));
        // Two of the three keys remain after filtering; a set without domain_count is refused
        // below.
        assertEquals(2, filtered.size());
        ConfigUtils.checkMemoryCryptoProps(filtered);
        assertThrows(AppException.class, () -> ConfigUtils.checkMemoryAndFilterProp(props("work_key_iter", "2")));
    }

    @Test
    void cryptoPropsRefuseKeysWithoutValidator() {
        assertThrows(AppException.class, () -> ConfigUtils.checkCryptoProps(props("color", "blue")));
    }

    @Test
    void lifetimeDaysWithinZeroTo180() throws AppException {
        // Both ends of 0 to 180 pass, and one step past either end throws.
        assertTrue(ConfigUtils.checkLifetimeDays(0));
        assertTrue(ConfigUtils.checkLifetimeDays(180));
        assertThrows(AppException.class, () -> ConfigUtils.checkLifetimeDays(-1));
        assertThrows(AppException.class, () -> ConfigUtils.checkLifetimeDays(181));
    }

    /**
     * Each row gives a key, the boundary value it must accept and the nearest value it must
     * refuse. For example, domain_count accepts 1024 and refuses 1025, and root_key_iter refuses
     * 2147483648 because that overflows an int.
     */
    @ParameterizedTest
    @CsvSource({
        "domain_count, 1024, 1025",
        "domain_count, 1, 0",
        "primary_key_store_file, /tmp/a.ksf, ''",
        "auto_update_mk_enabled, false, TRUE",
        "crypt_component_role, 1, 2",
        "crypt_symmetric_algorithm, AES128_GCM, DES",
        "crypt_hamc_algorithm, HMAC_SHA512, HMAC_MD5",
        "inner_crypt_symmetric_algorithm, AES256_GCM, AES256_CBC",
        "inner_crypt_hash_algorithm, HASH_SHA256, HASH_MD5",
        "inner_crypt_hmac_algorithm, HMAC_SHA256, HMAC_SHA1",
        "inner_crypt_kdf_algorithm, PBKDF2_HMAC_SHA512, SCRYPT",
        "crypt_process_perms, 0640, 0680",
        "crypt_proc_sem_key, 1111, 1110",
        "work_key_iter, 1, 0",
        "root_key_iter, 2147483647, 2147483648",
        "enableHw, 1, 2"
    })
    void eachValidatorAcceptsTheEdgeAndRefusesPastIt(String key, String good, String bad) throws AppException {
        ConfigUtils.checkCryptoProps(props(key, good));
        AppException e = assertThrows(AppException.class, () -> ConfigUtils.checkCryptoProps(props(key, bad)));
        // The failure message must name the offending key, and the message also serves as the
        // assertion's own failure text.
        assertTrue(e.getMessage().contains(key), e.getMessage());
    }
}
