/*
 * Serializable probe target that pairs a parsed URL with an internal or external type; the
 * constructor throws MalformedURLException for an invalid string, and both fields stay public and
 * mutable.
 */
package com.pelvaro.client.authmanager.networklocation;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class Beacon implements Serializable {

    public enum BeaconType {
        Internal,
        External
    }

    public URL url;

    public BeaconType beaconType;

    public Beacon(String url, BeaconType type) throws MalformedURLException {
        this.url = new URL(url);
        this.beaconType = type;
    }

    private static final long serialVersionUID = 1L;
}
