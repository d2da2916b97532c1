/*
 * Hands out one shared SystemClipboard, created lazily under a lock. Release stops its listening
 * and clears it, so the next request builds a fresh one.
 */
package app.clipboard;

import android.content.Context;

public class ClipboardProvider
{   private static final Object lock = new Object();
    static Clipboard instance;

    public static Clipboard getInstance(Context context)
    {
        synchronized (lock)
        {
            if (instance == null)
            {
                instance = new SystemClipboard(context);
            }
            return instance;
        }
    }

    public static void release(Clipboard clipboard)
    {
        synchronized (lock)
        {
            // A stale handle from an earlier instance is ignored, so it cannot stop the current
            // one.
            if (clipboard == instance)
            {
                instance.stopListening();
                instance = null;
            }
        }
    }
}
