/*
 * Reports the app heap limit in megabytes, captured once by initialize. From API 11 (Honeycomb) on
 * it is the large memory class, otherwise the normal one. getHeapSize returns 0 until initialize
 * runs.
 */
package com.pelvaro.client.MemoryInformation;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.os.Build;

public class PostTwoDotZeroMemoryInformation extends MemoryInformation {

    public int getHeapSize()
    {
        return m_heapSizeMegs;
    }

    @TargetApi(11)
    @Override
    protected void initialize(ActivityManager activityManager)
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        {
            m_heapSizeMegs = activityManager.getLargeMemoryClass();
        }
        else
        {
            m_heapSizeMegs = activityManager.getMemoryClass();
        }
    }

    private int m_heapSizeMegs;
}
