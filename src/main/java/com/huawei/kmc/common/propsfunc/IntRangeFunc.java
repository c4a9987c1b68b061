/*
 * Accepts a property value only if it is a decimal integer inside an inclusive range set by the
 * subclass constructor; otherwise it throws an AppException that states the range.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.CommonUtils;
import com.huawei.kmc.common.ICheckedFunction;

/**
 * Accepts a decimal integer within [min, max].
 */
public abstract class IntRangeFunc implements ICheckedFunction<String, String, Boolean, AppException> {
    private final int min;

    private final int max;

    protected IntRangeFunc(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public Boolean apply(String key, String value) throws AppException {
        try {
            if (CommonUtils.isNumeric(value)) {
                int intValue = Integer.parseInt(value);
                // Both bounds are inclusive: with min 1 and max 1024, 1024 passes and 1025 fails.
                if (intValue >= min && intValue <= max) {
                    return true;
                }
            }
        } catch (NumberFormatException e) {
            // too large for an int, refused below
        }
        // Reached for a non-numeric value, an out-of-range value or a parse failure, so every
        // refusal gets the same message.
        throw new AppException(key + " must be an integer in [" + min + ", " + max + "].");
    }

    @Override
    public String toString() {
        return "**not support toString**";
    }
}
