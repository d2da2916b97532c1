/*
 * Single-method listener told, with no arguments, that preferences have changed.
 */
package com.pelvaro.client.pnagent;

public interface PreferencesChangedListener
{
    public void onPreferencesChanged();
}
