package res;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class StringIds {
    private StringIds() {
    }

    public static final int blockProtectedAppsKey = R.string.blockProtectedAppsKey;
    public static final int blockScreenCaptureKey = R.string.blockScreenCaptureKey;
    public static final int showCameraDialogKey = R.string.showCameraDialogKey;
}
