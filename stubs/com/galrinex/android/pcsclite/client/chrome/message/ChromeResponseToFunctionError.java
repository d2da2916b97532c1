// The smart-card library's failed PC/SC function reply (not in the first commit), written from its callers: the
// "data" object holds the error's description.
package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeResponseToFunctionError extends ChromeResponseToFunction {
    public ChromeResponseToFunctionError(JSONObject responseObj) throws JSONException {
        super(responseObj);
    }

    public static boolean foundIn(JSONObject messageObj) throws JSONException {
        return ChromeResponseToFunction.foundIn(messageObj) && messageObj.getJSONObject("data").has("error");
    }

    public String error() {
        return jsonData.optString("error");
    }
}
