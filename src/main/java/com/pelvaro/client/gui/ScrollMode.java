/*
 * Holds the scroll mode plus extra flag bits as an observable int, starting in pan mode, with
 * flags such as DRAG_MODE kept beside the three mode bits. Static helpers advance the mode and map
 * it to a toast string and an image.
 */
package com.pelvaro.client.gui;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.util.CtxIntSupplier;
import com.pelvaro.client.util.IFlagSet;

public class ScrollMode extends CtxIntSupplier.Event implements IFlagSet {
    public static final int SCROLL_MODE = (1 << 0);
    public static final int PAN_MODE = (1 << 1);
    public static final int MULTITOUCH_MODE = (1 << 2);

    public static final int DRAG_MODE = (1 << 4);

    private static final int SCROLL_MODES = SCROLL_MODE | PAN_MODE | MULTITOUCH_MODE;

    public ScrollMode() {
        set(PAN_MODE);
    }

    /**
     * Shifting the mode bits right by one steps multitouch to pan and pan to scroll. Scroll shifts
     * to 0 and wraps to multitouch, or to pan without multitouch support. Other flags are kept:
     * 0x12 (drag and pan) becomes 0x11.
     */
    public static int getNextScrollMode(int scrollModeAndFlags, boolean bMultiTouchSupported) {
        int scrollMode = (scrollModeAndFlags & ScrollMode.SCROLL_MODES) >> 1;
        int newScrollModeAndFlags = scrollModeAndFlags & ~ScrollMode.SCROLL_MODES;

        if(scrollMode == 0)
            scrollMode =
                    bMultiTouchSupported ?
                        ScrollMode.MULTITOUCH_MODE :
                        ScrollMode.PAN_MODE;

        newScrollModeAndFlags |= scrollMode;

        return newScrollModeAndFlags;
    }

    public static int getToastTextId(int scrollMode) {
        // No mode bit, or more than one, falls through to the pan text.
        switch( scrollMode & ScrollMode.SCROLL_MODES) {
            case ScrollMode.MULTITOUCH_MODE:
                return R.string.hostMultitouchMode;
            case ScrollMode.SCROLL_MODE:
                return R.string.scrollMode;
            case ScrollMode.PAN_MODE:
            default:
                return R.string.panMode;
        }
    }

    public static int getImageId(int scrollMode) {
        switch(scrollMode & ScrollMode.SCROLL_MODES) {
            case ScrollMode.MULTITOUCH_MODE:
                return R.drawable.option_touch_passthrough;
            case ScrollMode.SCROLL_MODE:
                return R.drawable.option_scrollmode;
            case ScrollMode.PAN_MODE:
            default:
                return R.drawable.option_panmode;
        }
    }

    @Override
    public boolean isSet(int flagsToTest) {
        return IFlagSet.Impl.isSet(getAsInt(), flagsToTest);
    }

    public synchronized boolean set(int flags, boolean bState) {
        return super.set(IFlagSet.Impl.set(getAsInt(), flags, bState));
    }

}
