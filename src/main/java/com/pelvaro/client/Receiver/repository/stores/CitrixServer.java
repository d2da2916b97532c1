package com.pelvaro.client.Receiver.repository.stores;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.config.Credential;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Account-level server that publishes child stores listed in an AccountDocument and maps their
 * names to those stores.
 */
public class CitrixServer extends DummyStore
{

	// Debugging
	private static final String TAG = "CitrixServer";

	// Constants
	private static final String DEFAULT_NAME = "Citrix Server";
	private static final String DEFAULT_ID = "Citrix_Server";


	// The account document listing the published stores.
	private AccountDocument mAccounts = null;
	private Gateway mDefaultGateway = null;
	// The content of the published store documents.
	private ArrayList<Store> mAllStores = new ArrayList<>();
	// If we need a user name for this service that we know about in advance,
	// it goes here.
	private @Nullable Credential mCredential;


    /**
     * Constructor
     * @param server
     * @param proxyUrl
     * @param selectedLocation
     */
    public CitrixServer(@NonNull String server, @NonNull URL proxyUrl, @NonNull String selectedLocation)
    {
        super(server, proxyUrl, selectedLocation);
		// Logs the server address and proxy URL every time an instance is built.
		Log.i(TAG, "address:" + server + " url:" + proxyUrl);
    }

	/**
	 *
	 * @return True if we have seen published stores.
	 */
	public boolean haveAccountDocument() {
		return mAccounts != null;
	}

	/**
	 * Set the account document and populate the published stores from it.
	 * @param accounts
	 */
	public void setAccountDocument(@NonNull AccountDocument accounts) {
		mAccounts = accounts;
		populateFromAccountDocument();
	}

	private void populateFromAccountDocument() {
		if (haveAccountDocument()) {
			// A non-empty list at this point means a second account document arrived; the old
			// stores are logged and discarded so entries are never doubled.
			if (!mAllStores.isEmpty()) {
				Log.w(TAG, "published stores not empty");
				dumpAllStores();
				mAllStores.clear();
			}
			List<Store> storeTemp = mAccounts.getAllStores(getStoreId(), false);
			for (Store s : storeTemp) {
				// Each child store inherits this server's gateway setting before being added.
				s.setViaGateway(isViaGateway());
			}
			mAllStores.addAll(storeTemp);
		}
	}


	/**
	 * All the stores published by this account. If the list isn't already populated,
	 * populate it.
	 *
	 * @return the list of published stores, never null.
	 */
	@NonNull
	private List<Store> getAllStores() {
		// Refills lazily when empty, which also retries after a document that published no stores;
		// with no document the empty list is returned.
		if (mAllStores.isEmpty()) {
			populateFromAccountDocument();
		}
		return mAllStores;
	}

	// Utility function for debug
	private void dumpAllStores() {
		if (! mAllStores.isEmpty()) {
			for (Store store : mAllStores) {
				Log.i(TAG, store.toString());
			}
		}
	}

	@NonNull
	@Override
	public StoreType getStoreType() {
		return StoreType.CITRIX_SERVER;
	}

	/**
	 * Getter for map of all published store names to store objects.
	 */
	@NonNull
	@Override
	public Map<String, Store> getNameToStoreMapping() {
		// Defer populating the store list until this moment...
		List<Store> storeList = getAllStores();
		Map<String, Store> result = new HashMap<>(storeList.size());
		// Go through every store and add it to the map of names to child stores
		for (Store store : storeList) {
			// Names are merged from each child, so a later store with the same name overwrites an
			// earlier one.
			result.putAll(store.getNameToStoreMapping());
		}
		return result;
	}

	@Nullable
	@Override
	public Gateway getDefaultGateway() {
		return mDefaultGateway;
	}

	@Nullable
	@Override
	public void setDefaultGateway(@NonNull Gateway gateway) {
		mDefaultGateway = gateway;
	}


	@NonNull
	@Override
	public String getName() {
		return DEFAULT_NAME;
	}

	@NonNull
	@Override
	public String getID() {
		return DEFAULT_ID;
	}

	@Nullable
	@Override
	public void setUserName(String userName) {
		// The credential is stored here, but getUserName is not overridden in this class.
		mCredential = new Credential(userName, null, null);
	}

	/**
	 * Docs for account discovery have a different URL to docs for non-discovery querying.
	 * @return discovery URL
	 */
	public URL getAccountDocumentUrl() {
		// Discovery goes through the default gateway's discover address only when routed via a
		// gateway and that gateway is set; otherwise the server URL is used.
		return isViaGateway() && (mDefaultGateway != null)
				? UrlUtil.toUrl(mDefaultGateway.getSessionToken())
				: getUrl();
	}

	@Override
	public String getFullUserName() {
		return getUserName();
	}
}
