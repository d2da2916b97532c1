package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Arrays that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int logLevels = R.array.logLevels;
    public static final int storeColors = R.array.storeColors;
}
