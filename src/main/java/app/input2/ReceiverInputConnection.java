/*
 * Turns IME editing calls into key events for a remote session. It compares each new composing or
 * committed string with lastText, the text it last sent, then sends backspaces for the part that
 * differs followed by the new tail. composingStart and composingEnd hold the region from
 * setComposingRegion and are reset to zero after each composing or commit step. committedText and
 * regionText are snapshots exposed through getEditorText and getComposingText. deleteArmed and
 * backspaceArmed let a delete that cleared the composing text affect the next delete key and the
 * next commit.
 */
package app.input2;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.pelvaro.common.uihdx.util.DebugLog;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

public abstract class ReceiverInputConnection extends BaseSessionConnection {
    private String committedText;
    private int composingEnd;
    private int composingStart;
    private String composingText;
    private final Profile profile;
    private String regionText;
    /**
     * Null means setComposingText re-reads it from the editable on its next call.
     */
    private String lastText = null;
    /**
     * Set by onFocus so that the commit following its input restart is dropped.
     */
    private boolean skipNextCommit = false;
    /**
     * deleteArmed is cleared by the next matchesComposing call it passes; backspaceArmed is
     * cleared by the next delete key that arrives with empty composing text.
     */
    private boolean deleteArmed = false;
    private boolean backspaceArmed = false;
    /**
     * Computed in applyEditorInfo from the profile's input mode and returned by isFullEditor.
     */
    private boolean useHardKeyboard;
    private final View view;
    private final boolean hardKeyboardAllowed;

    /**
     * Sends number down/up pairs of key code 67 through the base class, bypassing this class's
     * sendKeyEvent so lastText and the delete flags stay untouched; number 3 sends three pairs,
     * and zero or less sends none.
     */
    private void sendBackspaces(int number) {
        if (number <= 0) {
            return;
        }
        KeyEvent down = new KeyEvent(0, 67);
        KeyEvent up = new KeyEvent(1, 67);
        LogFacade.logVerbose("ReceiverInputConnection", String.format("sendBackspaces count=%d", Integer.valueOf(number)));
        while (true) {
            int i = number - 1;
            if (number > 0) {
                super.sendKeyEvent(down);
                super.sendKeyEvent(up);
                number = i;
            } else {
                return;
            }
        }
    }

    /**
     * Returns true to swallow the key. With non-empty composing text, key 67 arms both flags and
     * clears the composition; a later key 67 seen with empty composing text only disarms
     * backspaceArmed and is swallowed too. A null composingText never swallows.
     */
    private boolean handleDelete(KeyEvent keyEvent) {
        String str = this.composingText;
        if (str == null) {
            return false;
        }
        if (str.length() > 0) {
            if (keyEvent.getKeyCode() != 67) {
                return false;
            }
            this.deleteArmed = true;
            this.backspaceArmed = true;
            setComposingText("", 0);
            return true;
        } else if (this.backspaceArmed && keyEvent.getKeyCode() == 67) {
            this.backspaceArmed = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * One-shot check: only while deleteArmed is set does it clear the flag and report whether text
     * equals composingText; a null on either side returns false and leaves the flag set.
     */
    private boolean matchesComposing(CharSequence text) {
        if (this.composingText == null || text == null || !this.deleteArmed) {
            return false;
        }
        this.deleteArmed = false;
        return text.toString().equals(this.composingText);
    }

    @Override // app.input2.BaseSessionConnection
    public void clearEditable() {
        this.committedText = "";
    }

    @Override // app.input2.BaseSessionConnection
    public void clearComposing() {
        this.regionText = "";
    }

    /**
     * Commits by difference. It first backspaces over any pending region, then over the part of
     * the editable beyond its common prefix with text, and then commits only the unmatched tail.
     * For example, editable "cat" and text "car" share two characters, so one backspace is sent
     * and "r" is committed.
     */
    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // A commit flagged by onFocus is dropped but reported as successful.
        if (this.skipNextCommit) {
            this.skipNextCommit = false;
            return true;
        }
        int i = this.composingEnd;
        int i2 = this.composingStart;
        if (i - i2 > 0) {
            sendBackspaces(i - i2);
        }
        String editable = super.getEditable().toString();
        this.lastText = editable;
        int i3 = 0;
        while (i3 < text.length() && i3 < this.lastText.length() && text.charAt(i3) == this.lastText.charAt(i3)) {
            i3++;
        }
        sendBackspaces(this.lastText.length() - i3);
        // The backspaces have already gone out by this point; the commit is refused and the
        // composing state is kept.
        if (matchesComposing(text)) {
            return false;
        }
        // Clearing lastText makes the next setComposingText re-read it from the editable.
        this.lastText = null;
        this.composingText = null;
        this.composingStart = 0;
        this.composingEnd = 0;
        return super.commitText(text.subSequence(i3, text.length()), newCursorPosition);
    }

    /**
     * Only beforeLength becomes backspaces, and afterLength is only logged. True is returned in
     * every case.
     */
    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        DebugLog.logMessage("ReceiverInputConnection", String.format("deleteSurroundingText %d, %d", Integer.valueOf(beforeLength), Integer.valueOf(afterLength)));
        if (beforeLength > 0) {
            sendBackspaces(beforeLength);
            return true;
        }
        return true;
    }

    @Override // app.input2.BaseSessionConnection
    public String getEditorText() {
        return this.committedText;
    }

    @Override // app.input2.BaseSessionConnection
    public String getComposingText() {
        return this.regionText;
    }

    /**
     * Reads the editable before the platform finishes composing, so committedText keeps the last
     * non-empty text; an empty editable leaves the previous snapshot.
     */
    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public boolean finishComposingText() {
        String finished = super.getEditable().toString();
        boolean result = super.finishComposingText();
        this.composingText = null;
        if (finished.length() > 0) {
            this.committedText = finished;
        }
        this.composingStart = 0;
        this.composingEnd = 0;
        return result;
    }

    @Override // app.input2.BaseSessionConnection
    public boolean isFullEditor() {
        return this.useHardKeyboard;
    }

    /**
     * Selection moves from the IME are accepted and ignored.
     */
    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public boolean setSelection(int i, int i2) {
        return true;
    }

    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public CharSequence getTextAfterCursor(int n, int flags) {
        return getTextAround(n, flags);
    }

    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return getTextAround(n, flags);
    }

    /**
     * Returns up to n characters starting at the later selection end, clamped to the content
     * length. For example, length 10, selection 7 and n 5 give characters 7 to 10. With flag bit 1
     * the subSequence is returned; otherwise a plain String copy is returned.
     */
    private CharSequence getTextAround(int n, int flags) {
        if (n <= 0) {
            return null;
        }
        CharSequence content = getEditable();
        if (content == null) {
            return null;
        }
        int selectionStart = Selection.getSelectionStart(content);
        int sel2 = Selection.getSelectionEnd(content);
        if (selectionStart <= sel2) {
            selectionStart = sel2;
        }
        if (selectionStart < 0) {
            selectionStart = 0;
        }
        int i = selectionStart + n;
        // The second test catches selectionStart + n overflowing int.
        if (i > content.length() || i < selectionStart) {
            n = content.length() - selectionStart;
        }
        if ((flags & 1) != 0) {
            return content.subSequence(selectionStart, selectionStart + n);
        }
        return TextUtils.substring(content, selectionStart, selectionStart + n);
    }

    /**
     * useHardKeyboard is refreshed as a side effect, so isFullEditor reflects the latest call.
     */
    @Override // app.input2.BaseSessionConnection
    public BaseSessionConnection applyEditorInfo(EditorInfo editorInfo) {
        this.useHardKeyboard = Profile.ProfileValues.getInt(this.profile, ICAProfile.inputModeKey, 10, 0) == 1;
        Configuration configuration = this.view.getContext().getResources().getConfiguration();
        // A nonzero input type needs hardKeyboardAllowed plus either a profile mode other than 1
        // or one of the two configuration values tested.
        if (this.hardKeyboardAllowed && (!this.useHardKeyboard || configuration.hardKeyboardHidden == 2 || configuration.keyboard == 1)) {
            editorInfo.inputType = 1;
        } else {
            editorInfo.inputType = 0;
        }
        editorInfo.imeOptions = 33554687 | 268435456;
        return this;
    }

    /**
     * Empties the local editable and forgets lastText before asking the input method manager to
     * restart input on the view.
     */
    @Override // app.input2.BaseSessionConnection
    public void onRestart() {
        super.getEditable().clear();
        this.lastText = null;
        ((InputMethodManager) this.view.getContext().getSystemService("input_method")).restartInput(this.view);
    }

    /**
     * Acts only for one hardKeyboardHidden value. If text is left in the editable, it restarts
     * input and sets skipNextCommit. Otherwise a non-empty lastText restarts input without
     * skipping.
     */
    @Override // app.input2.BaseSessionConnection
    public void onFocus() {
        Configuration configuration = this.view.getContext().getResources().getConfiguration();
        if (configuration.hardKeyboardHidden == 2) {
            if (!super.getEditable().toString().contentEquals("")) {
                this.skipNextCommit = true;
                onRestart();
                return;
            }
            String str = this.lastText;
            if (str != null && str.length() > 0) {
                onRestart();
            }
        }
    }

    /**
     * A delete key-down trims one character from lastText to match the deleted character. Keys
     * that handleDelete swallows return false and never reach the base class.
     */
    @Override // app.input2.BaseSessionConnection, android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public boolean sendKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == 67 && keyEvent.getAction() == 0) {
            String str = this.lastText;
            if (str != null && str.length() > 0) {
                this.lastText = str.substring(0, str.length() - 1);
            }
        }
        return !handleDelete(keyEvent) && super.sendKeyEvent(keyEvent);
    }

    /**
     * Stores the region for the next composing or commit step and snapshots a non-empty editable
     * into regionText.
     */
    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public boolean setComposingRegion(int start, int end) {
        this.composingStart = start;
        this.composingEnd = end;
        String editable = super.getEditable().toString();
        if (editable.length() > 0) {
            this.regionText = editable;
        }
        return super.setComposingRegion(start, end);
    }

    /**
     * Sends the composition as a diff. After the lastText adjustments below, the platform updates
     * the editable. Then backspaces go out for lastText beyond its common prefix with the new
     * text, and one key event carries the new suffix. For example, lastText "hel" and new text
     * "help" share three characters, so no backspace is sent and "p" follows.
     */
    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public boolean setComposingText(CharSequence charSequence, int i) {
        int mismatchPos;
        if (this.lastText == null || this.composingEnd == 0) {
            this.lastText = super.getEditable().toString();
        }
        // With a region longer than lastText and new text at least as long, lastText becomes the
        // new text minus its last character.
        if (this.lastText.length() < this.composingEnd - this.composingStart && charSequence.length() >= this.composingEnd - this.composingStart) {
            this.lastText = charSequence.toString().substring(0, charSequence.length() - 1);
        }
        // New text exactly one shorter than the region makes lastText that text plus a space and
        // clears the region.
        if (charSequence.length() == (this.composingEnd - this.composingStart) - 1) {
            this.lastText = ((Object) charSequence) + " ";
            this.composingEnd = 0;
            this.composingStart = 0;
        }
        // For a region of exactly 64 and a longer lastText, it re-reads the editable, or drops
        // lastText's first character if the editable is empty.
        if (this.composingEnd - this.composingStart == 64 && this.lastText.length() > 64) {
            if (super.getEditable().toString().length() > 0) {
                this.lastText = super.getEditable().toString();
            } else {
                String str = this.lastText;
                this.lastText = str.substring(1, str.length());
            }
        }
        boolean success = super.setComposingText(charSequence, i);
        String newText = super.getEditable().toString();
        this.composingText = newText;
        int mismatchPos2 = 0;
        while (true) {
            String str2 = this.lastText;
            mismatchPos = mismatchPos2;
            if (mismatchPos2 >= str2.length() || mismatchPos2 >= this.composingText.length()) {
                break;
            }
            String newText2 = this.composingText;
            if (str2.charAt(mismatchPos2) != newText2.charAt(mismatchPos2)) {
                break;
            }
            mismatchPos2 = mismatchPos2 + 1;
        }
        // If lastText holds surrogate pairs, the code points after the mismatch are counted
        // instead of chars, so one supplementary character costs one backspace.
        if (this.lastText.length() != this.lastText.codePointCount(0, this.lastText.length())) {
            String lastText = this.lastText;
            int diffStartIndex = lastText.length();
            int differenceCount = lastText.codePointCount(mismatchPos, diffStartIndex);
            sendBackspaces(differenceCount);
        } else {
            sendBackspaces(this.lastText.length() - mismatchPos);
        }
        String suffix = this.composingText.substring(mismatchPos, this.composingText.length());
        // This KeyEvent constructor carries the whole suffix as characters in one event, and it is
        // sent even when empty.
        KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), suffix, -1, 0);
        super.sendKeyEvent(event);
        // The next call then diffs against this result with no region pending.
        this.lastText = super.getEditable().toString();
        this.composingStart = 0;
        this.composingEnd = 0;
        return success;
    }

    /**
     * hardKeyboard serves both as the base class's multi-line flag and as hardKeyboardAllowed.
     */
    public ReceiverInputConnection(View targetView, boolean fullEditor, boolean hardKeyboard, Profile profile) {
        super(targetView, fullEditor, hardKeyboard);
        this.regionText = "";
        this.committedText = "";
        this.composingText = null;
        this.composingStart = 0;
        this.composingEnd = 0;
        this.view = targetView;
        this.hardKeyboardAllowed = hardKeyboard;
        this.profile = profile;
    }
}
