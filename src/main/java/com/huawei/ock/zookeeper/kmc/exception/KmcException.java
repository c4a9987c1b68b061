/*
 * Thrown by the KMC utility for missing or unreadable configuration and for failed initialization
 * or reload.
 */
package com.huawei.ock.zookeeper.kmc.exception;

/**
 * KmcException
 */
public class KmcException extends OckException {
    private static final long serialVersionUID = 2666862598877001250L;

    public KmcException() {
    }

    public KmcException(String message) {
        super(message);
    }

    public KmcException(int code, String message) {
        super(code, message);
    }
}
