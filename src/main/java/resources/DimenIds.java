package resources;

/**
 * Dimensions that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class DimenIds {
    private DimenIds() {
    }

    public static final int csiLayoutMargin = R.dimen.csiLayoutMargin;
    public static final int snackbarPadding = R.dimen.snackbarPadding;
}
