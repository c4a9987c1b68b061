/*
 * Refuses any property value that CommonUtils.isValidPath rejects, with an AppException naming the
 * key; an accepted value yields true.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.CommonUtils;
import com.huawei.kmc.common.ICheckedFunction;

/**
 * GeneralPathFunc: a valid file path.
 */
public class GeneralPathFunc implements ICheckedFunction<String, String, Boolean, AppException> {
    @Override
    public Boolean apply(String key, String value) throws AppException {
        if (!CommonUtils.isValidPath(value)) {
            throw new AppException(key + " is not a valid path.");
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns a fixed placeholder instead of describing the validator.
        return "**not support toString**";
    }
}
