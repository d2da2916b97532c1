/*
 * Public, non-final static ints used as layout ids; UnitTest passes contentLayoutId to
 * setContentView.
 */
package com.pelvaro.udtlibrary;

public abstract class LayoutIds {
    public static int layoutIdFirst = 2131558442;
    public static int contentLayoutId = 2131558458;
}
