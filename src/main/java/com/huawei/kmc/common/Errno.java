package com.huawei.kmc.common;

/**
 * Result codes of the native calls.
 */
public enum Errno {
    KE_RET_SUCCESS(0),
    /**
     * verifyPwdEx: the password does not match the protected value.
     */
    KE_ERR_PWD_AUTH_FAIL(0x10000014);

    private final int code;

    Errno(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
