// The smart-card library's base of the replies from the Chrome smart-card extension (not in the first commit),
// written from its callers: jsonData is the message's "data" object.
package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeResponse extends ChromeMessage {
    protected final JSONObject jsonData;

    public ChromeResponse(JSONObject responseObj) throws JSONException {
        super(responseObj == null ? null : responseObj.getString("type"));
        jsonData = responseObj == null ? null : responseObj.getJSONObject("data");
    }

    public static boolean foundIn(JSONObject messageObj) throws JSONException {
        return messageObj.has("type") && messageObj.optJSONObject("data") != null;
    }
}
