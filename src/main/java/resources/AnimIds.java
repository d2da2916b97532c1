package resources;

/**
 * Animations that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class AnimIds {
    private AnimIds() {
    }

    public static final int toolbarHide = R.anim.toolbar_hide;
    public static final int toolbarShow = R.anim.toolbar_show;
}
