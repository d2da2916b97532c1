/*
 * Abstract base for every kind of store. The address is fixed at construction, while the URL and
 * nickname can be replaced. It also keeps state flags (primary, via gateway, hidden, allowed,
 * active) and login and logout URLs. Every other query is declared abstract for each store kind to
 * answer. setActive is the only setter here that reaches outside the object: when a roaming store
 * becomes active and AMLKoinProvider is initialised, it passes the store's address to AuthSDK. The
 * one-line members near the end forward each caller-facing name to the member it calls, with no
 * logic of their own.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.authmanagerlite.AMLKoinProvider;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.sdk.auth.api.AuthSDK;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class Store
{
    /**
     * Final, and the value passed to AuthSDK.setActiveStoreUrl when a roaming store becomes
     * active.
     */
    private final String address;
    private boolean primary = false;
    private boolean viaGateway = false;
    private boolean hidden = false;
    private boolean allowed = false;
    private boolean active = false;
    /**
     * Protected, so subclasses can assign these three fields directly without going through the
     * setters.
     */
    protected URL loginUrl = null;
    protected URL logoutUrl = null;
    protected String storeKey = null;
    private String nickname;
    private URL url;
    private String xaSessionUrl;
    private boolean useRSAToken = false;
    private boolean usingSmartCardAuth = false;

    /**
     * Package-private, so only classes in this package can subclass Store.
     */
    Store(String address, URL url, String nickname)
    {
        this.address = address;
        this.url = url;
        this.nickname = nickname;
    }

    public boolean isAllowed()
    {
        return allowed;
    }

    public abstract URI getUri();

    public abstract URL getHomeUrl();

    public abstract String getDescription();

    public abstract boolean isValid();

    public boolean isActive()
    {
        return active;
    }

    public abstract boolean isRefreshable();

    public boolean isPrimary()
    {
        return primary;
    }

    public abstract boolean isSecure();

    public boolean isViaGateway()
    {
        return viaGateway;
    }

    public abstract boolean isFetching();

    public abstract boolean isRoaming();

    public abstract void setOffline(boolean isOffline);

    public void setActive(boolean active)
    {
        // AuthSDK is told only on activation. Deactivating, or activating a store that is not
        // roaming, leaves its active store URL as it was. The local flag is set in every case.
        if (active && isRoaming() && AMLKoinProvider.INSTANCE.isInitialized())
        {
            AuthSDK.setActiveStoreUrl(getAddress());
        }
        this.active = active;
    }

    public abstract void setGateway(Gateway gw);

    /**
     * Does nothing by default; PolicyDummyStore overrides it to keep a name.
     */
    public void setName(String name)
    {
    }

    /**
     * Does nothing by default; subclasses that keep a display name override it.
     */
    public void setDisplayName(String displayName)
    {
    }

    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }

    public void setStoreKey(String storeKey)
    {
        this.storeKey = storeKey;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public void setLoginUrl(URL loginUrl)
    {
        this.loginUrl = loginUrl;
    }

    public void setLogoutUrl(URL logoutUrl)
    {
        this.logoutUrl = logoutUrl;
    }

    public void setUrl(URL url)
    {
        this.url = url;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public abstract void setSessionId(String id);

    public void setAllowed(boolean isAllowed)
    {
        this.allowed = isAllowed;
    }

    public void setViaGateway(boolean viaGateway)
    {
        this.viaGateway = viaGateway;
        // Writes a trace entry on every call, including calls that do not change the value.
        AppLogger.traceInfo2("Store", "AddAccount", (viaGateway) ? "Connecting via gateway" : "This is a direct connection");
    }

    public abstract void reset();

    public abstract URL getServerUrl();

    public abstract String getAccountId();

    public abstract String getCacheKey();

    public String getAddress()
    {
        return address;
    }

    public abstract String getVersion();

    public abstract String getPolicyName();

    public abstract List getResources();

    public abstract Gateway getGateway();

    public abstract String getStoreId();

    public abstract String getName();

    public abstract String getTitle();

    public abstract List getApplications();

    public abstract String getDisplayName();

    public abstract String getLabel();

    public abstract Map getStoreMap();

    public abstract URI getServiceUri();

    public String getStoreKey()
    {
        return storeKey;
    }

    public abstract String getAuthority();

    public String getNickname()
    {
        return nickname;
    }

    @Override
    public String toString()
    {
        // getStoreType is answered by the subclass, so the printed type follows the concrete
        // class.
        return "Store{\n" +
                "Type='" + getStoreType() + "\n" +
                "mAddress='" + address + "\n" +
                "mURL='" + url + "\n" +
                "\n" +
                '}' + "\n";
    }

    public abstract StoreType getStoreType();

    public URL getLoginUrl()
    {
        return loginUrl;
    }

    public URL getLogoutUrl()
    {
        return logoutUrl;
    }

    public URL getUrl()
    {
        return url;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public abstract String getSessionId();

    // The names that callers use for the members above.
    public URL getStoreUrl() { return getUrl(); }
    public String getStoreAlias() { return getNickname(); }
    public String getSRID() { return getStoreKey(); }
    /**
     * Uses the store key when it is set and falls back to the label otherwise. A PnaStore with no
     * key, for example, gives its config file key, or "Store" when it has no config.
     */
    public String getID() { return getStoreKey() != null ? getStoreKey() : getLabel(); }
    public String getUserName() { return getSessionId(); }
    public void setUserName(String userName) { setSessionId(userName); }
    public String getFullUserName() { return getSessionId(); }
    public Gateway getDefaultGateway() { return getGateway(); }
    public void setDefaultGateway(Gateway gateway) { setGateway(gateway); }
    public List getGateways() { return getApplications(); }
    public List getBeacons() { return getResources(); }
    public boolean isMandatoryStore() { return isRefreshable(); }
    public boolean isWebUIReady() { return isFetching(); }
    public boolean isPreferred() { return isPrimary(); }
    public void setPreferred(boolean preferred) { setPrimary(preferred); }
    @SuppressWarnings("unchecked")
    public Map<String, Store> getNameToStoreMapping() { return getStoreMap(); }
    public boolean isAmlEnabled() { return isRoaming(); }
    public boolean isCloudStore() { return isRoaming(); }
    public void clearResourceList() { reset(); }
    /**
     * The RSA-token and smart-card flags are plain fields; nothing else in this class reads them.
     */
    public boolean getUseRSAToken() { return useRSAToken; }
    public void setUseRSAToken(boolean useRSAToken) { this.useRSAToken = useRSAToken; }
    public boolean getUsingSmartCardAuth() { return usingSmartCardAuth; }
    public void setUsingSmartCardAuth(boolean usingSmartCardAuth) { this.usingSmartCardAuth = usingSmartCardAuth; }
    public String getXaServerUrl() { return getCacheKey(); }
    public void setXaSessionUrl(String xaSessionUrl) { this.xaSessionUrl = xaSessionUrl; }
    public boolean isLoggedIn() { return isValid(); }
    public void setLoggedIn(boolean loggedIn) { setOffline(loggedIn); }
    public void setLoggedOut(boolean loggedOut) { setOffline(!loggedOut); }

    /**
     * Each subclass returns one fixed constant from getStoreType: the server, PNA and policy
     * stores here return CITRIX_SERVER, CITRIX_PNA and POLICY_DUMMY.
     */
    public enum StoreType
    {
        CITRIX_SERVER,

        CITRIX_STOREFRONT,

        CITRIX_WI_STORE,

        CITRIX_PNA,

        POLICY_DUMMY,

        DISCOVERY_STORE
    }
}
