// Stand-in for the soft-token library's TimeSource (com.rsa soft-token library, not on Maven Central; the first commit
// holds only part of it): the time that token expiry is checked against, the device clock in milliseconds.
package com.rsa.securidlib.android.time;

public class TimeSource {
    public static long getTime() {
        return System.currentTimeMillis();
    }
}
