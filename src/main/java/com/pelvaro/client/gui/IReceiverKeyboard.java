/*
 * Defines the keyboard calls a receiver offers: composing text, composite keys and sticky-key
 * state.
 */
package com.pelvaro.client.gui;

import android.view.KeyEvent;

public interface IReceiverKeyboard
{
    public void resetComposingText();

    void sendCompositeKeyEvent(KeyEvent event);

    boolean getUniKey();

    boolean isAnyStickyKeyActive();
}
