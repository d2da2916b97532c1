/*
 * Hands out one lazily created MemoryInformation, a PostTwoDotZeroMemoryInformation initialized
 * with the system ActivityManager. Creation is synchronized, and the Context is used only on the
 * first call.
 */
package com.pelvaro.client.MemoryInformation;

import android.app.ActivityManager;
import android.content.Context;

public abstract class MemoryInformation   {

    protected MemoryInformation()
    {
    }
    
    public static synchronized MemoryInformation getInstance(Context context) {

        if (m_instance == null) {
            m_instance = new PostTwoDotZeroMemoryInformation();

            m_instance.initialize( (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE) );
         }

        return m_instance;
    }

    public abstract int getHeapSize();
    protected abstract void initialize(ActivityManager activityManager);

    private static MemoryInformation m_instance;
}
