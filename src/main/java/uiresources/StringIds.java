package uiresources;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class StringIds {
    private StringIds() {
    }

    public static final int selectLabel = R.string.selectLabel;
}
