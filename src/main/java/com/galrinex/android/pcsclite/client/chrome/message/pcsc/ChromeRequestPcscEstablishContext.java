/*
 * Wraps SCardEstablishContext. call sends the scope and two null arguments and waits up to 20000
 * ms. Response reads the context handle from payload element 1. On failure the method returns
 * null, and errorCode() holds the reason.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscEstablishContext extends ChromeRequestPcsc {
    /**
     * Twenty seconds; it stays under the cap applied by the base constructor.
     */
    private static final long msTimeoutForResponse = 20000;

    public ChromeRequestPcscEstablishContext(Context context, ChromeBroadcastReceiver receiver) {
        super("SCardEstablishContext", context, receiver, msTimeoutForResponse);
    }

    public class Response extends ChromeResponseToFunctionResult {
        protected int hContext;

        public Response(JSONObject response) throws JSONException {
            super(response, ChromeRequestPcscEstablishContext.this.pcscFunction);
            // A payload without an integer at index 1 throws, and call then returns null.
            hContext = jsonPayload.getInt(1);
        }

        public int context() {
            return hContext;
        }
    }

    public Response call(int dwScope) {
        try {
            JSONArray args = new JSONArray();
            // Masks the int as unsigned 32-bit, so -1 is sent as 4294967295.
            args.put((long) dwScope & 0xffffffffl);
            
            args.put(JSONObject.NULL);
            args.put(JSONObject.NULL);
            
            JSONObject response = callWithPcscParameters(args);
            if (response != null)
                return new Response(response);
        }
        catch (JSONException e) {
            // JSON errors are logged and end in a null return.
            Log.e("galriNex", e.getMessage());
        }

        return null;
    }
}
