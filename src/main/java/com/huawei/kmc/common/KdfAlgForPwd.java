package com.huawei.kmc.common;

/**
 * Key derivation of protectPwdEx; the value is the digest id that the native side maps to OpenSSL.
 */
public enum KdfAlgForPwd {
    PWD_UNKNOWN_ALGORITHM(0, "UNKNOWN"),
    PWD_PBKDF2_HMAC_SHA256(256, "PBKDF2_HMAC_SHA256"),
    PWD_PBKDF2_HMAC_SHA512(512, "PBKDF2_HMAC_SHA512");

    private final int value;

    private final String stringValue;

    KdfAlgForPwd(int value, String stringValue) {
        this.value = value;
        this.stringValue = stringValue;
    }

    public int getValue() {
        return value;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * find an algorithm by its name.
     *
     * @param name algorithm name
     * @return the algorithm, or PWD_UNKNOWN_ALGORITHM when the name is unknown
     */
    public static KdfAlgForPwd searchByName(String name) {
        for (KdfAlgForPwd alg : values()) {
            if (alg.stringValue.equals(name)) {
                return alg;
            }
        }
        return PWD_UNKNOWN_ALGORITHM;
    }
}
