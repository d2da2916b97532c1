/*
 * Sends one PC/SC function call to Chrome as JSON and blocks the calling thread until the matching
 * reply arrives, the deadline passes, or the receiver is disabled. Each call takes a new request
 * ID and sends {request_id, payload:{function_name, arguments}} through sendWithData. It then
 * scans the receiver's queued intents while holding the receiver's monitor, and removes only the
 * intent whose ID matches. The outcome is kept in the error field for errorCode(). Subclasses
 * build the argument array and parse the returned JSON.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PC/SC function call request sent to Chrome, which waits for the matching response.
 */
public class ChromeRequestPcsc extends ChromeRequest {
    private static final String ObjName = "ChromeRequestPcsc::";

    public static final String      TYPE_REQUEST = "pcsc_lite_function_call::request";

    protected String                pcscFunction;
    /**
     * The receiver's receivedMessages list is read and trimmed here, and its monitor is the one
     * that wait() uses.
     */
    protected ChromeBroadcastReceiver receiver;
    /**
     * ID of the most recent call; replies are matched against it.
     */
    protected int                   ID;
    /**
     * Outcome of the most recent call: the result's return code on success, SCARD_F_UNKNOWN_ERROR
     * on an error reply or timeout, SCARD_E_SERVICE_STOPPED once the receiver is disabled.
     */
    protected int                   error;

    private long                    msTimeout;
    
    /**
     * Static, so one counter is shared by every instance and subclass; the first call in the
     * process gets ID 0.
     */
    protected static int            lastID = 0;

    public ChromeRequestPcsc(String pcscFunction, Context context, ChromeBroadcastReceiver receiver, long timeout) {
        super(TYPE_REQUEST, context);
        this.pcscFunction = pcscFunction;
        this.receiver = receiver;
        
        // Timeout for Chrome communications is capped
        if (timeout > 30000000000L)
            timeout = 30000000000L;
        // Added to msTime() when each call starts, to form that call's deadline.
        msTimeout = timeout;
    }

    public JSONObject callWithPcscParameters(JSONArray json) throws JSONException{
        // Post-increment: with lastID at 5 this request uses 5 and the next one uses 6.
        ID = lastID++;
        // Reset so that a code left by an earlier call cannot outlive this one.
        error = 0;
        
        JSONObject jo = new JSONObject();
        jo.put("function_name", pcscFunction);
        jo.put("arguments", json);

        JSONObject send = new JSONObject();
        send.put("request_id", ID);
        send.put("payload", jo);

        // Sent before the lock is taken; a reply that is already queued is still found by the
        // first scan.
        sendWithData(send);

        // Wait for response
        JSONObject response = null;
        // Absolute deadline; the remaining wait is recomputed each round, so wake-ups caused by
        // unrelated messages do not extend the total wait.
        long timeout = msTime() + msTimeout;

        // wait() requires this monitor to be held, and the scan and remove happen under the same
        // lock.
        synchronized (receiver) {
            while (receiver.isStillEnabled()) {
                // Replies meant for other requests stay in the list for their own callers.
                for (Iterator<Intent> iterator = receiver.receivedMessages.iterator(); iterator.hasNext(); ) {
                    // Each intent carries JSON text under this extra; text that is not JSON throws
                    // JSONException out of the method.
                    response = new JSONObject(iterator.next().getExtras().getCharSequence("org.chromium.arc.Request").toString());
                    
                    if (ChromeResponseToFunction.foundIn(response)) {
                        ChromeResponseToFunction cResponse = new ChromeResponseToFunction(response);
                        // A reply with a different request ID is skipped.
                        if (cResponse.hasID(ID)) {
                            // Removed before either return, so the same reply is never consumed
                            // twice.
                            iterator.remove();
                            if (ChromeResponseToFunctionResult.foundIn(response)) {
                                if (ChromeMessage.messageLoggingEnabled())
                                    Log.d("galriNex", String.format("Received ARC response: \n%s", response.toString(4)));

                                // Only the return code is read here, so no function name is
                                // passed.
                                ChromeResponseToFunctionResult result = new ChromeResponseToFunctionResult(response, null);
                                error = result.returnCode();
                                return response;
                            }
                            else {
                                // The ID matched but the reply holds no result, so the reply is
                                // logged and the call fails.
                                logAnyResultError(response);
                                Log.w("galriNex", ObjName + "callWithPcscParameters returning SCARD_F_UNKNOWN_ERROR");
                                error = -2146435052; // SCARD_F_UNKNOWN_ERROR
                                return null;
                            }
                        }
                    }
                }
                
                // An interrupt only ends the current wait; the loop rescans and waits again until
                // the deadline.
                try {
                    // Example: with a 20000 ms deadline and 15000 ms already elapsed, this waits
                    // 5000 ms; at zero or below the call gives up.
                    long timeoutRemaining = timeout - msTime();
                    if (timeoutRemaining > 0)
                        receiver.wait(timeoutRemaining);
                    else {
                        Log.w("galriNex", ObjName + "callWithPcscParameters " + String.format(
                            "Timed-out waiting for response to %s", pcscFunction));
                        Log.w("galriNex", ObjName + "callWithPcscParameters returning SCARD_F_UNKNOWN_ERROR");
                        error = -2146435052; // SCARD_F_UNKNOWN_ERROR
                        break;
                    }
                } catch (InterruptedException e) { /* Make loop again */ }
            } // End while

            // Checked after the loop. A disabled receiver sets SERVICE_STOPPED, replacing any code
            // the timeout branch set.
            if (! receiver.isStillEnabled())
                error = -2146435042; // SCARD_E_SERVICE_STOPPED
        } // End synchronized

        // Reached only on timeout or when the receiver is disabled; callers must read errorCode()
        // for the reason.
        return null;
    }
    
    /**
     * Error code from last callWithPcscParameters() response
     */
    public int errorCode() {
        return error;
    }
    
    /**
     * Logs the error description when the reply has an error object, and otherwise logs the whole
     * reply.
     */
    protected void logAnyResultError(JSONObject response) throws JSONException {
        Log.w("galriNex", ObjName + String.format(
            " An Chrome PC/SC communications error was returned while attempting to send a call to %s",
            pcscFunction));

        if (ChromeResponseToFunctionError.foundIn(response)) {
            ChromeResponseToFunctionError errorResponse = new ChromeResponseToFunctionError(response);
            Log.w("galriNex", ObjName + String.format(" Description: %s", errorResponse.error()));
        }
        else
            Log.w("galriNex", ObjName + String.format(" Returned JSON:\n%s", response.toString(3)));
    }

    @Override
    public String toString() {
        return super.toString() + String.format("[ID=%d][%s][Timeout=%d",
            ID, pcscFunction, msTimeout);
    }
}
