/*
 * Accepts a property value only if it is exactly lowercase "true" or "false"; anything else throws
 * an AppException that names the key.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.ICheckedFunction;

/**
 * AutoUpdateMkFunc: "true" or "false".
 */
public class AutoUpdateMkFunc implements ICheckedFunction<String, String, Boolean, AppException> {
    @Override
    public Boolean apply(String key, String value) throws AppException {
        // Case matters, so "TRUE" is refused, and a null value fails both equals checks.
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new AppException(key + " must be true or false.");
        }
        return true;
    }

    @Override
    public String toString() {
        return "**not support toString**";
    }
}
