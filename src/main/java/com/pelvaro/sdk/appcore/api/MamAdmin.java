/*
 * Runs a single process-wide manager that picks one IMamClient, keeps the persisted MamState and
 * AppState, and holds policies, resources, client properties and the app lock flag up to date.
 * getInstance loads saved arguments, state and app state, chooses the client, then publishes the
 * starting values as analytics and CoreSdk events. After that it either runs a poll at once (app
 * locked) or schedules one. Each poll syncs the client, re-evaluates the lock, refreshes feature
 * flags if they have expired, and for MAM_SERVICES refreshes whichever of resources, policies or
 * properties has expired first; then it schedules the next poll. Public request methods delegate
 * to the client and wrap the caller's callback, so local state and the lock are updated before
 * results are dispatched.
 */
package com.pelvaro.sdk.appcore.api;

import android.app.Activity;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.appcore.client.MamServicesClient;
import com.pelvaro.sdk.appcore.dispatch.CallbackDispatcher;
import com.pelvaro.sdk.appcore.dispatch.ProfileDetector;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.unmanaged.UnmanagedMamClient;
import com.pelvaro.sdk.appcore.mdx.SecureHubMamClient;
import com.pelvaro.sdk.appcore.model.GatewayConfiguration;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.tunnel.IntuneMamClient;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.config.internal.LoggingParams;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.featureflag.api.FeatureFlagAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageProvider;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Meant to be reached through getInstance, which fills args, state, appState, mamClient and
 * policies; the constructor alone leaves these null, and most methods dereference them.
 */
class MamAdmin {

    private static final Logger LOG = Logger.getLogger("MamAdmin");
    /**
     * Assigned only inside getInstance and never cleared here; onPollExpired reads it statically,
     * so that path needs getInstance to have assigned it.
     */
    private static MamAdmin instance;
    /**
     * Guards AuthSDK.initialize so it runs once per process; loadMamClient and discoverMamClient
     * both check it before creating a client.
     */
    private static boolean initialized = false;
    /**
     * Has one thread, so poll runs never overlap each other; each run schedules the next one-shot
     * run rather than using a fixed rate.
     */
    private final ScheduledExecutorService pollExecutor = Executors.newScheduledThreadPool(1);
    private Context appContext;
    private MamSdkArgs args;
    private AppState appState;
    /**
     * Cached results of the last expiry checks. updateAppLockState reads them, the are*Expired
     * methods write them, and successful refreshes clear them.
     */
    private boolean resourcesExpired;
    private boolean policiesExpired;
    /**
     * When true, runPollTask and schedulePoll return early, which ends the chain of self-scheduled
     * polls.
     */
    private boolean discarded = false;
    /**
     * Set by loadAppState when no AppState was stored yet; getInstance uses it to choose the
     * MamFtu event over MamLaunch.
     */
    private boolean firstRun = false;
    IMamClient mamClient;
    /**
     * Used by onPolicyEvent to pick out the policy URIs it reacts to; anything unmatched returns
     * NO_MATCH and is ignored.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    MamState state;
    /**
     * In-memory policies. They are loaded from ConfigAPI at startup and replaced by the refresh
     * callbacks. Expiry checks and the logging setup read this copy.
     */
    protected Policies policies;

    /**
     * Registers for CoreSdk events before getInstance has loaded policies or state, so
     * onPolicyEvent works with whatever the policies field holds when an event arrives.
     */
    public MamAdmin(Context appContext) {
        this.appContext = appContext;
        uriMatcher.addURI("policies", "*/*", 1);
        CoreSdk.startEventCallback((uri, bundle) -> MamAdmin.this.onPolicyEvent(uri, bundle));
    }

    /**
     * Static bridge used by getInstance to run the poll on the executor when the app starts
     * locked; it relies on instance being assigned already.
     */
    private static void onPollExpired(Context appContext) {
        MamAdmin.instance.runPollTask(appContext);
    }

    /**
     * When nothing is stored, a default MamState is created and saved straight away, so later
     * loads find persisted state instead of creating another default.
     */
    private static MamState loadMamState(Context appContext) {
        MamState result = MamState.load(appContext);
        if (result == null) {
            result = new MamState();
            result.save(appContext);
        }
        LOG.exit("loadMamState", result);
        return result;
    }

    private IMamClient getMamClient() {
        return this.mamClient;
    }

    /**
     * Returns an empty map rather than null, so the initial "policies" event always carries a map.
     */
    private Map<String, String> getPoliciesMap() {
        Policies currentPolicies = this.policies;
        if (currentPolicies != null) {
            return currentPolicies.getPoliciesHashMap();
        } else {
            return new HashMap<String, String>();
        }
    }

    /**
     * Built from the copy returned by getResources, with one entry per resource in list order,
     * each being that resource's "MamPackageID" property.
     */
    private List<String> getResourcePackageIds() {
        List<String> myResourceIds = new ArrayList<String>();
        for (Resource resource : this.getResources()) {
            myResourceIds.add(resource.properties.get("MamPackageID"));
        }
        return myResourceIds;
    }

    public String getUserName(Context context) {
        return this.getMamClient().getUserName(context);
    }

    public GatewayConfiguration getGatewayConfiguration() {
        if (this.args != null) {
            return this.args.gatewayConfiguration;
        }
        return null;
    }

    public MamState.MAMClientType getClientType() {
        return this.getMamClient().getClientType();
    }

    public Policies getPolicies() {
        return this.policies;
    }

    /**
     * Returns a copy, so callers cannot change state.resourceList; state must already be loaded.
     */
    public List<Resource> getResources() {
        return new ArrayList<>(state.resourceList);
    }

    /**
     * Arguments passed with a non-empty CEM config win and are saved for later launches. A null
     * argument or an empty config falls back to the last saved arguments instead.
     */
    private static MamSdkArgs loadMamSdkArgs(Context appContext, MamSdkArgs sdkArgs) {
        if (sdkArgs != null && !sdkArgs.isCEMConfigEmpty()) {
            sdkArgs.save(appContext);
        } else {
            sdkArgs = MamSdkArgs.load(appContext);
        }
        LOG.exit("loadMamSdkArgs", sdkArgs);
        return sdkArgs;
    }

    /**
     * Static and synchronized, so concurrent callers wait. The flag is set before
     * AuthSDK.initialize runs, so later calls skip initialization even if that call throws.
     */
    protected static synchronized void initialize(Context appContext) {
        if (!initialized) {
            LOG.enter("initialize");
            initialized = true;
            AuthSDK.initialize((appContext));
            LOG.exit("initialize");
        }
    }

    /**
     * Schedules a single run 3 minutes out; runPollTask calls this from its finally block, so runs
     * repeat about every 3 minutes plus each run's own duration.
     */
    private void schedulePoll(Context context) {
        if (discarded) {
            LOG.info("Poll task: Not scheduling discarded instance");
            return;
        }
        pollExecutor.schedule(() -> MamAdmin.this.pollOnSchedule(context), 3, TimeUnit.MINUTES);
    }

    public Bundle getTranslatedUrl(Context context, String origUrl, boolean includeCertInUrl, boolean basicAuthUrl) {
        return getMamClient().getTranslatedUrl(context, origUrl, includeCertInUrl, basicAuthUrl);
    }

    /**
     * Wraps the caller's callback. On success, new policies (when present) replace the field and
     * are persisted through ConfigAPI, and the expired flag is cleared; a response without
     * policies keeps the current ones. In both outcomes the lock state is recomputed before the
     * caller's callback is dispatched.
     */
    public void refreshPolicies(Context context, Handler handler, MamSdkCallback callback) {
        MamSdkCallback myinternalCallback = new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                if (results.policies != null) {
                    policies = results.policies;
                    ConfigAPI.getInstance().putPolicies(context, policies);
                }
                policiesExpired = false;
                updateAppLockState();
                CallbackDispatcher.dispatch(handler, callback, results);
            }

            @Override
            public void onFailure(MamSdkResults results) {
                // Called for its side effect of rewriting policiesExpired, so a failed refresh
                // locks only if the policies already held are missing or expired.
                arePoliciesExpired();
                updateAppLockState();
                CallbackDispatcher.dispatch(handler, callback, results);
            }
        };
        getMamClient().refreshPolicies(context, myinternalCallback);
    }

    /**
     * One permit, so at most one resources refresh is in flight at a time.
     */
    private Semaphore resourcesRefreshSemaphore = new Semaphore(1);

    public void refreshResources(Context context, Handler handler, MamSdkCallback callback) {
        // tryAcquire does not block: a call made while a refresh is running returns at once, and
        // its callback is never invoked.
        if (resourcesRefreshSemaphore.tryAcquire()) {
            MamSdkCallback myinternalCallback = new MamSdkCallback() {
                @Override
                public void onSuccess(MamSdkResults results) {
                    // The permit is released first in both branches, so a new refresh can start
                    // even while this callback is still updating state.
                    resourcesRefreshSemaphore.release();
                    resourcesExpired = false;


                    // Assigned without the null check used in refreshPolicies, so the response's
                    // policies replace the in-memory copy as given; policiesExpired is cleared
                    // along with resourcesExpired.
                    policies = results.policies;
                    policiesExpired = false;

                    //Update resources
                    state.resourceList = results.resources.resources;
                    state.resourcesListTimestamp = System.currentTimeMillis();
                    state.save(context);
                    // The list goes to secure storage only after state.save has persisted it with
                    // its new timestamp.
                    SecureStorageProvider.pushResourceList(context, state.resourceList);
                    updateAppLockState();
                    CallbackDispatcher.dispatch(handler, callback, results);
                }

                @Override
                public void onFailure(MamSdkResults results) {
                    resourcesRefreshSemaphore.release();
                    areResourcesExpired();
                    updateAppLockState();
                    CallbackDispatcher.dispatch(handler, callback, results);
                }
            };
            getMamClient().refreshResources(context, myinternalCallback);
        }
    }

    /**
     * Gives an empty string rather than null when no CEM server is recorded in state.
     */
    public String getCemServerFQDN() {
        String serverFQDN = state.cemServerFQDN;
        return (serverFQDN == null) ? "" : serverFQDN;
    }

    /**
     * Returns a copy, so callers cannot alter state.clientProperties.
     */
    public Map<String, String> getClientProperties() {
        return new HashMap<String, String>(state.clientProperties);
    }


    /**
     * Exceptions from syncing, flag refresh or expiry checks are logged, and the finally block
     * reschedules, so one failed run does not stop polling. The discarded check sits before the
     * try, so a discarded instance does not reschedule.
     */
    void runPollTask(Context context) {
        if (discarded) {
            LOG.info("Poll task: expiring in discarded instance");
            return;
        }

        try {
            // get the latest state
            LOG.detail("Poll task: syncing state");
            // A failed sync is only logged; the run goes on to evaluate the lock with whatever
            // state the client holds.
            boolean synchronizedState = mamClient.syncState(context);
            if (!synchronizedState) {
                LOG.warning("Poll task: failed to sync state");
            }
            // Recomputes the lock from the expired flags left by earlier checks and from appState,
            // before this run's expiry checks update those flags.
            updateAppLockState();

            if (FeatureFlagAPI.isExpired(context)) {
                // refreshes the flags and publishes them to listeners
                refreshFeatures(context);
            }

            // if CEM then check/refresh values
            if (mamClient.getClientType() == MamState.MAMClientType.MAM_SERVICES) {

                // At most one refresh starts per run, in the order resources, then policies, then
                // properties. For example, when resources and policies have both expired, only
                // resources refresh now. arePoliciesExpired is not even called, so policiesExpired
                // keeps its old value until a later run reaches it.
                if (areResourcesExpired()) {
                    LOG.warning("Poll task: Resources have expired... launching refresh task");
                    refreshResourcesAndNotify(context);

                    // In case of CEM Enrollment, resources will contain policies
                } else if (arePoliciesExpired()) {
                    LOG.warning("Poll task: Policies have expired... launching refresh task");
                    refreshPoliciesAndNotify(context);
                } else if (arePropertiesExpired()) {
                    LOG.warning("Poll task: Properties have expired... launching refresh task");
                    refreshClientPropertiesAndNotify(context);
                }
            }

        } catch (Exception e) {
            LOG.error("Poll task: Failed with exception: " + e.getMessage(), e);
        } finally {
            schedulePoll(context);
        }
    }

    /**
     * Sends the client's identity bundle, the client type name and the detected profile type name
     * with the flag request. The "features" event then lists the flag names FeatureFlagAPI holds
     * once refreshFeatureFlags returns.
     */
    public void refreshFeatures(Context context) {
        // identity of the mam client used for the feature flag request
        Bundle mamIdentity = getMamClient().getFeatureFlagsIdentityBundle(context);

        // request refreshed flags
        FeatureFlagAPI.refreshFeatureFlags(context, mamIdentity, getClientType().name(), ProfileDetector.detectProfile(context).getProfileType().name());

        // notify listeners
        CoreSdk.notifyEvent("features", getFeatureFlagNames(context));
    }

    /**
     * Used by the poll with a null handler. By the time this onSuccess runs, refreshPolicies has
     * already stored and persisted the policies; this layer adds the log line, the analytics event
     * and the "policies" notification with the full map.
     */
    void refreshPoliciesAndNotify(Context context) {
        refreshPolicies(context, null, new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                if (results.policies != null) {
                    policies = results.policies;
                    LOG.info("Successfully refreshed " + policies.getPoliciesHashMap().size() + " policies");
                    Bundle params = new Bundle();
                    params.putString("MamRefresh", "policies");
                    AnalyticsHelper.logEvent("MAM", "MamRefresh", params);
                    CoreSdk.notifyEvent("policies", results.policies.getPoliciesHashMap());
                }
            }

            @Override
            public void onFailure(MamSdkResults results) {
                LOG.warning("Policy refresh failed");
            }
        });
    }

    /**
     * The inner wrapper in refreshClientProperties has already copied the results into
     * state.clientProperties and saved them. This success branch then swaps in the results map
     * itself, restamps, saves again and sends the "properties" event.
     */
    void refreshClientPropertiesAndNotify(Context context) {
        refreshClientProperties(context, null, new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                if (results.properties != null) {
                    state.clientProperties = results.properties;
                    state.clientPropertiesTimestamp = System.currentTimeMillis();
                    LOG.info("Successfully refreshed " + results.properties.size() + " clientProperties");
                    state.save(context);
                    Bundle params = new Bundle();
                    params.putString("MamRefresh", "clientProperties");
                    AnalyticsHelper.logEvent("MAM", "MamRefresh", params);
                    CoreSdk.notifyEvent("properties", results.properties);
                }
            }

            @Override
            public void onFailure(MamSdkResults results) {
                LOG.warning("ClientProperties refresh failed");
            }
        });
    }

    /**
     * Runs after the refreshResources wrapper has stored the list, saved state and pushed it to
     * secure storage. This layer repeats the store and save, then sends "resources" with package
     * IDs only, not full resource objects.
     */
    void refreshResourcesAndNotify(Context context) {
        refreshResources(context, null, new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                if (results.policies != null) {
                    policies = results.policies;
                    LOG.info("Successfully refreshed " + policies.getPoliciesHashMap().size() + " policies");
                }
                if (results.resources != null) {
                    state.resourceList = results.resources.resources;
                    state.resourcesListTimestamp = System.currentTimeMillis();
                    LOG.info("Successfully refreshed " + results.resources.resources.size() + " resources");
                    state.save(context);
                    Bundle params = new Bundle();
                    params.putString("MamRefresh", "resources");
                    AnalyticsHelper.logEvent("MAM", "MamRefresh", params);
                    CoreSdk.notifyEvent("resources", getResourcePackageIds());
                }
            }

            @Override
            public void onFailure(MamSdkResults results) {
                LOG.warning("Failed to refresh resources...");
            }
        });
    }

    /**
     * The boolean result of the client's sync is dropped here; runPollTask is the path that checks
     * it.
     */
    public void syncState(Context context) {
        getMamClient().syncState(context);
    }

    /**
     * Reads the ticket held in appState, which refreshStaTicket replaces and persists after each
     * attempt.
     */
    public String getStaTicket() {
        return appState.getStaTicket();
    }

    /**
     * The client type stored in state decides which client to load. UNKNOWN, or any unlisted
     * value, triggers discovery, which also records the chosen type on state in memory.
     */
    private static IMamClient loadMamClient(Context appContext, MamAdmin instance, MamSdkArgs parsedSdkArgs) {

        IMamClient mamClient = null;

        // AuthSDK is initialized before any client is created or discovered.
        if (!initialized) {
            LOG.warning("MamSdk not initialized, invoking init with default null arg");
            initialize(appContext);
        }

        // Load the MAM Client as indicated in the stored state
        switch (instance.state.mamClientType) {
            case SECURE_HUB:
                LOG.enter("loadMamClient(SecureHub)");
                mamClient = SecureHubMamClient.getInstance(appContext);
                break;

            case INTUNE:
                LOG.enter("loadMamClient(Intune)");
                mamClient = IntuneMamClient.getInstance();
                break;

            case MAM_SERVICES:
                LOG.enter("loadMamClient(MamServices)");
                mamClient = MamServicesClient.getInstance(appContext, instance.state, parsedSdkArgs);
                break;

            case UNKNOWN:
            default:
                // MamClientType could be unknown, discover
                mamClient = discoverMamClient(appContext, instance, parsedSdkArgs);
                break;
        }

        // A null client ends startup with MamSdkException, which propagates out of getInstance to
        // its caller.
        if (mamClient == null) {
            LOG.critical("Failed to discover a usable MAM Client");
            throw new MamSdkException("Failed to discover a usable MAM Client");
        }

        LOG.exit("loadMamClient");
        return mamClient;
    }


    /**
     * Expiry counts only while the client is managing. For example, managing with null policies
     * gives true, while not managing gives false whatever the policies hold. The result is also
     * stored in policiesExpired for updateAppLockState.
     */
    private boolean arePoliciesExpired() {
        boolean expired = isManaging() && (policies == null || policies.hasExpired());
        policiesExpired = expired;
        return expired;
    }

    /**
     * Policies decide whether the resource list's timestamp is too old; with null policies
     * resources never count as expired. The result is also stored in resourcesExpired.
     */
    private boolean areResourcesExpired() {
        boolean expired = (policies != null && policies.hasResourceExpired(state.resourcesListTimestamp));
        resourcesExpired = expired;
        return expired;
    }

    private void pollOnSchedule(Context context) {
        runPollTask(context);
    }

    /**
     * Both arguments are passed straight to the current client, which builds the returned Bundle.
     */
    public Bundle getCert(Context context, boolean includeRootHierarchy) {
        return getMamClient().getCert(context, includeRootHierarchy);
    }

    /**
     * On success the properties map is cleared and refilled in place. The timestamp and save
     * happen even when the response has no properties, which marks them fresh without changing
     * them.
     */
    public void refreshClientProperties(Context context, Handler handler, MamSdkCallback callback) {
        MamSdkCallback myinternalCallback = new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                if (results.properties != null) {
                    state.clientProperties.clear();
                    state.clientProperties.putAll(results.properties);
                }
                state.clientPropertiesTimestamp = System.currentTimeMillis();
                state.save(context);
                CallbackDispatcher.dispatch(handler, callback, results);
            }

            @Override
            public void onFailure(MamSdkResults results) {
                // Back-date the timestamp by the resource expiration minus one day
                Policies policies = ConfigAPI.getInstance().getPolicies(context);
                if (policies != null) {
                    long delta = policies.getPolicyValueAsLong("ResourceExpiration") - TimeUnit.DAYS.toMillis(1);
                    state.clientPropertiesTimestamp = System.currentTimeMillis() - delta;
                }
                CallbackDispatcher.dispatch(handler, callback, results);
            }
        };
        getMamClient().refreshClientProperties(context, myinternalCallback);
    }

    /**
     * Unlike the other wrappers, this one posts to the handler directly, so handler must be
     * non-null for the caller's callback to run.
     */
    public void unenroll(Context appContext, Handler handler, MamSdkCallback callback) {
        LOG.enter("unenroll");
        MamSdkCallback internalCallback = new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                LOG.info("Unenroll success!");
                // A fresh MamState replaces the old one and is saved, dropping resources,
                // properties, timestamps, the client type and the lock flag.
                state = new MamState();
                state.save(appContext);
                handler.post(() -> notifySuccess(callback, results));
            }

            @Override
            public void onFailure(MamSdkResults results) {
                LOG.warning("Unenroll failed");
                handler.post(() -> notifyFailure(callback, results));
            }
        };

        getMamClient().unenroll(appContext, handler, internalCallback);
        LOG.exit("unenroll");
    }

    /**
     * Read-only check: it stores no flag, so expired properties trigger a refresh but never feed
     * the lock decision.
     */
    private boolean arePropertiesExpired() {
        if (state != null) {
            if (policies != null && policies.hasResourceExpired(state.clientPropertiesTimestamp)) {
                return true;
            }
        }
        return false;
    }

    private static void notifyFailure(MamSdkCallback callback, MamSdkResults results) {
        callback.onFailure(results);
    }

    private static void notifySuccess(MamSdkCallback callback, MamSdkResults results) {
        callback.onSuccess(results);
    }

    public Bundle revokeCert(Context appContext, boolean flag, String identifier) {

        return getMamClient().revokeCert(appContext, flag, identifier);
    }

    /**
     * Returns a new list holding the current flag keys, so callers can change it without touching
     * FeatureFlagAPI.
     */
    public List<String> getFeatureFlagNames(Context appContext) {
        Set<String> flagNames = FeatureFlagAPI.getFeatureFlags(appContext).keySet();
        return new ArrayList<>(flagNames);
    }

    /**
     * On success the new ticket is stored and persisted. On failure the stored ticket is
     * overwritten with an empty string and persisted, so the old ticket is not kept.
     */
    public void refreshStaTicket(Context appContext, Handler handler, MamSdkCallback callback) {
        MamSdkCallback internalCallback = new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {

                appState.setStaTicket(results.staTicket);
                ConfigAPI.getInstance().putAppState(appContext, appState);
                CallbackDispatcher.dispatch(handler, callback, results);

            }

            @Override
            public void onFailure(MamSdkResults results) {

                appState.setStaTicket("");
                ConfigAPI.getInstance().putAppState(appContext, appState);
                CallbackDispatcher.dispatch(handler, callback, results);
            }
        };
        getMamClient().refreshSTATicket(appContext, internalCallback);
    }

    /**
     * Lazy, synchronized singleton: after the first call the arguments are ignored and the same
     * instance is returned. The order matters: state must be loaded before loadMamClient reads and
     * may set its client type, and policies must be read before the logging setup applies them.
     */
    protected synchronized static MamAdmin getInstance(Context appContext, MamSdkArgs mamSdkArgs) {

        if (instance == null) {

            LOG.enter("getInstance");

            // Create the MamAdmin singleton instance
            instance = new MamAdmin(appContext);
            instance.args = loadMamSdkArgs(appContext, mamSdkArgs);
            instance.state = loadMamState(appContext);
            instance.appState =  loadAppState(appContext, instance);

            // Load the MAM client to use
            instance.mamClient = loadMamClient(appContext, instance, mamSdkArgs);

            instance.policies = ConfigAPI.getInstance().getPolicies(appContext);
            instance.applyLoggingPolicies(instance.policies);
            // A zero timestamp means properties were never stored. They are seeded from the
            // client, and the timestamp is set and saved only if at least one property arrived; an
            // empty result leaves it at zero, so seeding is tried again on the next launch.
            if (instance.state.clientPropertiesTimestamp == 0) {
                instance.state.clientProperties.putAll(instance.mamClient.getClientProperties());
                if (instance.state.clientProperties.size() > 0) {
                    instance.state.clientPropertiesTimestamp = System.currentTimeMillis();
                    instance.state.save(appContext);
                }
            }

            // Log the initial state
            boolean mamEnrolled = instance.isMamEnrolled();
            boolean managed = instance.isManaging();
            boolean appLocked = instance.isAppLocked();
            LOG.info("MAM initial state: server=" + instance.state.cemServerFQDN +
                     ", enrolled=" + mamEnrolled +
                     ", published=" + managed +
                     ", locked=" + appLocked);

            // Broadcast initial state as analytics events
            String event = instance.firstRun ? "MamFtu" : "MamLaunch";
            Bundle params = new Bundle();
            params.putString("MamEnrolled", Boolean.toString(mamEnrolled));
            params.putString("IsPublishedApp", Boolean.toString(managed));
            params.putString("IsLocked", Boolean.toString(appLocked));
            AnalyticsHelper.logEvent("MAM", event, params);
            // Broadcasts the current values at startup, so listeners get policies, resource
            // package IDs and properties before any refresh completes.
            CoreSdk.notifyEvent("policies", instance.getPoliciesMap());
            CoreSdk.notifyEvent("resources", instance.getResourcePackageIds());
            CoreSdk.notifyEvent("properties", instance.getClientProperties());
            // Feature flags are initialized before their names are read for the "features" event.
            FeatureFlagAPI.initialize(appContext);
            CoreSdk.notifyEvent("features", instance.getFeatureFlagNames(appContext));

            // If the app is locked run the poll task now, otherwise check the lock state and schedule the poll.
            if (appLocked) {
                LOG.info("App is locked. Calling onPollExpired()");
                instance.pollExecutor.execute(() -> onPollExpired(appContext));
            } else {
                //Check if app lock state has changed to unlock event.
                instance.updateAppLockState();
                // Start up polling for MAM updates
                instance.schedulePoll(appContext);
            }

            LOG.exit("getInstance");
        }

        return instance;
    }

    /**
     * Synchronized on the instance, because poll runs and client callbacks may call it from
     * different threads. It locks when either expired flag is set or the app state is DISABLED or
     * NOT_FOUND, and unlocks otherwise.
     */
    private synchronized void updateAppLockState() {

        LOG.debug1("Check App Locked: resourcesExpired = " + resourcesExpired + ", policiesExpired = " + policiesExpired);

        //If resources/policies are expired check the app state again before lock/unlock the application.
        boolean lockApp = (resourcesExpired || policiesExpired);
        if (!lockApp) {
            if (appState != null) {
                AppState.ApplicationState appCurrentState = appState.getApplicationState();
                //Check app state.
                lockApp = (appCurrentState == AppState.ApplicationState.DISABLED
                        || appCurrentState == AppState.ApplicationState.NOT_FOUND);
            }
        }
        if (lockApp) {
            LOG.debug1("Calling onAppLocked event");
            lockApp();
        } else {
            LOG.debug1("Calling onAppUnlocked event");
            unlockApp();
        }

    }

    /**
     * Tries clients in fixed order: the CEM client when a server FQDN is given, then SecureHub,
     * then Intune, then an unmanaged client. The unmanaged fallback records UNKNOWN, so the next
     * launch runs discovery again instead of loading a stored type.
     */
    private static IMamClient discoverMamClient(Context appContext, MamAdmin instance, MamSdkArgs parsedSdkArgs) {
        LOG.enter("discoverMamClient", (parsedSdkArgs == null)? "null" : parsedSdkArgs.toString());
        IMamClient mamClient = null;

        // Use CEM if configuration server is specified in parsedSdkArgs
        if (parsedSdkArgs != null && parsedSdkArgs.cemServerFQDN != null && parsedSdkArgs.cemServerFQDN.length() > 0) {
            if (!initialized) {
                LOG.warning("MamSdk not initialized, invoking init");
                initialize(appContext);
            }
            LOG.debug1("discoverMamClient: using CEM MAM Client, CEM server = " + parsedSdkArgs.cemServerFQDN);
            mamClient = MamServicesClient.getInstance(appContext, instance.state, parsedSdkArgs);
            instance.state.mamClientType = MamState.MAMClientType.MAM_SERVICES;
        } else {
            // If SecureHub is a possibility then it will be used as our MAM Client
            mamClient = SecureHubMamClient.loadFromSecureHub(appContext);
            if (mamClient != null) {
                LOG.debug1("discoverMamClient: Using SecureHub as MAM Client");
                instance.state.mamClientType = MamState.MAMClientType.SECURE_HUB;
            } else {
                // If SecureHub is not available, try Intune
                LOG.debug1("discoverMamClient: Did not use SecureHub, trying Intune as MAM Client");
                mamClient = IntuneMamClient.createClient(appContext, instance.state, parsedSdkArgs);
                if (mamClient != null) {
                    LOG.debug1("discoverMamClient: Using Intune as MAM Client");
                    instance.state.mamClientType = MamState.MAMClientType.INTUNE;
                } else {
                    LOG.critical("No usable MAM Client found, running unmanaged");
                    mamClient = new UnmanagedMamClient(appContext);
                    instance.state.mamClientType = MamState.MAMClientType.UNKNOWN;
                }
            }
        }
        LOG.exit("discoverMamClient");
        return mamClient;
    }

    /**
     * Whatever the outcome of authentication, the lock state is recomputed before the caller's
     * callback is dispatched.
     */
    public void authenticateToGateway(Context context, Handler handler, MamSdkCallback callback) {

        MamSdkCallback internalCallback = new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                LOG.debug1("Authenticate to Gateway is successful!");
                updateAppLockState();
                CallbackDispatcher.dispatch(handler, callback, results);

            }

            @Override
            public void onFailure(MamSdkResults results) {
                LOG.error("Authenticate to Gateway is failed!");
                updateAppLockState();
                CallbackDispatcher.dispatch(handler, callback, results);

            }
        };
        getMamClient().authenticateToGateway(context, internalCallback);
    }

    /**
     * A missing AppState is replaced by a default, which is persisted and marks this launch as the
     * first run.
     */
    private static AppState loadAppState(Context appContext, MamAdmin instance) {
        AppState result = ConfigAPI.getInstance().getAppState(appContext);
        if (result == null) {
            result = new AppState();
            ConfigAPI.getInstance().putAppState(appContext, result);
            instance.firstRun = true;
        }
        LOG.exit("loadAppState", result);
        return result;
    }

    public String filterAuthEvent(String authEvent) {
        return mamClient.authEventFilter(authEvent);
    }

    public List<String> getAgFqdnList(Context context) {
        return getMamClient().getAGFQDNList(context);
    }

    /**
     * The handler is wrapped in a Messenger, so the client answers by sending messages to that
     * handler.
     */
    public void login(Context appContext, Handler handler) {
        getMamClient().login(appContext, new Messenger(handler));
    }

    /**
     * Reports the persisted flag from the last lock or unlock call; it does not recompute the
     * lock.
     */
    public boolean isAppLocked() {
        LOG.debug10("MamState: " + state + " PoliciesExpired: " + policiesExpired);
        return (state != null && state.isAppLocked);
    }

    /**
     * args must be non-null because the stored device token is sent with the enrollment request.
     */
    public void enroll(Context appContext, Handler handler, final MamSdkCallback callback) {
        LOG.enter("enroll");
        getMamClient().enroll(appContext, handler, args.deviceToken, new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                LOG.info("enroll: success, " + results.enrollmentConfig);

                // A failed save of the enrollment config is only logged; state is still updated
                // and the caller still gets success.
                if (!results.enrollmentConfig.save(appContext)) {
                    LOG.critical("Failed to save EnrollmentConfig after enrollment!");
                }

                state.resourceList = results.enrollmentConfig.getResources();
                state.resourcesListTimestamp = System.currentTimeMillis();
                // Unlike the refresh paths, enrollment merges properties into the existing map
                // with putAll instead of replacing them.
                state.clientProperties.putAll(results.enrollmentConfig.getClientProperties());
                state.clientPropertiesTimestamp = System.currentTimeMillis();
                if (!state.save(appContext)) {
                    LOG.warning("Failed to save MAM State");
                }
                CallbackDispatcher.dispatch(handler, callback, results);
            }

            @Override
            public void onFailure(MamSdkResults results) {
                LOG.warning("enroll: failure, " + results);
                CallbackDispatcher.dispatch(handler, callback, results);
            }
        });
        LOG.exit("enroll");
    }

    /**
     * Only URIs that match the pattern act. Logging is re-applied from the in-memory policies
     * field, not from the event bundle, and the event is then handed to MdxWorx.
     */
    private void onPolicyEvent(Uri uri, Bundle params) {
        if (uriMatcher.match(uri) == 1) {
            applyLoggingPolicies(policies);
            MdxWorx.translatePolicyEvent(uri, params);
        }
    }

    protected synchronized static void setAuthClientDependency(
            IAMLClientDependency iamlClientDependency) {
        AuthSDK.setIAMLClientDependency(iamlClientDependency);
    }

    /**
     * LoggingParams takes its values from the policies, then pushes level, targets, maximum file
     * size and maximum file count to CtxLog.
     */
    private void applyLoggingPolicies(Policies policies) {
        LoggingParams params = LoggingParams.getInstance(appContext);
        params.updateFromPolicies(policies);
        CtxLog.setLevel(params.getLevel());
        CtxLog.setTargets(params.getMode());
        CtxLog.setMaxFileSize(params.getMaxFileSize());
        CtxLog.setMaxFileCount(params.getMaxFiles());
    }

    /**
     * Gives the same value as isManaging, read from the client field directly, and logs it.
     */
    public boolean isMamEnrolled() {
        boolean mamEnrolled = mamClient.isManaging();
        LOG.exit("isMAMEnrolled", mamEnrolled);
        return mamEnrolled;
    }

    public boolean startSTATicketActivity(Activity activity, int loginCode) {
        return getMamClient().startSTATicketActivityForResult(activity, loginCode);
    }

    /**
     * Synchronized, so concurrent callers do not refresh at the same time. A cached configuration
     * is reused unless it is null, past its expiration or has an invalid cookie. If the refresh
     * throws, tc keeps the loaded value, which is then saved and returned as is.
     */
    public synchronized TunnelConfiguration getTunnelConfiguration() {

        LOG.exit("getTunnelConfiguration");
        TunnelConfiguration tc = getMamClient().loadTunnelConfiguration(appContext);

        // If tunnel configuration is null or expired, try to refresh it.
        if (tc == null || (tc.getExpiration() < System.currentTimeMillis() || !tc.isValidCookie())) {
            LOG.info("TunnelConfiguration null or expired, refreshing...");
            try {
                tc = getMamClient().refreshTunnelConfiguration(appContext);
            } catch (MamSdkException e) {
                LOG.warning("Failed to refresh TunnelConfiguration");
            }

            if (tc != null) {
                // Example: a refreshed config with expiration 0 at now = 1,000,000 ms gets
                // 1,000,000 + 259,200,000 = 260,200,000, which is three days ahead.
                if (tc.getExpiration() == 0) {
                    // If the expiry time is 0, then set a default expiry timeout of 3 days
                    long defaultExpiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3);
                    tc.setExpiration(defaultExpiry);
                }

                // Save the refreshed tunnel configuration
                getMamClient().saveTunnelConfiguration(appContext, tc);
            } else {
                LOG.warning("Failed to get TunnelConfiguration");
            }
        }

        LOG.exit("getTunnelConfiguration", tc);
        return tc;
    }

    /**
     * Acts only on a change from unlocked to locked: it sets and saves the flag, logs analytics
     * and sends "AppLocked", so repeated calls send nothing. With null state the event is sent on
     * every call.
     */
    private void lockApp() {
        if (state == null) {
            LOG.debug1("Failed to retrieve App Locked State");
            AuthSDK.sendEvent("AppLocked");
        }
        else if (!state.isAppLocked) {
            state.isAppLocked = true;
            if (!state.save(appContext)) {
                LOG.warning("Failed to save App Locked State");
            }

            Bundle params = new Bundle();
            params.putString("IsLocked", "true");
            AnalyticsHelper.logEvent("MAM", "MamStateChange", params);

            LOG.debug1("Send App Locked event");
            AuthSDK.sendEvent("AppLocked");
        }
    }

    /**
     * Mirror of lockApp: only a change from locked to unlocked saves, logs analytics and sends
     * "AppUnlocked"; null state sends the event on every call.
     */
    private void unlockApp() {
        if (state == null) {
            LOG.debug1("Failed to retrieve App Unlocked State");
            AuthSDK.sendEvent("AppUnlocked");
        }
        else if (state.isAppLocked) {
            state.isAppLocked = false;
            if (!state.save(appContext)) {
                LOG.warning("Failed to save App Unlocked State");
            }

            Bundle params = new Bundle();
            params.putString("IsLocked", "false");
            AnalyticsHelper.logEvent("MAM", "MamStateChange", params);

            LOG.debug1("Send App Unlocked event");
            AuthSDK.sendEvent("AppUnlocked");
        }
    }

    public boolean isManaging() {
        return getMamClient().isManaging();
    }

    /**
     * Returns the user name from the loaded arguments, or null when there are none.
     */
    public String getArgsUserName() {
        if (this.args != null) {
            return this.args.userName;
        }
        return null;
    }
}
