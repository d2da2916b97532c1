// The smart-card library's reply to a PC/SC function call request (not in the first commit), written from its
// callers: the "data" object holds the request_id of the ChromeRequestPcsc it answers.
package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeResponseToFunction extends ChromeResponse {
    public static final String TYPE_RESPONSE = "pcsc_lite_function_call::response";
    protected final int requestID;

    public ChromeResponseToFunction(JSONObject responseObj) throws JSONException {
        super(responseObj);
        requestID = jsonData.getInt("request_id");
    }

    public static boolean foundIn(JSONObject messageObj) throws JSONException {
        return ChromeResponse.foundIn(messageObj) && messageObj.getString("type").equals(TYPE_RESPONSE)
            && messageObj.getJSONObject("data").has("request_id");
    }

    public boolean hasID(int id) {
        return requestID == id;
    }
}
