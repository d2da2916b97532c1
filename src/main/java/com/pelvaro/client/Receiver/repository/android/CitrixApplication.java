/*
 * Application subclass that, in onCreate, sets up process-wide singletons, SDKs and services in a
 * fixed order and registers itself for activity lifecycle callbacks. Static accessors and instance
 * getters expose the application, its context, its preferences, the core SDK and an event subject;
 * getInstance and getContext throw until onCreate has set their fields. initConfig configures
 * feature flags before the background setup thread starts and before initProtection reads flags. A
 * static map records, for activities opted in through trackActivity, whether each was last resumed
 * (TRUE) or stopped (FALSE), and drops an activity's entry when it is destroyed.
 */
package com.pelvaro.client.Receiver.repository.android;

import app.receiver.ReceiverConfigHolder;

import resources.ResourceIds;

import app.analytics.AnalyticsTracker;

import event.bus.EventChannel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import app.talmeren.ManagedConfigManager;
import app.talmeren.MdmGacsFlowKt;
import app.talmeren.MdmPolicy;

import com.pelvaro.appprotection.FeatureFlagKeys;
import com.pelvaro.client.Receiver.appprotection.AppProtection;
import com.pelvaro.client.Receiver.common.CommonModules;
import com.pelvaro.client.Receiver.common.PendoSdkHelper;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.di.modules.LocalDataSourceModules;
import com.pelvaro.client.Receiver.di.modules.SplashPresenterModules;
import com.pelvaro.client.Receiver.exceptions.CitrixApplicationException;
import com.pelvaro.client.Receiver.fcm.FCMModules;
import com.pelvaro.client.Receiver.fcm.NotificationBuilderHelper;
import com.pelvaro.client.Receiver.injection.CSSLSocketFactory;
import com.pelvaro.client.Receiver.presenters.PresenterModules;
import com.pelvaro.client.Receiver.repository.android.aml.AMLCWASsoHelper;
import com.pelvaro.client.Receiver.repository.android.aml.AMLClientDependencyImpl;
import com.pelvaro.client.Receiver.repository.storage.StorageModules;
import com.pelvaro.client.Receiver.repository.tapAnalytics.TapAnalyticsHelperKt;
import com.pelvaro.client.Receiver.ui.UiModule;
import com.pelvaro.client.Receiver.ui.cloudmigration.MigrationModule;
import com.pelvaro.client.Receiver.ui.downloads.DownloadModule;
import com.pelvaro.client.Receiver.ui.fragments.preferences.KeyMapPreferences;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppUpgradeHelper;
import com.pelvaro.client.Receiver.util.ReceiverUtils;
import com.pelvaro.client.Receiver.util.StoreUtil;
import com.pelvaro.client.Receiver.util.SplashNavigator;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.common.uihdx.root_detection.RootDetector;
import com.pelvaro.common.uihdx.util.PipController;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.shield.crypto.CtxShieldCrypto;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.subjects.PublishSubject;

import app.analytics.PlatformAdapter;
import app.factory.ComponentFactory;
import app.factory.ServiceLocator;
import app.nordevia.BriroTia;
import flags.FeatureFlags;
import flags.UnleashClientWrapper;
import koin.context.KoinHolder;

import app.startup.BaseApplication;

import event.bus.EventBus;

import observers.EventSubscriber;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CitrixApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks {
    private AMLClientDependencyImpl amlDependency;
    private Context appContext;
    private SharedPreferences appPrefs;
    /**
     * Defaults to true and changes only through setAppVisible; the lifecycle callbacks here never
     * touch it.
     */
    private boolean appVisible = true;
    private Activity currentActivity;
    /**
     * Created at the very end of onCreate, so getEventSubject returns null to callers that run
     * earlier during startup.
     */
    PublishSubject eventSubject;
    /**
     * Set in onCreate; getInstance throws while it is null.
     */
    private static CitrixApplication instance;
    private CoreSdk coreSdk;

    /**
     * Keyed by activity: null after trackActivity, TRUE once resumed, FALSE once stopped. The
     * callbacks only update existing keys and never add new ones.
     */
    private static Map activityStates = new HashMap();

    /**
     * Opts an activity into state tracking. The resume and stop callbacks update only activities
     * already present as keys.
     */
    public static void trackActivity(Activity activity) {
        activityStates.put(activity, null);
    }

    /**
     * Runs in onCreate for every process, not only the UI process.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(this);
        notificationBuilderHelper.createDefaultNotificationChannel(this, notificationManager);
    }

    /**
     * Sets crash collection and the default data collection to the same value.
     */
    private void setCrashReportingEnabled(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(enabled);
    }

    public static Context getAppContext() {
        return ApplicationContextHolder.Companion.getAppContext();
    }

    /**
     * Whether the MDM enrolment profile names a gateway server, as its last fetch cached it; null
     * until a profile has been fetched.
     */
    public static Boolean isMdmGatewayEnabled(Context context) {
        // The false default is never used because contains is checked first; a missing key maps to
        // null.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains("isMdmGatewayEnabled") ? preferences.getBoolean("isMdmGatewayEnabled", false) : null;
    }

    /**
     * Returns null both for tracked activities not yet resumed or stopped and for activities never
     * tracked or already destroyed.
     */
    public static Boolean getActivityState(Activity activity) {
        return (Boolean) activityStates.get(activity);
    }

    public static CitrixApplication getInstance() {
        CitrixApplication citrixApplication = instance;
        if (citrixApplication != null) {
            return citrixApplication;
        }
        throw new CitrixApplicationException("Application instance is NULL");
    }

    /**
     * Stores a random device_id on first run and keeps it afterwards. It builds the set of
     * analytics platforms from the usage-stats setting, the GDPR region and the MDM CEIP policy.
     * It then initialises the tracker with that set, which is empty when no platform qualifies.
     */
    private void configureModules(boolean isGdpr, boolean isUsageStatsEnabled) {
        if (!this.appPrefs.contains("device_id")) {
            this.appPrefs.edit().putString("device_id", UUID.randomUUID().toString()).apply();
        }
        HashSet hashSet = new HashSet();
        boolean isCeipDisabled = MdmPolicy.isCeipDisabled(ManagedConfigManager.getRestrictionsManager());
        FeatureFlags.getInstance();
        addTapAnalyticsModule(hashSet, isUsageStatsEnabled, isCeipDisabled);
        addUsageModule(hashSet, isUsageStatsEnabled, isGdpr);
        AnalyticsTracker.getInstance().initialize(this.appContext, hashSet, isCeipDisabled);
    }

    /**
     * Calls getInstance, so it must run after onCreate has set instance, as it does.
     */
    private void initAuthSdk() {
        AuthSDK.initialize(this);
        AuthSDK.setIAMLClientDependency(getAmlDependency());
        new AMLCWASsoHelper().migrateCwaTokenToAML(getInstance().getContext());
    }

    /**
     * Usage stats count as enabled only when the stored setting equals 1. The same two booleans
     * drive both the analytics platforms and crash reporting.
     */
    private void initUsageStats() {
        boolean isGdpr = AndroidUtil.isGdprRegion();
        boolean z10 = ComponentFactory.createPreferencesStore().getSetting(PreferencesContract.SettingType.UsageStats) == 1;
        configureModules(isGdpr, z10);
        updateCrashReporting(isGdpr, z10);
    }

    private void initPendo() {
        new PendoSdkHelper().init(this);
    }

    /**
     * Runs on the worker thread started in onCreate. disableCeipIfMdm comes before initUsageStats,
     * so a CEIP block from MDM has already forced the usage-stats setting off before it is read.
     * The socket factory singleton is skipped under Robolectric.
     */
    private void initBackground() {
        if (!TestEnvironment.isRobolectric()) {
            CSSLSocketFactory.getInstance();
        }
        disableCeipIfMdm();
        initUsageStats();
        updateClientNameFromMdm();
        initPendo();
        AndroidUtil.recordFirstLaunchSource(this, this.appPrefs);
    }

    /**
     * The presenter modules get true only when KoinHolder has no application yet; every other
     * module set gets false.
     */
    private void registerModules() {
        PresenterModules.loadModules(this, KoinHolder.getApplication() == null);
        StorageModules.loadModules(this, false);
        FCMModules.loadModules(this, false);
        CommonModules.initModules(this, false);
        DownloadModule.loadModules(this, false);
        UiModule.loadModules(this, false);
        MigrationModule.loadModules(this, false);
        SplashPresenterModules.loadModules(this, false);
        LocalDataSourceModules.loadModules(this, false);
    }

    /**
     * Sends the display-setting event once. The isDisplaySettingsEventSent flag is written right
     * after, so later launches skip it until app data is cleared.
     */
    private void sendDisplaySettingsEvent() {
        if (!this.appPrefs.getBoolean("isDisplaySettingsEventSent", false)) {
            KeyMapPreferences.trackDisplaySetting(ComponentFactory.createPreferencesStore().getSetting(PreferencesContract.SettingType.DisplaySetting));
            this.appPrefs.edit().putBoolean("isDisplaySettingsEventSent", true).apply();
        }
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void setAppVisible(boolean isVisible) {
        this.appVisible = isVisible;
    }

    /**
     * Crash reporting is on only outside GDPR regions with usage stats enabled. For example, a
     * GDPR region with stats on gives off. The display-settings event is sent only in the enabled
     * case.
     */
    void updateCrashReporting(boolean isGdpr, boolean isUsageStatsEnabled) {
        if (!isGdpr && isUsageStatsEnabled) {
            setCrashReportingEnabled(true);
            sendDisplaySettingsEvent();
        } else {
            setCrashReportingEnabled(false);
        }
    }

    /**
     * Overwrites the stored usage-stats setting with false when MDM policy disables CEIP. It never
     * turns the setting back on.
     */
    void disableCeipIfMdm() {
        if (MdmPolicy.isCeipDisabled(ManagedConfigManager.getRestrictionsManager())) {
            AppLogger.warn("Acme", "CEIP is disabled by MDM");
            ComponentFactory.createPreferencesStore().setSetting(PreferencesContract.SettingType.UsageStats, PreferencesContract.DefaultBoolean.False);
        }
    }

    /**
     * A null or empty MDM value leaves the stored client name untouched.
     */
    void updateClientNameFromMdm() {
        String clientName = MdmPolicy.getClientName(ManagedConfigManager.getRestrictionsManager());
        if (clientName == null || clientName.isEmpty()) {
            AppLogger.warn("Acme", "Client name from MDM is null or empty, skipping update");
            return;
        }
        AppLogger.warn("Acme", "Updating client name from MDM");
        ComponentFactory.createPreferencesStore().setStringSetting(PreferencesContract.SettingType.clientName, clientName);
    }

    /**
     * Writes true only when the key is absent, so a stored false is kept.
     */
    public void ensureSessionFullscreenPref(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!defaultSharedPreferences.contains("appSessionFullscreenWindow")) {
            defaultSharedPreferences.edit().putBoolean("appSessionFullscreenWindow", true).apply();
        }
    }

    /**
     * Adds the Firebase platform under the same condition that updateCrashReporting uses to enable
     * crash reporting.
     */
    void addUsageModule(HashSet analyticPlatforms, boolean usageStatsEnabled, boolean isGdpr) {
        if (usageStatsEnabled && !isGdpr) {
            analyticPlatforms.add(new PlatformAdapter.FirebasePlatform());
        }
    }

    /**
     * && binds tighter than ||, so the test is usageStatsEnabled || (isFlagEnabled &&
     * isCeipDisabled). Usage stats alone are enough. With stats off, the platform is still added
     * when the flag is on and CEIP is disabled.
     */
    void addTapAnalyticsModule(HashSet analyticPlatforms, boolean usageStatsEnabled, boolean isCeipDisabled) {
        boolean isFlagEnabled = FeatureFlags.getInstance().isEnabled(ResourceIds.TAP_ANALYTICS);
        if (usageStatsEnabled || isFlagEnabled && isCeipDisabled) {
            analyticPlatforms.add(new PlatformAdapter.TapPlatform(TapAnalyticsHelperKt.getHelper()));
        }
    }

    /**
     * Created on first request and reused afterwards.
     */
    public AMLClientDependencyImpl getAmlDependency() {
        if (this.amlDependency == null) {
            this.amlDependency = new AMLClientDependencyImpl();
        }
        return this.amlDependency;
    }

    /**
     * Throws until onCreate has stored the application context.
     */
    public Context getContext() {
        Context context = this.appContext;
        if (context != null) {
            return context;
        }
        throw new CitrixApplicationException("Application context is NULL");
    }

    public CoreSdk getCoreSdk() {
        return this.coreSdk;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public PublishSubject getEventSubject() {
        return this.eventSubject;
    }

    /**
     * Finds this process's name by matching its pid against the running-process list. It returns
     * null for a null context, a null or empty list, no match, or any exception; onCreate replaces
     * that null with a random UUID.
     */
    public String getCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService("activity")).getRunningAppProcesses();
            if (processes != null && !processes.isEmpty()) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
                return null;
            }
            return null;
        } catch (Exception e10) {
            AppLogger.warn("Acme", "ProcessName failed");
            return null;
        }
    }

    public SharedPreferences getAppPrefs() {
        return this.appPrefs;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
        AppLogger.warn("Acme Application", "Activity " + activity.getClass() + "  is Created");
    }

    /**
     * Removing the entry keeps destroyed activities out of the static map.
     */
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        AppLogger.warn("Acme Application", "Activity " + activity.getClass() + " is destroyed");
        activityStates.remove(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        AppLogger.warn("Acme Application", "Activity " + activity.getClass() + "  is Paused");
    }

    /**
     * The keySet check keeps untracked activities out of the map.
     */
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        AppLogger.warn("Acme Application", "Activity " + activity.getClass() + "  is Resumed");
        if (activityStates.keySet().contains(activity)) {
            activityStates.put(activity, Boolean.TRUE);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        AppLogger.warn("Acme Application", "Activity " + activity.getClass() + " onActivitySaveInstanceState is called");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        AppLogger.warn("Acme Application", "Activity " + activity.getClass() + "  is Started");
    }

    /**
     * Like the resume callback, this marks only tracked activities.
     */
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        AppLogger.warn("Acme Application", "Activity " + activity.getClass() + "  is Stopped");
        if (activityStates.keySet().contains(activity)) {
            activityStates.put(activity, Boolean.FALSE);
        }
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // Initialised first so that getAppContext works for everything set up below.
        ApplicationContextHolder.Companion.initialize(this);
        Context applicationContext = getApplicationContext();
        this.appContext = applicationContext;
        ReceiverConfigHolder.setAppContext(applicationContext);
        // Must be set before initAuthSdk and the tablet check, both of which call getInstance.
        instance = this;
        CoreSdk coreSdk = CoreSdk.getInstance(this);
        this.coreSdk = coreSdk;
        coreSdk.loggingSetEnabled(true);
        registerModules();
        initAuthSdk();
        UseCaseHandler.getInstance();
        PipController.setAppInPipMode(this, false);
        // Keeps the current thread policy as a base but permits everything, so StrictMode does not
        // report the disk and network work done below on the main thread.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder(threadPolicy);
        StrictMode.setThreadPolicy(builder.permitAll().build());
        SharedPreferences sharedPreferences = getSharedPreferences("CitrixAppData", 0);
        // Assigned before the background thread starts, because configureModules and
        // sendDisplaySettingsEvent read appPrefs there.
        this.appPrefs = sharedPreferences;

        String currentProcessName = getCurrentProcessName(this.appContext);
        // A UUID cannot equal the package name checked below, so a process whose name is unknown
        // takes the non-UI branch.
        if (currentProcessName == null) {
            currentProcessName = UUID.randomUUID().toString();
        }
        // Android requires a distinct WebView data directory suffix per process, set before any
        // WebView use; only the UI process sets one here.
        if (currentProcessName.equals("com.pelvaro.Receiver")) {
            AppLogger.verbose("Acme", " UI process... setting data directory suffix");
            WebView.setDataDirectorySuffix(currentProcessName);
        } else {
            AppLogger.verbose("Acme", " WFICA process... skipping set data directory suffix");
        }
        FirebaseApp.initializeApp(this.appContext);
        // Flags are configured before the background thread starts and before the flag checks
        // further down.
        initConfig();
        // The analytics, usage-stats, MDM and setup work in initBackground runs off the main
        // thread, and onCreate does not wait for it.
        new Thread(new Runnable() {
            public final void run() {
                CitrixApplication.this.initBackground();
            }
        }).start();
        registerActivityLifecycleCallbacks(this);
        // On tablets, each STORE_CACHED event carries a store name, and that store is removed
        // through StoreUtil.
        if (PlatformUtils.isTablet(getInstance())) {
            EventBus.getInstance().subscribe(EventChannel.STORE_CACHED, new EventSubscriber() {
                public void handleEvent(String storeName) {
                    new StoreUtil(new SplashNavigator(), CitrixApplication.getInstance()).removeStoreByName(storeName);
                }

                @Override
                public void onNext(Object event) {
                    handleEvent((String) event);
                }
            });
        }
        ReceiverUtils.scheduleConfigSettings();
        CtxShieldCrypto.Companion.initializeShieldCrypto(getApplicationContext(), ServiceLocator.getShieldHelper().getShieldKey());
        // Compared case-insensitively, unlike the equals check above.
        boolean isReceiverProcess = currentProcessName.equalsIgnoreCase("com.pelvaro.Receiver");
        if (isReceiverProcess && AndroidUtil.isAppProtectionSupported()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        createNotificationChannel();
        BriroTia.BriroTiaCompanion.initialize(getApplicationContext());
        ensureSessionFullscreenPref(this);
        // Only the receiver process refreshes MDM-managed configuration and starts the background
        // version-upgrade check.
        if (isReceiverProcess) {
            MdmGacsFlowKt.refreshAppConfigurationsWithMdm(ManagedConfigManager.INSTANCE, this.appContext, null);
            AppUpgradeHelper.getInstance().detectionVersionUpgradeInBackground();
        }
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.ROOT_DETECTION)) {
            RootDetector.Companion.getInstance(this);
        }
        initProtection();
        // Created after initProtection, at the end of startup.
        this.eventSubject = PublishSubject.create();
        AndroidUtil.registerNetworkCallback(this);
    }

    /**
     * Reads two feature flags and two MDM policies, registers the activity tracker and the
     * protection activities, and applies the OEM keyboard flag. Only after that does it apply
     * global protection, passing in order: screenshot flag, screenshot policy, copy-paste flag,
     * anti-key-logging policy.
     */
    void initProtection() {
        boolean mdmBlockScreenshot = FeatureFlags.getInstance().isEnabled(ResourceIds.BLOCK_SCREENSHOT);
        boolean mdmBlockCopyPaste = FeatureFlags.getInstance().isEnabled(ResourceIds.BLOCK_COPY_PASTE);
        boolean mdmCopyPaste = MdmPolicy.isAntiKeyLoggingEnabled(ManagedConfigManager.getRestrictionsManager());
        boolean mdmScreenshot = MdmPolicy.isScreenshotBlocked(ManagedConfigManager.getRestrictionsManager());
        AppProtection.Companion appProtection = AppProtection.Companion;
        // The tracker hands each started activity to the protection monitor.
        registerActivityLifecycleCallbacks(new app.guard.ActivityTracker());
        appProtection.getInstance().registerActivities();
        applyOemKeyboardFlag();
        appProtection.getInstance().applyGlobalProtection(
                mdmBlockScreenshot, mdmScreenshot, mdmBlockCopyPaste, mdmCopyPaste);
    }

    /**
     * Creates the client wrapper and initialises its manager before handing it to FeatureFlags and
     * calling init.
     */
    protected void initConfig() {
        UnleashClientWrapper unleashClientWrapper = new UnleashClientWrapper();
        unleashClientWrapper.initManager();
        FeatureFlags.getInstance().setClient(unleashClientWrapper);
        FeatureFlags.getInstance().init();
    }

    /**
     * Passes the OEM keyboard flag to app protection as a one-entry map; initProtection calls it
     * before applyGlobalProtection.
     */
    void applyOemKeyboardFlag() {
        Map flags = new HashMap();
        flags.put(FeatureFlagKeys.IS_OEM_KEYBOARD_ALLOWED, FeatureFlags.getInstance().isEnabled(ResourceIds.OEM_KEYBOARD_ALLOWED));
        AppProtection.Companion.getInstance().setFeatureFlags(flags);
    }

    public boolean isAppVisible() {
        return this.appVisible;
    }

    public boolean isNetworkConnected() {
        return AndroidUtil.isNetworkConnected();
    }

    public String getLocalIp() {
        return AndroidUtil.getLocalIpv4Address();
    }
}
