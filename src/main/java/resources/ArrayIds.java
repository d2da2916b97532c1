package resources;

/**
 * Arrays that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ArrayIds {
    private ArrayIds() {
    }

    public static final int keyMapKeys = R.array.keyMapKeys;
    public static final int storeViewColors = R.array.storeViewColors;
}
