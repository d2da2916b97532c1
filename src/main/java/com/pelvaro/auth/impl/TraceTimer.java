/*
 * Logs the start and end of a named block, with elapsed time, when trace timing is enabled in
 * settings.
 */
package com.pelvaro.auth.impl;

import static com.pelvaro.auth.impl.Utils.amLog;

import com.pelvaro.auth.AuthSettings;

public class TraceTimer {

    private String m_BlockName;
    private long m_StartTime;

    public TraceTimer(String blockName) {
    	this.m_BlockName = blockName;
        if(shouldTrace())
        {
        	this.m_StartTime = System.currentTimeMillis();
        	amLog("'%s' starts.", this.m_BlockName);
        }
    }

    private boolean shouldTrace() {
        return AuthSettings.isTraceTimingEnabled();
    }

    public void endTimer() {
        // The setting is read again here, so the duration is meaningful only if tracing was also
        // enabled when the timer was created.
        if(shouldTrace())
        {
            long endTime = System.currentTimeMillis();
            long difference = endTime - this.m_StartTime;
            // For example, 2345 elapsed milliseconds is logged as 2 seconds 345 milliseconds.
            long seconds = difference / 1000;
            long millis = difference % 1000;
            amLog("'%s' ends. Duration: %d seconds %d milliseconds", m_BlockName, seconds, millis);
        }
    }
}
