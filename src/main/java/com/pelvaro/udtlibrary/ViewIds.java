/*
 * Public, non-final static view ids; UnitTest finds its output TextView through outputTextViewId.
 */
package com.pelvaro.udtlibrary;

public abstract class ViewIds {
    public static int viewIdFirst = 2131361919;
    public static int viewIdSecond = 2131362882;
    public static int outputTextViewId = 2131363152;
}
