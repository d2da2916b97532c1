package resources;

/**
 * Styles and themes that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ThemeResources {
    private ThemeResources() {
    }

    public static final int launchScreenStyle = R.style.launchScreenStyle;
}
