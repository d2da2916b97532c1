package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Attributes that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class AttributeIds {
    private AttributeIds() {
    }

    public static final int stateFavorite = R.attr.stateFavorite;
    public static final int stateSpinner = R.attr.stateSpinner;
}
