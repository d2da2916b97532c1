/*
 * Each builder passes alternating key and value strings to one helper, so the order of the
 * arguments in each call fixes both the field names and which value goes with which name.
 */
package app.analytics2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON payloads of the CAS events that CasEventHandler writes. The session fields use the
 * names of the session details (session-serverName, session-domain, session-userName, sessionGuid);
 * null or empty values are left out.
 */
final class TagLogger {
    private TagLogger() {
    }

    /**
     * Reads the arguments as pairs (key, value) and ignores a trailing key with no value. A pair
     * whose value is null or empty is dropped, so ("a", "x", "b", "") gives {"a":"x"}.
     */
    private static String payload(String... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            if (value != null && !value.isEmpty()) {
                json.put(keysAndValues[i], value);
            }
        }
        return json.toString();
    }

    static String buildComponentPayload(String component, String displayName, String vendorName, String driverName)
            throws JSONException {
        return payload("component", component, "displayName", displayName, "vendorName", vendorName,
                "driverName", driverName);
    }

    static String buildAppStartPayload(String serverName, String domain, String userName, String sessionId,
            String appName, String timeStamp, String displayName) throws JSONException {
        return payload("session-serverName", serverName, "session-domain", domain, "session-userName", userName,
                "sessionGuid", sessionId, "appName", appName, "timestamp", timeStamp, "displayName", displayName);
    }

    /**
     * The size is sent in KiB, as the File.Download payload of the session events does.
     */
    static String buildFileDownloadPayload(String serverName, String domain, String userName, String sessionId,
            TransferCounter counter) throws JSONException {
        // The string fields go through payload first so that empty ones are dropped. The JSON is
        // then parsed back so the numeric size and the fixed device type can be added, since
        // payload takes only strings.
        JSONObject json = new JSONObject(payload("session-serverName", serverName, "session-domain", domain,
                "session-userName", userName, "sessionGuid", sessionId, "fileName", counter.getName(),
                "filePath", counter.getKey()));
        // Dividing by 1024.0 keeps the fraction, so 1536 bytes gives 1.5.
        json.put("fileSize", counter.getBytesTransferred() / 1024.0);
        json.put("deviceType", "harddrive");
        return json.toString();
    }

    /**
     * Every speed and time arrives as a preformatted string, so an empty one leaves its field out
     * of the payload.
     */
    static String buildPeriodicNetworkPayload(String download, String maxDownload, String upload, String maxUpload,
            String roundTrip, String maxRoundTrip, String sessionId) throws JSONException {
        return payload("downloadSpeed", download, "maxDownloadSpeed", maxDownload, "uploadSpeed", upload,
                "maxUploadSpeed", maxUpload, "roundTripTime", roundTrip, "maxRoundTripTime", maxRoundTrip,
                "sessionGuid", sessionId);
    }

    static String buildFailurePayload(String error, String message) throws JSONException {
        return payload("errorCode", error, "errorMessage", message);
    }
}
