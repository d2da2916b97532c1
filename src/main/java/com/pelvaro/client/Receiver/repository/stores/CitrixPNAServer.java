package com.pelvaro.client.Receiver.repository.stores;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.config.Credential;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.filters.FilterSet;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAResourceDocument;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store backed by a PNAgent config and resource list; each of the config, credential and resource
 * list stays null until supplied, and the getters below report null or a default in that case.
 */
public class CitrixPNAServer extends DummyStore {

    // Debugging
    private static final String TAG = "PNAServer";
    private static boolean DETAILED_DEBUG = false;

    @Nullable
    private PNAConfig mConfig;
    @Nullable
    private Credential mCredential;
    @Nullable
    private PNAResourceDocument mResourceList;
    private int mBadCredentialRes = -1;
    private Gateway mDefaultGateway = null;

    private final FilterSet mFilterFactory = new FilterSet();

    /**
     * Constructor
     * @param name
     * @param url
     * @param id
     */
    public CitrixPNAServer(@NonNull String name, @NonNull URL url, @NonNull String id) {
        super(name, url, id);
    }

    /**
     * Set the PNAgent configuration document.
     * @param config the parsed form of the document.
     */
    public void setPNAgentConfig(@NonNull PNAConfig config) {
        mConfig = config;
    }

    /**
     *
     * @return True if we appear to have received a config for this security ticket.
     */
    public boolean havePNAConfig() {
        return mConfig != null;
    }

    /**
     * Set the user credential.
     * This object is mutable but we don't need to access it piecemeal.
     * @param credential the credential for this store.
     */
    public void setCredential(@NonNull Credential credential) {
        mCredential = credential;
        // A fresh credential clears any earlier bad-credential message, so getBadCredentialRes
        // returns -1 until another failure is recorded.
        mBadCredentialRes = -1;
    }

    public boolean haveCredentials() {
        boolean rc = mCredential != null;
        return rc;
    }

    public void clearCredentials() {
        mCredential = null;
    }

    /**
     *
     * @return Most recent acceptable credentials, or null.
     */
    public Credential getCredential() {
        return mCredential;
    }

    /**
     * If we received a bad credential exception with this store, we end up
     * clearing the credential and setting a resource ID for the message
     * explaining the problem.
     * @return The ID for a bad credential resource, or -1 if no problems.
     */
    public int getBadCredentialRes() {
        return mBadCredentialRes;
    }

    /**
     * Record that the most recently supplied credentials have proved to be faulty in some way.
     * This call also records a generic error description.
     */
    public void badCredentialDetected() {
        // Dropping the credential makes haveCredentials false, so fresh credentials have to be
        // supplied before the next attempt.
        mCredential = null;
        mBadCredentialRes = R.string.ErrorText;
    }

    /**
     * Provide a parsed resource list.
     * @param resources a resource list document.
     */
    public void setResourceList(@NonNull PNAResourceDocument resources) {
        mResourceList = resources;
        Log.i(TAG, resources.toString());
        // Every new resource list is logged in full here, independent of DETAILED_DEBUG.
        resources.dumpResources();
    }

    /**
     *
     * @return True if we have successfully received a resource list.
     */
    public boolean haveResourceList() {
        return mResourceList != null;
    }

    /**
     * Return a list of resources.
     * @return null if no resource list has been sent to this store, or the list of known resources otherwise.
     */
    @Nullable
    public List<Resource> getResources() {
        // Returns the document's own list, not a filtered copy; use getFilteredResources for
        // search or subscription filtering.
        return ! haveResourceList() ? null : mResourceList.getResources();
    }

    /**
     * Return a list of resources that have been subjected to any combination of textual filtering,
     * subscription filtering and reordering.
     * @param query textual search to be applied. If null or empty no textual search is done.
     * @param filterType categorises the set of filters to be applied.
     * @return null if no resource list has been sent to this store, or a list otherwise.
     */
    @Nullable
    public List<Resource> getFilteredResources(String query, IResourceFilter.FilterType filterType) {
        // Stays null when no resource list has arrived, so callers can tell "not loaded" apart
        // from an empty result.
        List<Resource> result = null;
        if (haveResourceList()) {
            // Set up the request object
            IResourceFilter.FilterRequest request =
                    new IResourceFilter.FilterRequest(mResourceList.getResources());
            // An empty query is treated like null, so no text filter is applied and only
            // filterType affects the result.
            if (query != null && !query.isEmpty()) {
                request.setSearchText(query);
            }
            // Go to the factory to get the list.
            result = filterResource(mFilterFactory, request, filterType);
        }
        return result;
    }

    /**
     * Getter for resource enumeration URI.
     * @return The URI to send a resource enumeration request, or null.
     */
    @Nullable
    public URI getResourceEnumerationURI() {
        URI rc = null;
        if (mConfig != null) {
            // The false flag is passed the same way for enumeration and launch URLs; both are
            // resolved against this store's own URL.
            URL url = mConfig.getEnumerationUrl(getUrl(), false);
            // A missing URL from the config gives null rather than an exception; UrlUtil does the
            // string-to-URI conversion.
            rc = url == null ? null : UrlUtil.toUri(url.toExternalForm());
        }
        return rc;
    }

    /**
     * Getter for resource launch URI.
     * @return The URI to send a resource launch request, or null.
     */
    @Nullable
    public URI getResourceLaunchURI() {
        URI rc = null;
        if (mConfig != null) {
            URL url = mConfig.getResourceUrl(getUrl(), false);
            rc = url == null ? null : UrlUtil.toUri(url.toExternalForm());
        }
        return rc;
    }

    @Override
    @NonNull
    public StoreType getStoreType() {
        return StoreType.CITRIX_PNA;
    }

    /**
     * Getter for map of all published store names to store objects.
     * This will not contain anything until the PNAConfig document is available.
     */
    @NonNull
    @Override
    public Map<String, Store> getNameToStoreMapping() {
        Map<String, Store> result = new HashMap<>();
        if (mConfig != null) {
            // At most one entry, keyed by the name in the config; with no config the map is empty.
            result.put(mConfig.getConfigFileKey(), this);
        }
        return result;
    }

    @Override
    @Nullable
    public void setDefaultGateway(@NonNull Gateway gateway) {
        mDefaultGateway = gateway;
    }

    @Override
    @Nullable
    public Gateway getDefaultGateway() {
        return mDefaultGateway;
    }

    @NonNull
    @Override
    public String getName() {
        // Before a config arrives the name is the literal "Store", and getID returns the same
        // value.
        return mConfig == null ? "Store" : mConfig.getConfigFileKey();
    }


    @Nullable
    @Override
    public String getUserName() {
        return mCredential == null ? null : mCredential.getUserName();
    }


	@Override
    public String getFullUserName() {
	    return getUserName();
    }

    @Nullable
    @Override
    public void setUserName(String userName) {
        // Replaces the whole credential with one holding only the user name, so any earlier
        // password is lost.
        mCredential = new Credential(userName, null, null);
    }


    @NonNull
    @Override
    public String getID() {
        // The ID is the display name, so it changes once a config is set.
        return this.getName();
    }

    @Override
    public void clearResourceList() {
        mResourceList = null;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(super.toString()).append("PNA :{").append("\n");
        // Config and resource dumps are left out unless DETAILED_DEBUG is true.
        if (DETAILED_DEBUG) {
            if (havePNAConfig()) {
                result.append(mConfig.toString()).append("\n");
            }
            if (haveResourceList()) {
                result.append(mResourceList.toString()).append("\n");
            }
        }
        result.append('}');
        return result.toString();
    }
}
