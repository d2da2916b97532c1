/*
 * Routes every key event through an overridable filter before the default handling, and fills the
 * editor attributes for either autocorrecting text input or raw key input, based on a flag fixed
 * at construction.
 */
package com.pelvaro.client.gui;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.pelvaro.client.LogHelper;

public abstract class BaseReceiverInputConnection extends BaseInputConnection
{
	private final boolean m_bpredictiveText;

	/**
	 * Subclasses return true to consume the event; sendKeyEvent then skips the default handling.
	 */
	protected boolean filterKeyEvent(KeyEvent event)
	{
		return false;
	}


	public BaseReceiverInputConnection(View targetView, boolean fullEditor, boolean predictiveText)
	{
		super(targetView, fullEditor);

		m_bpredictiveText = predictiveText;
	}

	public void resetComposingTextAndIgnoreNextCommitText()
	{
	}

	public void resetComposingText()
	{
	}

	public abstract InputConnection asInputConnection();

	@Override
	public boolean sendKeyEvent(KeyEvent event)
	{
		// Short-circuit evaluation means the default sendKeyEvent runs only when the filter
		// returns false.
		return filterKeyEvent(event) || super.sendKeyEvent(event) ;
	}

    public BaseReceiverInputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
    	// With predictive text the IME is offered an autocorrecting text field; otherwise
    	// TYPE_NULL asks it for plain key events.
    	if(m_bpredictiveText)
    	{
    		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;
    	}
    	else
    	{
    		outAttrs.inputType = EditorInfo.TYPE_NULL;
    	}

		// Sets the same IME options in both modes, with no enter action and no extracted
		// fullscreen editing UI.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_MASK_ACTION;

        // Returns itself so that a view can hand it straight back from its own
        // onCreateInputConnection.
        return this;
    }

    /*
     * Returns the input connection unchanged; no logging wrapper is applied.
     */
	public static InputConnection wrapWithLogging(InputConnection originalInputConnection, final LogHelper.ILogger logger){
			return originalInputConnection;
	}
}
