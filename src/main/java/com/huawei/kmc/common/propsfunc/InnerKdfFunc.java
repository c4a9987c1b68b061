/*
 * Accepts only a value that matches an InnerKdfAlgorithm constant's name exactly, case included.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.InnerKdfAlgorithm;

/**
 * InnerKdfFunc: a InnerKdfAlgorithm name.
 */
public class InnerKdfFunc extends AlgorithmNameFunc {
    public InnerKdfFunc() {
        super(InnerKdfAlgorithm::searchByName);
    }
}
