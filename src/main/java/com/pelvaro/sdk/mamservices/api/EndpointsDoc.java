package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** The store's endpoints document: each service's URL under its endpoint id. */
public class EndpointsDoc implements Serializable {
    public final Map<String, URL> endpoints = new HashMap<>();

    @Override
    public String toString() {
        return "EndpointsDoc" + endpoints.keySet();
    }
}
