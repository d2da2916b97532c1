package session.events;

import app.remote.ParcelSink;
import app.remote.RemoteHandler;

import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoRegistry;

import events.EventMessage;

/**
 * Registers incoming SessionInfoEvents in the session info
 * registry while a listener is attached.
 * 
 */
public class SessionInfoEventHandler implements RemoteHandler {
	private ParcelSink listener;
	
	@Override
	public void attach(int cmd, ParcelSink sink) {
		// Any command other than 0 or 1 leaves the current sink unchanged.
		synchronized (this) {
			// 0 attaches the sink, 1 detaches it
			if (cmd == 0) {
				listener = sink;
			} else if (cmd == 1) {
				listener = null;
			}
		}
	}
	
	@Override
	public boolean handle(EventMessage eventMessage) {
		return handleSessionInfo((SessionInfoEvent)eventMessage);
	}
	
	public boolean handleSessionInfo(SessionInfoEvent event) {
		synchronized (this) {
			// Events are registered only while a sink is attached; without one they are dropped.
			if (listener != null) {
				/*
				 * Register this sessionInfo and mark it handled.
				 */
				SessionInfoRegistry.register(event);
				// Registration happens inside the lock, so it cannot interleave with a detach.
				return true;
			}
		}
		
		/*
		 * The event is reported as handled even without a listener
		 */
		return true;
	}
}
