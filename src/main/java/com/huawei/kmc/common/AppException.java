package com.huawei.kmc.common;

/**
 * Checked exception of the key-management API.
 */
public class AppException extends Exception {
    private static final long serialVersionUID = 2666862598877001250L;

    public AppException(String message) {
        super(message);
    }
}
