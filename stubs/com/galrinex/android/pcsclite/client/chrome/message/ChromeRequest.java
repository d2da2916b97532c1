// The smart-card library's request to the Chrome smart-card extension (not in the first commit), written from its
// callers: sendWithData broadcasts {"type", "data"} as the org.chromium.arc.Request extra.
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequest extends ChromeMessage {
    public static final String ACTION = "org.chromium.arc.Request";
    protected final Context context;

    public ChromeRequest(String type, Context context) {
        super(type);
        this.context = context;
    }

    public void sendWithData(JSONObject data) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("data", data);
        context.sendBroadcast(new Intent(ACTION).putExtra(ACTION, message.toString()));
    }
}
