package com.pelvaro.client.pasdk.beacon;

import android.util.Pair;
import android.view.MotionEvent;

/**
 * Interface for beacon ranger.
 */
public interface HubView {
    void setListener(final HubViewCallback callback);
    void setMessage(String message);

    /**
     * Aspects in handler of ranger listener
     */
    interface HubViewCallback {
        /**
         * Called with the result and whether the user started it, along with a domain string.
         */
        void onResult(boolean userInitiated, String domain);
        /**
         * Returns a pair of a flag and a message describing the current status.
         */
        Pair<Boolean, String> getStatus();
    }

    void setHandFree(boolean handfree);

    boolean isDestroyed();

    void setActionText(String message);

    void dismiss();
    boolean onTouchEvent(MotionEvent event);
    void setTitle2(String title);

}
