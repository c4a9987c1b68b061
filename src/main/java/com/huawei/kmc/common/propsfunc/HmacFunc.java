/*
 * Accepts only a value that matches an HmacAlgorithm constant's name exactly.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.HmacAlgorithm;

/**
 * HmacFunc: a HmacAlgorithm name.
 */
public class HmacFunc extends AlgorithmNameFunc {
    public HmacFunc() {
        super(HmacAlgorithm::searchByName);
    }
}
