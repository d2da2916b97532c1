package com.pelvaro.client.pasdk.beacon;

import android.util.Pair;
import android.view.MotionEvent;

import java.util.List;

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
         * Returns the store name and the store list that the hub screens offer.
         */
        Pair<String, List<String>> getStatus();
    }

    void setHandFree(boolean handfree);

    boolean isDestroyed();

    void setActionText(String message);

    void dismiss();
    boolean onTouchEvent(MotionEvent event);
    void setTitle2(String title);

}
