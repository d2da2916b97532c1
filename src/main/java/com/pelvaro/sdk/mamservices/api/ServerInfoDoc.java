package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The server's info document: its own values (such as appc_url) and the client properties it hands the apps. */
public class ServerInfoDoc implements Serializable {
    public final Map<String, String> values = new HashMap<>();
    public final Map<String, String> clientProperties = new HashMap<>();

    public String getStringValue(String name) {
        return values.get(name);
    }

    public String getClientPropertyValue(String name) {
        return clientProperties.get(name);
    }

    public void copyClientProperties(Map<String, String> target) {
        target.putAll(clientProperties);
    }

    @Override
    public String toString() {
        return "ServerInfoDoc{values=" + values.keySet() + ", clientProperties=" + clientProperties.keySet() + "}";
    }
}
