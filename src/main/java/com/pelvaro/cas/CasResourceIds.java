/*
 * Exposes one public static, non-final int resource id that any code may read or reassign.
 */
package com.pelvaro.cas;

public abstract class CasResourceIds {
    public static int defaultMessageResId = 2132017847;
}
