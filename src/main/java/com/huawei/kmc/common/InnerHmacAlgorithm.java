package com.huawei.kmc.common;

/**
 * HMAC algorithm that checks the keystore (inner_crypt_hmac_algorithm).
 * The value is the id that the native side maps to an OpenSSL algorithm.
 */
public enum InnerHmacAlgorithm {
    HMAC_SHA256(256),
    HMAC_SHA512(512);

    private final int value;

    InnerHmacAlgorithm(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * find an algorithm by its name.
     *
     * @param name algorithm name
     * @return the algorithm, or null when the name is unknown
     */
    public static InnerHmacAlgorithm searchByName(String name) {
        for (InnerHmacAlgorithm alg : values()) {
            if (alg.name().equals(name)) {
                return alg;
            }
        }
        return null;
    }
}
