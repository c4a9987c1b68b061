/*
 * Exception type for KMC initialization failures, built with no arguments, with a message, or with
 * a numeric code and a message.
 */
package com.huawei.ock.zookeeper.kmc.exception;

/**
 * KmcInitializeException
 * 初始化失败异常
 */
public class KmcInitializeException extends OckException {
    private static final long serialVersionUID = 2666862598877001250L;

    public KmcInitializeException() {
    }

    public KmcInitializeException(String message) {
        super(message);
    }

    public KmcInitializeException(int code, String message) {
        super(code, message);
    }
}
