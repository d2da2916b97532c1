package client.app.res;

import com.pelvaro.Receiver.R;

/**
 * Colours that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class Colors {
    private Colors() {
    }

    public static final int background_grey = R.color.background_grey;
}
