package com.pelvaro.sdk.mamservices.implementation.services.serverinfo;

import com.pelvaro.sdk.mamservices.api.ServerInfoDoc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server info JSON: its plain members become the doc's values, the members of its
 * "clientProperties" object the client properties; a "result" wrapper object is looked into.
 */
public final class ServerInfoDocParser {
    private ServerInfoDocParser() {
    }

    public static ServerInfoDoc parse(InputStream stream) throws IOException, JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        JSONObject root = new JSONObject(body.toString("UTF-8"));
        JSONObject info = root.optJSONObject("result") != null ? root.getJSONObject("result") : root;
        ServerInfoDoc doc = new ServerInfoDoc();
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject properties = info.optJSONObject(key);
            if ("clientProperties".equals(key) && properties != null) {
                for (Iterator<String> names = properties.keys(); names.hasNext(); ) {
                    String name = names.next();
                    doc.clientProperties.put(name, properties.optString(name));
                }
            } else if (properties == null && info.optJSONArray(key) == null) {
                doc.values.put(key, info.optString(key));
            }
        }
        return doc;
    }
}
