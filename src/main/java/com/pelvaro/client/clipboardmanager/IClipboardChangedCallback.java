/*
 * Receives clipboard change notices along with the manager that saw them.
 */
package com.pelvaro.client.clipboardmanager;

public interface IClipboardChangedCallback
{
    void onPrimaryClipChanged(ICitrixClipboardManager manager);
}
