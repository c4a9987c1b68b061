/*
 * Loads the ock_zk_server_plugin_jni native library once, when the class is first used, and
 * records in a flag whether that worked. The public preload call checks the flag, then passes the
 * OpenSSL and crypto library paths to native code, and turns a nonzero native status into a
 * ZkServerPluginException.
 */
package com.huawei.ock.zookeeper.kmc;

import com.huawei.ock.zookeeper.kmc.exception.ZkServerPluginException;
import com.huawei.ock.zookeeper.kmc.exception.ZkServerPluginInitializeException;

/**
 * Kmc native能力封装
 */
public class NativeZkServerPlugin {
    private static int isZkServerPluginInitFinish = 0;

    static {
        try {
            System.loadLibrary("ock_zk_server_plugin_jni");
            isZkServerPluginInitFinish = 1;
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            isZkServerPluginInitFinish = 0;
        }
    }

    private static void checkZkServerPluginInitialize() {
        if (isZkServerPluginInitFinish == 0) {
            throw new ZkServerPluginInitializeException("Failed to initialize jni library with error ");
        }
    }

    public static void zkPreloadDLopenLibPath(String sslPath, String cryptoPath) throws ZkServerPluginException {
        checkZkServerPluginInitialize();
        int ret = nativeZkServerPreloadDLopenLibPath(sslPath, cryptoPath);
        if (ret != 0) {
            throw new ZkServerPluginException("call nativeZkServerPreloadDLopenLibPath method failed, ret = " + ret);
        }
    }

    private static native int nativeZkServerPreloadDLopenLibPath(String sslPath,String cryptoPath);

}
