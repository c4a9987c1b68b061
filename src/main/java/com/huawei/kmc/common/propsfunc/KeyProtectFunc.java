/*
 * Accepts only 0 or 1, using IntRangeFunc's inclusive range check.
 */
package com.huawei.kmc.common.propsfunc;

/**
 * KeyProtectFunc: enableHw, 0 or 1.
 */
public class KeyProtectFunc extends IntRangeFunc {
    public KeyProtectFunc() {
        super(0, 1);
    }
}
