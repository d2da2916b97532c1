package res;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class StringResources {
    private StringResources() {
    }

    public static final int netscalerCompatibilityMode = R.string.netscalerCompatibilityMode;
    public static final int tlsVersion11 = R.string.tlsVersion11;
    public static final int tlsVersion12 = R.string.tlsVersion12;
    public static final int tlsVersion13 = R.string.tlsVersion13;
}
