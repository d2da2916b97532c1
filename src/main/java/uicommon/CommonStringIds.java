package uicommon;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class CommonStringIds {
    private CommonStringIds() {
    }

    public static final int cancel = R.string.cancel;
    public static final int install = R.string.install;
}
