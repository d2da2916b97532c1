/*
 * Loads the bainative library when the class initializes and wraps native calls that return a
 * function table pointer and that block or open a condition variable.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import com.galrinex.android.middleware.JniMiddleware;

public class BaiNative
{
    static
    {
        System.loadLibrary("bainative");
    }
    protected JniMiddleware middleware;

    public BaiNative(JniMiddleware middleware)
    {
        this.middleware = middleware;
    }

    private native long getFunctionTablePointer();

    public static native void blockConditionVariable();

    public static native void openConditionVariable();

    public long getBaiFunctionTable()
    {
        long functionTable = getFunctionTablePointer();
        // A zero pointer is turned into an exception, so getBaiFunctionTable never returns 0.
        if (functionTable == 0)
            throw new RuntimeException("BAI did not return a usable table");
        return functionTable;
    }
}
