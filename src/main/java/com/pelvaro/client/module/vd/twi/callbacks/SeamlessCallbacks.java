package com.pelvaro.client.module.vd.twi.callbacks;

import android.os.Parcelable;

/**
 * Keeps the latest seamless-window event; no screen of this app subscribes to them.
 */
public class SeamlessCallbacks implements ISeamlessCallbacks
{
    private volatile Parcelable lastEvent;

    @Override
    public void onDataChanged(Parcelable data)
    {
        lastEvent = data;
    }
}
