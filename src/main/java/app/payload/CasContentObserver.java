/*
 * Listens for content changes and, on each change notification, starts a new thread that asks the
 * shared PayloadFormationHelper to process stored events, so the handler thread that delivers the
 * callback does not run that work.
 */
package app.payload;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelvaro.client.Receiver.util.AppLogger;

public class CasContentObserver extends ContentObserver {

    @Override
    public void onChange(boolean selfChange) {
        // Delegates to the two-argument overload with a null Uri, so both callback forms take the
        // same path.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        AppLogger.warn("CasContentObserver", "In onChange of Content Observer");
        new Thread(() -> {
            sendPending();
        }).start();
    }

    /**
     * Obtained once when the class loads and shared by every observer instance.
     */
    private static PayloadFormationHelper casService = PayloadFormationHelper.getInstance();

    public CasContentObserver(Handler handler) {
        super(handler);
    }

    private static void sendPending() {
        casService.processStoredEvents();
    }

}
