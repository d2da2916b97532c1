package session.events;

import app.remote.ParcelSink;
import app.remote.RemoteCallback;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

import session.bus.EventBus;
import events.EventMessage;

/**
 * Dispatches events to the attached listener: to the code carried by the
 * event, or else to every listener id registered for the event's class
 * other than the event's own id.
 */
public class EventDispatcher implements RemoteCallback {
	private ParcelSink listener;
	/**
	 * True for every listener id except the event's own, so the sender is not notified of its own
	 * broadcast.
	 */
	private static boolean isNotEventTarget(BaseEvent e, Integer k) {
		return k.intValue() != e.getEventId();
	}

	private void dispatchToListener(BaseEvent e, Integer k) {
		listener.putParcelable(k, e);
	}

	@Override
	public void deliver(int cmd, ParcelSink sink) {
		// Attach and detach share the lock with dispatchEvent, so a dispatch never sees the sink
		// change partway through.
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
	public void dispatch(EventMessage eventMessage) throws ClassNotFoundException {
		dispatchEvent((BaseEvent)eventMessage);
	}

	public void dispatchEvent(BaseEvent event) throws ClassNotFoundException {
		synchronized (this) {
			if (listener != null) {
				// An error code takes precedence over a result code; only events with neither are
				// broadcast by class.
				if (event.hasErrorCode()) {
					listener.putParcelable(listener.readValue(event.getErrorCode()), event);
				} else if (event.hasResultCode()) {
					listener.putParcelable(event.getResultCode(), event);
				} else {
					// The event name must be a loadable class name, otherwise
					// ClassNotFoundException reaches the caller.
					EventBus.getInstance().getListenerIds(Class.forName(event.getEventName())).stream()
							.filter(k -> isNotEventTarget(event, k)).forEach(k -> dispatchToListener(event, k));
				}
			}
		}
	}
}
