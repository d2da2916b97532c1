/*
 * Hands out one shared clipboard manager, created lazily under a lock: the platform clipboard
 * wrapper on Honeycomb and later, and the polling wrapper before that.
 */
package com.pelvaro.client.clipboardmanager;

import android.content.Context;
import android.os.Build;

public class ClipboardManagerFactory
{
    private static ICitrixClipboardManager m_instance;
    private static final Object syncLockObject = new Object();

    public static ICitrixClipboardManager getInstance(Context context)
    {
        synchronized(syncLockObject)
        {
            if(null == m_instance)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    m_instance = new HoneycombClipboardManager(context);
                }
                else
                {
                    m_instance = new PreHoneycombClipboardManager(context);
                }
            }

            return m_instance;
        }
    }

    public static void releaseIntance(ICitrixClipboardManager instance)
    {
        synchronized(syncLockObject)
        {
            // A stale instance from an earlier getInstance is ignored. Only the current one loses
            // its callback and is cleared, so the next getInstance builds a new one.
            if(instance == m_instance){
                m_instance.removeClipboardChangeCallback();
                m_instance = null;
            }
        }
    }

}
