/*
 * Runs CryptoAPIEx against real keystore files in a JUnit temporary folder, opened through
 * TestConfig. The tests cover recovery from a damaged primary file and loading a keystore from
 * bytes without writing to disk. They also cover lifetime-driven key rotation, domain checks on
 * decrypt, re-encryption onto the active key, and listing and removing master keys. Several tests
 * finalize and then reopen the same folder to check what was saved.
 */
package com.huawei.kmc.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.KmcMkInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Keystore files and bytes, encryption, rotation and inventory through CryptoAPIEx.
 */
class CryptoAPIExTest {
    private static final byte[] TEXT = "plain text".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private static void damage(Path file) throws Exception {
        byte[] bytes = Files.readAllBytes(file);
        // Flipping the low bit of the middle byte corrupts the file without changing its length.
        bytes[bytes.length / 2] ^= 1;
        Files.write(file, bytes);
    }

    @Test
    void standbyTakesOverFromDamagedPrimaryAndBothDamagedAreRefused() throws Exception {
        CryptoAPIEx api = TestConfig.open(dir);
        byte[] cipher = api.encrypt(TEXT);
        api.finalized();

        damage(dir.resolve("primary.ksf"));
        // Reopening with a damaged primary must still decrypt old data, and afterwards the primary
        // must equal the standby byte for byte.
        api.initialize(TestConfig.files(dir));
        assertArrayEquals(TEXT, api.decrypt(cipher));
        assertArrayEquals(Files.readAllBytes(dir.resolve("standby.ksf")), Files.readAllBytes(dir.resolve("primary.ksf")));
        api.finalized();

        damage(dir.resolve("primary.ksf"));
        damage(dir.resolve("standby.ksf"));
        // With both copies damaged, initialization fails and encrypt is refused afterwards.
        assertThrows(AppException.class, () -> api.initialize(TestConfig.files(dir)));
        assertThrows(AppException.class, () -> api.encrypt(TEXT));
    }

    @Test
    void initializeWithByteLoadsKeystoreBytesAndWritesNoFile() throws Exception {
        CryptoAPIEx files = TestConfig.open(dir);
        byte[] cipher = files.encrypt(1, TEXT);
        files.finalized();
        byte[] ksf = Files.readAllBytes(dir.resolve("primary.ksf"));
        Properties memory = new Properties();
        memory.setProperty("domain_count", "4");
        memory.setProperty("root_key_iter", "1000");

        CryptoAPIEx api = new CryptoAPIEx();
        // Keystore bytes read from disk decrypt data that was encrypted through the files, and
        // adding a key afterwards leaves primary.ksf on disk unchanged.
        api.initializeWithByte(memory, new byte[] {1, 2, 3}, ksf);
        assertArrayEquals(TEXT, api.decrypt(1, cipher));
        api.activeNewKey(1);
        assertArrayEquals(ksf, Files.readAllBytes(dir.resolve("primary.ksf")));
        api.finalized();

        // With empty arrays, new data still round-trips, but the old domain 1 ciphertext is
        // refused.
        api.initializeWithByte(memory, new byte[0], new byte[0]);
        assertArrayEquals(TEXT, api.decrypt(api.encrypt(TEXT)));
        assertThrows(AppException.class, () -> api.decrypt(1, cipher));
        api.finalized();
        // After finalized, two one-byte arrays are refused as keystore input.
        assertThrows(AppException.class, () -> api.initializeWithByte(memory, new byte[] {1}, new byte[] {2}));
    }

    @Test
    void masterRotatesKeysOlderThanTheirLifetimeUnlessDisabled() throws Exception {
        CryptoAPIEx api = TestConfig.open(dir);
        byte[] old = api.encrypt(TEXT);
        // A new keystore starts domain 0 at key id 1. Setting the lifetime to 0 makes the next
        // encrypt rotate to key 2, and both ciphertexts still decrypt.
        assertEquals(1, api.getMaxMkID(0));
        api.updateLifetimeDays(0);
        byte[] rotated = api.encrypt(TEXT);
        assertEquals(2, api.getMaxMkID(0));
        assertArrayEquals(TEXT, api.decrypt(old));
        assertArrayEquals(TEXT, api.decrypt(rotated));
        api.finalized();

        // Reopening with auto update off and a lifetime of 0 keeps the max id at 2 across an
        // encrypt, which shows that rotation is turned off.
        CryptoAPIEx fixed = TestConfig.open(dir, "auto_update_mk_enabled", "false", "crypt_key_lifetime_days", "0");
        fixed.encrypt(TEXT);
        assertEquals(2, fixed.getMaxMkID(0));
        fixed.finalized();
    }

    @Test
    void decryptRefusesOtherDomainsTamperingAndDomainsOutOfRange() throws Exception {
        CryptoAPIEx api = TestConfig.open(dir);
        byte[] cipher = api.encrypt(2, TEXT);
        assertThrows(AppException.class, () -> api.decrypt(1, cipher));
        byte[] tampered = cipher.clone();
        tampered[tampered.length / 2] = (byte) (tampered[tampered.length / 2] == 'A' ? 'B' : 'A');
        assertThrows(AppException.class, () -> api.decrypt(2, tampered));
        assertThrows(AppException.class, () -> api.encrypt(4, TEXT));
        assertThrows(AppException.class, () -> api.decrypt(-1, cipher));
        assertThrows(AppException.class, () -> api.decrypt(2, new byte[0]));
        api.finalized();
    }

    @Test
    void reEncryptMovesCiphertextToTheActiveKey() throws Exception {
        CryptoAPIEx api = TestConfig.open(dir);
        byte[] old = api.encrypt(TEXT);
        api.activeNewKey();
        // After a new key is activated, reEncrypt moves the old data off key 1, so removing key 1
        // breaks only the original ciphertext.
        byte[] moved = api.reEncrypt(old);
        api.removeKeyByKeyID(0, 1);
        assertArrayEquals(TEXT, api.decrypt(moved));
        assertThrows(AppException.class, () -> api.decrypt(old));
        api.finalized();
    }

    @Test
    void checkAndUpdateMkRotatesOnlyWhenTheActiveKeyIsDue() throws Exception {
        CryptoAPIEx api = TestConfig.open(dir);
        // With 180 days the new key is not yet due, so the max id stays 1. With 0 days it rotates
        // to 2, and 181 is outside the accepted range.
        api.checkAndUpdateMk(1, 180);
        assertEquals(1, api.getMaxMkID(1));
        api.checkAndUpdateMk(1, 0);
        assertEquals(2, api.getMaxMkID(1));
        api.activeNewKey(1);
        assertEquals(3, api.getMaxMkID(1));
        assertThrows(AppException.class, () -> api.checkAndUpdateMk(1, 181));
        assertThrows(AppException.class, () -> api.activeNewKey(9));
        api.finalized();
    }

    @Test
    void inventoryListsKeysAndRemovesOnlyInactiveOnes() throws Exception {
        CryptoAPIEx api = TestConfig.open(dir);
        api.activeNewKey(3);
        // After one extra activation there are five keys. The first entry is domain 0, key 1,
        // generated and active, expiring 180 days after creation.
        assertEquals(5, api.getMkCount());
        KmcMkInfo first = api.getMkInfo(0);
        assertEquals(0, first.getDomainId());
        assertEquals(1, first.getKeyId());
        assertEquals(0, first.getKeyType());
        assertEquals(1, first.getStatus());
        assertEquals(TimeUnit.DAYS.toMillis(180), first.getExpireTime() - first.getCreateTime());
        // Index 5 is one past the last entry, so getMkInfo returns null instead of throwing.
        assertNull(api.getMkInfo(5));
        assertTrue(api.isExistMkID(3, 1));
        assertFalse(api.isExistMkID(3, 7));

        // Key 2, the active key of domain 3, cannot be removed, and neither can the absent key 7;
        // the inactive key 1 can.
        assertThrows(AppException.class, () -> api.removeKeyByKeyID(3, 2));
        assertThrows(AppException.class, () -> api.removeKeyByKeyID(3, 7));
        api.removeKeyByKeyID(3, 1);
        assertFalse(api.isExistMkID(3, 1));
        assertEquals(4, api.getMkCount());
        api.finalized();

        // A new instance on the same folder sees four keys, so the removal reached the keystore
        // file.
        CryptoAPIEx reloaded = TestConfig.open(dir);
        assertEquals(4, reloaded.getMkCount());
        reloaded.finalized();
    }
}
