package app.resources;

/**
 * Resources that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class DrawableIds {
    private DrawableIds() {
    }

    public static final int activeValueColor = R.color.activeValueColor;
    public static final int deviceListDivider = R.drawable.device_list_divider;
    public static final int inactiveValueColor = R.color.inactiveValueColor;
    public static final int receiverBackground = R.drawable.receiver_background;
    public static final int sessionBackground = R.color.sessionBackground;
    public static final int sessionBackgroundAlt = R.drawable.session_background_alt;
}
