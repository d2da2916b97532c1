package res;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ResIds {
    private ResIds() {
    }

    public static final int accessTimeLabel = R.string.accessTimeLabel;
    public static final int calraNiaFeatureFlag = R.string.calraNiaFeatureFlag;
    public static final int deviceLabel = R.string.deviceLabel;
    public static final int platformDetailsHeader = R.string.platformDetailsHeader;
    public static final int transactionDetailsHeader = R.string.transactionDetailsHeader;
}
