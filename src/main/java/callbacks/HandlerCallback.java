package callbacks;

import android.os.Message;

/**
 * Handles the messages of a session manager's handler thread.
 */
public interface HandlerCallback {
    void handleMessage(Message message);
}
