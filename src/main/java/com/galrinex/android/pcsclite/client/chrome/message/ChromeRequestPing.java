/*
 * Sends a ping with empty data and blocks until a pong appears in the receiver's queue, the
 * timeout passes, or the receiver is disabled. It uses the same locked scan-and-wait loop as the
 * PC/SC requests, but it accepts any pong instead of matching an ID. Null is returned on timeout,
 * on stop, or after a JSONException, which is printed.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "ping" request sent to Chrome; the expected reply is a "pong" message.
 */
public class ChromeRequestPing extends ChromeRequest {
    protected static final String ObjName = "ChromeRequestPing::";

    public static final String TYPE_PING = "ping";
    
    /**
     * Default of 30000 ms; setTimeout changes it for later calls.
     */
    protected long msTimeout = 30000;
    protected ChromeBroadcastReceiver receiver;

    public ChromeRequestPing(Context context, ChromeBroadcastReceiver receiver) {
        super(TYPE_PING, context);
        this.receiver = receiver;
    }

    /**
     * A message without a "type" field gives false instead of throwing.
     */
    public static boolean foundIn(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("type"))
            return jsonObject.getString("type").equals(TYPE_PING);
        return false;
    }

    // This function sends a ping request and waits for the pong response (or times out and returns null).
    public ChromeResponsePong call() {
        try {
            if (ChromeMessage.messageLoggingEnabled())
                Log.d("galriNex", "Sending Ping Request...");

            // A ping carries an empty data object.
            sendWithData(new JSONObject());

            // Wait for response
            JSONObject response;
            long timeout = msTime() + msTimeout;

            synchronized (receiver) {
                while (receiver.isStillEnabled()) {
                    // The first pong found is taken whatever ping it answers; other messages stay
                    // queued.
                    for (Iterator<Intent> iterator = receiver.receivedMessages.iterator(); iterator.hasNext(); ) {
                        response = new JSONObject(iterator.next().getExtras().getCharSequence("org.chromium.arc.Request").toString());
                        if (ChromeResponsePong.foundIn(response)) {
                            if (ChromeMessage.messageLoggingEnabled())
                                Log.d("galriNex", "Received Pong Response");

                            iterator.remove();
                            return new ChromeResponsePong(response);
                        }
                    }
                    
                    try {
                        // Remaining time to the deadline fixed when the call started; at zero or
                        // below the loop ends.
                        long timeoutRemaining = timeout - msTime();
                        if (timeoutRemaining > 0)
                            receiver.wait(timeoutRemaining);
                        else {
                            Log.w("galriNex", ObjName + "call " + String.format("[%d] Timed-out waiting for response to \"ping\" request.", msTime()));
                            break;
                        }
                    } catch (InterruptedException e) { /* Make loop again */ }
                } // End while
            } // End synchronized
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setTimeout(long newTimeout) {
        // Read only when call starts, so a change made during a call does not affect that call.
        msTimeout = newTimeout;
    }
}
