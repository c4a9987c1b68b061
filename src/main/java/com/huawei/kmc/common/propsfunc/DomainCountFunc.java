package com.huawei.kmc.common.propsfunc;

/**
 * DomainCountFunc: a domain count whose domain ids fit 0..1023.
 */
public class DomainCountFunc extends IntRangeFunc {
    public DomainCountFunc() {
        super(1, 1024);
    }
}
