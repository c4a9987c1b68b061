/*
 * Exercises random key generation, registration of caller-supplied keys, key reads, HMAC and
 * password protection. Each test gets a fresh keystore pair in its own temp dir, opened before the
 * test and finalized after it, so keys registered or rotated in one test never reach another.
 */
package com.huawei.kmc.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.KdfAlgForPwd;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

/**
 * Generated and registered keys, key reads, HMAC and password protection through CryptoAPIEx.
 */
class KeyAndHmacTest {
    private static final byte[] TEXT = "plain text".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private CryptoAPIEx api;

    @BeforeEach
    void open() throws Exception {
        api = TestConfig.open(dir);
    }

    @AfterEach
    void close() throws AppException {
        api.finalized();
    }

    @Test
    void generatesRandomKeysInBase64OrRaw() throws AppException {
        // Returns the Base64 text of 24 random bytes; the no-argument byte form gives 32 bytes,
        // and a length of 0 fails.
        byte[] encoded = api.genSecBase64Key(24);
        assertEquals(24, Base64.getDecoder().decode(encoded).length);
        assertEquals(32, api.genSecByteKey().length);
        assertFalse(Arrays.equals(api.genSecByteKey(16), api.genSecByteKey(16)));
        assertThrows(AppException.class, () -> api.genSecByteKey(0));
    }

    @Test
    void registeredKeysBecomeActiveAndReadBack() throws AppException {
        byte[] raw = api.genSecByteKey(32);
        // Registering id 5 in domain 1 from Base64 makes it the active key, readable raw or
        // re-encoded, and the newest key info reports type 1.
        api.registerKey(1, 5, Base64.getEncoder().encode(raw));
        assertArrayEquals(raw, api.getActiveKey(1));
        assertEquals(Base64.getEncoder().encodeToString(raw), api.getActiveEncodeKey(1));
        assertArrayEquals(raw, api.getKeyByID(1, 5));
        assertEquals(Base64.getEncoder().encodeToString(raw), api.getEncodeKeyByID(1, 5));
        assertEquals(1, api.getMkInfo(api.getMkCount() - 1).getKeyType());
        assertArrayEquals(TEXT, api.decrypt(1, api.encrypt(1, TEXT)));

        byte[] other = {1, 2, 3, 4, 5, 6, 7, 8};
        // With no id given the next one is taken: the highest was 5, so the new key gets 6 and
        // becomes active. An eight-byte key is accepted.
        api.registerByteKey(1, other);
        assertEquals(6, api.getMaxMkID(1));
        assertArrayEquals(other, api.getActiveKey(1));
        api.registerByteKey(2, 9, other);
        assertArrayEquals(other, api.getKeyByID(2, 9));
    }

    @Test
    void registerAndReadRefuseBadDomainsIdsAndKeys() {
        byte[] key = {1, 2, 3};
        // Refused: domain 0, id 1 which domain 1 already holds from initialization, domain 4
        // beyond the four configured, text that is not Base64, an id never created, and an
        // out-of-range domain for reading.
        assertThrows(AppException.class, () -> api.registerByteKey(0, 3, key));
        assertThrows(AppException.class, () -> api.registerByteKey(1, 1, key));
        assertThrows(AppException.class, () -> api.registerByteKey(4, 3, key));
        assertThrows(AppException.class, () -> api.registerKey(1, 3, "not base64!".getBytes(StandardCharsets.UTF_8)));
        assertThrows(AppException.class, () -> api.getKeyByID(1, 7));
        assertThrows(AppException.class, () -> api.getActiveKey(4));
    }

    @Test
    void hmacVerifiesTheRightDataAfterRotation() throws AppException {
        // hmac uses the active key: the same input gives the same 32 bytes until a rotation
        // changes them.
        byte[] mac = api.hmac(0, TEXT);
        assertEquals(32, mac.length);
        assertArrayEquals(mac, api.hmac(0, TEXT));
        byte[] macV2 = api.hmacV2(0, TEXT);
        assertTrue(api.hmacVerify(0, TEXT, macV2));
        assertFalse(api.hmacVerify(0, "changed".getBytes(StandardCharsets.UTF_8), macV2));
        api.activeNewKey(0);
        assertFalse(Arrays.equals(mac, api.hmac(0, TEXT)));
        // A hmacV2 value still verifies after rotation, so verification does not depend on which
        // key is active.
        assertTrue(api.hmacVerify(0, TEXT, macV2));

        // A malformed MAC or a wrong domain throws instead of returning false.
        assertThrows(AppException.class, () -> api.hmacVerify(0, TEXT, new byte[] {2, 0, 0}));
        assertThrows(AppException.class, () -> api.hmacVerify(1, TEXT, macV2));
    }

    @Test
    void protectedPasswordsVerifyOnlyTheRightPassword() throws AppException {
        byte[] pwd = "Secret#1".getBytes(StandardCharsets.UTF_8);
        // Both PBKDF2 variants are run at 1000 iterations; verifyPwdEx takes no algorithm and
        // works from the protected bytes alone.
        for (KdfAlgForPwd alg : new KdfAlgForPwd[] {KdfAlgForPwd.PWD_PBKDF2_HMAC_SHA256, KdfAlgForPwd.PWD_PBKDF2_HMAC_SHA512}) {
            byte[] protectedPwd = api.protectPwdEx(alg, 1000, pwd);
            assertTrue(api.verifyPwdEx(pwd, protectedPwd));
            assertFalse(api.verifyPwdEx("Secret#2".getBytes(StandardCharsets.UTF_8), protectedPwd));
        }
        // An unknown algorithm, zero iterations and bytes that are not a protected password are
        // all refused.
        assertThrows(AppException.class, () -> api.protectPwdEx(KdfAlgForPwd.PWD_UNKNOWN_ALGORITHM, 1000, pwd));
        assertThrows(AppException.class, () -> api.protectPwdEx(KdfAlgForPwd.PWD_PBKDF2_HMAC_SHA256, 0, pwd));
        assertThrows(AppException.class, () -> api.verifyPwdEx(pwd, "AAAA".getBytes(StandardCharsets.UTF_8)));
    }
}
