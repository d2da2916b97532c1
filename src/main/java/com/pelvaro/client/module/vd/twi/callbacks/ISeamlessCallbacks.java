package com.pelvaro.client.module.vd.twi.callbacks;

import android.os.Parcelable;

/**
 * Receives the seamless-window events of the TWI processor, one of SeamlessVCCallbackClasses each.
 */
public interface ISeamlessCallbacks
{
    void onDataChanged(Parcelable data);
}
