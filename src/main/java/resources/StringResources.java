package resources;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class StringResources {
    private StringResources() {
    }

    public static final int dialogButtonLabel = R.string.dialogButtonLabel;
    public static final int fileAccessDeniedMessage = R.string.fileAccessDeniedMessage;
    public static final int fileAccessDeniedTitle = R.string.fileAccessDeniedTitle;
    public static final int videoOverlayFeatureKey = R.string.videoOverlayFeatureKey;
}
