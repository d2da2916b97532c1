package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Drawables that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class DrawableIds {
    private DrawableIds() {
    }

    public static final int defaultResourceImage = R.drawable.default_resource_image;
    public static final int navigationIcon = R.drawable.navigation_icon;
    public static final int notificationSmallIcon = R.drawable.notification_small_icon;
}
