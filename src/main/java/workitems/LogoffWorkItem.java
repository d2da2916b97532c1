package workitems;

import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.NotConnectedException;

import input.InputEventQueue;

/**
 * Asks the host to log the user off, on the protocol worker.
 */
public class LogoffWorkItem implements InputEventQueue.Task {

    private final IcaSessionManager session;

    public LogoffWorkItem(IcaSessionManager session) {
        this.session = session;
    }

    @Override
    public boolean run() {
        try {
            // flushStack is the session's logout request to the host.
            session.flushStack();
        } catch (NotConnectedException e) {
            // A session that is no longer connected has nothing left to log off.
        }
        return true;
    }
}
