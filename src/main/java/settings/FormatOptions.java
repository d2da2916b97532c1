package settings;

/**
 * The export formats that the document scanner offers, bound to the array that aapt generates from src/main/res.
 */
public final class FormatOptions {
    private FormatOptions() {
    }

    public static final int formatNames = R.array.rapidScanFormats;
}
