package client.app.res;

import com.pelvaro.Receiver.R;

/**
 * Layouts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class Layouts {
    private Layouts() {
    }

    public static final int receiverview = R.layout.receiverview;
}
