// Stand-in for the ChromeOS ARC display library's ChromeBookController (chromeos.arc.display, not on Maven
// Central). The host's display service is a device this machine lacks: each query answers
// STATUS_NOT_AVAILABLE and leaves its output untouched, and the listener is kept but never called.
// Used by CtxDisplayScreenHelper.
package chromeos.arc.display;

import android.graphics.Point;
import android.graphics.Rect;

public class ChromeBookController {
    public static final int STATUS_NOT_AVAILABLE = -1;

    private WorkspaceListener workspaceListener;

    public void setWorkspaceListener(WorkspaceListener listener) {
        this.workspaceListener = listener;
    }

    public int getWorkspaceInsets(int displayId, Rect insets) {
        return STATUS_NOT_AVAILABLE;
    }

    public int getDisplayTopologyOffset(int displayId, Point offset) {
        return STATUS_NOT_AVAILABLE;
    }

    public interface WorkspaceListener {
        void onWorkspaceInsetsChanged(int displayId, Rect insets);

        void onDeviceModeChanged(int deviceMode);
    }
}
