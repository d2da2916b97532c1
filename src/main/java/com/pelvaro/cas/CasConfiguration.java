/*
 * Holds the event sending settings and clamps them on construction: the event count must be at
 * least 1 and the retry time at least 900000 ms (15 minutes), otherwise defaults are used; equals
 * compares all three fields so CasManager can detect a change.
 */
package com.pelvaro.cas;

import android.util.Log;

public class CasConfiguration {
    private int maxEventCount;
    private long retryTimeInMillis;
    private boolean sendDeviceInfo;

    public CasConfiguration(int maxEventCount, long retryTimeInMillis, boolean sendDeviceInfo) {
        // Defaults are set first and the checks below then overwrite them; for example
        // maxEventCount 0 logs and stays Integer.MAX_VALUE, and retryTimeInMillis 60000 logs and
        // becomes 900000.
        this.maxEventCount = Integer.MAX_VALUE;
        this.retryTimeInMillis = 900000;
        if (maxEventCount < 1) {
            Log.d("CAS-Configuration", "Can't set maxEventCount to less than 1, value : " + maxEventCount);
            this.maxEventCount = Integer.MAX_VALUE;
        } else {
            this.maxEventCount = maxEventCount;
        }

        if (retryTimeInMillis < 900000) {
            Log.d("CAS-Configuration", "Can't set retryTimeInMillis to less than 15 minutes, value : " + retryTimeInMillis);
            this.retryTimeInMillis = 900000;
        } else {
            this.retryTimeInMillis = retryTimeInMillis;
        }
        this.sendDeviceInfo = sendDeviceInfo;
    }

    /**
     * The no-argument form uses the same defaults and leaves sendDeviceInfo false, so no device
     * information is attached to events.
     */
    public CasConfiguration() {
        this.maxEventCount = Integer.MAX_VALUE;
        this.retryTimeInMillis = 900000;
    }

    public int getMaxEventCount() {
        return maxEventCount;
    }

    public long getRetryTimeInMillis() {
        return retryTimeInMillis;
    }

    public boolean getSendDeviceInfo() {
        return sendDeviceInfo;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        boolean isEqual = false;

        if (other instanceof CasConfiguration) {
            CasConfiguration otherConfig = (CasConfiguration) other;
            isEqual = maxEventCount == otherConfig.maxEventCount
                    && retryTimeInMillis == otherConfig.retryTimeInMillis
                    && sendDeviceInfo == otherConfig.sendDeviceInfo;
        }
        return isEqual;
    }

    @Override
    public String toString() {
        return "[Configuration, MaxEventCont : " + maxEventCount + ", RetryTime : "
                + retryTimeInMillis + ", SendDeviceInfo : " + sendDeviceInfo + "]";
    }
}
