/*
 * Pairs each of the two import modes with a numeric code, 0 or 1, which getValue returns.
 */
package com.huawei.kmc.entity;

/**
 * 功能描述：KMC Ksf导入模式，增量加载or全量覆盖
 */
public enum KmcImportMode {
    /**
     * 增量加载：只加入域内尚无的密钥
     */
    IMPORT_APPAND(0),
    /**
     * 全量覆盖：替换域内的密钥
     */
    IMPORT_OVERWRITE(1);

    private final int value;

    KmcImportMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
