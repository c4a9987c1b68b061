/*
 * Thrown when the native library-path preload returns a nonzero status, with that status in the
 * message.
 */
package com.huawei.ock.zookeeper.kmc.exception;

/**
 * zk server插件异常
 */
public class ZkServerPluginException extends OckException {
    private static final long serialVersionUID = 2666862598877001250L;

    public ZkServerPluginException() {
    }

    public ZkServerPluginException(String message) {
        super(message);
    }

    public ZkServerPluginException(int code, String message) {
        super(code, message);
    }
}
