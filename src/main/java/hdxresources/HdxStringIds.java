package hdxresources;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class HdxStringIds {
    private HdxStringIds() {
    }

    public static final int pipLaunchMessage = R.string.pipLaunchMessage;
}
