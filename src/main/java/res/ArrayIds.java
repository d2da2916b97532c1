package res;

/**
 * Arrays that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ArrayIds {
    private ArrayIds() {
    }

    public static final int snooze_entries = R.array.snooze_entries;
}
