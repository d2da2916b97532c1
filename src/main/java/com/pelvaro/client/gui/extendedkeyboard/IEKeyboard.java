package com.pelvaro.client.gui.extendedkeyboard;

import android.view.View;

public interface IEKeyboard
{
    public static final IEKeyboard s_nullEKeyboard = new IEKeyboard()
    {
        @Override
        public void update(long kmap)
        {
            // We do not keep track of state if no keyboard is around
        }

        @Override
        public void sendMixedComposedKey(long downTime, int keyCode,
                int unicodeChar)
        {
            // Do nothing for now ...
        }

        @Override
        public boolean isStickySelected()
        {
            return false;
        }

        @Override
        public boolean executeButton(View view)
        {
            return false;
        }

        @Override
        public void clearSticky()
        {
            // No sticky allowed
        }
    };

    /**
     * Sends a key combined with the currently selected sticky keys.
     */
    void sendMixedComposedKey(final long downTime, final int keyCode,
            final int unicodeChar);

    void update(long kmap);

    boolean isStickySelected();

    boolean executeButton(View view);

    void clearSticky();
}
