/*
 * Wraps the platform ClipboardManager: it reads and writes plain text and forwards primary-clip
 * change events to one ClipboardListener at a time through an adapter lambda.
 */
package app.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class SystemClipboard implements Clipboard
{
    /**
     * Adapter currently registered with the manager; it stays set after stopListening, which only
     * unregisters it.
     */
    private ClipboardManager.OnPrimaryClipChangedListener changeListener;
    private ClipboardManager clipboardManager;

    public SystemClipboard(Context context)
    {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static void notifyChanged(ClipboardListener listener, Clipboard clipboard)
    {
        listener.onPrimaryClipChanged(clipboard);
    }

    @Override
    public CharSequence getText()
    {
        return clipboardManager.getText();
    }

    @Override
    public void stopListening()
    {
        if (changeListener != null)
        {
            clipboardManager.removePrimaryClipChangedListener(changeListener);
        }
    }

    @Override
    public void startListening(ClipboardListener listener)
    {
        // Only one adapter is kept, so a second startListening unregisters the previous one before
        // replacing it.
        if (changeListener != null)
        {
            stopListening();
        }
        // The listener receives this SystemClipboard itself as the changed clipboard.
        SystemClipboard self = this;
        changeListener = () -> notifyChanged(listener, self);
        clipboardManager.addPrimaryClipChangedListener(changeListener);
    }

    @Override
    public void setText(String text)
    {
        ClipData.Item item = new ClipData.Item(text);
        // The description's label and its only MIME type are both the plain-text MIME type.
        String[] pair = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipDescription description = new ClipDescription(ClipDescription.MIMETYPE_TEXT_PLAIN, pair);
        ClipData data = new ClipData(description, item);
        clipboardManager.setPrimaryClip(data);
    }
}
