/*
 * Lets callers select a window by id, read its title, get the foreground window id, and fetch
 * bitmaps keyed by id.
 */
package com.pelvaro.client.module.vd.twi.callbacks;

import android.graphics.Bitmap;

import java.util.Hashtable;

public interface SeamlessVDCallbacks 
{
    public void onWindowSelected(int windowId);
    public String getWindowTitle(int windowId);
    public int getForegroundWindow();
    public Hashtable<Integer, Bitmap> getWindowList();
}
