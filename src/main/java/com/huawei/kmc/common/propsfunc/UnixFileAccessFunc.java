/*
 * Checks that a property value is an octal permission mode; otherwise it throws an AppException
 * naming the key.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.ICheckedFunction;

/**
 * UnixFileAccessFunc: an octal permission mode such as 0600.
 */
public class UnixFileAccessFunc implements ICheckedFunction<String, String, Boolean, AppException> {
    @Override
    public Boolean apply(String key, String value) throws AppException {
        // An optional leading 0 followed by one to three octal digits: 0640 passes, 0680 fails on
        // the 8.
        if (value == null || !value.matches("0?[0-7]{1,3}")) {
            throw new AppException(key + " must be an octal permission mode.");
        }
        return true;
    }

    @Override
    public String toString() {
        return "**not support toString**";
    }
}
