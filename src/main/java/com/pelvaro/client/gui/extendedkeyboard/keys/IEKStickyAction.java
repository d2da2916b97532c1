/*
 * Separate down and up steps, implemented by EKStickyKey, each sent through the dispatcher.
 */
package com.pelvaro.client.gui.extendedkeyboard.keys;

import com.pelvaro.client.io.hid.IAndroidHidDispatcher;

public interface IEKStickyAction
{
    boolean executeDown(IAndroidHidDispatcher hid);

    boolean executeUp(IAndroidHidDispatcher hid);
}
