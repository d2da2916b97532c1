/*
 * Provides a process-wide event bus that lazily creates one PublishSubject per EventKey, stored
 * under the key's ordinal. publish pushes an event to the current subscribers of that key's
 * subject, and subscribe delivers events on the scheduler from AndroidSchedulers. A PublishSubject
 * does not replay, so events published before a subscription never reach it.
 */
package event.bus;

import app.scheduler.AndroidSchedulers;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public final class EventBus {
    private final Map subjects = new HashMap();

    private static EventBus instance;

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }

        return instance;
    }

    public void publish(EventKey eventKey, Object event) {
        getSubject(eventKey).onNext(event);
    }

    /**
     * Synchronized so two threads asking for a new key cannot create two different subjects for
     * it.
     */
    public synchronized PublishSubject getSubject(EventKey eventKey) {
        int key = eventKey.ordinal;
        PublishSubject s = (PublishSubject) subjects.get(key);

        if (s == null) {
            // Sticky keys get a serialized subject, which orders onNext calls arriving from
            // several threads.
            s = (PublishSubject) (eventKey.isSticky() ? PublishSubject.create().toSerialized() : PublishSubject.create());

            subjects.put(key, s);
        }

        return s;
    }

    public DisposableObserver subscribe(EventKey eventKey, DisposableObserver observer) {
        return (DisposableObserver) getSubject(eventKey).observeOn(AndroidSchedulers.getScheduler()).subscribeWith(observer);
    }

    private EventBus() {

    }

}
