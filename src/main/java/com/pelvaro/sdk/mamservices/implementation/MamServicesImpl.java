package com.pelvaro.sdk.mamservices.implementation;

import android.app.Application;
import android.content.Context;
import android.os.ConditionVariable;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.api.SignatureUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.AppState.AppSubscriptionState;
import com.pelvaro.sdk.apputils.model.AppState.ApplicationState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.api.EndpointsDoc;
import com.pelvaro.sdk.mamservices.api.EnrollmentProgress;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.api.ServerInfoDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException.AsyncTaskStatus;
import com.pelvaro.sdk.mamservices.implementation.services.BaseNetworkService;
import com.pelvaro.sdk.mamservices.implementation.services.RegistrationResponseParser;
import com.pelvaro.sdk.mamservices.implementation.services.UserAgent;
import com.pelvaro.sdk.mamservices.implementation.services.account.AccountsDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.device.DevicePropertiesDoc;
import com.pelvaro.sdk.mamservices.implementation.services.device.DeviceRegistration;
import com.pelvaro.sdk.mamservices.implementation.services.discovery.DiscoveryDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.endpoints.EndpointService;
import com.pelvaro.sdk.mamservices.implementation.services.endpoints.EndpointsDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.resources.ResourceDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.serverinfo.ServerInfoDocParser;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.sdk.mamservices.model.MamServicesState;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;
import com.pelvaro.sdk.mamservices.model.OnPremGatewayAuthenticationResponse;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;
import com.pelvaro.sdk.securestorage.api.SecureStorageProvider;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.xpath.XPathExpressionException;

import lombok.NonNull;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields below are read and written both by callers' threads and by tasks on asyncExecutor and
 * requestExecutor; pendingRequests is the only one guarded, by lock.
 */
public class MamServicesImpl implements MAMServices
{

    private static final Logger logger = Logger.getLogger("MAMServices");

    /**
     * Singleton slot, written only inside the synchronized static methods getInstance, setInstance
     * and discardInstance; null until getInstance first completes, and again after
     * discardInstance.
     */
    private static MAMServices instance;
    /**
     * Client used by every request below; getInstance creates it around a default OkHttpClient,
     * setNetworkServicesClient replaces it, and setOkHttpClient swaps the OkHttpClient inside it.
     */
    public NetworkServicesClient networkServicesClient;
    /**
     * Set once by getInstance, to the application context whenever one is available; used for
     * storage, signature lookups and saving config.
     */
    private Context context;
    /**
     * The running app's own package name, compared against each resource's "MamBundleID" property
     * to find this app's resource.
     */
    private String packageName;

    /**
     * Default empty config until getInstance swaps in the stored one; the create methods write
     * into it, but only createResourcesDoc and createUnregisterResponse save it.
     */
    private EnrollmentConfig enrollmentConfig = new EnrollmentConfig();

    /**
     * Created in getInstance after the config is loaded; supplies the registration hash used as
     * device token, and runs the register and deregister requests.
     */
    private DeviceRegistration deviceService;

    /**
     * Unbounded cached pool that runs each callback-style request on a worker thread, so a caller
     * is never blocked by the network when it passes a callback.
     */
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool();
    /**
     * Runs PendingRequest fetches, at most two resource-list fetches at once.
     */
    private ExecutorService requestExecutor = Executors.newFixedThreadPool(2);
    /**
     * Maps a token to its in-flight PendingRequest, so concurrent async resource requests with the
     * same token share one network fetch.
     */
    private HashMap<String, PendingRequest> pendingRequests = new HashMap<>();
    private Object lock = new Object();
    /**
     * Written by the callbacks inside enrollBlocking and unenrollBlocking just before they open
     * their ConditionVariable, then read by the waiting thread once block returns.
     */
    MAMServicesResponse lastResponse = null;

    /**
     * Replaced wholesale by syncState when saved state exists; holds the server FQDN, the URLs
     * built in initializeServer and createServerInfoDoc, user agent, device state, FIPS flag and
     * last device-check time.
     */
    private MamServicesState state = new MamServicesState();
    /**
     * Replaced in getInstance by the app state stored through ConfigAPI; every change made here to
     * the resource id or application state is written back through ConfigAPI.putAppState.
     */
    private AppState appState = new AppState();

    /**
     * Executes requests whose URL is set explicitly on the request: discovery, accounts, workspace
     * accounts, endpoints, server info and the on-prem authentication.
     */
    private final BaseNetworkService genericService = new BaseNetworkService("GenericService");

    /**
     * Resource-list service whose URL is the named endpoint plus a fixed set of group query
     * parameters.
     */
    private final EndpointService listResourcesEndpoint = new EndpointService("ListResourcesWithAutoProvision")
    {
        @Override
        public URL buildCompleteUrl(MAMServices service, NetworkServicesRequest request)
        {
            URL url;
            try
            {
                URL endpoint = super.getServiceEndpointUrl(service, request);

                if (endpoint.getPath().endsWith("/"))
                {
                    url = new URL(endpoint + "?group=core&group=launch&group=keywords&group=sub&group=fta");
                }
                else
                {
                    url = new URL(endpoint + "/?group=core&group=launch&group=keywords&group=sub&group=fta");
                }
            }
            catch (final MalformedURLException ex)
            {
                // MAMServicesException is unchecked, which is why it can be thrown from this
                // override without a throws clause and surfaces to the caller of execute like any
                // other request failure.
                logger.critical("MalformedURLException thrown getting Resource ServiceEndpoint request=" + request);
                throw new MAMServicesException(ex);
            }

            logger.exit("Resources:getCompleteUrl", this.name, url);
            return url;
        }
    };

    /**
     * Policy service whose URL is the named endpoint plus the app id as a final path segment.
     */
    private final EndpointService policyEndpoint = new EndpointService("PolicyServiceV1")
    {
        @Override
        public URL buildCompleteUrl(MAMServices service, NetworkServicesRequest request)
        {
            try
            {
                // URLEncoder uses form encoding, which turns spaces into "+"; replacing them with
                // "%20" makes the segment a valid path, for example app id "My App" becomes
                // "My+App" and then "My%20App". fetchPoliciesDoc sets the app id from
                // resolveAppResourceId, which never returns null or empty.
                URL completeUrl = new URL(
                        super.getServiceEndpointUrl(service, request) + "/" + URLEncoder.encode(
                                request.getAppId(), "UTF-8").replace("+", "%20"));
                logger.exit("getCompleteUrl", this.name, completeUrl);
                return completeUrl;
            }
            catch (MalformedURLException | UnsupportedEncodingException ex)
            {
                logger.critical("Exception thrown getting Policy ServiceEndpoint request=" + request);
                throw new MAMServicesException(ex);
            }
        }
    };

    /**
     * Uses the URL building inherited from EndpointService unchanged, as do the two token and
     * connector services below.
     */
    private final EndpointService staTicketEndpoint = new EndpointService("STATicketServiceV1");

    /**
     * Uses the same service name that getInstance passes to DeviceRegistration, with "/Check"
     * appended to the endpoint URL.
     */
    private final EndpointService deviceCheckEndpoint = new EndpointService("DeviceRegistrationServiceV1")
    {
        @Override
        public URL buildCompleteUrl(MAMServices service, NetworkServicesRequest request)
        {
            URL completeUrl;
            try
            {
                completeUrl = new URL(super.getServiceEndpointUrl(service, request) + "/Check");
                logger.exit("getCompleteUrl", this.name, completeUrl);
            }
            catch (MalformedURLException e)
            {
                logger.critical("MalformedURLException thrown getting DeviceChecl ServiceEndpoint request="
                        + request);
                throw new MAMServicesException(e);
            }

            return completeUrl;
        }
    };

    private final EndpointService shareFileTokenEndpoint = new EndpointService("ShareFileTokenServiceV1");
    private final EndpointService shareFileConnectorEndpoint = new EndpointService("ShareFileConnectorServiceV1");

    /**
     * Scans resources for the first one whose "MamBundleID" equals this package and whose
     * signature hash equals that of the installed package. It then adopts the resource's id,
     * subscription state and resource object, stamps its policies with acquired, and persists
     * policies and then app state through ConfigAPI. Returns false when no resource matches,
     * leaving appState untouched.
     */
    private boolean matchAppResource(List<Resource> resources, long acquired)
    {
        // The installed package's signature hash is computed once, outside the loop, and compared
        // with each candidate.
        int signatureHash = SignatureUtils.getSignatureHashForPackage(context, packageName);
        for (Resource resource : resources)
        {
            String resourcePackageName = resource.properties.get("MamBundleID");
            logger.debug1("Checking resource " + resourcePackageName);
            // Both checks must pass, so a resource published under this package name but signed
            // with a different certificate is skipped.
            if (packageName.equals(resourcePackageName) && signatureHash == SignatureUtils
                    .getSignatureHashFromResource(resource))
            {
                // Only the log level differs between the two branches; the stored id is replaced
                // in either case.
                if ((appState.getAppResourceId() != null) && (appState.getAppResourceId().length() > 0))
                {
                    logger.warning(
                            "Replacing app resource id, from=" + appState.getAppResourceId() + " to="
                                    + resource.id);
                }
                else
                {
                    logger.info("Setting app resource id = " + resource.id);
                }

                logger.debug1("Found app resource id for " + packageName + " = " + resource.id);
                appState.setAppResourceId(resource.id);
                appState.setAppSubscriptionState(AppSubscriptionState.fromString(resource.subStatus));
                appState.setAppResource(resource);
                Policies policies = resource.getPolicies();
                // Recording the acquisition time lets policiesExpired later decide whether a
                // resource list is newer than these policies.
                policies.setAcquired(acquired);
                logger.info(
                        "Policies initialized: expiration=" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
                                Locale.US).format(new Date(policies.getExpiration()))
                                + ", " + policies.toString());
                ConfigAPI.getInstance().putPolicies(context, policies);
                ConfigAPI.getInstance().putAppState(context, appState);
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the FQDN from the config stored through EnrollmentConfig.load rather than from the
     * enrollmentConfig field, so changes not yet saved are not reflected in the URL.
     */
    private URL buildOnPremAuthUrl()
    {
        try
        {
            EnrollmentConfig enrollmentConfig = EnrollmentConfig.load(context);
            logger.info("CEM Server FQDN:" + enrollmentConfig.getServerFQDN());
            URL url = new URL("https://" + enrollmentConfig.getServerFQDN()
                    + ":8443/api/endpoint-management/mdm/gatewayService/authenticate");
            return url;

        }
        catch (final MalformedURLException ex)
        {
            logger.error("Malformed URL:", ex);
            throw new MAMServicesException(ex);
        }
    }

    /**
     * Refreshes stored policies only for the resource whose id is already this app's resource id;
     * it never sets that id, which is copyAppResourceInfo's job. The loop stops at the first
     * resource that reports an update. Returns quietly on a null package name or a null or empty
     * list. Called from getInstance when an id is already known, and from syncState.
     */
    public void updateResources(List<Resource> resources, long acquired)
    {
        if (packageName == null)
        {
            logger.warning("Failed to find app resource id for null package name");
            return;
        }

        if ((resources == null) || resources.isEmpty())
        {
            return;
        }

        for (Resource resource : resources)
        {
            if (updatePoliciesFromResource(resource, acquired))
            {
                break;
            }
        }
    }

    /**
     * Reports whether policies taken at acquired should replace the stored ones. It returns true
     * when none are stored or the stored acquisition time is older. Example: stored 1000 with
     * acquired 2000 gives true, but stored 1000 with acquired 1000 gives false, so equal times
     * keep the existing policies.
     */
    private boolean policiesExpired(long acquired)
    {
        Policies policies = ConfigAPI.getInstance().getPolicies(context);
        if (policies == null)
        {
            return true;
        }
        else if (policies.getAcquired() >= acquired)
        {
            return false;
        }

        return true;
    }

    /**
     * Applies a resource's policies only when its id equals the stored app resource id and
     * policiesExpired says they are newer. A failed save is only logged and the method still
     * returns true, which ends the loop in updateResources.
     */
    private boolean updatePoliciesFromResource(Resource resource, long acquired)
    {
        boolean updated = false;
        if (resource.id != null)
        {
            if (resource.id.equals(appState.getAppResourceId()))
            {
                if (policiesExpired(acquired))
                {
                    Policies policies = resource.getPolicies();
                    policies.setAcquired(acquired);

                    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                    Date expDate = new Date(policies.getExpiration());

                    logger.info(
                            "Policies updated: expiration=" + dateFormat.format(expDate) + ", " + policies
                                    .toString());
                    if (!ConfigAPI.getInstance().putPolicies(context, policies))
                    {
                        logger.warning("Failed to save new policies");
                    }
                    updated = true;
                }
            }
        }

        return updated;
    }

    /**
     * Guards matchAppResource: a null package name, a missing or empty list, or any exception
     * thrown while matching all result in false, so resource parsing in createResourcesDoc goes on
     * even when the app's entry cannot be matched.
     */
    protected boolean copyAppResourceInfo(List<Resource> resources, long acquired)
    {
        boolean found = false;
        if (packageName == null)
        {
            logger.warning("Failed to find app resource id for null package name");
            return found;
        }

        if ((resources == null) || resources.isEmpty())
        {
            logger.detail("Failed to find app resource id from missing or empty Resource list");
            return found;
        }

        logger.detail(
                "Searching " + resources.size() + " Resources for app resource id for " + packageName);

        try
        {
            found = matchAppResource(resources, acquired);
        }
        catch (Exception ex)
        {
            logger.warning("Exception copying app resource info", ex);
        }

        if (!found)
        {
            logger.detail("Failed to find app resource id in list of Resources");
        }
        return found;
    }

    /**
     * Instances are created only inside getInstance; setInstance can install any other MAMServices
     * implementation.
     */
    private MamServicesImpl()
    {
    }

    /**
     * Clears the singleton and deletes the stored enrollment config, service state and the
     * secure-storage entry named "AppState", so the next getInstance call builds a fresh instance
     * and finds no stored config or service state.
     */
    public static synchronized void discardInstance(Context ctx)
    {
        instance = null;
        EnrollmentConfig.delete(ctx);
        MamServicesState.delete(ctx);
        SecureStorageAPI.getInstance().deleteData(ctx, "AppState", 0);
    }

    /**
     * Builds the instance on the first call only; later calls return the existing instance and
     * ignore both ctx and serverFQDN, so switching servers needs discardInstance first.
     */
    public static synchronized MAMServices getInstance(Context ctx, String serverFQDN) throws MAMServicesException
    {
        if (instance == null)
        {
            // A non-Application context, such as an Activity, is swapped for the application
            // context so the long-lived singleton keeps a context that lives as long as the
            // process.
            if (!(ctx instanceof Application))
            {
                Context appContext = ctx.getApplicationContext();
                if (appContext != null)
                {
                    ctx = appContext;
                }
            }
            CoreSdk.initialize(ctx);

            logger.info("MAMServices.getInstance() creating new instance");
            MamServicesImpl newInstance = new MamServicesImpl();
            logSdkVersion();
            newInstance.networkServicesClient = new NetworkServicesClient(new OkHttpClient());
            newInstance.context = ctx;
            newInstance.packageName = ctx.getPackageName();
            // Restores the saved MamServicesState; this runs before appState and enrollmentConfig
            // are loaded below, so its resource step compares against the default config and
            // default app state.
            newInstance.syncState(ctx);
            AppState appState = ConfigAPI.getInstance().getAppState(ctx);
            if (appState != null)
            {
                newInstance.appState = appState;
            }

            EnrollmentConfig enrollmentConfig = EnrollmentConfig.load(ctx);
            if (enrollmentConfig != null)
            {
                logger.detail("Loaded EnrollmentConfig = " + enrollmentConfig.toString());
                newInstance.enrollmentConfig = enrollmentConfig;
                // A mismatch is only logged: the stored config is kept, while the new serverFQDN
                // is still used for the device service and for the URLs built in initializeServer.
                if (!serverFQDN.equals(enrollmentConfig.getServerFQDN()))
                {
                    String eFQDN = enrollmentConfig.getServerFQDN();
                    if ((eFQDN != null) && (eFQDN.length() > 0))
                    {
                        logger.warning(
                                "MAMServices initialized with different server than enrolled with:" + serverFQDN
                                        + " vs " + enrollmentConfig
                                        .getServerFQDN());
                    }
                }
                // Hands the stored resource list to SecureStorageProvider at startup, as
                // fetchResourcesDoc does after each successful fetch.
                SecureStorageProvider.pushResourceList(ctx, enrollmentConfig.getResources());

                // With no known app resource id, search the stored resources for this app's entry;
                // with one, only refresh its policies if the stored list is newer.
                if ((newInstance.appState.getAppResourceId() == null) || (newInstance.appState
                        .getAppResourceId().length() == 0))
                {
                    if (newInstance.copyAppResourceInfo(newInstance.enrollmentConfig.getResources(),
                            newInstance.enrollmentConfig.getResourcesAcquiredTime()))
                    {
                        logger.info("Found app resource id in list of published apps");
                    }
                }
                else
                {
                    newInstance.updateResources(newInstance.enrollmentConfig.getResources(),
                            newInstance.enrollmentConfig.getResourcesAcquiredTime());
                }
            }

            newInstance.deviceService = new DeviceRegistration(ctx, "DeviceRegistrationServiceV1");
            newInstance.deviceService.setServerFqdn(serverFQDN);
            // The published-app check only logs; instance creation continues either way.
            if (!AppUtils.isPublishedApp(ctx, newInstance.packageName,
                    newInstance.enrollmentConfig.getResources()))
            {
                logger.critical("This app is not a published app, pkgname = " + newInstance.packageName);
            }

            // A user agent restored with the saved state is kept; a default is generated only when
            // none was restored.
            if (newInstance.state.userAgent == null)
            {
                newInstance.state.userAgent = UserAgent.getUserAgent(true);
            }

            newInstance.initializeServer(ctx, serverFQDN);

            // instance is only set if initializeServer did not throw.
            instance = newInstance;
        }

        return instance;
    }

    /**
     * Replaces the singleton with any MAMServices implementation; later getInstance calls return
     * it without building anything.
     */
    public static synchronized void setInstance(MAMServices inst)
    {
        instance = inst;
    }

    private void initializeServer(Context ctx, String serverFQDN) throws MAMServicesException
    {
        logger.enter("initialize", serverFQDN);
        state.serverFQDN = serverFQDN;

        try
        {
            if ((enrollmentConfig.getDeviceToken() == null) || (enrollmentConfig.getDeviceToken()
                    .length() == 0))
            {
                String deviceToken = deviceService.getRegistrationHash(ctx, serverFQDN);
                enrollmentConfig.setDeviceToken(deviceToken);
            }

            state.discoveryUrl = new URL("https://" + serverFQDN + "/Citrix/Store/discovery");
            state.accountsUrl = new URL("https://" + serverFQDN + ":8443/Citrix/Roaming/accounts");
            state.serverInfoUrl = new URL("https://" + serverFQDN + "/zdm/cxf/public/getserverinfo");
        }
        catch (NoSuchAlgorithmException | MalformedURLException e)
        {
            logger.critical("Exception thrown initializing MAM Services", e);
            throw new MAMServicesException(e);
        }

        logger.exit("initialize", serverFQDN, this);
    }

    /**
     * Checks the HTTP status of a response and applies the device, device id and app state headers.
     */
    public void handleResponse(NetworkServicesRequest request, Response response)
    {
        // Every create method calls this first, so a failed status throws before any body is
        // parsed or any state below changes.
        logger.enter("handleResponse", request, response);
        // A null response, meaning the executor got no reply, is reported as StatusNoResponse.
        if (response == null)
        {
            logger.error("No response to request = " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        AsyncTaskStatus status = getOkResponseStatus(response);
        // A 401 becomes an auth-challenge exception carrying the request URL, store URL, service
        // URL and the WWW-Authenticate header; the async wrappers recognise it through
        // isAuthChallengeException and do not log it as an error.
        if (status == AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse)
        {
            logger.warning("AuthChallenge received to request = " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse, request.getUrl(),
                    enrollmentConfig.getCitrixStoreURL(), request.getServiceUrl(),
                    response.header("WWW-Authenticate"));
        }
        if (status != AsyncTaskStatus.StatusSuccess)
        {
            logger.warning("Failed request = " + request + " with status = " + status);
            throw new MAMServicesException(status);
        }

        // The device id header, when present, overrides the id held in enrollmentConfig; the
        // change is kept in memory only.
        String deviceId = response.header("X-Citrix-Device-ID");
        if (deviceId != null)
        {
            enrollmentConfig.setDeviceId(deviceId);
        }

        String deviceStateHeader = response.header("X-Citrix-Device-State");
        // A missing header counts as OK, so a successful response without it resets an earlier
        // WIPE or LOCK to OK. Values are matched case-insensitively ("Wipe" gives WIPE), and any
        // unrecognized value gives UNKNOWN.
        if (deviceStateHeader == null || "ok".equalsIgnoreCase(deviceStateHeader))
        {
            state.deviceState = DeviceState.OK;
        }
        else if ("wipe".equalsIgnoreCase(deviceStateHeader))
        {
            logger.warning("DeviceState from header = wipe");
            state.deviceState = DeviceState.WIPE;
        }
        else if ("lock".equalsIgnoreCase(deviceStateHeader))
        {
            logger.warning("DeviceState from header = lock");
            state.deviceState = DeviceState.LOCK;
        }
        else
        {
            state.deviceState = DeviceState.UNKNOWN;
        }

        // "enable" or "enabled" give ENABLED, logged only on a change; an unrecognized value
        // leaves the application state as it was but still persists it.
        String appStateHeader = response.header("X-Citrix-App-State");
        if (appStateHeader != null)
        {
            if ("enable".equalsIgnoreCase(appStateHeader) || "enabled".equalsIgnoreCase(appStateHeader))
            {
                if (appState.getApplicationState() != ApplicationState.ENABLED)
                {
                    logger.warning("AppState from header = enabled");
                }
                appState.setApplicationState(ApplicationState.ENABLED);
            }
            else if ("disabled".equalsIgnoreCase(appStateHeader))
            {
                logger.warning("AppState from header = disabled");
                appState.setApplicationState(ApplicationState.DISABLED);
            }
            else if ("NotFound".equalsIgnoreCase(appStateHeader))
            {
                logger.warning("AppState from header = NotFound");
                appState.setApplicationState(ApplicationState.NOT_FOUND);
            }
            ConfigAPI.getInstance().putAppState(context, appState);
        }

        logger.exit("handleResponse");
    }

    /**
     * Maps an okhttp Response to a task status: any 2xx code (isSuccessful) is success, the listed
     * 4xx and 5xx codes get their own statuses, and every other code falls to StatusErrorOther.
     * Example: 404 gives StatusDeliveryServicesErrorNotFound, while 302 or 429 give
     * StatusErrorOther.
     */
    public AsyncTaskStatus getOkResponseStatus(Response response)
    {
        logger.enter("getOkResponseStatus");
        AsyncTaskStatus status;
        if (response.isSuccessful())
        {
            status = AsyncTaskStatus.StatusSuccess;
        }
        else
        {
            switch (response.code())
            {
                case 400:
                    status = AsyncTaskStatus.StatusErrorHttpBadRequest;
                    break;
                case 401:
                    status = AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse;
                    break;
                case 403:
                    status = AsyncTaskStatus.StatusErrorForbidden;
                    break;
                case 404:
                    status = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
                    break;
                case 405:
                    status = AsyncTaskStatus.StatusErrorMethodNotAllowed;
                    break;
                case 408:
                    status = AsyncTaskStatus.StatusErrorHttpRequestTimeout;
                    break;
                case 500:
                    status = AsyncTaskStatus.StatusErrorInternalServerError;
                    break;
                case 501:
                    status = AsyncTaskStatus.StatusErrorNotImplemented;
                    break;
                case 502:
                    status = AsyncTaskStatus.StatusErrorBadGateway;
                    break;
                case 503:
                    status = AsyncTaskStatus.StatusErrorServiceUnavailable;
                    break;
                case 504:
                    status = AsyncTaskStatus.StatusErrorGatewayTimeout;
                    break;
                default:
                    status = AsyncTaskStatus.StatusErrorOther;
                    break;
            }
        }
        logger.exit("getOkResponseStatus", status.name());
        return status;
    }

    /**
     * Chooses the app resource id for a request. A stored id always wins over a different
     * non-empty argument, which is logged as critical; an empty or null argument falls back to the
     * stored id; if both are missing it throws before any network call. Example: stored "A" with
     * argument "B" gives "A", stored null with "B" gives "B".
     */
    private String resolveAppResourceId(String appId)
    {
        if (appId != null && appId.length() != 0)
        {
            if (appState.getAppResourceId() != null && appState.getAppResourceId().length() > 0
                    && !appId.equals(appState.getAppResourceId()))
            {
                logger.critical("Invalid app resource id used, expected=" + appState.getAppResourceId()
                        + ", got=" + appId);
                appId = appState.getAppResourceId();
            }
        }
        else
        {
            appId = appState.getAppResourceId();
        }

        if (appId == null || appId.length() == 0)
        {
            logger.error("Required argument appId cannot be null or empty");
            throw new MAMServicesException("Missing app resource ID");
        }
        return appId;
    }

    /**
     * Parses the endpoints document and copies its entries into enrollmentConfig, where
     * getServiceEndpointURL later looks up named services; the config is not saved here.
     */
    public MAMServicesResponse createEndpointsDoc(NetworkServicesRequest request, Response response)
    {
        logger.enter("createEndpointsDoc", request, response);
        handleResponse(request, response);

        ResponseBody responseBody = response.body();
        if (responseBody == null)
        {
            logger.error("No response to getEndpoints request " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = responseBody.byteStream();
        try
        {
            // Any failure while parsing or copying, including a MAMServicesException, is rewrapped
            // as a new MAMServicesException.
            EndpointsDoc doc = EndpointsDocParser.parse(stream);
            enrollmentConfig.copyEndpoints(doc);
            logger.exit("createEndpointsDoc", doc);
            return buildResponse(doc);
        }
        catch (Exception ex)
        {
            logger.error("Exception thrown from getEndpoints request = " + request, ex);
            throw new MAMServicesException(ex);
        }
        finally
        {
            // The stream is closed before the body on every path, including after a parse failure.
            closeQuietly(stream);
            closeQuietly(responseBody);
        }
    }

    /**
     * Reads a JSON body and extracts the cookie from it; an empty body still succeeds with a doc
     * whose cookie is unset, while malformed JSON or a read error throws.
     */
    MAMServicesResponse createAAACCookieDoc(NetworkServicesRequest requestCriteria, Response resp)
    {
        logger.enter("createAAACCookieDoc", requestCriteria, resp);
        handleResponse(requestCriteria, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.critical("Invalid response from getAAACCookieFromServer request.");
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        try
        {
            MAMServicesResponse.AAACCookieDoc doc = new MAMServicesResponse.AAACCookieDoc();
            byte[] data = response.bytes();
            if ((data != null) && (data.length > 0))
            {
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String resultJson = new String(data);
                OnPremGatewayAuthenticationResponse result = new OnPremGatewayAuthenticationResponse(
                        resultJson);
                doc.aaacCookie = result.getAaacCookie();
            }
            logger.exit("createAAACCookieDoc", doc);
            return buildResponse(doc);
        }
        catch (IOException | JSONException e)
        {
            logger.critical("Exception thrown from get createAAACCookieDoc.", e);
            throw new MAMServicesException(e);
        }
        finally
        {
            closeQuietly(response);
        }
    }

    /**
     * Returns the whole response body as the ticket string; an empty body leaves the ticket unset
     * rather than failing.
     */
    public MAMServicesResponse createSTATicket(NetworkServicesRequest requestCriteria, Response resp)
    {
        logger.enter("createSTATicket", requestCriteria, resp);

        handleResponse(requestCriteria, resp);

        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to get STATicketDoc request = " + requestCriteria);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        MAMServicesResponse.STATicketDoc doc = new MAMServicesResponse.STATicketDoc();
        try
        {
            byte[] data = response.bytes();
            if ((data != null) && (data.length > 0))
            {
                doc.staTicket = new String(data);
            }
            logger.exit("createSTATicket", doc);
            return buildResponse(doc);
        }
        catch (IOException e)
        {
            logger.critical("IOException thrown from get STATicketDoc request = " + requestCriteria, e);
            throw new MAMServicesException(e);
        }
        finally
        {
            closeQuietly(response);
        }
    }

    /**
     * Parses the resource list, stamps it with the current time and copies it into
     * enrollmentConfig. It saves the config and then matches this app's resource, which writes
     * policies and app state through ConfigAPI. A failed save or an unmatched app is only logged
     * and the document is still returned.
     */
    public MAMServicesResponse createResourcesDoc(NetworkServicesRequest requestCriteria, Response resp)
            throws MAMServicesException
    {
        logger.enter("createResourcesDoc", requestCriteria, resp);
        handleResponse(requestCriteria, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to get Resources request = " + requestCriteria);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = null;
        try
        {
            stream = response.byteStream();
            ResourcesDoc doc = ResourceDocParser.parse(stream);
            // This timestamp becomes the acquired time that policiesExpired and syncState compare,
            // so a later list with a newer stamp replaces the policies from this one.
            doc.setAcquired(System.currentTimeMillis());
            enrollmentConfig.copyResources(doc);
            if (!enrollmentConfig.save(context))
            {
                logger.critical("Failed to save EnrollmentConfig after parsing resources");
            }
            /*
             * Set up the right app info
             */
            if (!copyAppResourceInfo(doc.resources, doc.getAcquired()))
            {
                logger.warning("Failed to copy app resource info");
            }

            logger.exit("createResourcesDoc: " + doc.toString());
            return buildResponse(doc);
        }
        catch (Exception ex)
        {
            logger.critical("Exception thrown from get Resources request = " + requestCriteria, ex);
            throw new MAMServicesException(ex);
        }
        finally
        {
            closeQuietly(stream);
            closeQuietly(response);
        }
    }

    /**
     * Parses a policy document and stamps it with the current time. Unlike matchAppResource, these
     * policies are not written through ConfigAPI here; the caller only receives them in the
     * response. Only read errors are wrapped; other failures from parsing propagate unchanged.
     */
    public MAMServicesResponse createPoliciesDoc(NetworkServicesRequest requestCriteria, Response resp)
    {
        logger.enter("createPoliciesDoc", requestCriteria, resp);
        handleResponse(requestCriteria, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to get Policies request = " + requestCriteria);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        try
        {
            byte[] data = response.bytes();
            logger.debug7("createPoliciesDoc: length=" + data.length + ", bytes=" + new String(data));
            Policies policies = new Policies();
            policies.parse(data);
            policies.setAcquired(System.currentTimeMillis());
            logger.info(
                    "Policies refreshed: expiration=" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
                            Locale.US).format(new Date(policies.getExpiration()))
                            + ", " + policies.toString());
            logger.exit("createPoliciesDoc", policies);
            return buildResponse(policies);
        }
        catch (IOException e)
        {
            logger.error("IOException thrown from get Policies request = " + requestCriteria, e);
            throw new MAMServicesException(e);
        }
        finally
        {
            closeQuietly(response);
        }
    }

    /**
     * Parses the discovery document and stores its endpoint-services URL in enrollmentConfig;
     * fetchEndpointsDoc requests that URL, so discovery has to complete before endpoints are
     * fetched.
     */
    public MAMServicesResponse createDiscoveryDoc(NetworkServicesRequest requestCriteria, Response resp)
    {
        logger.enter("createDiscoveryDoc", requestCriteria, resp);
        handleResponse(requestCriteria, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to getDiscovery request = " + requestCriteria);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = response.byteStream();
        try
        {
            DiscoveryDoc doc = DiscoveryDocParser.parse(stream);
            // A missing or malformed endpoint URL in the document fails here and is wrapped like
            // any parse error.
            enrollmentConfig.setEndPointServicesUrl(new URL(doc.endPointServiceUrl));
            logger.exit("createDiscoveryDoc", doc);
            return buildResponse(doc);
        }
        catch (Exception ex)
        {
            logger.error("Exception thrown from getDiscovery request = " + requestCriteria, ex);
            throw new MAMServicesException(ex);
        }
        finally
        {
            closeQuietly(stream);
            closeQuietly(response);
        }
    }

    /**
     * Parses the accounts doc and copies its FIPS mode, store and device registration settings
     * into the enrollment config.
     */
    public MAMServicesResponse createAccountsDoc(NetworkServicesRequest request, Response resp)
    {
        logger.enter("createAccountsDoc", request, resp);
        handleResponse(request, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to get Accounts request = " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = response.byteStream();
        try
        {
            AccountsDoc doc = AccountsDocParser.parseStream(stream);
            doc.copyClientProperties(enrollmentConfig.getClientProperties());
            // Only a case-insensitive "true" enables FIPS mode; any other value, including a
            // missing one, disables it and overwrites the config's earlier setting.
            state.enableFipsMode = "true".equalsIgnoreCase(doc.getEnableFipsMode());
            enrollmentConfig.setEnableFIPSMode(state.enableFipsMode);
            // Runs after the client properties are copied on the line above, since the store URL
            // is derived from them.
            enrollmentConfig.setCitrixStoreURLFromClientProperties();
            // These URLs are the targets of sendDeviceRegistration and sendDeviceDeregistration,
            // so accounts must be fetched before a device can be registered or deregistered.
            enrollmentConfig.setDeviceRegistrationUrl(doc.getDeviceRegistrationUrl("/Register"));
            enrollmentConfig.setDeviceDeregistrationUrl(doc.getDeviceRegistrationUrl("/DeRegister"));
            logger.exit("createAccountsDoc", doc);
            return buildResponse(doc);
        }
        catch (Exception ex)
        {
            logger.error("Exception thrown from get Accounts request = " + request, ex);
            throw new MAMServicesException(ex);
        }
        finally
        {
            closeQuietly(stream);
            closeQuietly(response);
        }
    }

    /**
     * Parses the workspace accounts doc and copies its OIDC configuration into the enrollment config.
     */
    public MAMServicesResponse createWorkspaceAccountsDoc(NetworkServicesRequest request, Response resp)
    {
        logger.enter("createWorkspaceAccountsDoc", request, resp);
        handleResponse(request, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to get Workspace Accounts request = " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = response.byteStream();
        try
        {
            AccountsDoc doc = AccountsDocParser.parseStream(stream);
            AccountsDoc.OidcConfiguration oidcConfiguration = doc.getOidcConfiguration();

            // Without an OIDC section the previously stored OIDC values are left as they were.
            if (oidcConfiguration != null)
            {
                enrollmentConfig.setOidcDiscoveryEndpoint(oidcConfiguration.getOidcDiscoveryEndpoint());
                enrollmentConfig.setOidcAthenaClientId(oidcConfiguration.getOidcAthenaClientId());
            }
            logger.exit("createWorkspaceAccountsDoc", doc);
            return buildResponse(doc);
        }
        catch (Exception ex)
        {
            logger.error("Exception thrown from get Workspace Accounts request = " + request, ex);
            throw new MAMServicesException(ex);
        }
        finally
        {
            closeQuietly(stream);
            closeQuietly(response);
        }
    }

    /**
     * Returns the raw body bytes, unparsed, as the document's blob.
     */
    public MAMServicesResponse createSharefileTokenDoc(NetworkServicesRequest request, Response resp)
    {
        logger.enter("createSharefileTokenDoc", request, resp);
        handleResponse(request, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to get SharefileToken request = " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        MAMServicesResponse.SharefileTokenDoc doc = new MAMServicesResponse.SharefileTokenDoc();
        try
        {
            doc.blob = response.bytes();
            logger.exit("createSharefileTokenDoc", doc);
            return buildResponse(doc);
        }
        catch (IOException e)
        {
            logger.critical("IOException thrown from get SharefileToken request = " + request, e);
            throw new MAMServicesException(e);
        }
        finally
        {
            closeQuietly(response);
        }
    }

    /**
     * Returns the raw body bytes, unparsed, as the document's blob.
     */
    public MAMServicesResponse createSharefileConnectorDoc(NetworkServicesRequest request, Response resp)
    {
        logger.enter("createSharefileConnectorDoc", request, resp);
        handleResponse(request, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to get SharefileConnector request = " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        MAMServicesResponse.SharefileConnectorDoc doc = new MAMServicesResponse.SharefileConnectorDoc();
        try
        {
            doc.blob = response.bytes();
            logger.exit("createSharefileConnectorDoc", doc);
            return buildResponse(doc);
        }
        catch (IOException e)
        {
            logger.error("IOException thrown from get SharefileConnector request = " + request, e);
            throw new MAMServicesException(e);
        }
        finally
        {
            closeQuietly(response);
        }
    }

    /**
     * Reads no body. Since handleResponse throws on failure, the check time is recorded only for
     * successful checks, and the response carries no result beyond the app and device state added
     * by buildResponse.
     */
    public MAMServicesResponse createDeviceCheckResponse(NetworkServicesRequest request, Response resp)
    {
        handleResponse(request, resp);
        state.lastDeviceCheckTime = System.currentTimeMillis();
        return buildResponse(null);
    }

    /**
     * Parses the registration reply and fills enrollmentConfig with the client name, the server
     * FQDN from state, the device name from the body, the device id from the response header and
     * the device token that was sent. A reply lacking a device name or device id is rejected with
     * a specific status. The config is returned but not saved here.
     */
    public MAMServicesResponse createRegisteredDeviceDoc(NetworkServicesRequest requestCriteria, Response resp)
    {
        logger.enter("createRegisteredDeviceDoc", requestCriteria, resp);
        handleResponse(requestCriteria, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to register device request = " + requestCriteria);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = response.byteStream();
        RegistrationResponseParser driExtracted = RegistrationResponseParser.parse(stream);
        try
        {
            DevicePropertiesDoc deviceProps = DevicePropertiesDoc.parse(driExtracted.getDocument());
            enrollmentConfig.setMamClientName("MAMServices");
            enrollmentConfig.setServerFQDN(state.serverFQDN);
            enrollmentConfig.setDeviceName(deviceProps.getDeviceName());
            enrollmentConfig.setDeviceId(resp.header("X-Citrix-Device-ID"));
            // The token that was sent becomes the stored device token, so the value chosen in
            // sendDeviceRegistration ends up in the config.
            enrollmentConfig.setDeviceToken(requestCriteria.getDeviceToken());
            if (enrollmentConfig.getDeviceName() == null || enrollmentConfig.getDeviceId() == null)
            {
                logger.error("Unexpected response to Device Registration request = " + requestCriteria);
                throw new MAMServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse);
            }
            logger.exit("createRegisteredDeviceDoc", enrollmentConfig);
            return buildResponse(enrollmentConfig);
        }
        catch (XPathExpressionException ex)
        {
            logger.critical("XPathExpressionException from DevicePropertiesDoc request = " + requestCriteria,
                    ex);
            throw new MAMServicesException(ex);
        }
        finally
        {
            closeQuietly(stream);
            closeQuietly(response);
        }
    }

    /**
     * Parses server info, copies its client properties and settings into enrollmentConfig, and
     * builds the workspace accounts URL from the config's workspace FQDN. That URL is assigned
     * only here, so server info must be fetched before fetchWorkspaceAccountsDoc.
     */
    public MAMServicesResponse createServerInfoDoc(NetworkServicesRequest request, Response resp)
    {
        logger.enter("createServerInfoDoc", request, resp);
        handleResponse(request, resp);
        ResponseBody response = resp.body();
        if (response == null)
        {
            logger.error("No response to getServerInfo request = " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = response.byteStream();
        try
        {
            ServerInfoDoc doc = ServerInfoDocParser.parse(stream);
            doc.copyClientProperties(enrollmentConfig.getClientProperties());
            enrollmentConfig.setAppcUrlString(doc.getStringValue("appc_url"));
            // This is where the auth domain sent by the other requests is set.
            enrollmentConfig.setAthenaAuthDomain(doc.getClientPropertyValue("athena.auth.domain"));
            enrollmentConfig.setCitrixStoreURLFromClientProperties();
            state.workspaceAccountsUrl = new URL("https://" + enrollmentConfig.getWorkspaceFQDN()
                    + "/Citrix/Roaming/accounts");
            logger.exit("createServerInfoDoc", doc);
            return buildResponse(doc);
        }
        catch (Exception ex)
        {
            logger.error("Exception thrown from getServerInfo request = " + request, ex);
            throw new MAMServicesException(ex);
        }
        finally
        {
            closeQuietly(stream);
            closeQuietly(response);
        }
    }

    /**
     * On success, clears enrollment, device and app state and returns the cleared config.
     */
    public MAMServicesResponse createUnregisterResponse(NetworkServicesRequest request, Response resp)
    {
        logger.enter("createUnregisterResponse", request, resp);
        handleResponse(request, resp);

        if (!resp.isSuccessful())
        {
            logger.critical("Unexpected response to unregister device request = " + request);
            throw new MAMServicesException(AsyncTaskStatus.StatusErrorDeviceDeRegisterUnexpectedResponse);
        }

        // on unenroll, reset the enrollment, device and app state.
        enrollmentConfig.onUnenroll();
        state.deviceState = DeviceState.UNKNOWN;
        appState.setApplicationState(ApplicationState.UNKNOWN);
        appState.setAppSubscriptionState(AppSubscriptionState.notSubscribed);
        appState.setAppResourceId(null);
        // App state is persisted before the config save; a failed config save is only logged and
        // the response is still returned.
        ConfigAPI.getInstance().putAppState(context, appState);

        if (!enrollmentConfig.save(this.context))
        {
            logger.critical("Failed to save EnrollmentConfig after unregistering device");
        }

        logger.exit("createUnregisterResponse", resp);
        return buildResponse(enrollmentConfig);
    }

    /**
     * Wraps any result, including null, with the current app and device state, so every successful
     * response reports both alongside its document.
     */
    private MAMServicesResponse buildResponse(Object result)
    {
        MAMServicesResponse response = new MAMServicesResponse(result);
        response.setAppState(appState);
        response.setDeviceState(state.deviceState);
        return response;
    }

    /**
     * Sets the pattern the request methods share: without a callback the fetch runs on the calling
     * thread and its exceptions reach the caller; with one, the work goes to asyncExecutor, null
     * is returned at once, and the callback later receives either the response or a response
     * wrapping the exception.
     */
    @Override
    public MAMServicesResponse getServerInfoDoc(final String deviceId, MAMServicesCallback callback)
    {
        if (callback == null)
        {
            return fetchServerInfoDoc(deviceId);
        }

        logger.enter("getServerInfoDoc async");
        asyncExecutor.submit(() -> fetchServerInfoAsync(deviceId, callback));
        logger.exit("getServerInfoDoc async");
        return null;
    }

    @Override
    public MAMServicesResponse getEndpointsDoc(final String deviceId, MAMServicesCallback callback) throws MAMServicesException
    {
        if (callback == null)
        {
            return fetchEndpointsDoc(deviceId);
        }

        logger.enter("getEndpointsDoc async");
        asyncExecutor.submit(() -> fetchEndpointsAsync(callback, deviceId));
        logger.exit("getEndpointsDoc async");
        return null;
    }

    @Override
    public MAMServicesResponse getAccountsDoc(final String deviceId, MAMServicesCallback callback)
    {
        if (callback == null)
        {
            return fetchAccountsDoc(deviceId);
        }

        logger.enter("getAccountsDoc async");
        asyncExecutor.submit(() -> fetchAccountsAsync(callback, deviceId));
        logger.exit("getAccountsDoc async");
        return null;
    }

    @Override
    public MAMServicesResponse getWorkspaceAccountsDoc(final String deviceId, MAMServicesCallback callback)
    {
        if (callback == null)
        {
            return fetchWorkspaceAccountsDoc(deviceId);
        }

        logger.enter("getWorkspaceAccountsDoc async");
        asyncExecutor.submit(() -> fetchWorkspaceAccountsAsync(callback, deviceId));
        logger.exit("getWorkspaceAccountsDoc async");
        return null;
    }

    @Override
    public MAMServicesResponse getDiscoveryDoc(final String deviceId, MAMServicesCallback callback) throws MAMServicesException
    {
        if (callback == null)
        {
            return fetchDiscoveryDoc(deviceId);
        }

        logger.enter("getDiscoveryDoc async");
        asyncExecutor.submit(() -> fetchDiscoveryAsync(callback, deviceId));
        logger.exit("getDiscoveryDoc async");
        return null;
    }

    /**
     * The blocking path fetches directly on the caller's thread; the async path goes through the
     * pending-request map, so concurrent async callers with the same deviceId share one fetch.
     * deviceToken is only logged.
     */
    @Override
    public MAMServicesResponse getResourcesDoc(String deviceId, String deviceToken, MAMServicesCallback callback)
            throws MAMServicesException
    {
        if (callback == null)
        {
            return fetchResourcesDoc(deviceId);
        }

        logger.enter("getResourcesDoc async", deviceToken);
        asyncExecutor.submit(() -> fetchResourcesAsync(callback, deviceId));
        logger.exit("getResourcesDoc async");
        return null;
    }

    @Override
    public MAMServicesResponse getPoliciesDoc(final String deviceId, String deviceToken, String appId, MAMServicesCallback callback)
            throws MAMServicesException
    {
        if (null == callback)
        {
            return fetchPoliciesDoc(deviceId, deviceToken, appId);
        }

        logger.enter("getPoliciesDoc async", deviceToken, appId);
        asyncExecutor.submit(() -> fetchPoliciesAsync(callback, deviceId, deviceToken, appId));
        logger.exit("getPoliciesDoc async");
        return null;

    }

    /**
     * Unlike the other request methods, the blocking path here does not call the network directly:
     * unenrollBlocking calls back into this method with its own callback and waits on it.
     */
    @Override
    public MAMServicesResponse unenroll(Context ctx, String deviceId, String appId,
            MAMServicesCallback callback)
            throws MAMServicesException
    {
        if (callback == null)
        {
            return unenrollBlocking(ctx, deviceId, appId);
        }
        else
        {
            asyncExecutor.submit(() -> unenrollAsync(deviceId, ctx, callback));
            return null;
        }
    }

    /**
     * Blocks the calling thread with no timeout until the async deregistration reports completion,
     * then returns the response stored in lastResponse; it shares that field with enrollBlocking.
     */
    private MAMServicesResponse unenrollBlocking(Context ctx, String deviceId, String appId)
    {
        logger.enter("unenroll");

        ConditionVariable done = new ConditionVariable();
        unenroll(ctx, deviceId, appId, new MAMServicesCallback()
        {
            @Override
            public void onProgressUpdate(EnrollmentProgress status)
            {
            }

            @Override
            public void onComplete(MAMServicesResponse response)
            {
                lastResponse = response;
                done.open();
            }
        });

        done.block();

        logger.exit("unenroll", lastResponse);
        return lastResponse;
    }

    /**
     * Deregisters and, only on success, saves the service state. A MAMServicesException is turned
     * into an error response so the callback is invoked exactly once and enrollBlocking or
     * unenrollBlocking are released.
     */
    private void unenrollAsync(String appId, Context ctx, MAMServicesCallback callback)
    {
        logger.enter("unenroll async");
        MAMServicesResponse response;

        try
        {
            response = sendDeviceDeregistration(appId, enrollmentConfig.getDeviceId());
            state.save(ctx);
        }
        catch (final MAMServicesException ex)
        {
            response = new MAMServicesResponse(ex);
        }

        callback.onComplete(response);
        logger.exit("unenroll async");
    }

    @Override
    public MAMServicesResponse registerDevice(final String deviceId, String appId, MAMServicesCallback callback)
            throws MAMServicesException
    {
        if (callback == null)
        {
            return sendDeviceRegistration(deviceId, appId);
        }

        logger.enter("registerDevice async", appId);
        asyncExecutor.submit(() -> registerDeviceAsync(callback, deviceId, appId));
        logger.exit("registerDevice async");
        return null;
    }

    @Override
    public MAMServicesResponse unregisterDevice(final String deviceId, String appId, MAMServicesCallback callback)
            throws MAMServicesException
    {
        if (callback == null)
        {
            return sendDeviceDeregistration(deviceId, appId);
        }

        logger.enter("unregisterDevice async", appId);
        asyncExecutor.submit(() -> unregisterDeviceAsync(callback, deviceId, appId));
        logger.exit("unregisterDevice async");
        return null;
    }

    @Override
    public MAMServicesResponse getDeviceCheck(String deviceId, String deviceToken, String appId, MAMServicesCallback callback)
            throws MAMServicesException
    {
        if (callback == null)
        {
            return fetchDeviceCheck(deviceId, deviceToken, appId);
        }

        logger.enter("getDeviceCheck async", appId);
        asyncExecutor.submit(() -> fetchDeviceCheckAsync(callback, deviceId, deviceToken, appId));
        logger.exit("getDeviceCheck async");
        return null;
    }

    @Override
    public MAMServicesResponse getSTATicket(String deviceId, String deviceToken, String appId, MAMServicesCallback callback)
            throws MAMServicesException
    {
        if (callback == null)
        {
            return fetchSTATicket(deviceId, deviceToken, appId);
        }

        logger.enter("getSTATicket async");
        asyncExecutor.submit(() -> fetchSTATicketAsync(callback, deviceId, deviceToken, appId));
        logger.exit("getSTATicket async");
        return null;
    }

    @Override
    public MAMServicesResponse getSharefileToken(String deviceId, String appId,
            MAMServicesCallback callback) throws MAMServicesException
    {
        if (callback == null)
        {
            return fetchSharefileToken(deviceId, appId);
        }

        logger.enter("getSharefileToken async");
        asyncExecutor.submit(() -> fetchSharefileTokenAsync(callback, deviceId, appId));
        logger.exit("getSharefileToken");
        return null;
    }

    @Override
    public MAMServicesResponse getSharefileConnector(String deviceId, String shareFileDeviceId, String appId,
            MAMServicesCallback callback) throws MAMServicesException
    {
        if (callback == null)
        {
            return fetchSharefileConnector(deviceId, shareFileDeviceId, appId);
        }

        logger.enter("getSharefileConnector async");
        asyncExecutor.submit(() -> fetchSharefileConnectorAsync(callback, deviceId, shareFileDeviceId, appId));
        logger.exit("getSharefileConnector async");
        return null;
    }

    /**
     * As with unenroll, the blocking path waits on the async enrollment rather than running a
     * separate direct path.
     */
    @Override
    public MAMServicesResponse enroll(Context ctx, String deviceId, String deviceToken,
            MAMServicesCallback callback)
            throws MAMServicesException
    {
        if (callback == null)
        {
            return enrollBlocking(ctx, deviceId, deviceToken);
        }
        else
        {
            asyncExecutor.submit(() -> enrollAsync(deviceId, ctx, deviceToken, callback));

            return null;
        }
    }

    /**
     * The async path hands every MAMServicesException to the callback without logging, including
     * auth challenges.
     */
    @Override
    public MAMServicesResponse authenticateToOnPremNetscaler(final String deviceId, String deviceToken,
            MAMServicesCallback callback)
    {
        if (callback == null)
        {
            return sendOnPremAuthRequest(deviceId, deviceToken);
        }

        asyncExecutor.submit(() -> authenticateOnPremAsync(deviceId, deviceToken, callback));
        return null;
    }

    /**
     * Blocks with no timeout until the enrollment task invokes this callback's onComplete; nothing
     * else opens the ConditionVariable.
     */
    private MAMServicesResponse enrollBlocking(Context ctx, String deviceId, String deviceToken)
    {
        logger.enter("enroll");

        ConditionVariable done = new ConditionVariable();
        enroll(ctx, deviceId, deviceToken, new MAMServicesCallback()
        {
            @Override
            public void onProgressUpdate(EnrollmentProgress status)
            {
            }

            @Override
            public void onComplete(MAMServicesResponse response)
            {
                lastResponse = response;
                done.open();
            }
        });

        done.block();

        logger.exit("enroll", lastResponse);
        return lastResponse;
    }

    /**
     * Packs the arguments into an EnrollmentRequest and starts an EnrollmentTask bound to this
     * service; the callback travels in the request, and completion is reported from inside the
     * task.
     */
    private void enrollAsync(String deviceId, Context ctx, String deviceToken, MAMServicesCallback callback)
    {
        logger.enter("enroll async");
        EnrollmentTask task = new EnrollmentTask(this);
        EnrollmentRequest params = new EnrollmentRequest();
        params.username = deviceId;
        params.context = ctx;
        params.deviceToken = deviceToken;
        params.callback = callback;

        task.execute(new EnrollmentRequest[] { params });

        logger.exit("enroll async");
    }

    /**
     * Requests the discovery document at the URL built in initializeServer; the argument is sent
     * as the request's secondary token.
     */
    private MAMServicesResponse fetchDiscoveryDoc(String appId)
    {
        logger.enter("getDiscoveryDoc");

        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(state.discoveryUrl)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(appId)
                .accept("application/vnd.citrix.discovery+xml")
                .build();
        Response response = genericService.execute(this, networkServicesClient, request);
        MAMServicesResponse discoResponse = createDiscoveryDoc(request, response);
        logger.exit("getDiscoveryDoc", discoResponse);
        return discoResponse;
    }

    /**
     * Fetches the accounts doc from the accounts URL.
     */
    private MAMServicesResponse fetchAccountsDoc(String appInfo)
    {
        logger.enter("getAccountsDoc");

        // Uses the accounts URL built in initializeServer.
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(state.accountsUrl)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(appInfo)
                .build();
        Response response = genericService.execute(this, networkServicesClient, request);
        MAMServicesResponse accountsResponse = createAccountsDoc(request, response);
        logger.exit("getAccountsDoc", accountsResponse);
        return accountsResponse;
    }

    /**
     * Fetches the workspace accounts doc from the workspace accounts URL.
     */
    private MAMServicesResponse fetchWorkspaceAccountsDoc(String appInfo)
    {
        logger.enter("getWorkspaceAccountsDoc");

        // state.workspaceAccountsUrl is null until createServerInfoDoc has run.
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(state.workspaceAccountsUrl)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(appInfo)
                .build();
        Response response = genericService.execute(this, networkServicesClient, request);
        MAMServicesResponse accountsResponse = createWorkspaceAccountsDoc(request, response);
        logger.exit("getWorkspaceAccountsDoc", accountsResponse);
        return accountsResponse;
    }

    /**
     * Uses the endpoint-services URL that createDiscoveryDoc stores, so discovery must have run
     * first.
     */
    private MAMServicesResponse fetchEndpointsDoc(String appInfo)
    {
        logger.enter("getEndpointsDoc");

        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(enrollmentConfig.getEndPointServicesUrl())
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(appInfo)
                .accept("application/vnd.citrix.endpoints+xml")
                .build();
        Response response = genericService.execute(this, networkServicesClient, request);
        MAMServicesResponse endpointsResponse = createEndpointsDoc(request, response);
        logger.exit("getEndpointsDoc", endpointsResponse);
        return endpointsResponse;
    }

    /**
     * Sends no auth domain, since createServerInfoDoc is the step that sets it.
     */
    private MAMServicesResponse fetchServerInfoDoc(String appInfo)
    {
        logger.enter("getServerInfoDoc");

        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(state.serverInfoUrl)
                .userAgent(state.userAgent)
                .secondaryToken(appInfo)
                .build();
        Response response = genericService.execute(this, networkServicesClient, request);
        MAMServicesResponse serverInfoResponse = createServerInfoDoc(request, response);
        logger.exit("getServerInfoDoc", serverInfoResponse);
        return serverInfoResponse;
    }

    /**
     * Fetches the resource list through the resource endpoint service, lets createResourcesDoc
     * store it and match this app, then pushes the list to SecureStorageProvider; a failed push is
     * only logged. Runs on the caller's thread when blocking and on requestExecutor through
     * PendingRequest when async.
     */
    private MAMServicesResponse fetchResourcesDoc(String appInfo)
            throws MAMServicesException
    {
        logger.enter("getResourcesDoc");

        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(appInfo)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .build();
        Response response = listResourcesEndpoint
                .execute(this, networkServicesClient, request);
        MAMServicesResponse resourcesResponse = createResourcesDoc(request, response);
        if (resourcesResponse.getResourcesDoc() != null)
        {
            if (!SecureStorageProvider
                    .pushResourceList(context, resourcesResponse.getResourcesDoc().resources))
            {
                logger.critical("Failed to push ResourceList to SecureStorage Provider");
            }
        }
        logger.exit("getResourcesDoc", resourcesResponse);
        return resourcesResponse;
    }

    /**
     * Resolves the app resource id first, which can throw before any network call. A non-null
     * deviceToken argument is sent as the request's device id; otherwise the config's device id is
     * used.
     */
    private MAMServicesResponse fetchPoliciesDoc(String deviceId, String deviceToken, String appId)
    {
        logger.enter("getPoliciesDoc", deviceToken, appId);

        String resourceId = resolveAppResourceId(appId);
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(deviceId)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceId(deviceToken == null ? enrollmentConfig.getDeviceId() : deviceToken)
                .appId(resourceId)
                .build();
        Response response = policyEndpoint.execute(this, networkServicesClient, request);
        MAMServicesResponse policiesResponse = createPoliciesDoc(request, response);
        logger.exit("getPoliciesDoc", deviceToken, resourceId, policiesResponse);
        return policiesResponse;
    }

    /**
     * Only MAMServicesException is converted into an error response for the callback;
     * auth-challenge exceptions are passed on without an error log. The other async wrappers below
     * follow the same pattern.
     */
    private void fetchDiscoveryAsync(MAMServicesCallback callback, String deviceId)
    {
        try
        {
            logger.exit("getDiscoveryDoc async: complete");
            callback.onComplete(fetchDiscoveryDoc(deviceId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown getting Discovery", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    private void fetchEndpointsAsync(MAMServicesCallback callback, String deviceId)
    {
        try
        {
            logger.exit("getEndpointsDoc async: complete");
            callback.onComplete(fetchEndpointsDoc(deviceId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown getting Endpoints", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    private void fetchAccountsAsync(MAMServicesCallback callback, String deviceId)
    {
        try
        {
            logger.exit("getAccountsDoc async: complete");
            callback.onComplete(fetchAccountsDoc(deviceId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown getting Accounts", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    private void fetchWorkspaceAccountsAsync(MAMServicesCallback callback, String deviceId)
    {
        try
        {
            logger.exit("getWorkspaceAccountsDoc async: complete");
            callback.onComplete(fetchWorkspaceAccountsDoc(deviceId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown getting Workspace Accounts", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    /**
     * Needs no try block: PendingRequest turns every exception into a response. The asyncExecutor
     * thread blocks until the shared fetch finishes. Example: two calls with token "X" while one
     * fetch is running both receive the same response object.
     */
    private void fetchResourcesAsync(MAMServicesCallback callback, String deviceId)
    {
        callback.onComplete(awaitPendingRequest(deviceId));
    }

    private void fetchPoliciesAsync(MAMServicesCallback callback, String deviceId, String deviceToken,
            String appId)
    {
        try
        {
            logger.exit("getPoliciesDoc async: complete");
            callback.onComplete(fetchPoliciesDoc(deviceId, deviceToken, appId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown getting Policies", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    /**
     * Same handling as the other wrappers, but the callback is invoked from a single place after
     * the try block.
     */
    private void fetchServerInfoAsync(String deviceId, MAMServicesCallback callback)
    {
        MAMServicesResponse response;
        try
        {
            logger.exit("getServerInfoDoc async: complete");
            response = fetchServerInfoDoc(deviceId);
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown from getServerInfoDoc", ex);
            }
            response = new MAMServicesResponse(ex);
        }
        callback.onComplete(response);
    }

    private void fetchDeviceCheckAsync(MAMServicesCallback callback, String deviceId,
            String deviceToken, String appId)
    {
        try
        {
            callback.onComplete(fetchDeviceCheck(deviceId, deviceToken, appId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.critical("MAMServicesException thrown getting DeviceCheck", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    private void fetchSTATicketAsync(MAMServicesCallback callback, String deviceId,
            String deviceToken, String appId)
    {
        try
        {
            callback.onComplete(fetchSTATicket(deviceId, deviceToken, appId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown getting STATicket", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    private void fetchSharefileTokenAsync(MAMServicesCallback callback, String deviceId,
            String deviceToken)
    {
        try
        {
            callback.onComplete(fetchSharefileToken(deviceId, deviceToken));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown getting SharefileToken", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    private void fetchSharefileConnectorAsync(MAMServicesCallback callback, String deviceId,
            String deviceToken, String appId)
    {
        try
        {
            callback.onComplete(fetchSharefileConnector(deviceId, deviceToken, appId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown getting SharefileConnector", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    /**
     * Resolves the app resource id first; a null deviceToken falls back to the config's device
     * token. The request is a POST with a text/xml content type.
     */
    private MAMServicesResponse fetchSTATicket(String deviceId, String deviceToken, String appId)
    {
        logger.enter("getSTATicket");

        String resourceId = resolveAppResourceId(appId);
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(deviceId)
                .requestType(NetworkServicesRequest.RequestType.POST)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceToken(deviceToken == null ? enrollmentConfig.getDeviceToken() : deviceToken)
                .appId(resourceId)
                .contentType("text/xml")
                .build();
        Response response = staTicketEndpoint.execute(this, networkServicesClient, request);
        MAMServicesResponse staResponse = createSTATicket(request, response);

        logger.exit("getSTATicket", deviceToken, resourceId, staResponse);
        return staResponse;
    }

    /**
     * The second argument is sent as the request's sharefileDeviceId, while the device id always
     * comes from enrollmentConfig; unlike the connector request, no app resource id is resolved.
     */
    private MAMServicesResponse fetchSharefileToken(String deviceId, String deviceToken)
    {
        logger.enter("getSharefileToken");
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(deviceId)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceId(enrollmentConfig.getDeviceId())
                .sharefileDeviceId(deviceToken)
                .build();
        Response response = shareFileTokenEndpoint.execute(this, networkServicesClient,
                request);
        MAMServicesResponse shareFileResponse = createSharefileTokenDoc(request, response);
        logger.exit("getSharefileToken", shareFileResponse);
        return shareFileResponse;
    }

    /**
     * Resolves the app resource id; a null deviceToken falls back to the config's device id.
     */
    private MAMServicesResponse fetchSharefileConnector(String deviceId, String deviceToken, String appId)
    {
        logger.enter("getSharefileConnector");
        String resourceId = resolveAppResourceId(appId);
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(deviceId)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceId(deviceToken == null ? enrollmentConfig.getDeviceId() : deviceToken)
                .appId(resourceId)
                .build();
        Response response = shareFileConnectorEndpoint.execute(this, networkServicesClient,
                request);
        MAMServicesResponse shareFileResponse = createSharefileConnectorDoc(request, response);
        logger.exit("getSharefileConnector", deviceToken, resourceId, shareFileResponse);
        return shareFileResponse;
    }

    /**
     * Posts to the registration URL taken from the accounts document. A non-null appId argument is
     * sent as the device token instead of the config's, and createRegisteredDeviceDoc then stores
     * whichever token was sent.
     */
    private MAMServicesResponse sendDeviceRegistration(String deviceId, String appId)
    {
        logger.enter("registerDevice", appId);
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .requestType(NetworkServicesRequest.RequestType.POST)
                .contentType("UTF-8")
                .url(enrollmentConfig.getDeviceRegistrationUrl())
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(deviceId)
                .deviceToken(appId == null ? enrollmentConfig.getDeviceToken() : appId)
                .accept("application/vnd.citrix.deviceproperties+xml")
                .build();
        Response response = deviceService.execute(this, networkServicesClient, request);
        MAMServicesResponse registrationResponse = createRegisteredDeviceDoc(request, response);
        logger.exit("registerDevice", registrationResponse);
        return registrationResponse;
    }

    /**
     * A non-null appId argument is sent as the device id, and a null deviceToken falls back to the
     * config's device token; a successful reply updates the last device-check time.
     */
    private MAMServicesResponse fetchDeviceCheck(String deviceId, String deviceToken, String appId)
    {
        logger.enter("getDeviceCheck", appId);

        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(deviceId)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceId(appId == null ? enrollmentConfig.getDeviceId() : appId)
                .deviceToken(deviceToken == null ? enrollmentConfig.getDeviceToken() : deviceToken)
                .build();
        Response response = deviceCheckEndpoint.execute(this, networkServicesClient, request);
        MAMServicesResponse driResponse = createDeviceCheckResponse(request, response);
        logger.exit("getDeviceCheck", appId, driResponse);
        return driResponse;
    }

    /**
     * GET to the deregistration URL taken from the accounts document; a null deviceToken argument
     * falls back to the config's device id, and a successful reply clears the enrollment in
     * createUnregisterResponse.
     */
    private MAMServicesResponse sendDeviceDeregistration(String deviceId, String deviceToken)
    {
        logger.enter("unregisterDevice", deviceToken);
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .requestType(NetworkServicesRequest.RequestType.GET)
                .accept("*/*")
                .url(enrollmentConfig.getDeviceDeregistrationUrl())
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(deviceId)
                .deviceId(deviceToken == null ? enrollmentConfig.getDeviceId() : deviceToken)
                .build();
        Response response = deviceService.executeBase(this, networkServicesClient, request);
        MAMServicesResponse driResponse = createUnregisterResponse(request, response);
        logger.exit("unregisterDevice", driResponse);
        return driResponse;
    }

    /**
     * Posts a JSON body naming the gateway to the on-prem authentication URL. String.valueOf turns
     * a null deviceToken into the text "null", which is then sent as a quoted string rather than
     * as JSON null.
     */
    private MAMServicesResponse sendOnPremAuthRequest(String deviceId, String deviceToken)
    {
        logger.enter("authenticateToOnPremNetscaler");
        // the gateway URL is quoted and escaped so that it cannot alter the JSON structure
        String requestBody = "{\"gatewayUrl\":" + JSONObject.quote(String.valueOf(deviceToken)) + "}";
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .requestType(NetworkServicesRequest.RequestType.POST)
                .url(this.buildOnPremAuthUrl())
                .userAgent(state.userAgent)
                .secondaryToken(deviceId)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .requestBody(RequestBody.create(MediaType.parse("application/json"), requestBody))
                .build();

        Response response = genericService.execute(this, networkServicesClient, request);
        MAMServicesResponse authResponse = createAAACCookieDoc(request, response);
        logger.exit("authenticateToOnPremNetscaler", authResponse);
        return authResponse;
    }

    /**
     * Every MAMServicesException, auth challenge included, becomes an error response without
     * logging, so the callback is always invoked once.
     */
    private void authenticateOnPremAsync(String deviceId, String deviceToken, MAMServicesCallback callback)
    {
        logger.enter("authenticateToOnPremNetscaler async");
        MAMServicesResponse response;
        try
        {
            response = sendOnPremAuthRequest(deviceId, deviceToken);
        }
        catch (final MAMServicesException ex)
        {
            response = new MAMServicesResponse(ex);
        }

        callback.onComplete(response);
        logger.exit("authenticateToOnPremNetscaler async");
    }

    private void registerDeviceAsync(MAMServicesCallback callback, String deviceId, String appId)
    {
        try
        {
            callback.onComplete(sendDeviceRegistration(deviceId, appId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.error("MAMServicesException thrown registering device", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    private void unregisterDeviceAsync(MAMServicesCallback callback, String deviceId, String appId)
    {
        try
        {
            callback.onComplete(sendDeviceDeregistration(deviceId, appId));
        }
        catch (final MAMServicesException ex)
        {
            if (!ex.isAuthChallengeException())
            {
                logger.critical("MAMServicesException thrown unregistering device", ex);
            }
            callback.onComplete(new MAMServicesResponse(ex));
        }
    }

    /**
     * Returns the live AppState object that handleResponse and the create methods mutate.
     */
    @Override
    public AppState getAppState()
    {
        return appState;
    }

    @Override
    public DeviceState getDeviceState()
    {
        return state.deviceState;
    }

    @Override
    public long getLastDeviceCheckTime()
    {
        return state.lastDeviceCheckTime;
    }

    /**
     * Joins the in-flight fetch for this token, or starts one, then waits with no timeout until
     * PendingRequest.run has stored its response.
     */
    private MAMServicesResponse awaitPendingRequest(String appInfo)
    {
        PendingRequest request = submitPendingRequest(appInfo);
        request.done.block();

        return request.response;
    }

    /**
     * Lookup, insert and submit happen under the same lock, so two callers with the same token
     * cannot both start a fetch. Because run removes the entry before signalling, a caller that
     * arrives after removal starts a new fetch. A null token is a valid key in HashMap.
     */
    private PendingRequest submitPendingRequest(String appInfo)
    {
        PendingRequest request;
        synchronized (lock)
        {
            request = pendingRequests.get(appInfo);
            if (request == null)
            {
                request = new PendingRequest(appInfo);
                pendingRequests.put(appInfo, request);
                requestExecutor.submit(request);
            }
        }

        return request;
    }

    /**
     * Removing the entry under the same lock keeps the map consistent with submitPendingRequest.
     */
    private void removePendingRequest(PendingRequest request)
    {
        synchronized (lock)
        {
            pendingRequests.remove(request.token);
        }
    }

    /**
     * Delegates to the service state, so logging the instance prints the server FQDN, URLs and
     * device state held there.
     */
    @NonNull
    @Override
    public String toString()
    {
        return state.toString();
    }

    @Override
    public NetworkServicesClient getNetworkServicesClient()
    {
        return networkServicesClient;
    }

    /**
     * Later requests use the new client; setOkHttpClient below always acts on whichever client is
     * current at the time of the call.
     */
    @Override
    public void setNetworkServicesClient(NetworkServicesClient networkClient)
    {
        networkServicesClient = networkClient;
    }

    /**
     * Sets the OkHttpClient used by the network services client.
     */
    @Override
    public void setOkHttpClient(OkHttpClient okHttpClient)
    {
        logger.debug1("setOkHttpClient");
        networkServicesClient.setOkHttpClient(okHttpClient);
    }

    /**
     * Returns the OkHttpClient used by the network services client.
     */
    @Override
    public OkHttpClient getOkHttpClient()
    {
        return networkServicesClient.getOkHttpClient();
    }

    /**
     * Looks the name up in enrollmentConfig's endpoint map, which createEndpointsDoc fills; an
     * unknown name, for instance before endpoints were fetched, throws with
     * StatusErrorServiceUnavailable.
     */
    @Override
    public URL getServiceEndpointURL(String name) throws MAMServicesException
    {
        logger.enter("getServiceEndpointURL", name);
        URL url = (URL) this.enrollmentConfig.getEndpoints().get(name);
        if (url == null)
        {
            logger.error("Endpoint " + name + " does not exist in DiscoveryDoc");
            throw new MAMServicesException(AsyncTaskStatus.StatusErrorServiceUnavailable);
        }
        else
        {
            logger.exit("getServiceEndpointURL", name, url);
            return url;
        }
    }

    @Override
    public String getServerFQDN()
    {
        return state.serverFQDN;
    }

    @Override
    public EnrollmentConfig getEnrollmentConfig()
    {
        return enrollmentConfig;
    }

    @Override
    public String getUserAgent()
    {
        return state.userAgent;
    }

    @Override
    public void setUserAgent(String ua)
    {
        state.userAgent = ua;
    }

    /**
     * Saves only the service state; enrollment config and app state are persisted elsewhere.
     */
    @Override
    public boolean pushState(Context ctx)
    {
        return state.save(ctx);
    }

    /**
     * Replaces the whole in-memory state with the saved one, dropping unsaved changes, and reports
     * true only when saved state existed. From the saved config it takes only the resources, and
     * only if they are strictly newer. Example: stored acquired 5000 against current 3000 adopts
     * the list and refreshes policies; equal times change nothing.
     */
    @Override
    public boolean syncState(Context ctx)
    {
        boolean updated = false;

        MamServicesState newState = MamServicesState.load(ctx);
        if (newState != null)
        {
            state = newState;
            updated = true;
        }

        EnrollmentConfig newConfig = EnrollmentConfig.load(ctx);
        if (newConfig != null)
        {
            // take over the stored resources only if they are newer than the current ones
            if (newConfig.getResourcesAcquiredTime() > enrollmentConfig.getResourcesAcquiredTime())
            {
                enrollmentConfig.setResources(newConfig.getResources());
                enrollmentConfig.setResourcesAcquiredTime(newConfig.getResourcesAcquiredTime());
                updateResources(enrollmentConfig.getResources(), enrollmentConfig.getResourcesAcquiredTime());
            }
        }

        logger.exit("syncState", newState);
        return updated;
    }

    /**
     * Logs the SDK version.
     */
    public static void logSdkVersion()
    {
        logger.info("MAMServicesSDK Version: release: Release_25.4.0: 2");
    }

    /**
     * One shared resource-list fetch for a token; every waiter blocks on done and then reads
     * response.
     */
    class PendingRequest implements Runnable
    {
        String token;
        MAMServicesResponse response = null;
        ConditionVariable done = new ConditionVariable();

        public PendingRequest(String appInfo)
        {
            this.token = appInfo;
        }

        /**
         * Turns every exception into an error response, then removes itself from the map before
         * opening done, so response is assigned before any waiter wakes and later callers start a
         * new fetch.
         */
        @Override
        public void run()
        {
            try
            {
                response = fetchResourcesDoc(token);
            }
            catch (MAMServicesException mse)
            {
                response = new MAMServicesResponse(mse);
            }
            catch (Exception ex)
            {
                response = new MAMServicesResponse(new MAMServicesException(ex));
            }

            removePendingRequest(this);
            done.open();
        }
    }

    /**
     * Accepts null. A failure to close is logged at debug level and swallowed, so it never
     * replaces the result or the exception of the surrounding method.
     */
    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException exp)
            {
                logger.debug1("Exception thrown closing stream", exp);
            }
        }
    }

    @Override
    public boolean waitForAsyncAvailability(final long timeoutMillis)
    {
        return true;
    }
}
