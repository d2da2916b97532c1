/*
 * Holds dimension resource ids under the names the code reads, each copied from R.dimen generated
 * from src/main/res. The values are ids, not sizes, so getting an actual size needs
 * Resources.getDimension or getDimensionPixelSize.
 */
package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Dimensions that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class DimenIds {
    /**
     * Private constructor, so the class holds only constants.
     */
    private DimenIds() {
    }

    /**
     * Start and End entries form pairs of separate dimensions, for example appIconSizeStart and
     * appIconSizeEnd, and each one is read on its own.
     */
    public static final int appIconSizeEnd = R.dimen.appIconSizeEnd;
    public static final int appIconSizeStart = R.dimen.appIconSizeStart;
    public static final int bottomBarMargin = R.dimen.bottomBarMargin;
    public static final int editTextMargin = R.dimen.editTextMargin;
    public static final int editTextSize = R.dimen.editTextSize;
    public static final int headerTextSize = R.dimen.headerTextSize;
    public static final int iconFrameBottomMarginEnd = R.dimen.iconFrameBottomMarginEnd;
    public static final int iconFrameBottomMarginStart = R.dimen.iconFrameBottomMarginStart;
    public static final int iconFrameSizeEnd = R.dimen.iconFrameSizeEnd;
    public static final int iconFrameSizeStart = R.dimen.iconFrameSizeStart;
    public static final int iconFrameTopMarginEnd = R.dimen.iconFrameTopMarginEnd;
    public static final int iconFrameTopMarginStart = R.dimen.iconFrameTopMarginStart;
    public static final int itemSpacing = R.dimen.itemSpacing;
    public static final int marginEnd = R.dimen.marginEnd;
    public static final int marginStart = R.dimen.marginStart;
    public static final int spinnerMargin = R.dimen.spinnerMargin;
    public static final int textViewMargin = R.dimen.textViewMargin;
    public static final int textViewTextSize = R.dimen.textViewTextSize;
    public static final int toolbarHeight = R.dimen.toolbarHeight;
    public static final int topMargin = R.dimen.topMargin;
}
