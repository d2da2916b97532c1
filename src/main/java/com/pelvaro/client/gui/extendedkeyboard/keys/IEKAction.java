/*
 * Contract for a key action that drives the HID dispatcher, given the current sticky-key list.
 */
package com.pelvaro.client.gui.extendedkeyboard.keys;

import com.pelvaro.client.io.hid.IAndroidHidDispatcher;

import java.util.ArrayList;

public interface IEKAction
{
    boolean execute(IAndroidHidDispatcher hid, final ArrayList<EKStickyKey> sticky_keys);
}
