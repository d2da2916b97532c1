/*
 * Represents a store reached by a server address, keeping its gateway, name and two flags locally
 * while the other Store accessors use AbstractStore's defaults. Its label and display name are the
 * address with the scheme stripped. getStoreMap keys the store by the host of that address.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CitrixWiStore extends AbstractStore {
    private Gateway gateway = null;
    private String storeName;
    private boolean enabled = false;
    private boolean hidden2 = false;

    public CitrixWiStore(String serverAddress, URL tokenUrl, String storeId) {
        super(serverAddress, tokenUrl, storeId);
    }

    @Override
    public boolean isSecure() {
        // Reports whatever setEnabled last stored, and false until it is called.
        return enabled;
    }

    @Override
    public boolean isFetching() {
        // Mirrors the flag set through setHidden2.
        return hidden2;
    }

    @Override
    public Gateway getGateway() {
        return gateway;
    }

    @Override
    public void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.CITRIX_WI_STORE;
    }

    @Override
    public String getName() {
        return storeName;
    }

    @Override
    public void setName(String name) {
        storeName = name;
    }

    @Override
    public String getDisplayName() { return getLabel(); }

    /**
     * Session tokens are discarded, so getSessionId keeps the inherited null and getTitle below
     * returns null.
     */
    @Override
    public void setSessionId(String token) { }

    @Override
    public String getLabel() { return UrlUtil.stripScheme(getAddress()); }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getTitle() {
        return getSessionId();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHidden2(boolean hidden2) {
        this.hidden2 = hidden2;
    }

    @Override
    public Map getStoreMap() {
        Map map = new HashMap();
        // Builds a single-entry map from the host of the scheme-less address to this store.
        map.put(UrlUtil.extractHost(UrlUtil.stripScheme(getAddress())), this );
        return map;
    }
}
