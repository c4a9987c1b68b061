package com.huawei.kmc.common.propsfunc;

/**
 * LifeTimeFunc: key lifetime in days, the range checkAndUpdateMk takes.
 */
public class LifeTimeFunc extends IntRangeFunc {
    public LifeTimeFunc() {
        super(0, 180);
    }
}
