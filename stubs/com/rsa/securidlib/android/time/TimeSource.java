// Stand-in for the soft-token library's TimeSource (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// the clock that token expiry is checked against, in milliseconds like the tokens' expiration dates.
package com.rsa.securidlib.android.time;

public final class TimeSource {
    private TimeSource() {
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }
}
