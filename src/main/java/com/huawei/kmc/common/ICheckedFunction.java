package com.huawei.kmc.common;

/**
 * A two-argument function that may throw a checked exception.
 *
 * @param <T> first argument
 * @param <U> second argument
 * @param <R> result
 * @param <E> exception thrown
 */
@FunctionalInterface
public interface ICheckedFunction<T, U, R, E extends Exception> {
    /**
     * apply the function.
     *
     * @param t first argument
     * @param u second argument
     * @return result
     * @throws E on failure
     */
    R apply(T t, U u) throws E;
}
