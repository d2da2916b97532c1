// Stand-in for the MVPN SDK's AuthSSO proxy Helper (the micro-VPN library, not in the first commit and served by no
// registry): v() says whether header and param values may be logged, which here follows Android's log level for the
// "MVPN" tag (off unless set to VERBOSE).
package com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy;

import android.util.Log;

public class Helper {
    public static boolean v() {
        return Log.isLoggable("MVPN", Log.VERBOSE);
    }
}
