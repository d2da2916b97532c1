package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Drawables that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ShortcutIcons {
    private ShortcutIcons() {
    }

    public static final int appIcon = R.drawable.app_icon;
    public static final int buttonDisabledBackground = R.drawable.button_disabled_background;
    public static final int buttonEnabledBackground = R.drawable.button_enabled_background;
    public static final int copiedIcon = R.drawable.copied_icon;
    public static final int copyIcon = R.drawable.copy_icon;
    public static final int desktopIcon = R.drawable.desktop_icon;
    public static final int dialogBackground = R.drawable.dialog_background;
    public static final int listDivider = R.drawable.list_divider;
}
