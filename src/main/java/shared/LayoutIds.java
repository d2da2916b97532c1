package shared;

import com.pelvaro.Receiver.R;

/**
 * Layouts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int auth_webview_form = R.layout.auth_webview_form;
}
