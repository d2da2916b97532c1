/*
 * Represents one store server whose details are filled in stages. Discovery data, from a service
 * given to the constructor or from a discovery document set later, supplies the name, id, gateways
 * and beacons. An endpoint document then supplies the resource-list, web UI, log-off, session-list
 * and ticket URIs, and each of these getters returns null until that document is set. The
 * discovery and endpoint URI getters instead fall back to URIs derived from the store URL when
 * their source document is missing. Name and id lookups prefer the discovery document over the
 * constructor service, and the service is dropped once a discovery document arrives.
 */
package com.pelvaro.client.Receiver.repository.stores;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import app.params2.LimitedSetParams;
import app.params2.PromptTextResponse;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.FeatureFlag.FeatureFlagManager;
import com.pelvaro.client.Receiver.config.Credential;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.filters.FilterSet;
import com.pelvaro.client.Receiver.repository.storage.ICasTicketRepository;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFile;
import com.pelvaro.client.Receiver.repository.stores.documents.CasTicketDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.DiscoveryDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPoint;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFWebConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.SFWebUiCache;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that encapsulates StoreFront store
 */
public class CitrixStoreFront extends StoreFrontStore {
    private static final String TAG = "CStoreFront";
    private static final String DEFAULT_WEB_URL = "https://www.pelvaro.com";

    @Nullable
    private AnnotatedService mService;

    @NonNull
    private DiscoveryDocument mDiscoveryDocument;
    @NonNull
    private EndPointDocument mEndPointDocument;
    @Nullable
    private SFResourceDocument mResourceList;

    @NonNull
    private SFWebUiCache mWebCache;
    @NonNull
    private SFWebConfig mWebConfig;
    @NonNull
    private String mDisplayName;

    private boolean DETECT_WEBUI = true;    // If we need to detect automatically if web UI is available.
    /**
     * The first flag records that the store-view choice has been made and the second holds the
     * answer, so haveWebUi prompts at most once per instance.
     */
    private boolean USER_SELECTED_STORE_VIEW = false;
    private boolean USER_SELECTION_FOR_STORE_VIEW_IS_WEB_VIEW = false;

    private boolean DETAILED_DEBUG = false;

    private boolean VIEW_SELECTOR_ENABLED = false;
    /**
     * Starts true in every constructor. haveToFetchCasToken and setFetchCasToken clear it for
     * stores without a ticket endpoint, or when event hub data is already stored.
     */
    private boolean mFetchCasToken;

    /**
     * Preferred gateway set from outside. getDefaultGateway returns it only if its host matches a
     * known gateway, or when there is no gateway list at all.
     */
    private Gateway mDefaultGateway = null;

    private boolean mIsWebUIReady;
    private boolean mIsMandatoryStore;

    private final FilterSet mFilterFactory;
    @NonNull
    private ArrayList<Gateway> mGateways;
    @NonNull
    private ArrayList<Beacon> mBeacons;

    /**
     * Holds only a user name: setUserName builds it with null for the other two parts.
     */
    @NonNull
    private Credential mCredential;
    private boolean mIsAuthenticated;

    public CitrixStoreFront(@NonNull String address, @NonNull URL url, @NonNull String storeid) {
        super(address, url, storeid);
        mIsWebUIReady = false;
        mIsMandatoryStore = false;
        mFetchCasToken = true;
        mDisplayName = "";

        // The field starts false, so the view-selector prompt is enabled only when the test
        // environment check reports true.
        if(!VIEW_SELECTOR_ENABLED) {
            VIEW_SELECTOR_ENABLED = TestEnvironment.isEspressoAvailable();
        }
        mFilterFactory = new FilterSet();
    }

    /**
     * Copies the gateway and beacon lists only when they are non-null and non-empty; otherwise
     * those fields stay null until a discovery document fills them.
     */
    public CitrixStoreFront(@NonNull String address, @NonNull URL url, List<Gateway> gateways, List<Beacon> beacons, @NonNull String storeid) {
        super(address, url, storeid);
        mIsWebUIReady = false;
        mIsMandatoryStore = false;
        mFetchCasToken = true;

        if(!VIEW_SELECTOR_ENABLED) {
            VIEW_SELECTOR_ENABLED = TestEnvironment.isEspressoAvailable();
        }

        if (gateways != null && gateways.size() > 0) {
            mGateways = new ArrayList<>(gateways);
        }
        if (beacons != null && beacons.size() > 0) {
            mBeacons = new ArrayList<>(beacons);
        }

        mDisplayName = "";
        mFilterFactory = new FilterSet();
    }

    /**
     * Delegates to the first constructor with the service's discovery string and resolved URL. It
     * then keeps the service so that name, id and gateways resolve from it until a discovery
     * document replaces it.
     */
    public CitrixStoreFront(@NonNull AnnotatedService service, @NonNull String storeid) {
        this(service.getDiscoveryUrlString(), service.getResolvedUrl(), storeid);

        if(!VIEW_SELECTOR_ENABLED) {
            VIEW_SELECTOR_ENABLED = TestEnvironment.isEspressoAvailable();
        }

        mService = service;
        populateFromAnnotatedService(mService);
        mDisplayName = "";
    }

    /**
     * Uses the service's discovery URL when a service was given; otherwise derives a discovery URI
     * from the store URL.
     */
    public URI getDiscoveryDocumentUri() {
        if (mService != null) {
            return UrlUtil.toUri(mService.getDiscoveryUrl().toExternalForm());
        } else {
            return UrlUtil.getDiscoveryUri(this.getUrl());
        }
    }

    /**
     * Setting the document also overwrites gateways and beacons from its service and clears
     * mService, so later lookups read the document instead.
     */
    public void setDiscoveryDocument(@NonNull DiscoveryDocument document) {
        mDiscoveryDocument = document;
        populateFromDiscoverDocument();
    }

    public void setEndPointDocument(@NonNull EndPointDocument document) {
        mEndPointDocument = document;
    }

    public void setResourceList(@NonNull SFResourceDocument document) {
        mResourceList = document;

        Log.i(TAG, document.toString());
        document.logResources();
    }

    /**
     * Without a discovery document, logs an error and falls back to an endpoints URI derived from
     * the store URL.
     */
    public URI getEndPointDocumentUri() {
        if (mDiscoveryDocument == null) {
            Log.e(TAG, "No Discovery Document to get EP URI:" + this.toString());
            return UrlUtil.getEndpointsUri(this.getUrl());
        } else {
            return UrlUtil.toUri(mDiscoveryDocument.getEndPointUrl().toExternalForm());
        }
    }

    /**
     * Asks the endpoint document for the resource-list URL with true, and retries with false when
     * that gives null. The chosen URL is then extended with FTA groups or default groups depending
     * on the per-store feature flag. Returns null if there is no endpoint document or neither call
     * yields a URL.
     */
    @Nullable
    public URI getResourceListUri() {
        URI resourceListURI = null;
        if (mEndPointDocument != null) {
            URL url = mEndPointDocument.getResourceListUrl(true);
            if (url == null) {
                url = mEndPointDocument.getResourceListUrl(false);
            }
            if (url != null) {
                // Only a result equal to Boolean.TRUE selects the FTA groups; any other result
                // takes the default groups.
                if (FeatureFlagManager.getInstance().IsFeatureEnabled(CitrixApplication.getInstance().getContext().getString(R.string.rfandroid_fta), getStoreId()) == Boolean.TRUE) {
                    Log.i(TAG, "FTA Feature Flag Enabled");
                    resourceListURI = UrlUtil.getSFResourceWithFTAGroups(url);
                } else {
                    Log.i(TAG, "FTA Feature Flag Disabled");
                    resourceListURI = UrlUtil.getSFResourceWithDefaultGroups(url);
                }
            }
        }
        return resourceListURI;
    }

    /**
     * This getter and the next three share one pattern: each returns null when there is no
     * endpoint document or the document holds no URL for that endpoint.
     */
    @Nullable
    public URI getWebAuthUri() {
        URI webAuthURI = null;
        if (mEndPointDocument != null) {
            URL url = mEndPointDocument.getWebUiAuthUrl();
            if (url != null) {
                webAuthURI = UrlUtil.toUri(url.toExternalForm());
            }
        }

        return webAuthURI;
    }

    @Nullable
    public URI getLogOffSessionUri() {
        URI logOffSessionUri = null;
        if (mEndPointDocument != null) {
            URL url = mEndPointDocument.getLogOffSessionUrl();
            if (url != null) {
                logOffSessionUri = UrlUtil.toUri(url.toExternalForm());
            }
        }

        return logOffSessionUri;
    }

    @Nullable
    public URI getSessionListUri() {
        URI sessionListUri = null;
        if (mEndPointDocument != null) {
            URL url = mEndPointDocument.getSessionListUrl();
            if (url != null) {
                sessionListUri = UrlUtil.toUri(url.toExternalForm());
            }
        }

        return sessionListUri;
    }

    /**
     * A non-null result here is what isCasEnabledStore treats as the store offering the ticket
     * service.
     */
    @Nullable
    public URI getCasTicketUri() {
        URI casTicketUri = null;
        if (mEndPointDocument != null) {
            URL url = mEndPointDocument.getCasTicketUrl();
            if (url != null) {
                casTicketUri = UrlUtil.toUri(url.toExternalForm());
            }
        }

        return casTicketUri;
    }

    public boolean haveDiscoveryDocument() {
        return mDiscoveryDocument != null;
    }

    public boolean haveEndPointDocument() {
        return mEndPointDocument != null;
    }

    /**
     * Resolves the string resource id to the flag name and counts only Boolean.TRUE as enabled.
     */
    protected boolean isFeatureFlagEnabled(@NonNull int flagId, @NonNull String storeId) {
        return FeatureFlagManager.getInstance().IsFeatureEnabled(CitrixApplication.getInstance().getString(flagId), storeId) == Boolean.TRUE;
    }

    /**
     * With the analytics flag off, the answer is false. For a store with a ticket endpoint, stored
     * event hub data for this SRID is pushed into the shared CasTicketDocument and cancels the
     * fetch. If no such data is found, the earlier value is returned. For a store without a ticket
     * endpoint, its stored data is removed and no fetch is needed.
     */
    public boolean haveToFetchCasToken(final Store store, final ICasTicketRepository casTicketRepository) {
        final String storeid = getStoreId();

        if (isFeatureFlagEnabled(R.string.rfandroid_analytics, storeid)) {
            try {
                if (isCasEnabledStore()) {
                    final Hashtable eventHubinfo = casTicketRepository.getEventHubData(store.getSRID());
                    if (eventHubinfo.size() != 0) {
                        CasTicketDocument.getInstance().setEventHubInfo(true, eventHubinfo);
                        mFetchCasToken = false;
                    }
                } else {
                    final int retDelRow = casTicketRepository.removeEventHubData(store.getSRID());
                    if (retDelRow != 0) {
                        Log.i(TAG, "Unable to delete the row. Current store does not support CAS service");
                    }
                    mFetchCasToken = false;
                }
            } catch (final Exception e) {
                Log.e(TAG, "Exception in haveToFetchCasToken : " + e.toString() + e.getCause());
            }
        } else {
            mFetchCasToken = false;
        }
        return mFetchCasToken;
    }

    public boolean isCasEnabledStore() {
        return getCasTicketUri() != null;
    }

    /**
     * Only a store with a ticket endpoint can be marked for fetching; for any other store the flag
     * is forced false, whatever the argument.
     */
    public void setFetchCasToken(boolean isTokenExpired) {
        if (isCasEnabledStore()) {
            mFetchCasToken = isTokenExpired;
        } else {
            mFetchCasToken = false;
        }
    }

    public boolean haveResourceList() {
        return mResourceList != null;
    }

    public boolean haveWebCache() {
        return mWebCache != null;
    }

    public boolean haveWebConfig() {
        return mWebConfig != null;
    }

    public boolean haveUserName() {
        return mCredential != null && mCredential.getUserName() != null;
    }

    @NonNull
    public boolean isAuthenticated() {
        return mIsAuthenticated;
    }

    public void setAuthenticated(boolean isAuthenticate) {
        mIsAuthenticated = isAuthenticate;
    }

    @Nullable
    public SFWebUiCache getWebCache() {
        return mWebCache;
    }

    public void setWebCache(@NonNull SFWebUiCache doc) {
        mWebCache = doc;
    }

    @NonNull
    public SFWebConfig getWebConfig() {
        return mWebConfig;
    }

    public void setWebConfig(@NonNull SFWebConfig doc) {
        mWebConfig = doc;
    }

    @Override
    public void setUserName(@NonNull String username) {
        mCredential = new Credential(username, null, null);
    }

    @Override
    @Nullable
    public String getUserName() {
        // Strips any domain part ("user@domain" or "domain\\user")
        String userName = null;
        int index = -1;
        if (mCredential != null) {
            userName = mCredential.getUserName();
            if (userName != null && !userName.isEmpty()) {
                index = userName.indexOf('@');
                if (index != -1) {
                    userName = userName.substring(0, index);
                }

                index = userName.lastIndexOf('\\');
                if (index != -1) {
                    userName = userName.substring(index + 1, userName.length());
                }
            }
        }
        return userName;
    }

    @Override
    @Nullable
    public String getFullUserName() {
        return (mCredential == null) ? null : mCredential.getUserName();
    }

    @Nullable
    public List<Resource> getResources() {
        if (!haveResourceList())
            return null;
        return mResourceList.getResources();
    }

    /**
     * Builds a request over the whole resource list and runs it through the shared DummyStore
     * filter with this store's FilterSet. A null or empty query leaves the request's search text
     * unset. Returns null when no resource list is set.
     */
    @Nullable
    public List<Resource> getFilteredResources(final String query, final IResourceFilter.FilterType filterType) {
        if (!haveResourceList())
            return null;

        IResourceFilter.FilterRequest request = new IResourceFilter.FilterRequest(mResourceList.getResources());
        if (query != null && !query.isEmpty())
            request.setSearchText(query);

        return DummyStore.filterResource(mFilterFactory, request, filterType);
    }

    /**
     * On the first call that has an endpoint document with detection on, shouldLoadWebView may
     * prompt, and its answer is cached. The result is true only if web view was chosen and the
     * endpoint document has a WEB_UI endpoint. Without an endpoint document it returns false and
     * records no choice.
     */
    public boolean haveWebUi() {
        if (haveEndPointDocument() && DETECT_WEBUI) {
            if (!USER_SELECTED_STORE_VIEW) {
                if (shouldLoadWebView()) {
                    USER_SELECTION_FOR_STORE_VIEW_IS_WEB_VIEW = true;
                }
                USER_SELECTED_STORE_VIEW = true;
            }
            return USER_SELECTION_FOR_STORE_VIEW_IS_WEB_VIEW && mEndPointDocument.hasEndPoint(EndPoint.EPID.WEB_UI);
        } else {
            return false;
        }
    }

    /**
     * Shows a blocking selector dialog only when the view selector is enabled. It returns false
     * only when the user confirms with text other than the web-view label. A non-OK response, null
     * text or a disabled selector all return true.
     */
    private boolean shouldLoadWebView() {
        if (VIEW_SELECTOR_ENABLED) {
            Set<Integer> items = new HashSet<>(2);
            final int webViewId = R.string.select_store_view_webview;
            items.add(webViewId);
            items.add(R.string.select_store_view_nativeview);
            String webView = null;

            PromptParams.StoreViewSelectorRequest params = new PromptParams.StoreViewSelectorRequest(R.string.store_view_select_title, items);
            webView = params.getStringFromResId(webViewId);

            // The choices shown are the resolved label strings, so the answer is matched by text
            // against the web-view label.
            Set<String> names = new HashSet<>(Arrays.asList(webView, params.getStringFromResId(R.string.select_store_view_nativeview)));
            PromptTextResponse response = (PromptTextResponse) DialogActivity.showDialog(PromptContract.RequestType.USER_SELECTOR,
                    new LimitedSetParams(names, R.string.store_view_select_title));
            switch (response.getPromptResponseType()) {
                case USER_OK:
                    if (response.getText() != null) {
                        return response.getText().equals(webView);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;// Web view is the default when no choice is made
    }

    /**
     * Returns the fixed default URL when there is no endpoint document or detection is off.
     * Otherwise it returns the endpoint document's web UI URL, which can be null.
     */
    @Nullable
    public URL getWebUIUrl() {
        if (!haveEndPointDocument()) {
            return UrlUtil.toUrl(DEFAULT_WEB_URL);
        } else if (DETECT_WEBUI) {
            URL endPointForWebView = mEndPointDocument.getWebUiUrl();
            return endPointForWebView;
        } else {
            return UrlUtil.toUrl(DEFAULT_WEB_URL);
        }
    }

    @Nullable
    public String getLocalWebUIUrl() {
        String loadlHtml = null;
        if (haveWebCache()) {
            URL url = getWebUIUrl();
            CachedFile html = mWebCache.getFile(url.getPath());
            if (html != null) {
                String htmlPath = html.getCachedPath();
                if (htmlPath != null && !htmlPath.isEmpty()) {
                    loadlHtml = "file://" + htmlPath;
                }
            }
        }
        return loadlHtml;
    }

    private void populateFromDiscoverDocument() {
        if (haveDiscoveryDocument()) {
            Log.i(TAG, mDiscoveryDocument.toString());
            AnnotatedService documentService = mDiscoveryDocument.getService();
            populateFromAnnotatedService(documentService);
            mService = null;
        }
    }

    /**
     * Replaces the gateway and beacon lists outright, including any passed to the constructor.
     */
    private void populateFromAnnotatedService(@NonNull AnnotatedService service) {
        mGateways = service.getGateways();
        mBeacons = service.getBeacons();
    }

    /**
     * Compares ids case-insensitively and returns the first match, or null when nothing matches or
     * no resource list is set.
     */
    @Nullable
    public Resource getResourceFromAppId(@NonNull String resourceId) {
        List<Resource> resourceInfoList = getResources();
        if (resourceInfoList != null) {
            for (Resource r : resourceInfoList) {
                if (r.getId().equalsIgnoreCase(resourceId)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no resource list is set, and an empty list when no resource is a
     * favourite.
     */
    @Nullable
    public List<Resource> getfavorites_WebUI() {
        List<Resource> resourceInfoList = getResources();
        List<Resource> favlist = new ArrayList<Resource>();
        if (resourceInfoList == null)
            return null;

        for (Resource r : resourceInfoList) {
            if (r.isFavourite()) {
                favlist.add(r);
            }
        }
        return favlist;
    }

    @Override
    @NonNull
    public StoreType getStoreType() {
        return StoreType.CITRIX_STOREFRONT;
    }

    @Override
    @NonNull
    public Map<String, Store> getNameToStoreMapping() {
        Map<String, Store> map = new HashMap<>();
        String name = getName();
        map.put(name, this);
        return map;
    }

    /**
     * Starts from the address without its scheme. It replaces that with the discovery document's
     * service name, or else with the constructor service's name.
     */
    @Override
    @NonNull
    public String getName() {
        String name = UrlUtil.stripScheme(getAddress());
        if (haveDiscoveryDocument()) {
            name = mDiscoveryDocument.getService().getName();
        } else if (mService != null) {
            name = mService.getName();
        }
        return name;
    }

    @Override
    @Nullable
    public void setDefaultGateway(@NonNull Gateway defaultGateway) {
        mDefaultGateway = defaultGateway;
    }

    /**
     * Candidate gateways come from mGateways, else the discovery document, else the service. An
     * explicitly set default wins if its host matches a candidate host case-insensitively, or if
     * there are no candidates at all. Otherwise the first enabled candidate is returned, or null
     * if none is enabled.
     */
    @Override
    @Nullable
    public Gateway getDefaultGateway() {

        List<Gateway> gateways = null;

        if (mGateways != null) {
            gateways = mGateways;
        } else if (mDiscoveryDocument != null) {
            gateways = mDiscoveryDocument.getService().getGateways();
        } else if (mService != null) {
            gateways = mService.getGateways();
        }

        if (mDefaultGateway != null) {
            if (gateways != null) {
                for (Gateway g : gateways) {
                    if (g.getUrl().getHost().equalsIgnoreCase(mDefaultGateway.getUrl().getHost())) {
                        Log.i(TAG, "Default gateway - receiver:" + mDefaultGateway);
                        return mDefaultGateway;
                    }
                }
            } else {
                return mDefaultGateway;
            }
        }
        if (gateways != null) {
            for (Gateway g : gateways) {
                if (g.isEnabled()) {
                    Log.i(TAG, "Default gateway from receiver URL:" + g);
                    return g;
                }
            }
        }
        return null;
    }

    @Override
    @Nullable
    public List<Gateway> getGateways() {
        return mGateways;
    }

    @Override
    @Nullable
    public List<Beacon> getBeacons() {
        return mBeacons;
    }

    @Override
    public void clearResourceList() {
        mResourceList = null;
    }

    /**
     * Same precedence as getName: the discovery document's id, then the service id, then the
     * base-class value.
     */
    @Override
    @Nullable
    public String getSRID() {
        if (mDiscoveryDocument != null) {
            return mDiscoveryDocument.getService().getId();
        } else if (mService != null) {
            return mService.getId();
        } else {
            return super.getSRID();
        }
    }

    /**
     * Same order as getSRID, but falls back to getName instead of the base class.
     */
    @Override
    @NonNull
    public String getID() {
        if (mDiscoveryDocument != null) {
            return mDiscoveryDocument.getService().getId();
        } else if (mService != null) {
            return mService.getId();
        } else {
            return getName();
        }
    }

    @Override
    public boolean isMandatoryStore() {
        return mIsMandatoryStore;
    }

    public void setMandatoryStore(boolean isMandatoryStore) {
        mIsMandatoryStore = isMandatoryStore;
    }

    @Override
    public boolean isWebUIReady() {
        return mIsWebUIReady;
    }

    public void setWebUIReady(boolean isWebUIReady) {
        mIsWebUIReady = isWebUIReady;
    }

    @Override
    @NonNull
    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(@NonNull String mName) {
        this.mDisplayName = mName;
    }

    /**
     * Uses the same source order as getName, but falls back to an empty string instead of the
     * address.
     */
    public void setDisplayNameUsingCurrentInfo() {
        if (haveDiscoveryDocument()) {
            mDisplayName = mDiscoveryDocument.getService().getName();
        } else if (mService != null) {
            mDisplayName = mService.getName();
        } else {
            mDisplayName = "";
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(super.toString()).append("\n");
        // Extra detail is added only when DETAILED_DEBUG is set; the closing brace is appended
        // either way.
        if (DETAILED_DEBUG) {
            if (mService != null)
                sb.append(mService.toString()).append("\n");
            if (haveDiscoveryDocument())
                sb.append(mDiscoveryDocument.toString()).append("\n");
            if (haveEndPointDocument())
                sb.append(mEndPointDocument.toString()).append("\n");
            if (haveResourceList())
                sb.append(mResourceList.toString()).append("\n");
            sb.append(isMandatoryStore() ? "isMandatoryStore=True\n" : "isMandatoryStore=False\n");
            sb.append(isWebUIReady() ? "isWebUIReady=True\n" : "isWebUIReady=False\n");
        }
        sb.append('}');
        return sb.toString();
    }
}
