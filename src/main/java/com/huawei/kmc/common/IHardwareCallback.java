package com.huawei.kmc.common;

/**
 * Hardware protection that the library's caller hands in through setHardCallBack; with enableHw=1
 * the root-key material passes through it when the keystore is written and read.
 */
public interface IHardwareCallback {
    /**
     * protect root-key material before it is written.
     *
     * @param data plain material
     * @return protected material
     */
    byte[] encrypt(byte[] data);

    /**
     * recover root-key material after it is read.
     *
     * @param data protected material
     * @return plain material
     */
    byte[] decrypt(byte[] data);
}
