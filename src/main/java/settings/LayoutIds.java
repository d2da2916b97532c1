package settings;

/**
 * Layouts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int activity_rooted_device = R.layout.activity_rooted_device;
    public static final int cdmPreferenceDialog = R.layout.cdm_preference_dialog;
}
