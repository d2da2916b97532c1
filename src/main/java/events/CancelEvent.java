package events;

import com.pelvaro.hdx.client.ActionListener;
import com.pelvaro.hdx.client.EventData;

import input.InputEventQueue;

import java.util.List;

/**
 * Tells the listeners waiting for the session that the user cancelled the connection.
 */
public class CancelEvent implements InputEventQueue.Task {

    private final List<ActionListener> listeners;

    public CancelEvent(List<ActionListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public boolean run() {
        for (ActionListener listener : listeners.toArray(new ActionListener[0])) {
            listener.actionPerformed(new EventData("cancel"));
        }
        return true;
    }
}
