package keyinput;

import android.view.KeyEvent;

public interface KeyEventHandler extends androidx.compose.ui.node.f_2 {

    boolean onKeyEvent_ZmokQxo(KeyEvent event);

    boolean onPreKeyEvent_ZmokQxo(KeyEvent event);
}
