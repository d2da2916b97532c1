package resources;

/**
 * Texts of the issue-report screen, bound to the values that aapt generates from src/main/res.
 */
public final class Strings {
    private Strings() {
    }

    public static final int imageSizeExceeded = R.string.imageSizeExceeded;
    public static final int logsCleared = R.string.logsCleared;
    public static final int operationFailed = R.string.operationFailed;
}
