package materialres;

import com.pelvaro.Receiver.R;

/**
 * View and item ids that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class MaterialViewIds {
    private MaterialViewIds() {
    }

    public static final int bottomSheet = R.id.bottomSheet;
}
