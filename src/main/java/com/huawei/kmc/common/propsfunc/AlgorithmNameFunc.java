/*
 * Validates a property value by passing it to a name lookup supplied by the subclass; a null
 * result means the name is unknown.
 */
package com.huawei.kmc.common.propsfunc;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.ICheckedFunction;

import java.util.function.Function;

/**
 * Accepts a name that the algorithm enum's searchByName knows.
 */
public abstract class AlgorithmNameFunc implements ICheckedFunction<String, String, Boolean, AppException> {
    private final Function<String, ?> searchByName;

    protected AlgorithmNameFunc(Function<String, ?> searchByName) {
        this.searchByName = searchByName;
    }

    @Override
    public Boolean apply(String key, String value) throws AppException {
        // The enum lookups the subclasses pass return null for unknown names. A null value also
        // fails, since no name equals null.
        if (searchByName.apply(value) == null) {
            throw new AppException(key + " names an unknown algorithm.");
        }
        return true;
    }

    @Override
    public String toString() {
        return "**not support toString**";
    }
}
