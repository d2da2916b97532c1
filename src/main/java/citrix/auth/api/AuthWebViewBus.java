/*
 * A process-wide event channel: one lazily created instance wraps an RxJava PublishSubject, so a
 * WebViewResult given to postEvent reaches only subscribers already attached through getEvents.
 */
package citrix.auth.api;

import com.pelvaro.auth.ui.AuthWebViewManager;

import io.reactivex.subjects.PublishSubject;

public class AuthWebViewBus {
    // Single instance shared by all instances
    private static AuthWebViewBus instance;
    private PublishSubject events;

    private AuthWebViewBus() {
        events = PublishSubject.create();
    }

    public static synchronized AuthWebViewBus getInstance() {
        if (instance == null) {
            instance = new AuthWebViewBus();
        }
        return instance;
    }

    public PublishSubject getEvents() {
        return events;
    }

    public void postEvent(AuthWebViewManager.WebViewResult result) {
        this.events.onNext(result);
    }
}
