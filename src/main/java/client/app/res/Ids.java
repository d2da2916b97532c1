package client.app.res;

import com.pelvaro.Receiver.R;

/**
 * View and item ids that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class Ids {
    private Ids() {
    }

    public static final int ReceiverView = R.id.ReceiverView;
}
