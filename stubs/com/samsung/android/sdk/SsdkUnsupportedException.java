// Stand-in for the Samsung SDK base library's SsdkUnsupportedException: thrown by initialize when the
// device is no Samsung device (type 0) or lacks the feature (type 1).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
