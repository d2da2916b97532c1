package com.pelvaro.client.gui;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.pelvaro.client.Debug;

public abstract class ReceiverInputConnection extends BaseReceiverInputConnection {

	private String mPreviousComposingText = null;
	private String mComposingText = null;
	private boolean isIgnoringNextCommitText = false;
	private boolean isIgnoreBackSpaceDuringComposing = false;
	private boolean isIgnoreBackSpaceKeyEvent = false;
	private final View mParent;
	
	public ReceiverInputConnection(View targetView, boolean fullEditor) {
		super(targetView, fullEditor, true);
		mParent = targetView;
	}
	
	/**
	 * Logic behind setComposingText.
	 * During composition, only characters that is committed should be sent.
	 * To find which characters are commited, previous composing string and new composing string will be calculated for common sub string.
	 * From that count, number of backspace pressed will also be calculated and corresponding number of backspace will be sent.
	 */
	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		// The editable is read before and after the update, so the diff reflects only this change.
		mPreviousComposingText = super.getEditable().toString();
		boolean ret = super.setComposingText(text, newCursorPosition);
		mComposingText = super.getEditable().toString();
		
		// Only the common prefix stays on the remote side. For example, "abc" to "abd" matches 2,
		// sends 1 backspace, then sends "d".
		int matchCount = 0;		
		while(matchCount < mPreviousComposingText.length() && matchCount < mComposingText.length()
				&& mPreviousComposingText.charAt(matchCount) == mComposingText.charAt(matchCount)) {
			matchCount++;
		}
		
		sendBackspaces(mPreviousComposingText.length() - matchCount);
		
		// The virtual keyboard device id is used only from API 11; older versions use 0.
		int deviceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? KeyCharacterMap.VIRTUAL_KEYBOARD : 0;
		super.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), mComposingText.substring(matchCount),
				deviceId, 0));

		Debug.verbose2("ReceiverInputConnection", String.format("setComposingText newCursorPosition=%d previous=%s composing=%s",
				newCursorPosition, mPreviousComposingText, mComposingText));
		return ret;
	}

	@Override
	public boolean deleteSurroundingText(int leftLength, int rightLength) {
		Debug.verbose2("ReceiverInputConnection", String.format("deleteSurroundingText %d, %d", leftLength, rightLength));
		
		// Only deletions to the left map to backspaces. rightLength is ignored, but the call still
		// reports success.
		if (leftLength > 0) {
			sendBackspaces(leftLength);
		}
	
		return true;
	}
  
  // Both directions return the text following the selection end.
  @Override
  public CharSequence getTextBeforeCursor(int n, int flags) {
  	return getTextEitherSideOfCursor(n, flags);
  }
     
  @Override
  public CharSequence getTextAfterCursor(int n, int flags) {
  	return getTextEitherSideOfCursor(n, flags);
  }
  
  private CharSequence getTextEitherSideOfCursor(int n, int flags) {
      CharSequence returnValue = null;
      if (n > 0) {
          Editable content = getEditable();
          if (content != null) {
              int start = Selection.getSelectionStart(content);
              int end = Selection.getSelectionEnd(content);
              if (start > end) {
                  int temp = start;
                  start = end;
                  end = temp;
              }
              if (end < 0) end = 0;
              
              // The second test catches int overflow when n is very large.
              if (end + n > content.length() || end + n < end) {
                  n = content.length() - end;
              }
              if ((flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
                  returnValue = content.subSequence(end, end + n);
              } else {
                  returnValue = TextUtils.substring(content, end, end + n);
              }
          }
      }
      return returnValue;
  }
	
	/*
	 * Sends only the part of the committed text that differs from the current composing text.
	 */
	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean result = true;
        
        // This one-shot flag is set by resetComposingTextAndIgnoreNextCommitText, so the commit
        // after a reset is dropped.
        if (isIgnoringNextCommitText) {
            isIgnoringNextCommitText = false;
            return result;
        }
        
		int matchCount = 0;
		mPreviousComposingText = super.getEditable().toString();
		
		/*
		 * Find the common prefix between the committed text and the previously composed text,
		 * erase the rest of the composed text and send the characters after the common prefix.
		 */
		while(matchCount < text.length() && matchCount < mPreviousComposingText.length() &&
				text.charAt(matchCount) == mPreviousComposingText.charAt(matchCount)) {
			matchCount++;
		}
		
		// Backspaces are sent even when the commit is then suppressed below.
		sendBackspaces(mPreviousComposingText.length() - matchCount);
        if (ignoreBackSpaceDuringComposing(text)) {
    		/*
    		 * The text repeats the composing text after a backspace that was ignored while composing, so it is not sent.
    		 */            
            result = false;
        } else {
            Debug.verbose2("ReceiverInputConnection", String.format("commitText %s", text.toString()));        
            result = super.commitText(text.subSequence(matchCount, text.length()), newCursorPosition);
        }
        return result;
	}
	
	/*
	 * Erases the whole composing text with backspaces after finishing composition.
	 */

	@Override
	public boolean finishComposingText() {
		mPreviousComposingText = super.getEditable().toString();
		boolean ret = super.finishComposingText();
		// Cleared before the backspaces, so sendKeyEvent's backspace filtering does not swallow
		// them.
		mComposingText = null;
		sendBackspaces(mPreviousComposingText.length());
		mPreviousComposingText = null;
		
		return ret;
	}

	@Override
	public boolean setSelection(int start, int end) {
		// Selection changes from the IME are ignored and always report success.
		return true;
	}
	
	private void sendBackspaces(int count) {
        if(count > 0) {
		    KeyEvent eventDown	= new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		    KeyEvent eventUp	= new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
		    
		    Debug.verbose2("ReceiverInputConnection", String.format("sendBackspaces count=%d", count));
		    // Each backspace is sent as a down/up pair straight to super, which bypasses the
		    // filtering in sendKeyEvent.
		    while (count-- > 0) {
		    	super.sendKeyEvent(eventDown);
				super.sendKeyEvent(eventUp);
		    }
        }
	}
		
	/*
	 * Clears the editable and restarts input on the parent view.
	 */

	@Override
	public void resetComposingText() {
	    super.getEditable().clear();		
	    InputMethodManager imm = (InputMethodManager) mParent.getContext().getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    imm.restartInput(mParent);
	    Debug.verbose2("ReceiverInputConnection", "resetComposingText");
	}
    
    /*
     * If no composition is running, do not reset the editor.
     */
    @Override
    public void resetComposingTextAndIgnoreNextCommitText() {
        // Only a non-empty editable triggers a reset, so the next commit is ignored only when
        // there was text to discard.
        if (!super.getEditable().toString().contentEquals("")) {
            isIgnoringNextCommitText = true;
            resetComposingText();
        }
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // A filtered backspace returns false and is not forwarded.
        return !ignoreBackSpaceDuringComposing(event) && super.sendKeyEvent(event);
    }

    /*
     * Backspace key events received while composing are turned into clearing the composing text instead of being sent.
     */
    private boolean ignoreBackSpaceDuringComposing(KeyEvent event) {
        boolean handled = false;

        if (mComposingText != null) {
            /*
             * Once a backspace has cleared the composing text, the next backspace is ignored as well.
             * A backspace with no composing text and no pending flag is passed on.
             */
            if (mComposingText.length() > 0) {

                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    isIgnoreBackSpaceDuringComposing = true;
                    isIgnoreBackSpaceKeyEvent = true;
                    // Clearing the composition through setComposingText erases the remote text
                    // with the same prefix diff.
                    setComposingText("", 0);
                    handled = true;
                }
            } else {
                if (isIgnoreBackSpaceKeyEvent && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    isIgnoreBackSpaceKeyEvent = false;
                    handled = true;
                }
            }
        }

        return handled;
    }

    /*
     * After a backspace was ignored while composing, text equal to the composing text is ignored once.
     */
    private boolean ignoreBackSpaceDuringComposing(CharSequence text) {
        boolean handled = false;

        if (mComposingText != null && text != null && isIgnoreBackSpaceDuringComposing) {
            isIgnoreBackSpaceDuringComposing = false;
            handled = text.toString().equals(mComposingText);
        }

        return handled;
    }

    @Override
    public BaseReceiverInputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        
        // IME_FLAG_NO_EXTRACT_UI disables the full screen edit mode for the input field
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | 0x0FF; //all the values of imeOptions
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            outAttrs.imeOptions |= 0x2000000; // EditorInfo.IME_FLAG_NO_FULLSCREEN, only available from API 11
        }

        return this;
    }
}
