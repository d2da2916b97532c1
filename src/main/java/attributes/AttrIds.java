package attributes;

import com.pelvaro.Receiver.R;

/**
 * Attributes that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class AttrIds {
    private AttrIds() {
    }

    public static final int captureOffset = R.attr.captureOffset;
}
