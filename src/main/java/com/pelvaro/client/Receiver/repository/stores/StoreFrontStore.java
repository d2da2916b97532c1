/*
 * Holds the state of one storefront-type store: the discovery, endpoint (config),
 * identity-provider and resource documents it is handed, plus URLs, flags and credentials that
 * callers set one by one. Setting a document also derives values from it. setDiscoveryDocument
 * pulls gateways, beacons and service URLs into fields and the property map, setConfigDocument
 * copies policy and trampoline URLs into properties, and setResourceDocument picks up SSO data and
 * pushes the document to storeChangeSubject observers. Most URI getters try an explicit override
 * first, then the matching document, then a saved property or string field, and return null when
 * none exists. The serialize methods turn gateways, resource ids and properties into base64
 * records for the store table.
 */
package com.pelvaro.client.Receiver.repository.stores;

import app.cache.DiscoveryDocument;
import app.cache.EventHubSettings;
import app.cache.ValueHolder;
import app.cache.WebUiCache;
import com.pelvaro.client.Receiver.config.Credential;
import app.multiprocess.MultiprocessSharedPreferences;
import app.resources2.ResourceIds;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import flags.FeatureFlags;

import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.client.Receiver.dps.EPALauncherHelper;
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.filters.FilterSet;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.storage.SessionEntryStorage;
import com.pelvaro.client.Receiver.repository.storage.StoreListTable;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;

import io.reactivex.subjects.PublishSubject;

import java.net.MalformedURLException;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Store whose getters mostly prefer the annotated service or a loaded document over plain fields.
 * Several overridden accessors return fields that their names do not suggest, for example
 * getVersion returns sessionTicket and getCacheKey returns serverHost.
 */
public class StoreFrontStore extends AbstractStore {

    private boolean dirty;
    private URL pendingUrl;
    /**
     * Consulted by getStoreFlag only when no annotated service is set.
     */
    private Boolean storeFlagOverride;
    /**
     * Filled from the discovery document's map URL and returned by getStoreId.
     */
    private String authUrl;
    private String appStoreName;
    private String gatewayHost;
    /**
     * Set by setSessionTicket and returned by getVersion.
     */
    private String sessionTicket;
    /**
     * Fallback for getGatewayUri when no config document is loaded, so it also decides
     * isCasTokenRequired in that case.
     */
    private String sessionUrl;
    private String gatewayEndpoint;
    private String endpointUrl;
    /**
     * Returned by getCacheKey.
     */
    private String serverHost;
    /**
     * Returned by getAccountId.
     */
    private String clientId;
    private ValueHolder sessionConfig;
    private WebUiCache serviceConfig;
    /**
     * Returned by getPolicyName and so used when building the session URL in
     * getNetscalerSessionUrl.
     */
    private String clientName;
    /**
     * Set from the first matching resource in setResourceDocument; getAuthority returns it and
     * hasResolvedUrl requires it to be non-empty.
     */
    private String originDomain;
    private String lastScope;
    /**
     * Replaced by setSessionId; getTitle returns its user name as is, while getSessionId returns a
     * trimmed form of it.
     */
    private Credential credentials;
    private String defaultAddress;
    /**
     * While true, getHomeUrl and updateOverrideUrl take the web UI URL from the config document.
     */
    private boolean useConfigDocumentUrl = true;
    private EndPointDocument configDocument;
    private EndPointDocument idpConfigDocument;
    private DiscoveryDocument discoveryDocument;
    private SFResourceDocument resourceDocument;
    /**
     * Null until setResourceDocument copies the document's isFull value into it.
     */
    private Boolean enumerationFlag;
    /**
     * Gates the document dumps in toString; while false, toString adds only the base text, a
     * newline and a closing brace.
     */
    private boolean debugOutput = false;
    private long lastSyncTime;
    private boolean devicePostureEnabled;
    private boolean postureSendOriginDomain;
    private String displayName;

    private Gateway gateway = null;
    private boolean webUiReady = false;
    private boolean sessionTokenRequired = false;
    private boolean mandatoryStore = false;
    /**
     * Starts true, so haveToFetchCasToken reports a fetch as needed until stored entries are found
     * or the store turns out to need no CAS ticket.
     */
    private boolean casTokenNeeded = true;
    /**
     * The atomic flags can be set and read from different threads without extra locking; each has
     * a plain setter and getter.
     */
    private AtomicBoolean inProgress = new AtomicBoolean(false);
    private AtomicBoolean casRequested = new AtomicBoolean(false);
    private AtomicBoolean resourcesLoaded = new AtomicBoolean(false);
    private AtomicBoolean ignoreCache = new AtomicBoolean(false);
    private String storeUserName;

    /**
     * First choice of getHomeUrl; set by setOverrideUrl or copied from the config document by
     * updateOverrideUrl.
     */
    private URL overrideUrl = null;
    /**
     * Null means getEnabledFeatures reads the set from the config document on each call.
     */
    private Set enabledFeatures = null;
    /**
     * First choice of getUri; set by setUriOverride or refreshStoreUri.
     */
    private URI uriOverride = null;
    /**
     * First choice of getServiceUri; set by setSecondaryUri or updateSecondaryUri.
     */
    private URI secondaryUri = null;

    private AtomicBoolean devicePostureFlag = new AtomicBoolean(false);

    /**
     * Pending key/value settings kept in a concurrent map, so puts and removes from several
     * threads do not corrupt it; getPendingValues hands out the live map.
     */
    private Map settings = new ConcurrentHashMap();

    /**
     * Receives the resource document each time setResourceDocument runs while it has observers.
     */
    private PublishSubject storeChangeSubject = PublishSubject.create();

    /**
     * Service endpoint URLs keyed by name; written through putProperty or replaceProperties and
     * encoded by serializeServices.
     */
    private final HashMap properties = new HashMap();
    /**
     * Every key/value that putProperty actually added or changed; replaceProperties does not touch
     * it, and getChangedProperties returns the live map.
     */
    private final HashMap changedProperties = new HashMap();
    private final Set pendingIds = new HashSet();

    private boolean allowNonWebUi = true;
    private String domainName;
    private boolean casFetchRequired;
    private String homeUrl;
    /**
     * Set by setOffline and returned by isValid.
     */
    private boolean pinned = false;

    private boolean featureFlagsLoaded = false;

    private IdpConfigurationWebViewType webViewType = IdpConfigurationWebViewType.DEFAULT;
    /**
     * Created in both base constructors; the annotated-service constructor delegates to one of
     * them, so every instance has a filter set.
     */
    private final FilterSet filterSet;

    /**
     * Returned by isRoaming.
     */
    private boolean autoLaunchEnabled;
    private boolean discoveryPending;

    /**
     * Returned by getName; starts empty and is filled by setName or refreshAccountName.
     */
    private String displayNameOverride;

    /**
     * Null unless given to a constructor or loaded from a service; getGateway then falls back to
     * the discovery document's or annotated service's list.
     */
    private ArrayList<Gateway> gateways;
    private ArrayList<Beacon> beacons;
    /**
     * When set, many getters take their value from this service instead of the matching field.
     */
    private AnnotatedService annotatedService;
    /**
     * Empty until generateStoreGuid stores a random UUID; getStoreGuid uses it only when the
     * annotated service has no GUID.
     */
    private String storeGuid = "";
    private String serializedApps;
    private String serializedResources;
    private String serializedGateways;
    private String serializedServices;
    // The cloud (CWA-SSO) account state that StoreRepositoryImpl sets and clears on sign-in and logout.
    private String mobileAccess;
    private String amlSessionData;
    private String mobileBackgroundSwitch;
    private String cachedData;
    private Object authContext;

    /**
     * Builds a store from an annotated service: the service's discovery URL string becomes the
     * name and its resolved URL the service URL. Gateways and beacons come from the service, and
     * the boolean sets autoLaunchEnabled, which isRoaming reports.
     */
    public StoreFrontStore(AnnotatedService service, String version, boolean b) {
        this(service.getDiscoveryUrlString(), service.getResolvedUrl(), version);
        if (!this.featureFlagsLoaded){
            this.featureFlagsLoaded = TestEnvironment.isEspressoAvailable();
        }
        this.annotatedService = service;
        loadGatewaysFromService(service);
        displayNameOverride = "";
        autoLaunchEnabled = b;
        discoveryPending = false;
    }

    /**
     * Replaces both lists with the service's lists and clears serializedGateways, so
     * getSerializedGateways returns null until serializeGateways runs again.
     */
    private void loadGatewaysFromService(AnnotatedService service) {
        gateways = service.getGateways();
        beacons = service.getBeacons();
        serializedGateways = null;
    }

    /**
     * Does nothing without a discovery document. Otherwise it reloads gateways and beacons from
     * the document's service and stores each URL the document provides; a missing URL leaves the
     * earlier value in place, and putProperty records each new value in changedProperties.
     */
    private void loadDiscoveryUrls() {
        if (!hasDiscoveryDocument()) {
            return;
        }

        loadGatewaysFromService(discoveryDocument.getService());

        URL mapUrl = discoveryDocument.getMapUrl();
        if (mapUrl != null)
            setAuthUrl(mapUrl.toString());

        URL logoutUrl = discoveryDocument.getLogoutUrl();
        if (logoutUrl != null)
            putProperty("leaseService", logoutUrl.toString());

        URL tokenUrl = discoveryDocument.getTokenUrl();
        if (tokenUrl != null)
            putProperty("leaseSyncService", tokenUrl.toString());

        URL sessionUrl = discoveryDocument.getSessionUrl();
        if (sessionUrl != null)
            putProperty("WebSaaSServicesEndpoint", sessionUrl.toString());
    }

    private URL stripLastPathSegment(URL url) {
        int lastIndexOf = url.toString().lastIndexOf('/');
        String substring = url.toString().substring(0, lastIndexOf);
        URL newURL = null;
        try {
            newURL = new URL(substring);
        } catch (MalformedURLException e) {
            AppLogger.info("CStoreFront", AppLogger.stackTraceOf(e));
        }
        return newURL;
    }

    /**
     * Display name starts empty, so getName returns "" until setName or refreshAccountName fills
     * it.
     */
    public StoreFrontStore(String name, URL serviceUrl, String version) {
        super(name, serviceUrl, version);
        if (!this.featureFlagsLoaded){
            this.featureFlagsLoaded = TestEnvironment.isEspressoAvailable();
        }
        displayNameOverride = "";
        filterSet = new FilterSet();
    }

    public StoreFrontStore(String name, URL serviceUrl, List<Gateway> gateways, List<Beacon> beacons, String version) {
        super(name, serviceUrl, version);
        if (!this.featureFlagsLoaded){
            this.featureFlagsLoaded = TestEnvironment.isEspressoAvailable();
        }
        // Empty or null lists are not copied and the fields stay null, which lets getGateway fall
        // back to the document or service gateway lists.
        if (gateways != null && gateways.size()>0){
            this.gateways = new ArrayList<>(gateways);
        }
        if (beacons != null && beacons.size()>0){
            this.beacons = new ArrayList<>(beacons);
        }
        displayNameOverride = "";
        filterSet = new FilterSet();
    }

    public EndPointDocument getConfigDocument() {
        return configDocument;
    }

    /**
     * Copies the config document's web UI URL into overrideUrl, which getHomeUrl then prefers even
     * after a new config document is set.
     */
    public void updateOverrideUrl() {
        if (!this.hasConfigDocument())
            return;

        if (!useConfigDocumentUrl)
            return;

        overrideUrl = configDocument.getWebUiUrl();
    }

    @Override
    public URI getUri() {
        // An explicit override wins; otherwise the URI comes from the config document's web UI
        // auth URL, and is null when either is missing.
        if (uriOverride != null) {
            return uriOverride;
        }

        if (configDocument == null)
            return null;

        URL webUiAuthUrl = configDocument.getWebUiAuthUrl();
        if (webUiAuthUrl == null)
            return null;

        return UrlUtil.toUri(webUiAuthUrl.toExternalForm());
    }

    /**
     * The discovery document's endpoint URL wins. Without it the endpointUrl string is used, and
     * failing that a URI derived from the store URL by UrlUtil.
     */
    public URI getEndpointUri() {
        if (discoveryDocument == null) {
            if (endpointUrl != null) {
                return UrlUtil.toUri(endpointUrl);
            }
            AppLogger.info("CStoreFront", "No Discovery Document to get EP URI:" + toString());
            return UrlUtil.getEndpointsUri(getUrl());
        }
        return UrlUtil.toUri(discoveryDocument.getEndPointUrl().toExternalForm());
    }

    public void setWebViewType(IdpConfigurationWebViewType webViewType) {
        this.webViewType = webViewType;
    }

    @Override
    public URL getHomeUrl() {
        if (overrideUrl != null) {
            return overrideUrl;
        }

        if (!hasConfigDocument()) {
            return UrlUtil.toUrl("https://www.vendor.example");
        }

        if (useConfigDocumentUrl) {
            return configDocument.getWebUiUrl();
        }

        return UrlUtil.toUrl("https://www.vendor.example");
    }

    /**
     * Returns an empty list when no resource document is loaded. A null or empty query leaves the
     * search text unset, and filtering then runs over all resources with this store's filter set.
     */
    public List getFilteredResources(String searchQuery, IResourceFilter.FilterType filterType) {
        if (!hasResourceDocument()) {
            return new ArrayList();
        }

        IResourceFilter.FilterRequest filterRequest = new IResourceFilter.FilterRequest(resourceDocument.getResources());

        if (searchQuery != null && !searchQuery.isEmpty()) {
            filterRequest.setSearchText(searchQuery);
        }

        return filterResources(filterSet, filterRequest, filterType);
    }

    public void removePendingValue(String key) {
        this.settings.remove(key);
    }

    public void setAutoLaunchEnabled(boolean autoLaunchEnabled) {
        this.autoLaunchEnabled = autoLaunchEnabled;
    }

    @Override
    public String getDescription() {
        return displayName;
    }

    /**
     * Without an identity-provider document, falls back to the property that setIdpConfigDocument
     * saved, so the URI is still known after the document is cleared.
     */
    public URI getIdpConfigUri() {
        if (idpConfigDocument == null) {
            String configUrl = getProperty("IdpClientConfigurationUrl");
            if (configUrl != null) {
                return UrlUtil.toUri(configUrl);
            }
            return null;
        }

        URL webUiAuthUrl = idpConfigDocument.getIdpClientConfigurationUrl();
        if (webUiAuthUrl == null)
            return null;

        return UrlUtil.toUri(webUiAuthUrl.toExternalForm());
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isValid() {
        return pinned;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastScope(String scope) {
        lastScope = scope;
    }

    /**
     * Runs storeAndroidResourceList on the io scheduler and observes on the main thread; the
     * subscription has no handlers, so the caller gets no result or error back.
     */
    public void saveAndroidResourceListAsync(final List androidResources) {
        Completable.create(emitter -> storeAndroidResourceList(androidResources, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    public boolean isIgnoreCache() {
        return ignoreCache.get();
    }

    public void setPendingUrl(URL pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    @Override
    public boolean isRefreshable() {
        return mandatoryStore;
    }

    public String getWebUiUrlString() {
        return getHomeUrl().toString();
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    /**
     * Needs the trampoline service URI: its host, getServerHostName2 and getPolicyName feed
     * UrlUtil. Null is returned, with a log line, when the trampoline URI or the built URI is
     * missing.
     */
    public String getNetscalerSessionUrl() {
        URI trampolineServiceUri = getTrampolineServiceUri();
        if (trampolineServiceUri != null) {
            URI NetscalerGetSessionUri = UrlUtil.getNetscalerSessionUri(
                    trampolineServiceUri.getHost(), this.getServerHostName2(), this.getPolicyName());
            if (NetscalerGetSessionUri != null) {
                return NetscalerGetSessionUri.toString();
            } else {
                AppLogger.info("CStoreFront", "Returning null NetscalerGetSessionUri as netscalerSessionUrl is returned null");
            }
        } else {
            AppLogger.info("CStoreFront", "Returning null NetscalerGetSessionUri as trampolineServiceUri is null");
        }
        return null;
    }

    public void setClientId(String clientId){
        this.clientId = clientId;
    }

    @Override
    public boolean isSecure() {
        return sessionTokenRequired;
    }

    public HashMap getChangedProperties() {
        return changedProperties;
    }

    public void setCasRequested(boolean casRequested) {
        this.casRequested.set(casRequested);
    }

    /**
     * The annotated service's OIDC configuration takes precedence over the address set by
     * setDefaultAddress.
     */
    public String getDefaultAddress() {
        if (this.annotatedService != null) {
            return annotatedService.getOidcConfiguration();
        } else {
            return defaultAddress;
        }
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    @Override
    public boolean isFetching() {
        return webUiReady;
    }

    public boolean isAllowNonWebUi() {
        return allowNonWebUi;
    }

    public void setSessionTicket(String value) { sessionTicket = value; }

    @Override
    public boolean isRoaming() {
        return this.autoLaunchEnabled;
    }

    /**
     * Order: the annotated service's prompt-login flag, then the value from setStoreFlag, else
     * FALSE.
     */
    public Boolean getStoreFlag() {
        if (annotatedService != null) {
            return this.annotatedService.isPromptLoginEnabled();
        } else if (storeFlagOverride != null) {
            return storeFlagOverride;
        } else {
            return Boolean.FALSE;
        }
    }

    public void setClientName(String value){
        this.clientName = value;
    }

    @Override
    public void setOffline(boolean offline) {
        pinned = offline;
    }

    public PublishSubject getStoreChangeSubject() { return storeChangeSubject; }

    /**
     * Stores the document, then caches its client configuration URL as a property so
     * getIdpConfigUri can still return it once the document is gone.
     */
    public void setIdpConfigDocument(EndPointDocument document) {
        idpConfigDocument = document;
        URI configUri = this.getIdpConfigUri();
        if (configUri != null) {
            putProperty("IdpClientConfigurationUrl", configUri.toString());
        }
    }


    /**
     * Matches on resource id, ignoring case, not on a display name. Returns null when no resource
     * document is loaded or nothing matches.
     */
    public Resource findResourceByName(String id) {
        List resources = getResources2();
        if (resources != null) {
            Iterator iterator = resources.iterator();

            while (iterator.hasNext()) {
                Resource res = (Resource) iterator.next();
                if (res.getId().equalsIgnoreCase(id)) {
                    return res;
                }
            }
        }

        return null;
    }

    public void setGatewayEndpoint(String gatewayEndpoint) {
        this.gatewayEndpoint = gatewayEndpoint;
    }

    @Override
    public void setGateway(Gateway gateway) { this.gateway = gateway; }

    /**
     * The id is trimmed first, so " com.x.app " matches "com.x.app". Only Android-capable
     * SfResources with a non-empty MAM app id are checked; the app id or the bundle id may match,
     * ignoring case, and the first match is returned.
     */
    public Resource findAndroidResource(String appId) {
        if (!this.hasResourceDocument()) {
            return null;
        }
        appId = appId.trim();
        Iterator it = resourceDocument.getResources().iterator();
        while (it.hasNext()) {
            Resource res = (Resource) it.next();
            if (!res.hasClientType(Resource.ClientType.ANDROID)) {
                continue;
            }

            if (res instanceof SfResource) {
                SfResource mobileRes = (SfResource) res;
                String appIdFromResource = mobileRes.getMamAppIdOrEmpty();
                String bundleIdFromResource = mobileRes.getMamBundleId();

                // A resource without an app id is skipped even when its bundle id would match.
                if (TextUtils.isEmpty(appIdFromResource)) {
                    continue;
                }

                if (appIdFromResource.equalsIgnoreCase(appId)|| bundleIdFromResource.equalsIgnoreCase(appId)) {
                    return res;
                }
            }
        }

        return null;
    }

    public void setResourcesDirty(boolean value) {
        dirty = value;
    }

    @Override
    public String getName() {
         return displayNameOverride;
    }

    @Override
    public void setName(String displayName){
        displayNameOverride = displayName;
    }

    /**
     * Returns null, not an empty list, when no resource document is loaded; getResourceList
     * behaves the same.
     */
    public List getResources2() {
        if (!this.hasResourceDocument()) {
            return null;
        }

        return resourceDocument.getResources();
    }

    public void setResourcesLoaded(boolean loaded) {
        resourcesLoaded.set(loaded);
    }

    public List getResourceList() {
        return this.getResources2();
    }

    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    /**
     * Missing keys give null; putProperty never stores null or empty values.
     */
    public String getProperty(String key) {
        return (String)this.properties.getOrDefault(key, null);
    }

    public void setDiscoveryPending(boolean value) {
        discoveryPending = value;
    }

    /**
     * Taken from the config document's session list URL only, with no saved fallback.
     */
    public URI getDiscoveryUri() {
        if (configDocument == null) {
            return null;
        }

        URL webUiAuthUrl = configDocument.getSessionListUrl();
        if (webUiAuthUrl == null)
            return null;

        return UrlUtil.toUri(webUiAuthUrl.toExternalForm());
    }

    public void setDomainName(String value) {
        domainName = value;
    }

    public String getAppStoreName() {
        return this.annotatedService != null ? this.annotatedService.getStoreGuid() : this.appStoreName;
    }

    public void setGatewayHost(String gatewayHost) {
        this.gatewayHost = gatewayHost;
    }

    /**
     * Without a config document, falls back to the property that setConfigDocument saved from an
     * earlier document.
     */
    public URI getTrampolineServiceUri() {
        if (configDocument == null) {
            String trampolineUri = getProperty("TrampolineServiceUrl");
            if (trampolineUri != null) {
                return UrlUtil.toUri(trampolineUri);
            }
            return null;
        }

        URL url = configDocument.getTrampolineServiceUrl();
        if (url == null)
            return null;

        return UrlUtil.toUri(url.toExternalForm());
    }

    /**
     * The Boolean is unboxed into the field, so a null argument throws NullPointerException before
     * the helper is updated. The value is also passed on to the shared EPALauncherHelper instance.
     */
    public void setDevicePostureEnabled(Boolean enabled) {
        AppLogger.verbose("CStoreFront", "setDevicePostureEnabled: " + enabled);
        this.devicePostureEnabled = enabled;
        EPALauncherHelper.INSTANCE.setDpsEnabled(enabled);
    }

    public String getFullUserName() {
        if (!TextUtils.isEmpty(this.getDomainName()) && !TextUtils.isEmpty(this.getSessionId()))
            return this.getDomainName() + "\\" + this.getSessionId();
        else if (!TextUtils.isEmpty(this.getSessionId())) {
            return this.getSessionId();
        } else
            return "";
    }

    public void setPostureSendOriginDomain(Boolean enabled) {
        AppLogger.verbose("CStoreFront" , "setDevicePostureSendOriginDomainEnabled: " + enabled);
        this.postureSendOriginDomain = enabled;
    }

    public String getStoreUserNameValue() {
        return storeUserName;
    }

    public void setAuthUrl(String value) {
        authUrl = value;
    }

    @Override
    public void setSessionId(String value) {
        // Replaces any earlier credentials with a new Credential built from the value and two
        // nulls.
        credentials = new Credential(value, null, null);
    }

    public WebUiCache getServiceConfig() {
        return serviceConfig;
    }

    /**
     * A null document clears the field, and loadDiscoveryUrls then changes nothing, so values
     * taken from an earlier document stay.
     */
    public void setDiscoveryDocument(DiscoveryDocument document) {
        discoveryDocument = document;
        loadDiscoveryUrls();
    }

    public URI getWebSaaSPolicySecureCertUri() {
        if (configDocument == null) {
            String url = getProperty("WebSaaSPolicySecureCertUrl");
            if (url != null) {
                return UrlUtil.toUri(url);
            }
            return null;
        }

        URL webUiAuthUrl = configDocument.getWebSaasPolicySecureCertUrl();
        if (webUiAuthUrl == null)
            return null;

        return UrlUtil.toUri(webUiAuthUrl.toExternalForm());
    }

    /**
     * The discovery document's name is used only while the display name is empty. If a discovery
     * document exists but a name is already set, the else branch runs and an annotated service's
     * name overwrites it.
     */
    public void refreshAccountName() {
        if (hasDiscoveryDocument() && this.displayNameOverride.isEmpty()) {
            this.displayNameOverride = discoveryDocument.getService().getName();
        } else if (annotatedService != null) {
            this.displayNameOverride = annotatedService.getName();
        }
    }

    public URI getWebSaaSPolicySecureUri() {
        if (configDocument == null) {
            String url = getProperty("WebSaaSPolicySecureUrl");
            if (url != null) {
                return UrlUtil.toUri(url);
            }
            return null;
        }

        URL webUiAuthUrl = configDocument.getWebSaasPolicySecureUrl();
        if (webUiAuthUrl == null)
            return null;

        return UrlUtil.toUri(webUiAuthUrl.toExternalForm());
    }

    /**
     * Each derived getter reads the new document first, so its URLs are cached as properties. With
     * a null document the getters return the saved properties themselves, and putProperty sees
     * equal values and records no change.
     */
    public void setConfigDocument(EndPointDocument document) {
        configDocument = document;

        URI configUri = this.getWebSaaSPolicyUri();
        if (configUri != null) {
            putProperty("WebSaaSPolicyUrl", configUri.toString());
        }

        URI trampolineUri = this.getTrampolineServiceUri();
        if (trampolineUri != null) {
            putProperty("TrampolineServiceUrl", trampolineUri.toString());
        }

        URI webSaasPolicySecureUrl = this.getWebSaaSPolicySecureUri();
        if (webSaasPolicySecureUrl != null) {
            putProperty("WebSaaSPolicySecureUrl", webSaasPolicySecureUrl.toString());
        }

        URI webSaasPolicySecureCertUrl = this.getWebSaaSPolicySecureCertUri();
        if (webSaasPolicySecureCertUrl != null) {
            putProperty("WebSaaSPolicySecureCertUrl", webSaasPolicySecureCertUrl.toString());
        }
    }

    @Override
    public void reset() {
        resourceDocument = null;
    }

    public URI getWebSaaSPolicyUri() {
        if (configDocument == null) {
            String url = getProperty("WebSaaSPolicyUrl");
            if (url != null) {
                return UrlUtil.toUri(url);
            }
            return null;
        }

        URL webUiAuthUrl = configDocument.getWebSaasPolicyUrl();
        if (webUiAuthUrl == null)
            return null;

        return UrlUtil.toUri(webUiAuthUrl.toExternalForm());
    }

    public void setEndpointUrl(String url) {
        endpointUrl = url;
    }

    @Override
    public URL getServerUrl() {
        return pendingUrl;
    }

    /**
     * Order: the set from setEnabledFeatures or refreshEnabledFeatures, then the config document's
     * web UI URL set, else a new empty set.
     */
    public Set getEnabledFeatures() {
        if (enabledFeatures != null)
            return enabledFeatures;

        if (!hasConfigDocument()) {
            return new HashSet();
        }

        return configDocument.getWebUiUrls();
    }

    /**
     * The value is kept only when a CAS ticket URL exists; otherwise the flag is forced to false.
     */
    public void setCasTokenNeeded(boolean value) {
        if (isCasTokenRequired()) {
            casTokenNeeded = value;
        } else {
            casTokenNeeded = false;
        }
    }

    @Override
    public String getAccountId() {
        return clientId;
    }

    public IdpConfigurationWebViewType getWebViewType() {
        return webViewType;
    }

    public void setLastSyncTime(long lastSyncDate) {
        this.lastSyncTime = lastSyncDate;
    }

    /**
     * Returns the host of the MAM download URL of the first Android-capable SfResource. A
     * malformed URL there returns null without trying later resources.
     */
    public String getAndroidHost() {
        if (!hasResourceDocument()) {
            return null;
        }

        Iterator it = resourceDocument.getResources().iterator();
        while (it.hasNext()) {
            Resource res = (Resource) it.next();
            if (!res.hasClientType(Resource.ClientType.ANDROID)) {
                continue;
            }
            if (res instanceof SfResource) {
                String mamDownloadUrl = ((SfResource) res).getMamDownloadUrl();
                try {
                    return (new URL(mamDownloadUrl)).getHost();
                } catch (MalformedURLException e) {
                    AppLogger.info("CStoreFront", AppLogger.stackTraceOf(e));
                    return null;
                }
            }
        }
        return null;
    }

    public void setIgnoreCache(boolean value) {
        ignoreCache.set(value);
    }

    @Override
    public String getCacheKey() {
        return serverHost;
    }

    public boolean hasDiscoveryDocument() {
        return discoveryDocument != null;
    }

    public void setMandatoryStore(boolean value) {
        mandatoryStore = value;
    }

    @Override
    public String getVersion() {
        return sessionTicket;
    }

    public boolean hasConfigDocument(){
        return configDocument != null;
    }

    public void setDevicePostureFlag(boolean enabled) {
        this.devicePostureFlag.set(enabled);
        CalraNiaHelper.setSuppressed(enabled);
    }

    @Override
    public String getPolicyName() {
        return clientName;
    }

    public boolean hasResourceDocument() {
        return resourceDocument != null;
    }

    public void setDefaultAddress(String address) {
        this.defaultAddress = address;
    }

    @Override
    public List getResources() {
        return (List)this.beacons;
    }

    /**
     * Rebuilds the map from the given one, dropping entries with null values; changedProperties is
     * left as it was.
     */
    public void replaceProperties(HashMap properties) {
        this.properties.clear();
        Iterator iterator = properties.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (entry.getValue() != null) {
                this.properties.put(entry.getKey(), entry.getValue());
            }
        }

    }

    /**
     * When a CAS ticket URL exists, stored entries under the store key are loaded into
     * EventHubSettings and clear the flag; with no entries the earlier flag value stands. Without
     * a CAS URL the flag is cleared, and leftover rows only cause a warning. Exceptions are logged
     * and the current flag is returned.
     */
    public boolean haveToFetchCasToken(SessionEntryStorage storage) {
        getStoreUrlString();

        try {
            if (isCasTokenRequired()) {
                String storageKey = getStoreKey();
                Hashtable entries = storage.loadEntries(storageKey);
                if (entries.size() != 0) {
                    EventHubSettings.getInstance().load(true, entries);
                    casTokenNeeded = false;
                }
            } else {
                int entryCount = storage.countEntries(getStoreKey());
                if (entryCount != 0) {
                    AppLogger.warn("CStoreFront", "Unable to delete the row. Current store does not support CAS service");
                }
                casTokenNeeded = false;
            }
        } catch (Exception e) {
            AppLogger.info("CStoreFront", "Exception in haveToFetchCasToken : " + e.toString() + e.getCause());
        }

        return casTokenNeeded;
    }

    public void setAllowNonWebUi(boolean allow) {
        allowNonWebUi = allow;
    }

    @Override
    public Gateway getGateway() {
        List gatewayList = this.gateways;

        if (gatewayList == null) {
            if (discoveryDocument != null) {
                gatewayList = discoveryDocument.getService().getGateways();
            } else if (annotatedService != null) {
                gatewayList = annotatedService.getGateways();
            }
        }

        if (gateway != null) {
            if (gatewayList == null) {
                return gateway;
            }

            Iterator iterator = gatewayList.iterator();

            while(iterator.hasNext()) {
                Gateway givenGateway = (Gateway) iterator.next();
                if (givenGateway.getUrl().getHost().equalsIgnoreCase(gateway.getUrl().getHost())) {
                    AppLogger.warn("CStoreFront", "Default gateway - receiver:" + gateway);
                    return gateway;
                }
            }
        }

        if (gatewayList != null) {
            Iterator iterator = gatewayList.iterator();

            while(iterator.hasNext()) {
                Gateway gatewayElement = (Gateway) iterator.next();
                if (gatewayElement.isEnabled()) {
                    AppLogger.warn("CStoreFront", "Default gateway from receiver URL:" + gatewayElement);
                    return gatewayElement;
                }
            }
        }

        return null;
    }

    public void putPendingValue(String key, String value) {
        this.settings.put(key, value);
    }

    /**
     * True only when credentials exist and carry a user name.
     */
    public boolean hasCredentials() {
        return credentials != null && credentials.getUserName() != null;
    }

    public void setInProgress(boolean value) {
        inProgress.set(value);
    }

    @Override
    public String getStoreId() {
        return authUrl;
    }

    /**
     * Null or empty values are ignored, so a property cannot be cleared here. A value is written
     * and recorded in changedProperties only when the key is new or the value differs; putting
     * "a"="x" twice records the change once.
     */
    public void putProperty(String key, String value) {
        if (value != null && !value.isEmpty()) {
            if (!this.properties.containsKey(key) || !value.equals(this.properties.get(key))) {
                this.changedProperties.put(key, value);
                this.properties.put(key, value);
            }
        }
    }

    public boolean hasServiceConfig() {
        return serviceConfig != null;
    }

    public void setStoreFlag(Boolean storeFlag)  {
        this.storeFlagOverride = storeFlag;
    }

    public void clearPendingValues() {
        this.settings.clear();
    }

    public boolean hasSessionConfig() {
        return sessionConfig != null;
    }

    /**
     * The document must not be null because its resources are read at once. The first enabled
     * document-type plugin SfResource supplies the origin domain and pending URL; if none matches,
     * the earlier values stay.
     */
    public void setResourceDocument(SFResourceDocument document) {
        resourceDocument = document;

        Iterator iterator = document.getResources().iterator();

        while(iterator.hasNext()) {
            Resource res = (Resource)iterator.next();
            if (res instanceof SfResource) {
                SfResource sfResource = (SfResource) res;
                if (sfResource.isEnabled() && sfResource.isOfType(Resource.ResourceType.DOCUMENT) && sfResource.isShareFilePlugin()) {
                    setOriginDomain(sfResource.getAccessSSOData());
                    setPendingUrl(sfResource.getAccessSSODataUrl());
                    break;
                }
            }
        }

        AppLogger.verbose("CStoreFront", "Set document EnumerationType");
        enumerationFlag = document.isFull();
        AppLogger.warn("CStoreFront", document.toString());
        document.logResources();
        // The document is pushed only while someone is subscribed; a later subscriber gets nothing
        // until the next call.
        if (storeChangeSubject.hasObservers()) {
            storeChangeSubject.onNext(resourceDocument);

        }
    }

    @Override
    public String getTitle() {
        if (credentials == null)
            return null;
        return credentials.getUserName();
    }

    public String getPendingScope() {
        return lastScope;
    }

    public boolean isCasRequested() {
        return casRequested.get();
    }

    public void setCasFetchRequired(boolean required) {
        casFetchRequired = required;
    }

    @Override
    public List getApplications() {
        return this.gateways;
    }

    /**
     * The annotated service's ACR values take precedence over the URL from setHomeUrl.
     */
    public String getHomeUrl2() {
        return this.annotatedService != null ? this.annotatedService.getAcrValues() : homeUrl;
    }

    public boolean isResourcesLoaded() {
        return resourcesLoaded.get();
    }

    public void setSecondaryUri(URI uri) {
        secondaryUri = uri;
    }

    @Override
    public String getDisplayName() {
        // Prefers the discovery document's service id, then the annotated service's id, and falls
        // back to getLabel.
        return this.discoveryDocument != null ? this.discoveryDocument.getService().getId() : (this.annotatedService != null ? this.annotatedService.getId() : this.getLabel());
    }

    /**
     * Unlike getResources2, returns an empty list when no resource document is loaded.
     */
    public List getAndroidResources() {
        List androidResources = new ArrayList();
        if (!this.hasResourceDocument()) {
            return androidResources;
        } else {
            List resources = this.getResources2();
            Iterator iterator = resources.iterator();

            while (iterator.hasNext()) {
                Resource res = (Resource) iterator.next();
                if (res != null && res instanceof SfResource && res.hasClientType(Resource.ClientType.ANDROID)) {
                    androidResources.add((SfResource)res);
                }
            }
            return androidResources;
        }
    }

    /**
     * A CAS ticket is needed exactly when getGatewayUri yields a URI.
     */
    public boolean isCasTokenRequired() {
        return getGatewayUri() != null;
    }

    public void setSessionTokenRequired(boolean required) {
        sessionTokenRequired = required;
    }

    @Override
    public String getLabel() {
        // using the Address as the default user-friendly name
        String userFriendlyName = UrlUtil.stripScheme(this.getAddress());

        // if a discovery document exists, prefer its name instead of the address if it is available
        if (this.hasDiscoveryDocument()) {
            userFriendlyName = this.discoveryDocument.getService().getName();
        } else if (annotatedService != null) {
            userFriendlyName = annotatedService.getName();
        }

        return userFriendlyName;
    }

    public Map getPendingValues() {
        return settings;
    }
    public boolean isDiscoveryPending() {
        return this.discoveryPending;
    }

    public void setOriginDomain(String originDomain) {
        this.originDomain = originDomain;
    }

    @Override
    public Map getStoreMap() {
        HashMap map = new HashMap();
        map.put(getLabel(), this);
        return map;
    }

    public EndPointDocument getIdpConfigDocument() {
        return idpConfigDocument;
    }

    public Boolean getEnumerationFlag() {
        return enumerationFlag;
    }

    public void setAppStoreName(String name) {
        appStoreName = name;
    }

    @Override
    public URI getServiceUri() {
        if (secondaryUri != null) {
            return secondaryUri;
        }

        if (configDocument == null)
            return null;

        URL url = configDocument.getResourceListUrl(true);
        if (url == null) {
            url = configDocument.getResourceListUrl(false);
        }

        return (url != null) ? UrlUtil.toUri(url.toString()) : null;
    }

    /**
     * Unlike getEndpointUri, there is no URI derived from the store URL: without a discovery
     * document or gatewayEndpoint the result is null.
     */
    public URI getGatewayEndpointUri() {
        if (discoveryDocument == null) {
            if (gatewayEndpoint != null) {
                return UrlUtil.toUri(gatewayEndpoint);
            }
            AppLogger.info("CStoreFront", "No Discovery Document to get EP URI:" + toString());
            return null;
        }
        return UrlUtil.toUri(discoveryDocument.getAuthEndPointUrl().toExternalForm());
    }

    /**
     * A null flag result counts as disabled.
     */
    protected boolean isFeatureEnabled(int featureNumber, String logPrefix) {
        Boolean flagResult = FeatureFlags.getInstance().isFeatureEnabled(featureNumber, logPrefix);
        return flagResult == Boolean.TRUE;
    }

    public void setStoreUserName(String value) {
        storeUserName = value;
    }

    @Override
    public String getStoreKey() {
        return this.discoveryDocument != null ? this.discoveryDocument.getService().getId() : (this.annotatedService != null ? this.annotatedService.getId() : storeKey);
    }

    /**
     * Returns the first SfResource carrying the auto-start keyword, logging its title, or null
     * when there are no resources or no match.
     */
    public SfResource getAutoLaunchResource() {
        List resources = getResources2();
        if (resources == null || resources.isEmpty()) {
            AppLogger.verbose("CStoreFront", "No resources available");
            return null;
        }

        return (SfResource) ((List<?>) resources).stream()
                .filter(SfResource.class::isInstance)
                .map(SfResource.class::cast)
                .filter(StoreFrontStore::isAutoLaunchResource)
                .findFirst()
                .map(StoreFrontStore::logAutoLaunchResource)
                .orElse(null);
    }

    private static boolean isAutoLaunchResource(SfResource res) {
        return res != null && res.hasAutoStartKeyword();

    }

    private static SfResource logAutoLaunchResource(SfResource res) {
        AppLogger.verbose("CStoreFront", "Auto launch resource found: " + res.getTitle());
        return res;
    }

    public boolean isCasFetchRequired() {
        return casFetchRequired;
    }

    /**
     * Copies the config document's web UI auth URL into uriOverride; with no document or URL the
     * earlier override stays.
     */
    public void refreshStoreUri() {
        if (!this.hasConfigDocument())
            return;

        URL url = configDocument.getWebUiAuthUrl();
        if (url == null)
            return;

        uriOverride = UrlUtil.toUri(url.toExternalForm());
    }

    // Method to return the origin domain of ShareFile server associated with this store
    // Null is returned if no ShareFile server is configured
    @Override
    public String getAuthority() {
        return originDomain;
    }

    /**
     * Without a config document, the sessionUrl string is the fallback; with one, only its CAS
     * ticket URL counts.
     */
    public URI getGatewayUri() {
        if (configDocument == null) {
            if (sessionUrl != null) {
                return UrlUtil.toUri(sessionUrl);
            }
            return null;
        }

        URL webUiAuthUrl = configDocument.getCasTicketUrl();
        if (webUiAuthUrl == null)
            return null;

        return UrlUtil.toUri(webUiAuthUrl.toExternalForm());
    }

    public boolean isDevicePostureFlag() {
        return devicePostureFlag.get();
    }

    public void setUriOverride(URI override) {
        this.uriOverride = override;
    }

    public String getDomainName() {
        return domainName;
    }

    public boolean isInProgress() {
        return inProgress.get();
    }

    public void setServiceConfig(WebUiCache value) {
        serviceConfig = value;
    }

    @Override
    public Store.StoreType getStoreType() {
        return Store.StoreType.CITRIX_STOREFRONT;
    }

    /**
     * The annotated service's customer id takes precedence over the host from setGatewayHost.
     */
    public String getServerHostName2() {
        if (annotatedService != null) {
            return annotatedService.getCustomerId();
        }
        return gatewayHost;
    }

    /**
     * True when any of the three overrides is null. When all are set, true only if overrideUrl
     * equals the fixed fallback URL used by getHomeUrl.
     */
    public boolean isOverridden() {
        if (overrideUrl == null || uriOverride == null || secondaryUri == null) {
            return true;
        }

        URL fallbackUrl = UrlUtil.toUrl("https://www.vendor.example");
        return (overrideUrl.equals(fallbackUrl));
    }

    public void setSessionConfig(ValueHolder config) {
        sessionConfig = config;
    }

    @Override
    public URL getLoginUrl() {
        if (idpConfigDocument != null) {
            return idpConfigDocument.getTokenServiceUrl();
        }
        return loginUrl;
    }

    public Set getPendingIds() {
        return pendingIds;
    }

    public String getPassword() {
        return credentials == null ? null : credentials.getPassword();
    }

    /**
     * A non-null GUID from the annotated service wins; otherwise the local GUID, which is "" until
     * generateStoreGuid runs.
     */
    public String getStoreGuid() {
        String serviceGuid = annotatedService != null ? annotatedService.getStoreGuid() : null;
        return serviceGuid != null ? serviceGuid : storeGuid;
    }

    public void generateStoreGuid() {
        storeGuid = UUID.randomUUID().toString();
    }

    /** The gateways in the base64 form of the store table, which writes this form. */
    public void serializeGateways() {
        serializedGateways = StoreListTable.getBase64StringFromGateways(getGateways(), StoreListTable.RECORD_DELIMETER, StoreListTable.SUBRECORD_DELIMETER);
    }

    public String getSerializedGateways() {
        return serializedGateways;
    }

    /** The ids of the store's resources, each base64, in the store table's record form. */
    public void serializeResources() {
        serializedResources = encodeResourceIds(false);
    }

    /** The ids of the subscribed (favourite) resources, in the same form. */
    public void serializeApps() {
        serializedApps = encodeResourceIds(true);
    }

    /** The service endpoints as base64 name|URL records. */
    public void serializeServices() {
        // Each property becomes base64(key), the subrecord delimiter, then base64(value), and
        // records are joined with the record delimiter without a leading one. A map {"a":"b"}
        // gives "YQ==", the delimiter and "Yg=="; an empty map gives "". Record order follows
        // HashMap iteration.
        StringBuilder records = new StringBuilder();
        for (Object item : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            records.append(records.length() == 0 ? "" : String.valueOf(StoreListTable.RECORD_DELIMETER))
                    .append(encode(entry.getKey())).append(StoreListTable.SUBRECORD_DELIMETER).append(encode(entry.getValue()));
        }
        serializedServices = records.toString();
    }

    /**
     * A null resource list counts as empty; null resources and resources without an id are
     * skipped, and in subscribedOnly mode so are non-favourites.
     */
    private String encodeResourceIds(boolean subscribedOnly) {
        StringBuilder records = new StringBuilder();
        List resources = getResourceList();
        for (Object item : resources == null ? new ArrayList() : resources) {
            Resource res = (Resource) item;
            if (res != null && res.getId() != null && (!subscribedOnly || res.isFavourite())) {
                records.append(records.length() == 0 ? "" : String.valueOf(StoreListTable.RECORD_DELIMETER)).append(encode(res.getId()));
            }
        }
        return records.toString();
    }

    /**
     * String.valueOf turns null into the text "null". NO_WRAP keeps line breaks out of the output
     * so they never appear between the delimiters.
     */
    private static String encode(Object value) {
        return Base64.encodeToString(String.valueOf(value).getBytes(), Base64.NO_WRAP);
    }

    /** The resource list is read from the resource document: it is ready once that document is set. */
    public void prepareResources() {
        // Marks resources loaded exactly when a resource document is present, and not loaded
        // otherwise.
        setResourcesLoaded(hasResourceDocument());
    }

    public void setMobileAccess(String mobileAccess) { this.mobileAccess = mobileAccess; }
    public void setAmlSessionData(String amlSessionData) { this.amlSessionData = amlSessionData; }
    public void setMobileBackgroundSwitch(String mobileBackgroundSwitch) { this.mobileBackgroundSwitch = mobileBackgroundSwitch; }
    public void setCachedData(String cachedData) { this.cachedData = cachedData; }
    public String getMobileAccess() { return mobileAccess; }
    public String getMobileBackgroundSwitch() { return mobileBackgroundSwitch; }
    public String getCachedData() { return cachedData; }
    public void setAuthContext(Object authContext) { this.authContext = authContext; }

    /**
     * True only when both the pending URL and a non-empty origin domain are set, the pair that
     * setResourceDocument fills together.
     */
    public boolean hasResolvedUrl() {
        if (pendingUrl == null || originDomain == null || originDomain.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Same URL lookup as getServiceUri, but the result is kept in secondaryUri, so getServiceUri
     * keeps returning it after the config document changes.
     */
    public void updateSecondaryUri() {
        if (!this.hasConfigDocument())
            return;

        URL url = configDocument.getResourceListUrl(true);
        if (url == null) {
            url = configDocument.getResourceListUrl(false);
        }

        if (url == null)
            return;

        secondaryUri = UrlUtil.toUri(url.toString());
    }

    @Override
    public URL getLogoutUrl() {
        if (idpConfigDocument!= null) {
            URL validationUrl = idpConfigDocument.getTokenValidationServiceUrl();
            if (validationUrl != null)
                logoutUrl = stripLastPathSegment(validationUrl);
        }
        return logoutUrl;
    }

    /**
     * The annotated service's setting takes precedence over the field.
     */
    public Boolean getDevicePostureEnabled() {
        if (this.annotatedService != null) {
            return this.annotatedService.getDevicePostureEnabled();
        }
        return this.devicePostureEnabled;
    }

    /**
     * Requires both the feature flag for this store URL and "MobileWebUI" in the enabled features.
     */
    public boolean isMobileWebUi() {
        boolean mobileWebUiEnabled =
                isFeatureEnabled(ResourceIds.MOBILE_WEB_UI, getStoreUrlString());
        if (mobileWebUiEnabled) {
            Set enabledFeatures = getEnabledFeatures();
            return enabledFeatures != null && enabledFeatures.contains("MobileWebUI");
        }
        return false;
    }

    public void setEnabledFeatures(Set enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public Boolean getPostureSendOriginDomain() {
        if (this.annotatedService != null) {
            return this.annotatedService.getDevicePostureSendOriginDomain();
        }
        return this.postureSendOriginDomain;
    }

    /**
     * Takes a fixed copy of the config document's set, which getEnabledFeatures then returns even
     * after the document changes.
     */
    public void refreshEnabledFeatures() {
        if (!this.hasConfigDocument())
            return;

        this.enabledFeatures =  this.configDocument.getWebUiUrls();
    }

    public DiscoveryDocument getDiscoveryDocument() {
        return discoveryDocument;
    }

    public void setWebUiReady(boolean value) {
        webUiReady = value;
    }

    @Override
    public String getSessionId() {
        if (credentials == null) {
            return null;
        }

        String value = credentials.getUserName();
        if ((value != null) && !value.isEmpty()) {
            int atIndex = value.indexOf('@');
            if (atIndex != -1) {
                value = value.substring(0, atIndex);
            }

            int slashIndex = value.lastIndexOf('\\');
            if (slashIndex != -1) {
                value = value.substring(slashIndex + 1, value.length());
            }
        }

        return value;
    }

    /**
     * The annotated service's discovery URL wins; otherwise the discovery URI is derived from the
     * store URL.
     */
    public URI getStoreEndpoint() {
        if (annotatedService != null) {
            return UrlUtil.toUri(this.annotatedService.getDiscoveryUrl().toExternalForm());
        } else {
            return UrlUtil.getDiscoveryUri(getUrl());
        }
    }

    /**
     * Reads the ';'-separated list from multiprocess preferences, then gathers each resource's MAM
     * app id, or its bundle id when the app id is empty, if it is not already listed. The gathered
     * ids, each followed by ';', are written in one putString; nothing is written when none are
     * new.
     */
    private static void storeAndroidResourceList(List androidResources, CompletableEmitter emitter) {
        StringBuilder sb = new StringBuilder();
        List existingList = new ArrayList();
        MultiprocessSharedPreferences prefs = MultiprocessPreferenceHelper.getPreferences(CitrixApplication.getInstance().getContext(), "android_resources");
        String existingResourceList = prefs.getString("android_resource_list", "");
        if (!TextUtils.isEmpty(existingResourceList))
            existingList.addAll(Arrays.asList(existingResourceList.split(";")));
        if (androidResources != null && !androidResources.isEmpty()) {
            Iterator resourceIterator = androidResources.iterator();
            while (resourceIterator.hasNext()) {
                SfResource androidResource = (SfResource) resourceIterator.next();
                String identifier = androidResource.getMamAppIdOrEmpty();
                if (TextUtils.isEmpty(identifier))
                    identifier = androidResource.getMamBundleId();
                if (identifier != null && !TextUtils.isEmpty(identifier) && !existingList.contains(identifier.trim())) {
                    sb.append(identifier.trim());
                    sb.append(";");
                }
            }
        }
        String newList = sb.toString();
        AppLogger.warn("CStoreFront", "Storing Android resource list : " + newList);
        if (!TextUtils.isEmpty(newList))
            prefs.putString("android_resource_list", newList);
    }

    /**
     * Null-safe text form of the store URL.
     */
    private String getStoreUrlString() {
        return getUrl() == null ? null : getUrl().toString();
    }

    public void setOverrideUrl(URL URL) {
        this.overrideUrl = URL;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\n");

        if (debugOutput) {
            if (annotatedService != null) {
                sb.append(annotatedService.toString());
                sb.append("\n");

            }
            if (hasDiscoveryDocument()) {
                sb.append(discoveryDocument.toString());
                sb.append("\n");
            }

            if (hasConfigDocument()) {
                sb.append(configDocument.toString());
                sb.append("\n");
            }

            if (hasResourceDocument()) {
                sb.append(resourceDocument.toString());
                sb.append("\n");
            }

            sb.append((this.isRefreshable() ? "isMandatoryStore=True\n" : "isMandatoryStore=False\n"));

            sb.append((this.isFetching() ? "isWebUIReady=True\n" : "isWebUIReady=False\n"));
        }
        sb.append('}');
        return sb.toString();
    }

}
