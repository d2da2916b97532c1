package resources;

/**
 * Integers that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class IntegerIds {
    private IntegerIds() {
    }

    public static final int scrollBarSize = R.integer.scrollBarSize;
}
