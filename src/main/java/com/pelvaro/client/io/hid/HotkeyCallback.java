/*
 * A callback with no arguments or result, passed to HotkeyActionHandler when an action is
 * registered.
 */
package com.pelvaro.client.io.hid;

public interface HotkeyCallback
{
   void invoke();
}
