package resources;

/**
 * Drawables that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class IconIds {
    private IconIds() {
    }

    public static final int notificationLargeIcon = R.drawable.notification_large_icon;
}
