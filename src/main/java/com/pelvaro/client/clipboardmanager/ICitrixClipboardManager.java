/*
 * Plain-text clipboard access plus registration and removal of a single change callback.
 */
package com.pelvaro.client.clipboardmanager;

public interface ICitrixClipboardManager
{
    public abstract void setText(String data);

    public abstract CharSequence getText();

    public abstract void setClipboardChangeCallback(IClipboardChangedCallback callback);

    public abstract void removeClipboardChangeCallback();
}
