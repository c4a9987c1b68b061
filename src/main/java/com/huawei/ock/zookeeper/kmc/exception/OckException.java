/*
 * Unchecked exception that carries an int error code along with its message; the constructors that
 * take no code set it to 0.
 */
package com.huawei.ock.zookeeper.kmc.exception;

/**
 * OckException
 * 插件异常基类，非受检，可从静态代码块抛出
 */
public class OckException extends RuntimeException {
    private static final long serialVersionUID = 2666862598877001250L;

    /**
     * error code, 0 when none is given.
     */
    private final int code;

    public OckException() {
        this.code = 0;
    }

    public OckException(String message) {
        super(message);
        this.code = 0;
    }

    /**
     * Only this constructor stores a code given by the caller.
     */
    public OckException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
