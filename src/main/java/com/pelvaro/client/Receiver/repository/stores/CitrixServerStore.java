/*
 * Collects the stores that an account document lists for this store's nickname and exposes them as
 * one merged map. Calling setAccount loads the matching Store objects into a cached list at once,
 * giving each one this store's via-gateway and allowed flags. getStoreMap later merges every child
 * store's own map. getRoamingUrl chooses the address for roaming calls: the gateway session token,
 * or the home URL, cut down to protocol, host and port when a feature flag is on. setRoaming has
 * to come before setAccount, because the roaming flag is read only while the list loads.
 */
package com.pelvaro.client.Receiver.repository.stores;

import resources.ResourceIds;
import flags.FeatureFlags;

import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CitrixServerStore extends AbstractStore
{
    private static final String TAG = "CitrixServer";
    private AccountDocument account = null;
    private boolean roaming = false;
    /**
     * Cache of child stores. Only loadStores fills it, and getStores reuses it for as long as it
     * is non-empty.
     */
    private ArrayList stores = new ArrayList();
    private Gateway gateway = null;

    public CitrixServerStore(String address, URL url, String nickname)
    {
        super(address, url, nickname);
        AppLogger.warn(TAG, "address:" + address + " Url:" + url);
    }

    private void logStores()
    {
        if (stores.isEmpty())
        {
            return;
        }

        Iterator it = stores.iterator();
        while (it.hasNext())
        {
            Store t = (Store) it.next();
            AppLogger.warn(TAG, t.toString());
        }
    }

    /**
     * Loads lazily. A non-empty cache is returned as it is. Otherwise loadStores runs, which
     * leaves the list empty when no account is set, so callers can receive an empty list.
     */
    private List getStores()
    {
        if (!stores.isEmpty())
        {
            return stores;
        }

        loadStores();

        return stores;
    }

    /**
     * Does nothing until an account exists. A non-empty list is logged and cleared first, so a
     * second setAccount replaces the children instead of adding to them.
     */
    private void loadStores()
    {
        if (!hasAccount())
        {
            return;
        }

        if (!stores.isEmpty())
        {
            AppLogger.severe(TAG, "published stores not empty");
            this.logStores();
            stores.clear();
        }

        // The repository's identifier for this nickname and the roaming flag together choose which
        // stores the account returns.
        String id = StoreRepositoryImpl.getInstance().getStoreIdentifier(getNickname());
        List list = account.getStoresForUrl(this.getNickname(), roaming, id);
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            Store store = (Store) it.next();
            store.setViaGateway(this.isViaGateway());
            store.setAllowed(this.isAllowed());
        }
        stores.addAll(list);
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public boolean isRoaming()
    {
        return roaming;
    }

    @Override
    public void setGateway(Gateway gw)
    {
        this.gateway = gw;
    }

    @Override
    public void setSessionId(String id)
    {
    }

    public URL getRoamingUrl()
    {
        // The token route needs both the via-gateway flag and a gateway set through setGateway.
        // Without either one, the home URL path below is used.
        if (this.isViaGateway() && (gateway != null))
        {
            return UrlUtil.toUrl(gateway.getSessionToken());
        }

        URL homeUrl = this.getUrl();
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.roamingBaseUrlFeature))
        {
            try
            {
                // Keep only protocol, host and port
                return new URL(homeUrl.getProtocol(), homeUrl.getHost(), homeUrl.getPort(), "");
            }
            catch (MalformedURLException e)
            {
                // If building the trimmed URL fails, execution falls through and the untrimmed
                // home URL is returned.
                AppLogger.info(TAG, "Malformed URL when creating new URL for Roaming Call", e.getMessage());
            }
        }
        return homeUrl;
    }

    public AccountDocument getAccount()
    {
        return account;
    }

    @Override
    public Gateway getGateway()
    {
        return gateway;
    }

    public boolean hasAccount()
    {
        return (account != null);
    }

    public void setAccount(AccountDocument account)
    {
        this.account = account;
        this.loadStores();
    }

    @Override
    public String getTitle()
    {
        return getSessionId();
    }

    public void setRoaming(boolean isRoaming)
    {
        roaming = isRoaming;
    }

    @Override
    public String getDisplayName()
    {
        return "Citrix_Server";
    }

    @Override
    public String getLabel()
    {
        return "Citrix Server";
    }

    @Override
    public Map getStoreMap()
    {
        // Children are merged in list order, so when two children share a key, the later child's
        // entry wins.
        List list = getStores();
        Map out = new HashMap(list.size());
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            Store store = (Store) it.next();
            out.putAll(store.getStoreMap());
        }
        return out;
    }

    @Override
    public StoreType getStoreType()
    {
        return StoreType.CITRIX_SERVER;
    }
}
