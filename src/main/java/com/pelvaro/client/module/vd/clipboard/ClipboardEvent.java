/*
 * Carries a Clipboard reference alongside a single clipboard-changed event code constant.
 */
package com.pelvaro.client.module.vd.clipboard;

import app.clipboard.Clipboard;

class ClipboardEvent
{
    public static final int CLIPBOARD_CHANGED = 0x01;

    private Clipboard clipboard;

    public Clipboard getClipboard()
    {
        return clipboard;
    }
}
