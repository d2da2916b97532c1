package res;

/**
 * View and item ids that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int accountsList = R.id.accountsList;
    public static final int storeInitial = R.id.storeInitial;
    public static final int storeSubtitle = R.id.storeSubtitle;
    public static final int storeTitle = R.id.storeTitle;
}
