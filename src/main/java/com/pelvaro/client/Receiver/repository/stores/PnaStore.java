/*
 * A store backed by a PNA configuration and a resource document. The config supplies the label,
 * the single key in the store map and the two web URIs. The connection holds the resources read by
 * getResourceList and getFilteredResources. The session holds a credential whose user name serves
 * as the session id. Methods that depend on config or connection return null, or an empty map,
 * until setConfig or setConnection has been called.
 */
package com.pelvaro.client.Receiver.repository.stores;

import app.cache.PnaResourceDocument;
import com.pelvaro.client.Receiver.config.Credential;
import resources.ResourceIds;

import com.pelvaro.client.Receiver.repository.filters.FilterSet;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PnaStore extends AbstractStore
{
    /**
     * Private and never assigned in this class, so toString leaves out the config and connection
     * details.
     */
    private static boolean debugMode = false;
    /**
     * One filter set, reused by every getFilteredResources call.
     */
    private final FilterSet filter = new FilterSet();
    private PNAConfig config;
    private PnaResourceDocument connection;
    private Credential session;
    /**
     * setSession sets this to -1; resetState sets it to ResourceIds.sessionResetState.
     */
    private int loadState = -1;
    private Gateway gateway = null;

    public PnaStore(String address, URL url, String nickname)
    {
        super(address, url, nickname);
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public void setGateway(Gateway gw)
    {
        this.gateway = gw;
    }

    @Override
    public void setSessionId(String id)
    {
        // The credential carries only the user name; its other two values are null.
        this.session = new Credential(id, null, null);
    }

    @Override
    public void reset()
    {
        // Drops only the resource document. Config and session stay, and resource queries return
        // null until setConnection is called again.
        this.connection = null;
    }

    public void resetState()
    {
        // Unlike clearSession, this also changes loadState.
        this.session = null;
        this.loadState = ResourceIds.sessionResetState;
    }

    public void clearSession()
    {
        this.session = null;
    }

    public int getLoadState()
    {
        return loadState;
    }

    public Credential getSession()
    {
        return session;
    }

    @Override
    public Gateway getGateway()
    {
        return gateway;
    }

    /**
     * Returns null when there is no connection. A null or empty search text leaves the request
     * without a text filter. The inherited filterResources then applies the filter set and the
     * type.
     */
    public List getFilteredResources(String searchText, IResourceFilter.FilterType type)
    {
        if (!hasConnection())
        {
            return null;
        }

        IResourceFilter.FilterRequest filterRequest = new IResourceFilter.FilterRequest(connection.getResources());
        if (searchText != null && !searchText.isEmpty())
        {
            filterRequest.setSearchText(searchText);
        }

        return filterResources(filter, filterRequest, type);
    }

    public URI getWebUri()
    {
        if (config == null)
        {
            return null;
        }

        // The enumeration URL is resolved against this store's URL. Null is returned when the
        // config gives no URL; getSecondaryWebUri does the same with the resource URL.
        URL url = config.getEnumerationUrl(getUrl(), false);
        if (url == null)
        {
            return null;
        }

        return UrlUtil.toUri(url.toExternalForm());
    }

    public URI getSecondaryWebUri()
    {
        if (config == null)
        {
            return null;
        }

        URL url = config.getResourceUrl(getUrl(), false);
        if (url == null)
        {
            return null;
        }

        return UrlUtil.toUri(url.toExternalForm());
    }

    @Override
    public String getTitle()
    {
        return getSessionId();
    }

    public List getResourceList()
    {
        if (!hasConnection())
        {
            return null;
        }
        return connection.getResources();
    }

    public boolean hasSession()
    {
        return (session != null);
    }

    @Override
    public String getDisplayName()
    {
        return getLabel();
    }

    public boolean hasConfig()
    {
        return (config != null);
    }

    /**
     * Falls back to "Store" until a config is set. getDisplayName returns the same value.
     */
    @Override
    public String getLabel()
    {
        if (config == null)
        {
            return "Store";
        }
        else
        {
            return config.getConfigFileKey();
        }
    }

    public boolean hasConnection()
    {
        return (connection != null);
    }

    @Override
    public Map getStoreMap()
    {
        // The map holds at most one entry, linking the config file key to this store itself; it is
        // empty when there is no config.
        Map map = new HashMap();
        if (config == null) return map;
        map.put(config.getConfigFileKey(), this);
        return map;
    }

    public void setSession(Credential session)
    {
        this.session = session;
        // A new session always restores loadState to -1, whatever resetState set before.
        this.loadState = -1;
    }

    public void setConfig(PNAConfig config)
    {
        this.config = config;
    }

    public void setConnection(PnaResourceDocument connection)
    {
        // connection must not be null: toString and logResources are called on it immediately.
        this.connection = connection;
        AppLogger.warn("PNAServer", connection.toString());
        this.connection.logResources();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append("PNA :{").append("\n");
        if (debugMode)
        {
            if (this.hasConfig())
            {
                builder.append(this.config.toString());
                builder.append("\n");
            }

            if (this.hasConnection())
            {
                builder.append(this.connection.toString());
                builder.append("\n");
            }
        }
        builder.append('}');

        return builder.toString();
    }

    @Override
    public StoreType getStoreType()
    {
        return StoreType.CITRIX_PNA;
    }

    @Override
    public String getSessionId()
    {
        // The credential's user name, or null when no session is set.
        return session == null ? null : session.getUserName();
    }
}
