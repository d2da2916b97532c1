/*
 * Wraps SCardGetStatusChange. call sends the context, the timeout and one {reader_name,
 * current_state} object per caller reader state. Response parses each reader's returned name,
 * states and ATR, and rejects any nonzero return code. updateWithResults copies the event state
 * and ATR back into the caller's SCARD_READERSTATE array, matching entries by reader name.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscGetStatusChange extends ChromeRequestPcsc {
    /**
     * Passed to the base constructor, which caps it at 30000000000.
     */
    private static final long msTimeoutForResponse = Long.MAX_VALUE;

    public ChromeRequestPcscGetStatusChange(Context context, ChromeBroadcastReceiver receiver) {
        super("SCardGetStatusChange", context, receiver, msTimeoutForResponse);
    }

    public class Response extends ChromeResponseToFunctionResult {
        protected int count;

        protected String[] szReader;
        protected int[] dwCurrentState;
        protected int[] dwEventState;
        protected byte[][] atr;

        public Response(JSONObject response) throws JSONException {
            super(response, ChromeRequestPcscGetStatusChange.this.pcscFunction);
            
            // The thrown exception is caught in call, which returns null; errorCode() still holds
            // the code set by callWithPcscParameters.
            if (rc != 0)
                throw new JSONException(ChromeRequestPcscGetStatusChange.this.pcscFunction + " returned error");

            // Payload element 1 is an array of reader objects.
            JSONArray readers = jsonPayload.getJSONArray(1);
            count = readers.length();
            szReader = new String[count];
            dwCurrentState = new int[count];
            dwEventState = new int[count];
            atr = new byte[count][];

            // Each object must have all four fields; a missing field throws.
            for (int i = 0; i < readers.length(); i++) {
                JSONObject reader = readers.getJSONObject(i);
                szReader[i] = reader.getString("reader_name");
                dwCurrentState[i] = reader.getInt("current_state");
                dwEventState[i] = reader.getInt("event_state");

                JSONArray intArray = reader.getJSONArray("atr");
                atr[i] = jsonIntArrayToBytes(intArray);
            }
        }

        @Override
        public String toString() {
            // One bracketed entry per reader, naming the set event flags; for example 0x22 gives
            // ["name" CHANGED PRESENT].
            String str = "";
            for (int i = 0; i < count; i++) {
                str += String.format("[\"%s\"", szReader[i]);
                if ((dwEventState[i] & 0x00000002) != 0)
                    str += " CHANGED";
                if ((dwEventState[i] & 0x00000020) != 0)
                    str += " PRESENT";
                if ((dwEventState[i] & 0x00000010) != 0)
                    str += " EMPTY";
                if ((dwEventState[i] & 0x00000001) != 0)
                    str += " IGNORE";
                if ((dwEventState[i] & 0x00000004) != 0)
                    str += " UNKNOWN";
                if ((dwEventState[i] & 0x00000008) != 0)
                    str += " UNAVAILABLE";
                if ((dwEventState[i] & 0x00000040) != 0)
                    str += " ATRMATCH";
                if ((dwEventState[i] & 0x00000080) != 0)
                    str += " EXCLUSIVE";
                if ((dwEventState[i] & 0x00000100) != 0)
                    str += " INUSE";
                if ((dwEventState[i] & 0x00000200) != 0)
                    str += " MUTE";
                if ((dwEventState[i] & 0x00000400) != 0)
                    str += " UNPOWERED";
                str += "]";
            }
            return str;
        }

        /**
         * Each caller entry is compared by exact name with every parsed reader. An entry with no
         * match stays unchanged, and dwCurrentState is never written.
         */
        public void updateWithResults(SCARD_READERSTATE[] readerStates) {
            for (SCARD_READERSTATE readerState : readerStates)
                for (int i = 0; i < count; i++)
                    if (readerState.szReader.equals(szReader[i])) {
                        readerState.dwEventState = dwEventState[i];
                        readerState.rgbAtr = atr[i];
                    }
        }
    }

    public Response call(int hContext, int dwTimeout, SCARD_READERSTATE[] readerStates) {
        try {
            JSONArray args = new JSONArray();
            args.put((long) hContext & 0xffffffffl);
            // Sent as unsigned, like the handle above.
            args.put((long) dwTimeout & 0xffffffffl);

            JSONArray szReadersArray = new JSONArray();
            for (SCARD_READERSTATE readerState : readerStates) {
                JSONObject reader = new JSONObject();
                reader.put("reader_name", readerState.szReader);
                // The current state is masked to unsigned as well.
                reader.put("current_state", readerState.dwCurrentState & 0xffffffffl);
                szReadersArray.put(reader);
            }

            // The reader array is the third argument.
            args.put(szReadersArray);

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
