package uicommon;

import com.pelvaro.Receiver.R;

/**
 * View and item ids that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class CommonViewIds {
    private CommonViewIds() {
    }

    public static final int bottomBar = R.id.bottomBar;
}
