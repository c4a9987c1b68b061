/*
 * Drives the process-wide CryptoAPI singleton through initialize, encrypt, finalize and a second
 * initialize, then checks which native log messages get past the level filter. A static block
 * installs a JNI logger that appends each message to LOG with its level name in front, so
 * assertions can match both level and text. Both tests call finalized before returning, since a
 * second initialize on a live instance fails.
 */
package com.huawei.kmc.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.ILogger;
import com.huawei.kmc.common.InitStage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The CryptoAPI singleton (this class owns it in its JVM): initialize, reload, finalize, semaphore, logging.
 */
class CryptoAPITest {
    /**
     * Shared by both tests and never reset between them; the logging test clears it before it
     * counts messages.
     */
    private static final List<String> LOG = new ArrayList<>();

    static {
        // Installed once, before any test runs; each method only puts its level name, such as
        // "info ", in front of the message.
        NativeAPI.setJniLogger(new ILogger() {
            @Override
            public void error(String msg) {
                LOG.add("error " + msg);
            }

            @Override
            public void warn(String msg) {
                LOG.add("warn " + msg);
            }

            @Override
            public void info(String msg) {
                LOG.add("info " + msg);
            }

            @Override
            public void debug(String msg) {
                LOG.add("debug " + msg);
            }

            @Override
            public void trace(String msg) {
                LOG.add("trace " + msg);
            }
        });
    }

    @TempDir
    Path dir;

    @Test
    void initializesFromFilesEncryptsAndReloadsAfterFinalize() throws Exception {
        CryptoAPI api = CryptoAPI.getInstance();
        // Before initialize, encrypt fails with AppException instead of returning data.
        assertThrows(AppException.class, () -> api.encrypt("x".getBytes(StandardCharsets.UTF_8)));

        // The extra pair color=blue is not a known setting: it is absent from getProperties
        // afterwards, while both keystore files are created with identical bytes.
        api.initialize(TestConfig.files(dir, "crypt_proc_sem_key", "4321", "color", "blue"));
        assertEquals(InitStage.INIT_KMC_DONE.getValue(), CryptoAPI.getInitStage());
        assertFalse(CryptoAPI.getProperties().containsKey("color"));
        assertTrue(Files.size(dir.resolve("primary.ksf")) > 0);
        assertArrayEquals(Files.readAllBytes(dir.resolve("primary.ksf")), Files.readAllBytes(dir.resolve("standby.ksf")));
        AppException again = assertThrows(AppException.class, () -> api.initialize(TestConfig.files(dir)));
        assertTrue(again.getMessage().contains("already init before"));

        byte[] cipher0 = api.encrypt("secret".getBytes(StandardCharsets.UTF_8));
        // Domain 3's ciphertext is kept across finalize to show that the key is reloaded from the
        // keystore files.
        byte[] cipher3 = api.encrypt(3, "other".getBytes(StandardCharsets.UTF_8));
        assertEquals("secret", new String(api.decrypt(cipher0), StandardCharsets.UTF_8));

        // Finalizing drops the stage back to JNI_LOADED, so the native library stays loaded, and
        // empties the stored properties.
        api.finalized();
        assertEquals(InitStage.JNI_LOADED.getValue(), CryptoAPI.getInitStage());
        assertTrue(CryptoAPI.getProperties().isEmpty());
        api.initialize(TestConfig.files(dir, "crypt_proc_sem_key", "4321"));
        assertEquals("other", new String(api.decrypt(3, cipher3), StandardCharsets.UTF_8));
        // Domain 0 still holds only key 1 after the reload, so its highest key id is 1.
        assertEquals(1, api.getMaxMkID(0));
        api.finalized();

        // The semaphore named by crypt_proc_sem_key can be deleted once; deleting it again, or
        // deleting a key never configured such as 0999, fails.
        api.deleteSem("4321");
        assertThrows(AppException.class, () -> api.deleteSem("4321"));
        assertThrows(AppException.class, () -> api.deleteSem("0999"));
    }

    @Test
    void logsThroughTheJniLoggerWithinTheLevelSet() throws Exception {
        CryptoAPIEx api = TestConfig.open(dir);
        // At INFO, printAllInfoToLog writes one line per key with its times divided by 1000, so a
        // create time of 12345 prints as 12.
        NativeAPI.setLogLevel(ILogger.LogLevel.INFO);
        api.printAllInfoToLog();
        assertTrue(LOG.contains("info domain 2 key 1 type generated status active created "
            + api.getMkInfo(2).getCreateTime() / 1000 + " expires " + api.getMkInfo(2).getExpireTime() / 1000), LOG.toString());

        LOG.clear();
        // At ERROR the info dump is filtered out, so the failed removal of domain 0 key 1 leaves
        // the only message, at error level.
        NativeAPI.setLogLevel(ILogger.LogLevel.ERROR);
        api.printAllInfoToLog();
        assertThrows(AppException.class, () -> api.removeKeyByKeyID(0, 1));
        assertEquals(1, LOG.size(), LOG.toString());
        assertTrue(LOG.get(0).startsWith("error "));
        api.finalized();
    }
}
