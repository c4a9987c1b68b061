package com.huawei.kmc.common.propsfunc;

/**
 * KeyIterFunc: a positive iteration count.
 */
public class KeyIterFunc extends IntRangeFunc {
    public KeyIterFunc() {
        super(1, Integer.MAX_VALUE);
    }
}
