/*
 * Supplies two Hashtables keyed by Integer, one holding Android Bitmaps and the other holding
 * Strings.
 */
package com.pelvaro.client.pnagent;

import android.graphics.Bitmap;

import java.util.Hashtable;

public interface IconHashtableProvider
{
    public Hashtable<Integer, Bitmap> getIconBitmapHashtable();

    public Hashtable<Integer, String> getIconStringHashtable();
}
