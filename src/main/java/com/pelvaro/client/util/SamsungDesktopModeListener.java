package com.pelvaro.client.util;

import android.support.annotation.NonNull;
import android.view.View;

import com.samsung.android.sdk.hci.Shci;
import com.samsung.android.sdk.hci.ShciManager;

/**
 * Samsung desktop mode listener.
 */
public final class SamsungDesktopModeListener {

    private static final String TAG = "SamsungDesktopMode";

    private final ShciManager mShciManager;
    private final ShciManager.EventListener mEventListener;

    /**
     * Constructor, not to be used, use create method for creating object.
     * @param shci Shci object.
     * @param views layouts that gets hidden on desktop mode and viceversa.
     */
    private SamsungDesktopModeListener(Shci shci, @NonNull final View[] views) {

        // Feature 2: desktop mode.
        boolean isDesktopMode = (shci != null) && (SamsungHCI.isFeatureEnabled(shci, 2));
        // Both fields are null unless desktop mode is supported; create and disable rely on this
        // to skip registration.
        mShciManager = isDesktopMode ? shci.getShciManager() : null;
        mEventListener = isDesktopMode ? new ShciManager.EventListener() {
            @Override public void onDesktopDockConnectionChanged(boolean isConnected) {
            }

            @Override
            public void onDesktopModeChanged(boolean isEnter) {
                // Entering desktop mode hides the views; leaving it shows them again.
                final int isEnterVal = isEnter ? View.GONE : View.VISIBLE;
                for (View v : views) {
                    v.setVisibility(isEnterVal);
                }
            }
        } :null;

        // Hide the views if already in desktop mode.
        if (mEventListener != null) {
            // Runs inside the constructor so the initial visibility matches the current mode
            // before the listener is registered.
            mEventListener.onDesktopModeChanged(mShciManager.isDesktopMode());
        }
    }

    /**
     * Factory method for creating SamsungDesktopModeListener
     * @param shci Shci instance
     * @param views view on which they will be hidden on entering desktop mode.
     */
    public static SamsungDesktopModeListener create(Shci shci, @NonNull final View[] views ) {
        // Registration happens here, after the constructor has finished, so the listener is never
        // registered for a half-built object.
        SamsungDesktopModeListener result = new SamsungDesktopModeListener(shci, views);
        if (result.mShciManager != null) {
            result.mShciManager.registerListener(result.mEventListener);
        }

        return result;
    }

    public void disable() {
        if (mShciManager != null) {
            mShciManager.unregisterListener(mEventListener);
        }
    }
}
