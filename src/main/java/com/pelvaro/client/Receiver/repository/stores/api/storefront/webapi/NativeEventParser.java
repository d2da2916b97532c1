package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Triple;

/**
 * Reads the event that the page dispatches to the app (dispatchEventToNative2): a JSON object with
 * the event's name and its data. The result is the name, the data as JSON text, and whether the
 * event carried data.
 */
public final class NativeEventParser {

    private NativeEventParser() {
    }

    public static Triple<String, String, Boolean> parse(String upsContent) throws JSONException {
        JSONObject event = new JSONObject(upsContent);
        Object data = event.opt("data");
        return new Triple<>(event.getString("eventName"), data == null ? null : data.toString(), data != null);
    }
}
