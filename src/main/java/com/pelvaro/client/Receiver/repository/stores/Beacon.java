package com.pelvaro.client.Receiver.repository.stores;

import java.io.Serializable;
import java.net.URL;

/**
 * A store's beacon: a URL probed to tell whether the device is inside the company network
 * (INTERNAL) or outside it (EXTERNAL). The type's ordinal is saved with the store.
 */
public class Beacon implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum BeaconType {
        INTERNAL,
        EXTERNAL
    }

    private final URL url;
    private final BeaconType type;

    public Beacon(URL url, BeaconType type) {
        this.url = url;
        this.type = type;
    }

    public URL getUrl() {
        return url;
    }

    public BeaconType getType() {
        return type;
    }
}
