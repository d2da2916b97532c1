/*
 * Answers a retrieve-queue request for SessionInfoEvent by collecting every registered session
 * event into one SessionInfoQueue. The queue is written to the attached sink under the request's
 * event id. Any other event name, or no attached sink, sends nothing, and the method returns false
 * in every case.
 */
package session.events;

import app.remote.ParcelSink;
import app.remote.RemoteHandler;

import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.RetrieveQueueEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoQueue;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoRegistry;

import java.util.Iterator;

import events.EventMessage;

/**
 * Respond to a retrieve queue event to fetch a 
 * collection of SessionInfoEvents
 * 
 */
public class RetrieveQueueEventHandler implements RemoteHandler {
	private ParcelSink listener;

	/**
	 * The sink is swapped under the same lock that handleRetrieveQueue holds, so a reply never
	 * goes to a sink that is half replaced.
	 */
	@Override
	public void attach(int cmd, ParcelSink sink) {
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
		return handleRetrieveQueue((RetrieveQueueEvent)eventMessage);
	}
	
	public boolean handleRetrieveQueue(RetrieveQueueEvent event) throws ClassNotFoundException {
		synchronized (this) {
			if (listener != null) {
				// An unresolvable class name throws ClassNotFoundException to the caller before
				// any reply is sent.
				String eventName = Class.forName(event.getEventName()).getSimpleName();
				switch (eventName) {
				case "SessionInfoEvent":
					// The array is sized from the registry's current size and filled in the
					// registry's iteration order, one event per entry; an empty registry gives an
					// empty queue.
					SessionInfoEvent[] queue = new SessionInfoEvent[SessionInfoRegistry.getRegistry().size()];
					Iterator<SessionInfoRegistry> it = SessionInfoRegistry.getRegistry().values().iterator();
					int i = 0;
					while (it.hasNext()) {
						queue[i] = it.next().getEvent();
						i++;
					}
					/*
					 * Put the parcelable response
					 */
					listener.putParcelable(event.getEventId(), new SessionInfoQueue(queue));
					break;
				default:
					/*
					 * Other event types are not handled
					 */
					return false;
				}
			}
		}
		
		// A successful reply also returns false, so the caller always sees the event as not
		// handled.
		return false;
	}
}
