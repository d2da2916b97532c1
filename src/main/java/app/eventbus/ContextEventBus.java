/*
 * Process-wide publish/subscribe bus keyed by queue name: getInstance lazily creates the single
 * instance, and the synchronized getSubject lazily creates one RxJava PublishSubject per name, so
 * concurrent callers for a name share it. publish pushes an object into that subject, and
 * subscribe attaches an observer that receives items on the scheduler from rxSchedulers.main(). As
 * with any PublishSubject, a subscriber sees only items published after it subscribes; items sent
 * to a queue with no subscribers are dropped.
 */
package app.eventbus;

import android.util.Log;

import schedulers.RxSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public final class ContextEventBus {
    private static ContextEventBus instance;

    private final Map subjects = new HashMap();

    private ContextEventBus() {
    }

    public static synchronized ContextEventBus getInstance() {
        if (instance == null) {
            instance = new ContextEventBus();
        }
        return instance;
    }

    private synchronized PublishSubject getSubject(EventQueue queue) {
        PublishSubject publishSubject = (PublishSubject) this.subjects.get(queue.getName());
        if (publishSubject == null) {
            publishSubject = (PublishSubject) (queue.isPersistent() ? PublishSubject.create().toSerialized() : PublishSubject.create());
            this.subjects.put(queue.getName(), publishSubject);
        }
        return publishSubject;
    }

    public void publish(EventQueue queue, Object obj) {
        Log.d("CAS-CtxEventBus", "Publishing event to Queue:" + queue.getName());
        getSubject(queue).onNext(obj);
    }

    public io.reactivex.observers.DisposableObserver subscribe(EventQueue queue, io.reactivex.observers.DisposableObserver observer, RxSchedulers rxSchedulers) {
        Log.d("CAS-CtxEventBus", "Subscribing event of Queue:" + queue.getName());
        return (io.reactivex.observers.DisposableObserver) getSubject(queue).observeOn(rxSchedulers.main()).subscribeWith(observer);
    }
}
