package E1;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final int remainingPromptsFormat = R.string.remainingPromptsFormat;
}
