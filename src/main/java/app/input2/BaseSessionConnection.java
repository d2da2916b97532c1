/*
 * Base input connection for a session view that leaves most behaviour to subclasses. Subclasses
 * must supply buildConnection, and the other hooks (clearing, composing and editor text, focus,
 * restart) default to no-ops or empty strings, so a subclass overrides only what it tracks. Key
 * events pass through consumeKey before the platform's BaseInputConnection handling.
 * applyEditorInfo sets the editor's input type from the multi-line flag given to the constructor.
 */
package app.input2;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.pelvaro.hdx.client.LogHelper;

public abstract class BaseSessionConnection extends BaseInputConnection {
    private final boolean multiLine;

    public abstract InputConnection buildConnection();

    public void clearComposing() {
    }

    public void clearEditable() {
    }

    public String getComposingText() {
        return "";
    }

    public String getEditorText() {
        return "";
    }

    public boolean isFullEditor() {
        return false;
    }

    public void onFocus() {
    }

    public void onRestart() {
    }

    /**
     * Returns the given connection unchanged, and the logger is not used here.
     */
    protected static InputConnection wrapConnection(InputConnection inputConnection, LogHelper.LogSink logger) {
        return inputConnection;
    }

    public BaseSessionConnection(View targetView, boolean fullEditor, boolean multiLine) {
        super(targetView, fullEditor);
        this.multiLine = multiLine;
    }

    private boolean consumeKey(KeyEvent keyEvent) {
        return false;
    }

    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public boolean sendKeyEvent(KeyEvent keyEvent) {
        // The platform handler runs only when consumeKey returns false, which in this class is
        // every time.
        return consumeKey(keyEvent) || super.sendKeyEvent(keyEvent);
    }

    /**
     * The multi-line flag picks between two fixed input types, imeOptions gets the same value
     * either way, and the object itself is returned for chaining.
     */
    public BaseSessionConnection applyEditorInfo(EditorInfo editorInfo) {
        if (this.multiLine) {
            editorInfo.inputType = 32769;
        } else {
            editorInfo.inputType = 0;
        }
        editorInfo.imeOptions = 1342177535;
        return this;
    }
}
