/*
 * Posts the event id of a meta-info event to the EventBus, paired with the class that the event
 * names. Only three class simple names are recognised. Nothing is posted while no sink is
 * attached. Every path returns false, so the caller is never told to dispatch the meta event.
 */
package session.events;

import app.remote.ParcelSink;
import app.remote.RemoteHandler;

import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.MetaInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoQueue;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.TerminateAppEvent;

import session.bus.EventBus;
import events.EventMessage;

/**
 * Handle Meta info about the event. The information in this 
 * event includes:
 * - SessionInfoEvent
 * - TerminateAppEvent
 * - SessionInfoQueue Registration
 * 
 */
public class MetaInfoEventHandler implements RemoteHandler {
	/**
	 * Used only as an attached or detached marker here: handleMetaInfo checks it for null but
	 * never writes to it.
	 */
	private ParcelSink listener;

	@Override
	public void attach(int cmd, ParcelSink sink) {
		// Attach and handle share the instance lock, so the sink cannot change while an event is
		// being handled.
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
	public boolean handle(EventMessage eventMessage) throws ClassNotFoundException {
		return handleMetaInfo((MetaInfoEvent)eventMessage);
	}
	
	public boolean handleMetaInfo(MetaInfoEvent event) throws ClassNotFoundException {
		synchronized (this) {
			if (listener != null) {
				// A name that does not resolve throws ClassNotFoundException out of this method;
				// matching by simple name accepts a class of that name from any package.
				String eventName = Class.forName(event.getEventName()).getSimpleName();
				switch (eventName) {
				case "SessionInfoEvent":
					EventBus.getInstance().postEvent(event.getEventId(), SessionInfoEvent.class);
					break;
				case "TerminateAppEvent":
					EventBus.getInstance().postEvent(event.getEventId(), TerminateAppEvent.class);
					break;
				case "SessionInfoQueue":
					EventBus.getInstance().postEvent(event.getEventId(), SessionInfoQueue.class);	
					break;
				default:
					/*
					 * Other event types are not handled.
					 */
					return false;
				}
			}
		}
		
		/*
		 * Do not dispatch for metadata info event.
		 */
		return false;
	}
}
