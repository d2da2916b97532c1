/*
 * Builds and dispatches the Intent that starts an HDX session activity, from raw ICA text, a
 * connection lease, a store resource or a long command line. Most entry points look up the store,
 * fill the Intent with store, timing, ICA and settings extras, and funnel into finishLaunch.
 * finishLaunch refuses anti-key-logging ICA files that the feature flag does not allow, then hands
 * off to dispatchLaunch. dispatchLaunch chooses between a side-by-side hosted start through the
 * LaunchPolicy and a plain activity start, and falls back to the plain start when the hosted start
 * reports failure. One shared instance holds the sessionEnabled switch that launchResource
 * consults.
 */
package app.hdx.launch;

import app.analytics.AnalyticsTracker;
import app.factory.ServiceFactory2;
import resources.ResourceIds;
import flags.FeatureFlags;
import selvevio.SelveVioConfig;
import com.pelvaro.hdx.client.shield.LeaseLaunchInfo;
import launcher.ActivityLauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;

import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper;
import com.pelvaro.client.Receiver.presenters.BrowserPresenter;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.PreferencesStorage;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.ui.activities.StoreWebActivity;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettings;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettingsKt;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.module.vd.euem.EuemUtils;
import com.pelvaro.client.sessionmanager.sessionManagerService.SessionManagerServiceClient;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.launcherActivity.HDXRVALauncherActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the launcher and its own LaunchPolicy, so internal dispatch passes this as the
 * policy.
 */
public class HdxLauncher implements SessionLauncher, LaunchPolicy {
    /**
     * The instance is created when this holder class is first initialized, which happens on the
     * first getInstance call; JVM class initialization yields a single instance even under
     * concurrent first calls.
     */
    private abstract static class InstanceHolder {
        static final HdxLauncher instance = new HdxLauncher();
    }

    // Intent keys and constants used when starting sessions
    private final String icaFileKey = "IntentKeyIcaFile";
    private final String serviceDetectedKey = "ScServiceDetected";
    private final String certTrustedKey = "IsCertificateTrusted";
    private final String screenCaptureKey = "DisabledScreenCapture";
    private final String clientKey = "ClientKey";
    private final String storeIdKey = "StoreId";
    /**
     * startTimeKey holds the caller's start time and ifdcdKey the milliseconds elapsed since it,
     * both written by putStartTimes.
     */
    private final String startTimeKey = "StartSCCD";
    private final String ifdcdKey = "IFDCD";
    private final String srIdKey = "IntentKeySrId";
    private final String casEnabledKey = "isCasEnabledStore";
    private final String icaMimeType = "application/x-ica";
    private final String longCommandLineKey = "LongCommandLine";
    private final String resourceTypeKey = "IcaResourceType";
    private final String autoLaunchKey = "AutoICALaunch";
    private final String multiWindowKey = "isMultiWindow";
    private final String resourceIdKey = "ResourceId";

    /**
     * Target activity for the session Intents built here, read through getLauncherClass.
     */
    private final Class launcherClass = HDXRVALauncherActivity.class;

    /**
     * Only launchResource reads this, and only while CalraNia is enabled; setSessionEnabled
     * changes it on the shared instance.
     */
    boolean sessionEnabled = true; // If false, resource launches stop while inspect connection is enabled

    private HdxLauncher() {
    }

    /**
     * Static singleton access.
     */
    public static HdxLauncher getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Base Intent for launchWithStartTime and launchResource: it targets the launcher activity and
     * records the start and elapsed times; launchSession sets the flags later.
     */
    private Intent buildIntent(Activity context, String storeid, long startTime) {
        Intent startSession = new Intent(context.getApplicationContext(), getLauncherClass());
        putStartTimes(startSession, startTime);
        return startSession;
    }

    /**
     * Starts the Intent immediately through ActivityLauncher; launchFromIca uses it as its
     * plain-start action.
     */
    private static void launchIntent(Activity ctx, Intent startSession) {
        ActivityLauncher.launch(ctx, startSession);
    }

    /**
     * Plain-start action that finishLaunch hands to dispatchLaunch. It runs only when dispatch
     * skips the hosted multi-window start or that start fails.
     */
    private static void launchIntentLater(final Activity ctx, final Intent startSession) {
        ActivityLauncher.launch(ctx, startSession);
    }

    @Override
    public boolean isMultiWindowMode(Activity activity, Configuration configuration) {
        if (!PlatformUtils.isSemDesktopMode(configuration))
            return false;
        return activity instanceof SessionHost;
    }

    @Override
    public int launchFromIca(Activity startActivity, String ica, String clientKey) {
        // ICA files that request anti-key-logging are refused unless the flag is on for this
        // client key; the user sees a notice and -1 is returned.
        if(AndroidUtil.isKeyLoggingEnabled(ica)
                && !FeatureFlags.getInstance().isEnabledFor(ResourceIds.resIdLb, clientKey)) {
            // Anti-Key-Logging Not supported
            AndroidUtil.showAntiKeyLoggingUnsupported(startActivity);
            return -1;
        }

        final PreferencesStorage store = new PreferencesStorage(startActivity);
        // The stored client name goes into the [WFClient] section before the Intent is built, so
        // the extra carries the changed text.
        ica = injectClientName(ica, store);

        Configuration configuration = startActivity.getResources().getConfiguration();
        boolean multiWindow = isMultiWindowMode(startActivity, configuration);
        final Intent startSession = createLaunchIntent(startActivity, ica, clientKey, multiWindow);
        startSession.putExtra(icaFileKey, ica);
        startSession.putExtra(this.clientKey, clientKey);
        startSession.putExtra(autoLaunchKey, true);
        startSession.putExtra("CalraNiaFFStatus", CalraNiaHelper.isCalraNiaEnabled());
        putNonUiSettings(startSession);

        final Runnable launch = () -> launchIntent(startActivity, startSession);

        // In multi-window mode, dispatchLaunch rechecks the mode and takes the hosted route as an
        // APPLICATION launch; otherwise the activity starts at once.
        if (multiWindow)
            dispatchLaunch(this,startActivity, configuration, startSession, Resource.ResourceType.APPLICATION, launch, clientKey);
        else
            launch.run();

        // 0 means the launch was handed off, not that the session connected.
        return 0;
    }

    @Override
    public int launchWithLease(Activity context, String cmdLine, String storeId, LeaseLaunchInfo lease, Resource.ResourceType type) {
        IStoreRepository.UserStoreInput store = ServiceFactory2.createStoreRepository().findStore(storeId);
        if (store == null) {
            AppLogger.info("HDXEngine", "launchSession - null storeWrapper object");
            return -1;
        }
        Intent startSession = new Intent(context.getApplicationContext(), getLauncherClass());
        // CLEAR_TOP reuses an existing launcher activity in the task instead of stacking a new
        // one.
        startSession.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startSession.putExtra(this.clientKey, store.getStore().getAddress());
        startSession.putExtra(screenCaptureKey, store.getStore().isSecure());
        try {
            putLeaseInfo(startSession, lease);
        } catch (JSONException e) {
            AppLogger.info("HDXEngine", "JSONException when generate lease info.");
            return -1;
        }
        return finishLaunch(context, store, startSession, storeId, type, cmdLine);
    }

    /**
     * Builds the timed base Intent and leaves store lookup, flags and extras to launchSession.
     */
    @Override
    public int launchWithStartTime(Activity context, String ica, String storeid,
                                   Resource.ResourceType type, long startTime) {

        return launchSession(context, ica, storeid, type, buildIntent(context, storeid, startTime));
    }

    /**
     * Returns 0 without launching when CalraNia is enabled and sessions are disabled. Returns -1
     * when the resource has no access link, which serves as the ICA text.
     */
    @Override
    public int launchResource(Activity context, Resource resource, String storeid,
                              Resource.ResourceType type, long startTime) {
        if(CalraNiaHelper.isCalraNiaEnabled()
                && !sessionEnabled) {
            AppLogger.verbose("HDXEngine", "Not proceeding with session launch as User Cancelled the session launch");
            return 0;
        }
        String ica = resource.getAccessLink();
        if (ica == null) {
            AppLogger.warn("HDXEngine", "ica file empty for Resource:" + resource.toString());
            return -1;
        }

        AnalyticsTracker.getInstance().trackEvent("Source_of_Session_launch", "Source_of_Session_Launch", "Workspace_App_Source");

        String resourceid = resource.getId();
        final Intent startSession = buildIntent(context, storeid, startTime);
        startSession.putExtra("ResourceId", resourceid);
        startSession.putExtra(storeIdKey, storeid);
        // When the launch comes from the store web view, the browser presenter's resource id is
        // also passed under the resId key.
        if(context instanceof StoreWebActivity) {
            startSession.putExtra(resIdKey, ((BrowserPresenter)((StoreWebActivity)context).getMainView()).resourceId);
        }

        return launchSession(context, ica, storeid, type, startSession);
    }

    /**
     * Starts the session through the session manager service with the host's failure and success
     * callbacks; startHostedActivity uses the boolean result to decide whether to fall back to the
     * plain start.
     */
    @Override
    public boolean startMultiWindowSession(SessionHost ctx, Context appContext, String icaFile, boolean isDiscreteWin, Runnable action) {
        return SessionManagerServiceClient.launchSession(appContext, icaFile, isDiscreteWin, action, ctx.getFailureAction(), ctx.getSuccessAction());
    }

    /**
     * Like launchWithLease, but stamps start times, carries the long command line as an extra and
     * passes the ICA text to finishLaunch.
     */
    @Override
    public int launchWithCommandLine(Activity context, String ica, String storeid ,String command, Resource.ResourceType type, long startTime) {
        IStoreRepository.UserStoreInput store = ServiceFactory2.createStoreRepository().findStore(storeid);
        if (store == null) {
            AppLogger.info("HDXEngine", "launchSession - null storeWrapper object, not launching session");
            return -1;
        }

        final Intent startSession = new Intent(context.getApplicationContext(), getLauncherClass());
        startSession.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startSession.putExtra(clientKey, store.getStore().getAddress());
        putStartTimes(startSession, startTime);
        startSession.putExtra(screenCaptureKey, store.getStore().isSecure());
        startSession.putExtra(longCommandLineKey, command);
        return finishLaunch(context, store, startSession, storeid, type, ica);
    }

    Class getLauncherClass() { return launcherClass; }

    /**
     * Multi-window adds NEW_TASK, LAUNCH_ADJACENT and MULTIPLE_TASK so the session opens in a
     * separate task beside the current one, and sets the isMultiWindow extra; otherwise CLEAR_TOP
     * is used.
     */
    Intent createLaunchIntent(Activity activity, String ica, String clientKey, boolean multiWindow) {
        Class launcher = multiWindow ? getLauncherClass() : HDXRVALauncherActivity.class;
        Intent intent = new Intent(activity.getApplicationContext(), launcher);
        if (multiWindow) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra(multiWindowKey, true);
        } else intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(icaFileKey, ica);
        intent.putExtra(this.clientKey, clientKey);
        intent.putExtra(autoLaunchKey, true);
        return intent;
    }

    /**
     * Returns the text unchanged when no client name is stored or no [WFClient] header exists.
     * Otherwise it inserts one character past the header, which is taken as its line break. For
     * example, "[WFClient]\nX=1" with the name PC1 gives index 0 and targetIndex 11, so the result
     * is "[WFClient]\nClientName = PC1\nX=1". If the header ends the text, targetIndex passes the
     * end and insert throws.
     */
    public String injectClientName(String icaContents, PreferencesStorage store) {
        String clientName = store.getClientName();
        if(clientName == null || clientName.isEmpty()) return icaContents;

        StringBuilder builder = new StringBuilder(icaContents);
        int index = icaContents.indexOf("[WFClient]");
        if (index != -1) {
            int targetIndex = index + "[WFClient]".length() + 1;
            builder.insert(targetIndex, "ClientName = " + clientName + "\n");
        }
        return builder.toString();
    }

    /**
     * Routes on the policy's multi-window check: a multi-window activity goes to
     * launchMultiWindow, anything else to launchIfDisplayAllowed, which may still pick the hosted
     * start.
     */
    void dispatchLaunch(LaunchPolicy policy, Activity activity, Configuration configuration, Intent intent, Resource.ResourceType type, Runnable action, String storeId) {
        if (policy.isMultiWindowMode(activity, configuration))
            launchMultiWindow(policy, activity, intent, type, action);
        else launchIfDisplayAllowed(policy, activity, intent, type, action, storeId);
    }

    void launchMultiWindow(LaunchPolicy policy, Activity activity, Intent intent, Resource.ResourceType type, Runnable action) {
        // setFlags replaces earlier flags, such as CLEAR_TOP from launchSession, so the session
        // opens in a new adjacent task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(multiWindowKey, true);
        startHostedActivity(policy, activity, intent, type, action);
    }

    public int launchSession(Activity context, String ica, String storeid, Resource.ResourceType type, Intent intent) {
        // With this flag on, EUEM metrics are written into the ICA text before the client name is
        // added, and so before finishLaunch's key-logging check reads it.
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.resIdW5)) {
            EuemUtils euemUtils = EuemUtils.INSTANCE;
            HashMap<String, String> euemMetrics = euemUtils.getEuemMetrics();
            ica = euemUtils.writeEuemMetricsToIca(euemMetrics, ica);
        }

        PreferencesStorage store = new PreferencesStorage(context);
        String icaFile = injectClientName(ica, store);

        // An unknown store returns -1 before any store extras are added.
        IStoreRepository.UserStoreInput userStore = ServiceFactory2.createStoreRepository().findStore(storeid);
        if (userStore == null) {
            AppLogger.info("HDXEngine", "launchSession - null storeWrapper object, not launching session");
            return -1;
        }

        Context appContext = context.getApplicationContext();

        if (userStore.getStore().isRoaming()) {
            intent.putExtra("IsCloudStore", true);
        }

        // On devices matched by DeviceEdgeCase the session opens in a new adjacent task; elsewhere
        // it reuses the launcher through CLEAR_TOP. launchMultiWindow may later replace these
        // flags.
        if(!DeviceEdgeCase.isZebraWorkstation(appContext)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        intent.putExtra(icaFileKey, icaFile);
        intent.putExtra("CalraNiaFFStatus", CalraNiaHelper.isCalraNiaEnabled());
        // With SSO enabled, the extra keys and their values come from SelveVioConfig.
        if(SelveVioConfig.instance.isSsoEnabled()) {
            // Both the extra key names and their values come from the config singleton, and each
            // SSO launch also sends one analytics event.
            SelveVioConfig config = SelveVioConfig.instance;
            SelveVioConfig state = SelveVioConfig.instance;
            intent.putExtra(config.getDeviceIdKey(), state.getDeviceIdValue());
            intent.putExtra(config.getNonceKey(), state.getNonceValue());
            intent.putExtra(config.getAccessTokenKey(), state.getAccessTokenValue());
            intent.putExtra(config.getThumbprintKey(), state.getResourceValue());
            intent.putExtra(config.getResourceAppId(), state.getThumbprintValue());
            AppLogger.traceInfo2("HDXEngine", "SELVEVIO", "Launching VDA with SELVEVIO params");
            Map<String, String> params = new HashMap<>();
            params.put("Param1", "SELVEVIO_LAUNCH_SUCCESS");
            params.put("Param2", state.getThumbprintValue());
            AnalyticsTracker.getInstance().trackEvent("SELVEVIO", params);
        }

        // Store-level extras: the allowed flag as service-detected, isSecure as the
        // DisabledScreenCapture value, and the store address as the client key.
        intent.putExtra(serviceDetectedKey, userStore.getStore().isAllowed());
        intent.putExtra(screenCaptureKey, userStore.getStore().isSecure());
        intent.putExtra(this.clientKey, userStore.getStore().getAddress());
        return finishLaunch(context, userStore, intent, storeid, type, icaFile);
    }

    /**
     * When ClientUtil.isWficaRunning is false, the plain start runs. Otherwise a desktop display
     * or the per-store flag selects the hosted start, and anything else starts plainly. The hosted
     * start casts the activity to SessionHost, so callers that reach that branch need a
     * SessionHost activity.
     */
    void launchIfDisplayAllowed(LaunchPolicy policy, Activity activity, Intent intent, Resource.ResourceType type, Runnable action, String storeId) {
        if (!ClientUtil.isWficaRunning(activity)) {
            action.run();
            return;
        }

        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (PlatformUtils.hasSamsungDesktopDisplay(displayManager) ||
                FeatureFlags.getInstance().isEnabledFor(ResourceIds.resIdE3, storeId)) {
            startHostedActivity(policy, activity, intent, type, action);
            return;
        }

        action.run();
    }

    /**
     * isDiscreteWin is true only for APPLICATION launches. When startMultiWindowSession returns
     * false, the plain-start action runs instead so the launch still happens.
     */
    void startHostedActivity(LaunchPolicy policy, Activity activity, Intent intent, Resource.ResourceType type, Runnable action) {
            if(!policy.startMultiWindowSession(
                    (SessionHost) activity, activity,
                    intent.getStringExtra(icaFileKey),
                    type == Resource.ResourceType.APPLICATION,
                    action))

                action.run();
    }

    /**
     * Shared final step for store-based launches. It rechecks anti-key-logging against the store
     * id flag, stores the final ICA text and resource type, adds StoreFront ids and the CAS flag,
     * attaches non-UI settings, then dispatches with a deferred plain start. Returns 0 once
     * dispatched.
     */
    int finishLaunch(Activity ctx, IStoreRepository.UserStoreInput storefront, Intent startSession, String storeid,
                     Resource.ResourceType type, String ica) {
        if(AndroidUtil.isKeyLoggingEnabled(ica)
                && !FeatureFlags.getInstance().isEnabledFor(ResourceIds.resIdLb, storeid)) {
            // Anti-Key-Logging Not supported
            AndroidUtil.showAntiKeyLoggingUnsupported(ctx);
            return -1;
        }

        startSession.putExtra(icaFileKey, ica);

        if (type != null)
            startSession.putExtra(resourceTypeKey, type.toString());

        // Only StoreFront-type stores add a store key and CAS flag; the cast relies on the store
        // type matching its class.
        if (storefront.getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            startSession.putExtra(srIdKey,
                    storefront.getStore().getStoreKey());
            startSession.putExtra(casEnabledKey, ((StoreFrontStore) storefront.getStore()).isCasTokenRequired());
        }

        putNonUiSettings(startSession);

        Configuration config = ctx.getResources().getConfiguration();
        dispatchLaunch(this, ctx, config, startSession, type, () -> launchIntentLater(ctx, startSession), storeid);

        return 0;
    }

    /**
     * Serializes the lease fields into one JSON string under IntentShield. The endpoint key and
     * transaction id must be non-null, since their lengths are read; a null ticket logs length 0,
     * and JSONObject.put then leaves that key out. Only lengths are logged, never the values.
     */
    void putLeaseInfo(Intent intent, LeaseLaunchInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        String epk = info.getEndpointPublicKey();
        String gct = info.getGatewayConnectionTicket();
        String trans_id = info.getTransactionId();
        int epkLength = epk.length();
        int gctLength = gct != null ? gct.length() : 0;
        int tansIdLength = trans_id.length();
        AppLogger.verbose("HDXEngine", String.format(Locale.US, "Size of the string length, epk: %d, gct: %d, transactionId: %d", epkLength, gctLength, tansIdLength));

        json.put("EndPointPublicKey", info.getEndpointPublicKey());
        json.put("GatewayConnectionTicket", info.getGatewayConnectionTicket());
        json.put("TransactionId", info.getTransactionId());
        json.put("launchPreference", info.getLaunchPreference());
        json.put("cloudOffline", info.getCloudOffline());
        json.put("customerId", info.getCustomerId());
        json.put("connLeaseLaunchStartTime", info.getConnLeaseLaunchStartTime());
        json.put("clxmtpTime", info.getClxmtpTime());
        json.put("resourceType", info.getResourceType());
        json.put("connectionType", info.getConnectionType());
        json.put("resolutionType", info.getResolutionType());
        json.put("launchType", info.getLaunchType());
        json.put("vsrStatus", info.getVsrStatus());

        intent.putExtra("IntentShield", json.toString());
    }

    /**
     * SCCD is the start time in milliseconds and IFDCD the delay until now; for example, SCCD
     * 9,200 with now at 10,000 gives 800.
     */
    void putStartTimes(Intent session, long SCCD) {
        session.putExtra(startTimeKey, SCCD);
        session.putExtra(ifdcdKey, new Date().getTime() - SCCD);
    }

    /**
     * Attaches the config-store-policy switch as a string, plus the default and current non-UI
     * settings maps, so the session activity receives both.
     */
    public void putNonUiSettings(Intent intent) {
        intent.putExtra("ApplyConfigStorePolicies", String.valueOf(WorkspaceNonUISettingsKt.shdApplyConfigStorePolicies()));
        WorkspaceNonUISettings.Companion companion = WorkspaceNonUISettings.Companion;
        intent.putExtra("NON_UI_SETTINGS_DEFAULTS", companion.getDefaultValForNonUISettingsMap());
        intent.putExtra("NonUIConfigServiceSettings", companion.getCurrentNonUISettingsMap());
    }

    /**
     * Changes the shared instance's flag, which affects later launchResource calls only while
     * CalraNia is enabled.
     */
    public void setSessionEnabled(boolean sessionEnabled) {
        this.sessionEnabled = sessionEnabled;
    }

    /**
     * Extra key for the browser presenter's resource id, used in launchResource.
     */
    private String resIdKey = "resId";

}
