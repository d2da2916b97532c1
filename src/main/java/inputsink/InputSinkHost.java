package inputsink;

import android.view.View;

import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;

/**
 * The session view that takes the user's input, as the session screen's builder sees it.
 */
public class InputSinkHost {
    public void requestLayout() {
        View sessionView = SessionUiController.getInstance().getSessionUi().contentView;
        if (sessionView != null) {
            sessionView.requestLayout();
        }
    }
}
