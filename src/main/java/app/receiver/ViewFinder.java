package app.receiver;

import android.view.View;

/**
 * Single-method interface for finding views by resource ID.
 */
public interface ViewFinder {
    /**
     * Returns the view for the id, or null when the lookup finds none.
     */
    View findViewById(int resId);
}
