/*
 * Callback that receives the clipboard whose primary clip changed, so one listener can serve
 * several clipboards.
 */
package app.clipboard;

public interface ClipboardListener
{
    void onPrimaryClipChanged(Clipboard clipboard);
}
