package app.res.ids;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class Strings {
    private Strings() {
    }

    public static final int permissionErrorDesc = R.string.permissionErrorDesc;
    public static final int permissionErrorTitle = R.string.permissionErrorTitle;
    public static final int strOk = R.string.strOk;
}
