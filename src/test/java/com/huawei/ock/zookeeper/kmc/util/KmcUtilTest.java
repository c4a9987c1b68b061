/*
 * Runs KmcUtil through setup on first use, decryption, reload from an edited config, failed
 * reloads and finalize. All of this is in one test because the KMC state is process-wide.
 */
package com.huawei.ock.zookeeper.kmc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.crypt.CryptoAPI;
import com.huawei.ock.zookeeper.PluginTestSupport;
import com.huawei.ock.zookeeper.kmc.exception.KmcException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * KmcUtil over a config file of the test's own (this class's JVM owns CryptoAPI).
 */
class KmcUtilTest {
    @TempDir
    Path dir;

    @Test
    void setsUpOnFirstUseDecryptsReloadsAndFinalizes() throws Exception {
        Path config = PluginTestSupport.writeKmcConfig(dir);
        // The config system property has just been set, so this first call sets up KMC and creates
        // the primary keystore.
        assertTrue(KmcUtil.initDone());
        assertTrue(Files.exists(dir.resolve("primary.ksf")));
        byte[] cipher = CryptoAPI.getInstance().encrypt(3, "zk secret".getBytes(StandardCharsets.UTF_8));
        // The string form takes ciphertext as text and returns text; the byte form returns bytes.
        assertEquals("zk secret", KmcUtil.decrypt(new String(cipher, StandardCharsets.UTF_8), 3));
        assertArrayEquals("zk secret".getBytes(StandardCharsets.UTF_8), KmcUtil.decrypt(3, cipher));

        Path moved = Files.createDirectory(dir.resolve("moved"));
        String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // Points both keystore paths at a new folder; reloading creates a fresh keystore there
        // whose keys cannot decrypt the old ciphertext.
        Files.write(config, text.replace(dir + "/primary", moved + "/primary")
            .replace(dir + "/standby", moved + "/standby").getBytes(StandardCharsets.UTF_8));
        assertTrue(KmcUtil.reloadKmcProperties());
        assertTrue(Files.exists(moved.resolve("primary.ksf")));
        assertThrows(AppException.class, () -> KmcUtil.decrypt(3, cipher));

        Files.write(config, text.replaceAll("kmc.ksf.standby.path=.*\n", "").getBytes(StandardCharsets.UTF_8));
        // A missing standby path or a deleted config file makes reload throw KmcException, and KMC
        // stays initialized.
        KmcException missing = assertThrows(KmcException.class, KmcUtil::reloadKmcProperties);
        assertEquals("kmc.ksf.standby.path is not configured", missing.getMessage());
        Files.delete(config);
        assertThrows(KmcException.class, KmcUtil::reloadKmcProperties);
        assertTrue(KmcUtil.initDone());

        KmcUtil.kmcFinalize();
        // After finalize, reload returns false instead of setting KMC up again.
        assertFalse(KmcUtil.initDone());
        assertFalse(KmcUtil.reloadKmcProperties());
    }
}
