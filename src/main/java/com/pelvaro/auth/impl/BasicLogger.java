/*
 * Routes every message, whether it arrives as a listener notification or through d, to Android's
 * Log.d under the tag given at construction.
 */
package com.pelvaro.auth.impl;

import android.util.Log;

import citrix.auth.api.MessageListener;

import com.pelvaro.auth.AuthManLogger;

public class BasicLogger implements MessageListener, AuthManLogger {
    public BasicLogger(String loggingTag)
    {
        // Rejected here so that Log.d never receives a null tag.
        if(loggingTag==null) throw new NullPointerException("BasicLogger prefix");

        this.prefix = loggingTag;
    }

    private final String prefix;

    @Override
    public void notifyMessage(String authMessage)
    {
        Log.d(prefix,authMessage);
    }

    @Override
    public void d(String msg)
    {
        notifyMessage(msg);
    }
}
