/*
 * Limits the value to 0 or 1 through IntRangeFunc's inclusive check.
 */
package com.huawei.kmc.common.propsfunc;

/**
 * RoleFunc: 0 agent, 1 master.
 */
public class RoleFunc extends IntRangeFunc {
    public RoleFunc() {
        super(0, 1);
    }
}
