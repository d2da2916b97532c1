// Stand-in for the endpoint-analysis library (gomobile binding androidEPA, not served). No posture scan and no
// DPS server is reached: startEPA collects the device details from the app's callback as the scan's result, and
// getTapResults returns the last result as JSON. Used by dps.EpaClient.
package androidEPA;

import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidEPA {
    private static AppInterfaceType callback;
    private static JSONObject lastResult;

    private AndroidEPA() {
    }

    public static synchronized void setAppCallback(AppInterfaceType appCallback) {
        callback = appCallback;
    }

    /** Returns 0 once the scan for the given DPS URL has run, -1 without a callback or with a bad result. */
    public static synchronized long startEPA(String dpsUrl) {
        if (callback == null) {
            return -1;
        }
        callback.logInfo("EPA scan for " + dpsUrl);
        try {
            lastResult = new JSONObject()
                    .put("dpsUrl", dpsUrl)
                    .put("cwaVersion", callback.getCWAVersion())
                    .put("deviceId", callback.getDeviceID())
                    .put("osVersion", callback.getOSVersion());
        } catch (JSONException e) {
            callback.logError("EPA scan failed: " + e.getMessage());
            return -1;
        }
        return 0;
    }

    public static synchronized String getTapResults() {
        return lastResult == null ? "{}" : lastResult.toString();
    }
}
