package com.huawei.kmc.common;

/**
 * Initialization stage of the library and of an API instance.
 */
public enum InitStage {
    UNINIT(0),
    JNI_LOADED(1),
    INIT_KMC_DONE(2);

    private final int value;

    InitStage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
