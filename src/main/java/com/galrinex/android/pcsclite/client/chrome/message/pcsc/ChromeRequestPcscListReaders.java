/*
 * Wraps SCardListReaders. call sends the context handle and a null second argument and waits up to
 * 10000 ms. Response keeps the reader names from payload element 1. mszReaders packs them into a
 * zero-separated blob, and spaceNeeded reports a size for such a blob.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscListReaders extends ChromeRequestPcsc {
    private static final long msTimeoutForResponse = 10000;
                    
    public ChromeRequestPcscListReaders(Context context, ChromeBroadcastReceiver receiver) {
        super("SCardListReaders", context, receiver, msTimeoutForResponse);
    }

    public class Response extends ChromeResponseToFunctionResult {
        protected String[] readers;

        public Response(JSONObject response) throws JSONException {
            super(response, ChromeRequestPcscListReaders.this.pcscFunction);
            // A payload without an array at index 1 throws, and call then returns null.
            JSONArray readersArray = jsonPayload.getJSONArray(1);
            int count = readersArray.length();
            readers = new String[count];

            for (int i = 0; i < count; i++)
                readers[i] = readersArray.getString(i);
        }

        // Returns a "blob" of reader strings (a concatenation of strings with terminating '\0's)
        public byte[] mszReaders() {
            byte[][] readerBytes = new byte[readers.length][];
            // Starts at 1 for the extra final terminator.
            int bytesForAll = 1;

            for (int i = 0; i < readers.length; i++) {
                try {
                    readerBytes[i] = readers[i].getBytes("UTF-8");
                    // Example: "A" and "BC" need 1 + 2 + 3 = 6 bytes, giving 'A',0,'B','C',0,0.
                    bytesForAll += readerBytes[i].length + 1;
                }
                catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            }

            // The new array is zero-filled, so each terminator comes from the byte skipped after
            // each name.
            byte[] concat = new byte[bytesForAll];
            int pos = 0;

            for (int i = 0; i < readerBytes.length; i++) {
                // A name that failed to encode is skipped and took no space.
                if (readerBytes[i] != null) {
                    System.arraycopy(readerBytes[i], 0, concat, pos, readerBytes[i].length);
                    pos += readerBytes[i].length + 1;
                }
            }
            return concat;
        }

        // Returns the space needed to hold all reader strings in a single concatenated "blob",
        // counting one per character plus the terminators.
        public int spaceNeeded() {
            // Counts UTF-16 units through length(), so it equals mszReaders().length only when
            // every character encodes to one UTF-8 byte.
            int bytesForAll = 1;   // (last terminator)
            for (String s: readers)
                bytesForAll += s.length() + 1;
            return bytesForAll;
        }
    }

    public Response call(int context) {
        try {
            JSONArray args = new JSONArray();
            // Handle masked to unsigned 32-bit.
            args.put((long) context & 0xffffffffl);
            
            // Second argument sent as null.
            args.put(JSONObject.NULL);
            
            JSONObject response = callWithPcscParameters(args);
            if (response != null)
                return new Response(response);
        }
        catch (JSONException e) {
            Log.e("galriNex", e.getMessage());
        }

        return null;
    }
}
