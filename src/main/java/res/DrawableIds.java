package res;

/**
 * Drawables that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class DrawableIds {
    private DrawableIds() {
    }

    public static final int cameraActive = R.drawable.camera_active;
    public static final int cameraInactive = R.drawable.camera_inactive;
}
