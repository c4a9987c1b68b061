package com.huawei.kmc.common;

/**
 * Out parameter of the native calls; the native side fills byteArr or intVal.
 */
public class JNIRefObj {
    public byte[] byteArr;

    private int intVal;

    public byte[] getByteArray() {
        return byteArr;
    }

    public int getIntVal() {
        return intVal;
    }
}
