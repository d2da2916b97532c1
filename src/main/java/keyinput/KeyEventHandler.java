/*
 * Adds two Android KeyEvent hooks, regular and pre-key, to a Compose key input node.
 */
package keyinput;

import android.view.KeyEvent;

public interface KeyEventHandler extends androidx.compose.ui.input.key.KeyInputModifierNode {

    boolean onKeyEvent_ZmokQxo(KeyEvent event);

    boolean onPreKeyEvent_ZmokQxo(KeyEvent event);
}
