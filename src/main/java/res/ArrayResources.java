package res;

/**
 * Arrays that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ArrayResources {
    private ArrayResources() {
    }

    public static final int sslSdkOptions = R.array.sslSdkOptions;
}
