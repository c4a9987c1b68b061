/*
 * Accepts only a value that matches an SdpAlgorithm constant's name exactly, case included.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.SdpAlgorithm;

/**
 * SdpAlgorithmFunc: a SdpAlgorithm name.
 */
public class SdpAlgorithmFunc extends AlgorithmNameFunc {
    public SdpAlgorithmFunc() {
        super(SdpAlgorithm::searchByName);
    }
}
