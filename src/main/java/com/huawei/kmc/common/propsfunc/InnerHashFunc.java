/*
 * Accepts only a value that matches an InnerHashAlgorithm constant's name exactly, case included.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.InnerHashAlgorithm;

/**
 * InnerHashFunc: a InnerHashAlgorithm name.
 */
public class InnerHashFunc extends AlgorithmNameFunc {
    public InnerHashFunc() {
        super(InnerHashAlgorithm::searchByName);
    }
}
