/*
 * Validates the semaphore key setting: the value must consist only of digits and, read as a
 * hexadecimal number, must lie between hex 1111 and hex 9999 inclusive; otherwise AppException is
 * thrown.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.CommonUtils;
import com.huawei.kmc.common.ICheckedFunction;

/**
 * SemKeyFunc.
 */
public class SemKeyFunc implements ICheckedFunction<String, String, Boolean, AppException> {
    @Override
    public Boolean apply(String key, String value) throws AppException {
        if (!CommonUtils.isNumeric(value)) {
            throw new AppException("process semphore lock must be oct numeric.");
        }

        // The bounds are 4369 and 39321; for example, "2000" parses to 8192 and passes, while
        // "1000" parses to 4096 and fails.
        Integer min = Integer.valueOf("1111", 16);
        Integer max = Integer.valueOf("9999", 16);
        Integer semConfig;
        try {
            semConfig = Integer.valueOf(value, 16);
        } catch (NumberFormatException e) {
            // too many digits for an int, so past max
            throw new AppException(key + " process semphore lock checked result failed.");
        }
        if (semConfig.compareTo(min) < 0 || semConfig.compareTo(max) > 0) {
            throw new AppException(key + " process semphore lock checked result failed.");
        }
        return true;
    }

    @Override
    public String toString() {
        return "**not support toString**";
    }
}
