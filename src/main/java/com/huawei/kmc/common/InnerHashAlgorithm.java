package com.huawei.kmc.common;

/**
 * Hash algorithm of the keystore (inner_crypt_hash_algorithm).
 * The value is the id that the native side maps to an OpenSSL algorithm.
 */
public enum InnerHashAlgorithm {
    HASH_SHA256(256),
    HASH_SHA512(512);

    private final int value;

    InnerHashAlgorithm(int value) {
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
    public static InnerHashAlgorithm searchByName(String name) {
        for (InnerHashAlgorithm alg : values()) {
            if (alg.name().equals(name)) {
                return alg;
            }
        }
        return null;
    }
}
