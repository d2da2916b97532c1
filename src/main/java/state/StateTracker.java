package state;

import com.pelvaro.hdx.client.gui.toolbar.ToolbarEvents;

/**
 * Brings the session toolbar's buttons back in step with the session's state, for a screen that comes to the front.
 */
public final class StateTracker {
    private static final StateTracker INSTANCE = new StateTracker();

    private StateTracker() {
    }

    public static StateTracker getInstance() {
        return INSTANCE;
    }

    public void refresh() {
        // The id -1 is no button: the toolbar's observers update all buttons.
        ToolbarEvents.getInstance().post(new ToolbarEvents.ToolbarEvent(-1, false));
    }
}
