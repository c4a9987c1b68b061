/*
 * Signals that the native plugin library did not load; it is raised by the flag check before any
 * native call is made.
 */
package com.huawei.ock.zookeeper.kmc.exception;

/**
 * zk server插件初始化异常
 */
public class ZkServerPluginInitializeException extends OckException {
    private static final long serialVersionUID = 2666862598877001250L;

    public ZkServerPluginInitializeException() {
    }

    public ZkServerPluginInitializeException(String message) {
        super(message);
    }

    public ZkServerPluginInitializeException(int code, String message) {
        super(code, message);
    }
}
