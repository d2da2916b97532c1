/*
 * Describes the product an event belongs to: a required name and version, checked on construction,
 * and an optional device string and user map that can be set later; Tracker copies these into each
 * event.
 */
package com.pelvaro.cas;

import android.text.TextUtils;

import java.util.Map;

public class ProductInfo {
    private String productName;
    private String productVersion;
    private String device;
    private Map user;

    public ProductInfo(String productName, String productVersion) {
        this.productName = productName;
        this.productVersion = productVersion;
        // The fields are assigned before the checks, but a null or empty value still throws
        // IllegalArgumentException, so no instance is returned with an empty name or version.
        if (TextUtils.isEmpty(productName)) {
            throw new IllegalArgumentException("Empty productName");
        }
        if (TextUtils.isEmpty(productVersion)) {
            throw new IllegalArgumentException("Empty productVersion");
        }
    }

    public ProductInfo(String productName, String productVersion, String device, Map<String, String> user) {
        this(productName, productVersion);
        setDevice(device);
        setUser(user);
    }

    public String getDevice() {
        return device;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public Map getUser() {
        return user;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setUser(Map user) {
        this.user = user;
    }
}
