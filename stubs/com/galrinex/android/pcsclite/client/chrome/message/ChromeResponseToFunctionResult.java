// The smart-card library's successful PC/SC function reply (not in the first commit), written from its callers:
// "payload" is the array of the function's results, the PC/SC return code first.
package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeResponseToFunctionResult extends ChromeResponseToFunction {
    protected final String pcscFunction;
    protected final JSONArray jsonPayload;
    protected final int rc;

    public ChromeResponseToFunctionResult(JSONObject responseObj, String pcscFunction) throws JSONException {
        super(responseObj);
        this.pcscFunction = pcscFunction;
        jsonPayload = jsonData.getJSONArray("payload");
        rc = (int) jsonPayload.getLong(0);
    }

    public static boolean foundIn(JSONObject messageObj) throws JSONException {
        return ChromeResponseToFunction.foundIn(messageObj) && messageObj.getJSONObject("data").has("payload");
    }

    public int returnCode() {
        return rc;
    }

    protected static byte[] jsonIntArrayToBytes(JSONArray array) throws JSONException {
        byte[] bytes = new byte[array.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) array.getInt(i);
        return bytes;
    }
}
