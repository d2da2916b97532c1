package resources;

/**
 * Colours that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ColorIds {
    private ColorIds() {
    }

    public static final int seekBarColor = R.color.seekBarColor;
    public static final int toolbarBackground = R.color.toolbarBackground;
}
