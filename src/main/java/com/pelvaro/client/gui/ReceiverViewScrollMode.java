/*
 * Lists the three scroll modes of the session view. Each constant overrides both abstract methods
 * to return its own Android resource ids, so callers can ask any mode for its toast text and image
 * without a switch.
 */
package com.pelvaro.client.gui;

import com.pelvaro.Receiver.R;

public enum ReceiverViewScrollMode
{
    SCROLL
    {
        @Override
        public int getToastTextId()
        {
            return R.string.scrollMode;
        }

        @Override
        public int getImageId()
        {
            return R.drawable.option_scrollmode;
        }
    },
    PAN
    {
        @Override
        public int getToastTextId()
        {
            return R.string.panMode;
        }

        @Override
        public int getImageId()
        {
            return R.drawable.option_panmode;
        }
    },
    HOST_MULTITOUCH
    {
        @Override
        public int getToastTextId()
        {
            return R.string.hostMultitouchMode;
        }

        @Override
        public int getImageId()
        {
            return R.drawable.option_touch_passthrough;
        }
    };

    /**
     * Returns a string resource id for the toast shown for this mode; getImageId returns the
     * matching drawable id in the same way.
     */
    public abstract int getToastTextId();
    public abstract int getImageId();
}
