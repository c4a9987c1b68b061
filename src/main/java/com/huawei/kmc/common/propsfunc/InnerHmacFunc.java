/*
 * Accepts only a value that matches an InnerHmacAlgorithm constant's name exactly, case included.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.InnerHmacAlgorithm;

/**
 * InnerHmacFunc: a InnerHmacAlgorithm name.
 */
public class InnerHmacFunc extends AlgorithmNameFunc {
    public InnerHmacFunc() {
        super(InnerHmacAlgorithm::searchByName);
    }
}
