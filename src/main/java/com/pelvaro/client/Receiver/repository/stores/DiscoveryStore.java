/*
 * Represents a store identified by a caller-supplied key, which serves as its name, its label and
 * its only store-map key.
 */
package com.pelvaro.client.Receiver.repository.stores;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

public class DiscoveryStore extends AbstractStore {
    private String key;

    public DiscoveryStore(String key, URL address, String tokenUrl) {
        // The URL serves as both the address string and the token URL, and the third argument
        // fills the nickname slot that getDisplayName returns.
        super(address.toString(), address, tokenUrl);
        this.key = key;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setSessionId(String token) { }

    @Override
    public String getName() { return key;   }

    @Override
    public String getDisplayName() { return getNickname(); }

    @Override
    public String getLabel() { return key; }

    @Override
    public StoreType getStoreType() {
        return StoreType.DISCOVERY_STORE;
    }

    @Override
    public Map getStoreMap() { return Collections.singletonMap(key, this);  }
}
