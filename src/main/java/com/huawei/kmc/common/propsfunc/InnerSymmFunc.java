/*
 * Accepts only a value that matches an InnerSymmAlgorithm constant's name exactly, case included.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.InnerSymmAlgorithm;

/**
 * InnerSymmFunc: a InnerSymmAlgorithm name.
 */
public class InnerSymmFunc extends AlgorithmNameFunc {
    public InnerSymmFunc() {
        super(InnerSymmAlgorithm::searchByName);
    }
}
