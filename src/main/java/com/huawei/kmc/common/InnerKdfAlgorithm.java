package com.huawei.kmc.common;

/**
 * Key derivation of root and work keys (inner_crypt_kdf_algorithm).
 * The value is the id that the native side maps to an OpenSSL algorithm.
 */
public enum InnerKdfAlgorithm {
    PBKDF2_HMAC_SHA256(256),
    PBKDF2_HMAC_SHA512(512);

    private final int value;

    InnerKdfAlgorithm(int value) {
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
    public static InnerKdfAlgorithm searchByName(String name) {
        for (InnerKdfAlgorithm alg : values()) {
            if (alg.name().equals(name)) {
                return alg;
            }
        }
        return null;
    }
}
