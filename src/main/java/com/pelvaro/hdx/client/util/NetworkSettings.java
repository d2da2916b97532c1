/*
 * Holds three network options and writes them into a new JSON object under the keys BBR, Lossy and
 * MTU.
 */
package com.pelvaro.hdx.client.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkSettings {

    private boolean bbr;
    private boolean lossy;
    private int mtu;

    public final JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BBR", bbr);
            jsonObject.put("Lossy", lossy);
            jsonObject.put("MTU", mtu);

            return jsonObject;
        } catch (JSONException e) {
            // JSONObject.put declares the checked JSONException; sneakyThrow rethrows it
            // unchanged, and the throw here only ends the path since that call never returns
            // normally.
            throw sneakyThrow(e);
        }
    }

    public final void setBbr(boolean bbr) {
        this.bbr = bbr;
    }

    public final void setMtu(int mtu) {
        this.mtu = mtu;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
