/*
 * Static string helpers; the private constructor prevents instances.
 */
package com.huawei.optimizer.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Strips the white space around an app label, no-break spaces included.
     */
    public static String trimAppName(String name) {
        return name == null ? null : name.replace('\u00a0', ' ').trim();
    }
}
