/*
 * Checks that zkPreloadDLopenLibPath loads the libssl.so.3 and libcrypto.so.3 files found on this
 * machine. It also checks that the call throws ZkServerPluginException when either path is missing
 * from disk, null or empty.
 */
package com.huawei.ock.zookeeper.kmc;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.ock.zookeeper.PluginTestSupport;
import com.huawei.ock.zookeeper.kmc.exception.ZkServerPluginException;

import org.junit.jupiter.api.Test;

/**
 * Preloading OpenSSL by path.
 */
class NativeZkServerPluginTest {
    @Test
    void preloadsTheLibrariesNamedByPathAndRefusesMissingOnes() {
        String ssl = PluginTestSupport.findLib("libssl.so.3");
        String crypto = PluginTestSupport.findLib("libcrypto.so.3");
        // Both real paths load without an exception.
        NativeZkServerPlugin.zkPreloadDLopenLibPath(ssl, crypto);
        assertThrows(ZkServerPluginException.class,
            () -> NativeZkServerPlugin.zkPreloadDLopenLibPath(ssl, "/nonexistent/libcrypto.so.3"));
        assertThrows(ZkServerPluginException.class, () -> NativeZkServerPlugin.zkPreloadDLopenLibPath(null, crypto));
        assertThrows(ZkServerPluginException.class, () -> NativeZkServerPlugin.zkPreloadDLopenLibPath(ssl, ""));
    }
}
