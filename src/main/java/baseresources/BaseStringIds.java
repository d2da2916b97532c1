package baseresources;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class BaseStringIds {
    private BaseStringIds() {
    }

    public static final int appName = R.string.appName;
}
