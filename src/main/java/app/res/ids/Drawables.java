package app.res.ids;

import com.pelvaro.Receiver.R;

/**
 * Images that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class Drawables {
    private Drawables() {
    }

    public static final int hdx_receiver_logo = R.drawable.hdx_receiver_logo;
}
