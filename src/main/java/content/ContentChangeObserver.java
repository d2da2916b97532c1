package content;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer the session activity holds while registered and unregisters when destroyed.
 */
public class ContentChangeObserver extends ContentObserver {

    public ContentChangeObserver(Handler handler) {
        super(handler);
    }
}
