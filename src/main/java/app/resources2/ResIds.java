package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ResIds {
    private ResIds() {
    }

    public static final int noScreenshots = R.string.noScreenshots;
    public static final int oneScreenshot = R.string.oneScreenshot;
    public static final int screenshotCount = R.string.screenshotCount;
}
