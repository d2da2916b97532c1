package styles;

import com.pelvaro.Receiver.R;

/**
 * Styles and themes that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class StyleIds {
    private StyleIds() {
    }

    public static final int dialogTheme = R.style.dialogTheme;
}
