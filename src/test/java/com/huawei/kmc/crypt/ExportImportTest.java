/*
 * Moves keys between keystores, first through a password-protected master-key file and then
 * through keystore exports, runs maintenance operations, and checks the notify and hardware
 * callbacks. Each test opens its instances on separate folders under its temp dir and finalizes
 * one before it initializes the next, so only one instance is live at a time. A static block sends
 * every notify event into EVENTS as "event domain key"; only the maintenance test clears and
 * checks that list.
 */
package com.huawei.kmc.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.IHardwareCallback;
import com.huawei.kmc.entity.KmcExportCfg;
import com.huawei.kmc.entity.KmcImportCfg;
import com.huawei.kmc.entity.KmcImportMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Master-key and keystore files, maintenance, notify and hardware callbacks (this class's JVM owns the
 * notify callback).
 */
class ExportImportTest {
    private static final byte[] TEXT = "plain text".getBytes(StandardCharsets.UTF_8);

    /**
     * Password shared by the master's exportMkFile and the agent's importMkFile.
     */
    private static final byte[] PWD = "Export#Pwd1".getBytes(StandardCharsets.UTF_8);

    private static final List<String> EVENTS = new ArrayList<>();

    static {
        // Events not tied to a key report -1 for both domain and key, as the root-key update
        // shows.
        NativeAPI.setJniNotifyCallback((event, domainId, keyId) -> EVENTS.add(event + " " + domainId + " " + keyId));
    }

    @TempDir
    Path dir;

    @Test
    void agentImportsTheMastersKeysFromAPasswordFile() throws Exception {
        Files.createDirectory(dir.resolve("m"));
        CryptoAPIEx master = TestConfig.open(dir.resolve("m"));
        // Encrypted on the master, so the agent can decrypt it only after it imports the master's
        // keys.
        byte[] cipher = master.encrypt(2, TEXT);
        String file = dir.resolve("mk.bin").toString();
        master.exportMkFile(file, PWD);
        master.finalized();

        Files.createDirectory(dir.resolve("a"));
        // Role 0 starts with no master keys at all, so its decrypt fails until the import
        // succeeds.
        CryptoAPIEx agent = TestConfig.open(dir.resolve("a"), "crypt_component_role", "0");
        assertEquals(0, agent.getMkCount());
        assertThrows(AppException.class, () -> agent.importMkFile(file, "wrong".getBytes(StandardCharsets.UTF_8)));
        assertThrows(AppException.class, () -> agent.decrypt(2, cipher));
        // With the right password the agent holds 4 keys, one per configured domain; importing the
        // same file a second time adds nothing.
        agent.importMkFile(file, PWD);
        assertEquals(4, agent.getMkCount());
        assertArrayEquals(TEXT, agent.decrypt(2, cipher));
        agent.importMkFile(file, PWD);
        assertEquals(4, agent.getMkCount());
        agent.finalized();

        // Overwrites the export with five bytes that are not a valid export: the reopened agent
        // still has its 4 keys from its own keystore, and importing the bad file fails.
        Files.write(dir.resolve("mk.bin"), new byte[] {'K', 'S', 'F', '1', 1});
        CryptoAPIEx reloaded = TestConfig.open(dir.resolve("a"), "crypt_component_role", "0");
        assertEquals(4, reloaded.getMkCount());
        assertThrows(AppException.class, () -> reloaded.importMkFile(file, PWD));
        reloaded.finalized();
    }

    @Test
    void keystoreExportsImportByAppendingOrOverwriting() throws Exception {
        Files.createDirectory(dir.resolve("m"));
        CryptoAPIEx master = TestConfig.open(dir.resolve("m"));
        byte[] firstKey = master.encrypt(1, TEXT);
        // Makes key 2 active in domain 1, so firstKey and secondKey are encrypted under different
        // keys.
        master.activeNewKey(1);
        byte[] secondKey = master.encrypt(1, TEXT);
        String one = dir.resolve("one.ksf").toString();
        String all = dir.resolve("all.ksf").toString();
        // One file holds domain 1 only, the other every domain; domain 1024 is outside the four
        // configured and fails.
        master.exportKsf(new KmcExportCfg(one, 1));
        master.exportKsf(new KmcExportCfg(all));
        assertThrows(AppException.class, () -> master.exportKsf(new KmcExportCfg(one, 1024)));
        master.finalized();

        CryptoAPIEx other = TestConfig.open(dir);
        assertThrows(AppException.class, () -> other.importKsf(new KmcImportCfg(one, 1024)));
        // Appending domain 1 raises the count from 4 to 5 and lets secondKey decrypt, but firstKey
        // still fails.
        other.importKsf(new KmcImportCfg(one, 1));
        assertEquals(5, other.getMkCount());
        assertArrayEquals(TEXT, other.decrypt(1, secondKey));
        assertThrows(AppException.class, () -> other.decrypt(1, firstKey));

        // The path is null because the keystore bytes are passed in directly; overwrite mode makes
        // firstKey decrypt while the count stays at 5.
        KmcImportCfg overwrite = new KmcImportCfg(null, 1);
        overwrite.setImportMode(KmcImportMode.IMPORT_OVERWRITE);
        other.importKsfWithByte(overwrite, Files.readAllBytes(dir.resolve("one.ksf")));
        assertArrayEquals(TEXT, other.decrypt(1, firstKey));
        assertEquals(5, other.getMkCount());

        // Importing the full export in the default mode adds no keys, and empty bytes or a missing
        // file fail.
        other.importKsfWithByte(new KmcImportCfg(null), Files.readAllBytes(dir.resolve("all.ksf")));
        assertEquals(5, other.getMkCount());
        assertThrows(AppException.class, () -> other.importKsfWithByte(new KmcImportCfg(null, 1), new byte[0]));
        assertThrows(AppException.class, () -> other.importKsf(new KmcImportCfg(dir.resolve("none.ksf").toString())));
        other.finalized();
    }

    @Test
    void maintenanceKeepsDecryptingUntilTheKeystoreIsErased() throws Exception {
        // EVENTS is static and may keep entries from earlier tests, so it is cleared first.
        EVENTS.clear();
        CryptoAPIEx api = TestConfig.open(dir);
        byte[] cipher = api.encrypt(TEXT);
        // Refreshing the mask fires no event and leaves decrypt working.
        api.refreshMkMask();
        assertArrayEquals(TEXT, api.decrypt(cipher));
        byte[] before = Files.readAllBytes(dir.resolve("primary.ksf"));
        api.updateRootKey();
        assertFalse(Arrays.equals(before, Files.readAllBytes(dir.resolve("primary.ksf"))));
        api.activeNewKey(3);
        // Initialize creates key 1 in domains 0 to 3, the root-key update reports -1 -1, and
        // rotating domain 3 creates its key 2.
        assertEquals(Arrays.asList("MK_CREATED 0 1", "MK_CREATED 1 1", "MK_CREATED 2 1", "MK_CREATED 3 1",
            "ROOT_KEY_UPDATED -1 -1", "MK_CREATED 3 2"), EVENTS);
        api.finalized();

        api.initialize(TestConfig.files(dir));
        // The ciphertext still decrypts after the reload, so the root-key update rewrote the files
        // without losing keys.
        assertArrayEquals(TEXT, api.decrypt(cipher));
        // Erasing removes both keystore files and leaves the instance unable to encrypt.
        api.secureEraseKeystore();
        assertFalse(Files.exists(dir.resolve("primary.ksf")));
        assertFalse(Files.exists(dir.resolve("standby.ksf")));
        assertThrows(AppException.class, () -> api.encrypt(TEXT));
        api.finalized();
    }

    @Test
    void hardwareCallbackProtectsTheRootKeyMaterial() throws Exception {
        CryptoAPIEx noCallback = new CryptoAPIEx();
        // With enableHw=1 and no callback set, initialization fails.
        assertThrows(AppException.class, () -> noCallback.initialize(TestConfig.files(dir, "enableHw", "1")));

        List<String> calls = new ArrayList<>();
        // Both directions XOR every byte with the same constant, so decrypt undoes encrypt; calls
        // records which direction ran.
        IHardwareCallback xor = new IHardwareCallback() {
            @Override
            public byte[] encrypt(byte[] data) {
                calls.add("encrypt");
                return flip(data);
            }

            @Override
            public byte[] decrypt(byte[] data) {
                calls.add("decrypt");
                return flip(data);
            }

            private byte[] flip(byte[] data) {
                // Works on a copy, so the caller's array is left unchanged.
                byte[] out = data.clone();
                for (int i = 0; i < out.length; i++) {
                    out[i] ^= 0x5a;
                }
                return out;
            }
        };
        CryptoAPIEx api = new CryptoAPIEx();
        api.setHardCallBack(xor);
        // Creating a keystore with hardware protection on calls the callback's encrypt.
        api.initialize(TestConfig.files(dir, "enableHw", "1"));
        byte[] cipher = api.encrypt(TEXT);
        api.finalized();
        assertTrue(calls.contains("encrypt"));

        CryptoAPIEx plain = new CryptoAPIEx();
        // Without enableHw the keystore written through the callback cannot be opened; reopening
        // with the callback calls decrypt and recovers the key.
        assertThrows(AppException.class, () -> plain.initialize(TestConfig.files(dir)));
        api.initialize(TestConfig.files(dir, "enableHw", "1"));
        assertTrue(calls.contains("decrypt"));
        assertArrayEquals(TEXT, api.decrypt(cipher));
        api.finalized();
    }
}
