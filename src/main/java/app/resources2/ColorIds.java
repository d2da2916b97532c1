package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Colours that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ColorIds {
    private ColorIds() {
    }

    public static final int actionBarBackground = R.color.actionBarBackground;
    public static final int actionBarColor = R.color.actionBarColor;
    public static final int bottomBarTint = R.color.bottomBarTint;
    public static final int notificationLight = R.color.notificationLight;
    public static final int statusTextColor = R.color.statusTextColor;
    public static final int storeInitialColor = R.color.storeInitialColor;
    public static final int toolbar_background = R.color.toolbar_background;
    public static final int toolbar_title = R.color.toolbar_title;
}
