/*
 * Holds one public, non-final static int resource id in an abstract class that cannot be
 * instantiated.
 */
package com.pelvaro.udtlibrary;

public abstract class MiscResourceIds {
    public static int resourceId = 2131689477;
}
