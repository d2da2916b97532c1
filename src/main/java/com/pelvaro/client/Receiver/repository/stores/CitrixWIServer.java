/*
 * Represents a store whose name and id are its address without the scheme, while its name-to-store
 * map is keyed by the host alone. A user name, default gateway and web-UI-ready flag are kept as
 * plain fields, and setUserName wraps the name in a credential with the other parts null.
 */
package com.pelvaro.client.Receiver.repository.stores;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.Credential;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that encapsulates WI store
 */
public class CitrixWIServer extends DummyStore {
    @Nullable
    private Credential mCredential;
    private Gateway mDefaultGateway = null;
    private boolean mIsWebUIReady = false;

    public CitrixWIServer(@NonNull String address, @NonNull URL url, @NonNull String storeid){
        super(address, url, storeid);
    }

    @Override
    @NonNull
    public StoreType getStoreType() {
        return StoreType.CITRIX_WI_STORE;
    }

    /**
     * The key differs from getName: only the host extracted from the scheme-less address is used,
     * so two addresses on the same host share one key.
     */
    @Override
    @NonNull
    public Map<String,Store> getNameToStoreMapping() {
        Map<String,Store> map = new HashMap<>();
        new ArrayList<>();
        String name = UrlUtil.stripScheme(getAddress());
        name = UrlUtil.extractHost(name);
        map.put(name, this);
        return map;
    }

    @Override
    @NonNull
    public String getName() {
        return UrlUtil.stripScheme(getAddress());
    }

    @Override
    @Nullable
    public void setUserName(String username) {
        mCredential = new Credential(username, null, null);
    }

    @Override
    @NonNull
    public String getID() {
        return getName();
    }

    @Override
    @Nullable
    public void setDefaultGateway(@NonNull Gateway defaultGateway) {
        mDefaultGateway = defaultGateway;
    }

    /**
     * Returns the same value as getUserName from the base class.
     */
    @Override
    public String getFullUserName() {
        return getUserName();
    }

    @Override
    @Nullable
    public Gateway getDefaultGateway() {
        return mDefaultGateway;
    }

    @Override
    @NonNull
    public boolean isWebUIReady(){ return mIsWebUIReady; }

    public void setWebUIReady(boolean isWebUIReady) {
        mIsWebUIReady = isWebUIReady;
    }
}
