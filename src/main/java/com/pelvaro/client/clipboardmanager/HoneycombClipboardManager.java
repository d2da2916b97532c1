/*
 * Wraps the platform ClipboardManager for plain-text clipboard access and change notification.
 * setText stores one text item and getText reads text back. The client callback is adapted into a
 * single registered platform listener that passes this manager back to the client.
 */
package com.pelvaro.client.clipboardmanager;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombClipboardManager implements ICitrixClipboardManager
{

    private ClipboardManager m_manager;
    private static final String MIME_TYPE_TEXT = "text/plain";
    private ClipboardManager.OnPrimaryClipChangedListener m_clipboardChangedCallback;

    public HoneycombClipboardManager(Context context)
    {
        m_manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void setText(String data)
    {
        ClipData.Item item = new ClipData.Item(data);

        String[] textType = {MIME_TYPE_TEXT};
        // The first constructor argument is the clip label, so the label and the only listed MIME
        // type are both text/plain.
        ClipDescription description = new ClipDescription(MIME_TYPE_TEXT, textType);

        ClipData clip = new ClipData(description, item);

        m_manager.setPrimaryClip(clip);
    }

    @Override
    public CharSequence getText()
    {
        return m_manager.getText();
    }

	@Override
    public void setClipboardChangeCallback(final IClipboardChangedCallback callback)
    {
		// Unregistering the previous listener first keeps at most one listener from this object on
		// the platform manager.
		if(m_clipboardChangedCallback != null)
		{
			removeClipboardChangeCallback();
		}

		// Captured so the listener reports this wrapper rather than the inner anonymous class.
		final ICitrixClipboardManager manager = this;

		m_clipboardChangedCallback = new ClipboardManager.OnPrimaryClipChangedListener()
		{

            @Override
            public void onPrimaryClipChanged()
            {

            	callback.onPrimaryClipChanged(manager);
            }
		};

		m_manager.addPrimaryClipChangedListener(m_clipboardChangedCallback);
    }

	@Override
    public void removeClipboardChangeCallback()
    {

    	if(m_clipboardChangedCallback != null)
    	{
    		m_manager.removePrimaryClipChangedListener(m_clipboardChangedCallback);
    	}
    }
}
