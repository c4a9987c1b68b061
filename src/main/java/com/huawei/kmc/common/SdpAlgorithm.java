package com.huawei.kmc.common;

/**
 * Symmetric algorithm of the data calls (crypt_symmetric_algorithm).
 * The value is the id that the native side maps to an OpenSSL algorithm.
 */
public enum SdpAlgorithm {
    AES128_GCM(128),
    AES256_GCM(256);

    private final int value;

    SdpAlgorithm(int value) {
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
    public static SdpAlgorithm searchByName(String name) {
        for (SdpAlgorithm alg : values()) {
            if (alg.name().equals(name)) {
                return alg;
            }
        }
        return null;
    }
}
