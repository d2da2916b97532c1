package observers;

import com.pelvaro.util.Log;

import io.reactivex.observers.DisposableObserver;

/**
 * Observer for bus subscriptions that only care about events: an error is logged and the end of
 * the stream is ignored.
 */
public abstract class EventSubscriber extends DisposableObserver<Object> {
    @Override
    public void onError(Throwable e) {
        Log.e("EventSubscriber", "Event stream failed: " + Log.getStackTraceString(e));
    }

    @Override
    public void onComplete() {
    }
}
