/*
 * Holds a shared UTF-8 charset constant; the private constructor prevents instances.
 */
package com.huawei.kmc.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants.
 */
public final class Constant {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private Constant() {
    }
}
