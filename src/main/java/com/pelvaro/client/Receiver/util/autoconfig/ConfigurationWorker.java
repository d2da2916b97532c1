/*
 * Runs background configuration refresh through WorkManager: scheduling helpers build
 * network-constrained requests carrying the configuration input string and enqueue them as unique
 * work that replaces earlier work of the same name. ConfigurationWorker downloads configuration
 * every 6 hours or once, and the nested GacsEndpointRefreshWorker refreshes endpoints every 24
 * hours or once. A successful one-time endpoint refresh enqueues a one-time configuration
 * download. Both workers first check the MDM app management policy and, when it is disabled,
 * cancel all five unique work names and fail. Each worker is also its own use-case executor,
 * running any handed runnable inline on the worker thread.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.talmeren.ManagedConfigManager;
import app.talmeren.MdmPolicy;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.usecases.UseCaseExecutor;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences;
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl;
import com.pelvaro.client.Receiver.util.autoconfig.utils.GACSUtil;
import com.pelvaro.client.Receiver.util.autoconfig.utils.ServiceFactory;

import app.factory.ServiceLocator;
import resources.ResourceIds;

import flags.FeatureFlags;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConfigurationWorker extends Worker implements UseCaseExecutor {

    private static final String TAG = "ConfigurationWorkerGACSV2";
    public static final String DATA_KEY = "configuration-worker-data-key";
    /**
     * Input flag read only by GacsEndpointRefreshWorker; configuration requests never set it.
     */
    static final String IS_PERIODIC_KEY = "is-periodic-key";
    public static final String CONFIGURATION_TAG = "configuration_periodic_tag";
    public static final String CONFIGURATION_ONETIME_TAG = "configuration_onetime_tag";
    /**
     * Unique work names used with REPLACE, so enqueuing under a name supersedes pending work of
     * that name; the V1 periodic name is only cancelled here, never enqueued.
     */
    static final String UNIQUE_WORK_NAME_CONFIGURATION_PERIODIC_V1 = "fetch-configuration-periodically-v1";
    static final String UNIQUE_WORK_NAME_CONFIGURATION_PERIODIC_V2 = "fetch-configuration-periodically-v2";
    static final String UNIQUE_WORK_NAME_CONFIGURATION_ONE_TIME = "fetch-configuration-one-time";
    static final String UNIQUE_WORK_NAME_ENDPOINT_PERIODIC = "fetch-endpoint-periodically";
    static final String UNIQUE_WORK_NAME_ENDPOINT_ONETIME = "fetch-endpoint-one-time";
    /**
     * Periodic intervals counted in TIMEUNIT hours: configuration every 6 hours, endpoints every
     * 24; the int constants below are widened to long.
     */
    static final long SETTINGS_REPEAT_INTERVAL = ConfigurationWorker.SETTINGS_REPEAT_INTERVAL_RELEASE;
    static final long GACS_ENDPOINT_REPEAT_INTERVAL = ConfigurationWorker.GACS_ENDPOINT_REPEAT_INTERVAL_RELEASE;
    static final TimeUnit TIMEUNIT = TimeUnit.HOURS;
    private static final int SETTINGS_REPEAT_INTERVAL_DEBUG = 15;
    private static final int SETTINGS_REPEAT_INTERVAL_RELEASE = 6;
    private static final int GACS_ENDPOINT_REPEAT_INTERVAL_DEBUG = 20; /* In minutes - Workmanager supports Minimum periodic interval is 15 mins*/
    private static final int GACS_ENDPOINT_REPEAT_INTERVAL_RELEASE = 24;

    /**
     * Refreshes endpoints from the DATA_KEY input; as a one-time run it also chains the
     * configuration download, which is how scheduleOneTimeEndpointAndConfigDownload gets both
     * steps in order.
     */
    public static class GacsEndpointRefreshWorker extends Worker implements UseCaseExecutor {
        public GacsEndpointRefreshWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Result doWork() {
            // Fails without touching endpoints when MDM disables app management; by then every
            // configuration and endpoint work name, this one's included, has been cancelled.
            if (ConfigurationWorker.cancelIfMDMAppManagementDisabled()) {
                return Result.failure();
            }

            AppLogger.warn(TAG, "GacsEndpointRefreshWorker doWork: Start.");
            Data inputData = getInputData();
            String inputConfiguration = inputData.getString(DATA_KEY);
            // A missing or empty input string yields failure, which WorkManager does not retry.
            if (inputConfiguration != null && !TextUtils.isEmpty(inputConfiguration)) {
                /* GACS V2 disabled: report success without refreshing endpoints. */
                if ((!GACSUtil.Companion.getINSTANCE().isGACSV2FeatureEnabled())) {
                    return Result.success();
                }

                // Built on each run; the worker passes itself as the executor so use-case work
                // runs inline.
                UseCaseHandler useCaseHandler = ServiceLocator.wrapUseCase(this);
                ConfigurationService configurationService =
                        ServiceFactory.getService(
                                PlatformServicesProviderImpl
                                        .newInstance(getApplicationContext()),
                                useCaseHandler
                        );
                // A single-element array lets the callback lambda store the outcome, because
                // captured locals must be effectively final; doWork returns whatever it holds once
                // updateGacsEndpoints returns.
                final Result[] result = new Result[1];
                configurationService.updateGacsEndpoints(getApplicationContext(), inputConfiguration,
                        response -> {
                            if (response.isSuccess()) {
                                result[0] = Result.success();

                                // One-time endpoint refresh: follow up with a one-time configuration download.
                                if (!getInputData().getBoolean(IS_PERIODIC_KEY, true)) {
                                    // Passes the same input string on, under the one-time
                                    // configuration name, so a newer one-time download replaces a
                                    // pending one.
                                    ConfigurationWorker.enqueueWork(ConfigurationWorker.getConfigurationWorkRequest(getInputData().getString(ConfigurationWorker.DATA_KEY),
                                            false), UNIQUE_WORK_NAME_CONFIGURATION_ONE_TIME);
                                }
                            } else {
                                result[0] = Result.failure();
                            }
                        },
                        true
                );
                return result[0];
            } else {
                AppLogger.info(TAG,"doWork: Input is null!");
                return Result.failure();
            }
        }

        /**
         * Runs the use-case body immediately on the worker thread instead of handing it to another
         * executor.
         */
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }

        /**
         * Responses are delivered inline too, so callbacks run on the same thread as doWork.
         */
        @Override
        public void onResponse(Runnable runnable) {
            runnable.run();
        }
    }

    public ConfigurationWorker(
            final Context context,
            final WorkerParameters workerParams
    ) {
        super(context, workerParams);
    }

    //Executed via WorkManager.
    @Override
    @SuppressLint("CommitPrefEdits")
    public Result doWork() {

        // Same MDM gate as the endpoint worker; the check also cancels all scheduled configuration
        // work as a side effect.
        if (ConfigurationWorker.cancelIfMDMAppManagementDisabled()) {
            return Result.failure();
        }

        AppLogger.warn(TAG, "Configuration doWork: Start.");
        Data inputData = getInputData();
        String inputConfiguration = inputData.getString(DATA_KEY);
        if (inputConfiguration != null &&
                !TextUtils.isEmpty(inputConfiguration)) {

            UseCaseHandler useCaseHandler = ServiceLocator.wrapUseCase(this);
            ConfigurationService configurationService =
                    ServiceFactory.getService(
                            PlatformServicesProviderImpl
                                    .newInstance(getApplicationContext()),
                            useCaseHandler
                    );
            /* Check whether GACS V2 is enabled but its flow has not started yet */
            if (GACSUtil.Companion.getINSTANCE().isGACSV2FeatureEnabled() &&
                    !GACSUtil.Companion.getINSTANCE().isGACSV2AlreadyStarted()) {
                AppLogger.warn(TAG, "Configuration worker GACSV2 LD enabled but V2 flow is not started");

                //Start the GACS V2 flow as after an upgrade
                GACSUtil.Companion.getINSTANCE().initGacsV2InCaseOfUpgrade(FeatureFlags.getInstance(),
                        new AppPreferences(CitrixApplication.getInstance()));

                return Result.success();
            }

            final Result[] result = new Result[1];
            // Passes true for isUserInitiated; the callback maps the response's success flag
            // straight onto the work result.
            configurationService.updateConfiguration(getApplicationContext(), inputConfiguration,
                    response -> {
                        if (response.isSuccess()) result[0] = Result.success();
                        else result[0] = Result.failure();
                    },
                    true
            );

            return result[0];
        } else {
            AppLogger.info(TAG, "doWork: Input is null!");
            return Result.failure();
        }
    }

    /**
     * Returns true, after cancelling all five unique works, when the MDM policy read from the
     * restrictions manager disables app management; otherwise returns false with no side effect.
     */
    static boolean cancelIfMDMAppManagementDisabled() {

        boolean isMdmAppManagementDisabled;

        if (MdmPolicy.isAppManagementDisabled(ManagedConfigManager.getRestrictionsManager())) {
            isMdmAppManagementDisabled = true;
            AppLogger.verbose(TAG, "doWork: MDM Client App Management is disabled, cancelling periodic configuration.");
            cancelPeriodicConfiguration();

        } else {
            isMdmAppManagementDisabled = false;
        }
        return isMdmAppManagementDisabled;
    }

    /**
     * Cancels by unique name, covering one-time and periodic work for both configuration and
     * endpoints plus the V1 periodic name; WorkManager ignores names with nothing enqueued.
     */
    public static void cancelPeriodicConfiguration() {
        AppLogger.verbose("ConfigurationWorkerGACSV2GACSV2", "oncancelPeriodicConfiguration called ");
        WorkManager.getInstance(CitrixApplication.getInstance()).cancelUniqueWork(UNIQUE_WORK_NAME_ENDPOINT_ONETIME);
        WorkManager.getInstance(CitrixApplication.getInstance()).cancelUniqueWork(UNIQUE_WORK_NAME_CONFIGURATION_ONE_TIME);
        WorkManager.getInstance(CitrixApplication.getInstance()).cancelUniqueWork(UNIQUE_WORK_NAME_CONFIGURATION_PERIODIC_V1);
        WorkManager.getInstance(CitrixApplication.getInstance()).cancelUniqueWork(UNIQUE_WORK_NAME_CONFIGURATION_PERIODIC_V2);
        WorkManager.getInstance(CitrixApplication.getInstance()).cancelUniqueWork(UNIQUE_WORK_NAME_ENDPOINT_PERIODIC);
        AppLogger.warn(TAG, "cancelPeriodicConfiguration: Configuration cancelled.");
    }

    /**
     * Picks the periodic or one-time enqueue call by request type, both with REPLACE so the new
     * request cancels and replaces unfinished work of that name; any non-periodic request is cast
     * to OneTimeWorkRequest, so another WorkRequest subtype would throw ClassCastException.
     */
    static Operation enqueueWork(WorkRequest request, String workName) {
        if (request instanceof PeriodicWorkRequest) {
            return WorkManager.getInstance(CitrixApplication.getInstance()).enqueueUniquePeriodicWork(workName,
                    ExistingPeriodicWorkPolicy.REPLACE, (PeriodicWorkRequest) request);
        } else {
            return WorkManager.getInstance(CitrixApplication.getInstance()).enqueueUniqueWork(workName,
                    ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) request);
        }
    }

    /**
     * Builds a ConfigurationWorker request that waits for a connected network and carries the
     * input string under DATA_KEY; periodic requests repeat every 6 hours and get
     * CONFIGURATION_TAG, one-time ones get CONFIGURATION_ONETIME_TAG.
     */
    static WorkRequest getConfigurationWorkRequest(
            String JSONAsString,
            boolean isPeriodic
    ) {
        Constraints constraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

        Data inputData =
                new Data.Builder()
                        .putString(DATA_KEY, JSONAsString)
                        .build();

        if (isPeriodic) {
            long interval = SETTINGS_REPEAT_INTERVAL; //Hours
            TimeUnit intervalUnit = TIMEUNIT;
            AppLogger.warn(TAG, "getConfigurationWorkRequest: Periodic." + " interval: " + interval + " " + intervalUnit);
            return new PeriodicWorkRequest.Builder(ConfigurationWorker.class,
                    interval, intervalUnit)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .addTag(CONFIGURATION_TAG)
                    .build();
        } else {
            AppLogger.warn(TAG, "getConfigurationWorkRequest: One-time.");
            return new OneTimeWorkRequest.Builder(ConfigurationWorker.class)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .addTag(CONFIGURATION_ONETIME_TAG)
                    .build();
        }
    }

    /**
     * Same shape for GacsEndpointRefreshWorker, but the input also records isPeriodic so the
     * worker knows whether to chain a configuration download; periodic runs repeat every 24 hours
     * and both kinds share CONFIGURATION_TAG.
     */
    static WorkRequest getEndpointWorkRequest(
            String JSONAsString,
            boolean isPeriodic
    ) {
        Constraints constraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

        Data inputData =
                new Data.Builder()
                        .putString(DATA_KEY, JSONAsString)
                        .putBoolean(IS_PERIODIC_KEY, isPeriodic)
                        .build();

        if (isPeriodic) {
            long interval = GACS_ENDPOINT_REPEAT_INTERVAL; //Hours
            TimeUnit intervalUnit = TIMEUNIT;
            AppLogger.warn(TAG, "getEndpointWorkRequest: Periodic." +
                    " interval " + interval + " " + intervalUnit);
            return new PeriodicWorkRequest.Builder(GacsEndpointRefreshWorker.class,
                    interval, intervalUnit)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .addTag(CONFIGURATION_TAG)
                    .build();
        } else {
            AppLogger.warn(TAG, "getEndpointWorkRequest: One-time.");
            return new OneTimeWorkRequest.Builder(GacsEndpointRefreshWorker.class)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .addTag(CONFIGURATION_TAG)
                    .build();
        }
    }

    /**
     * Enqueues only the one-time endpoint refresh; the configuration download follows from that
     * worker on success, so a failed refresh leaves configuration unrefreshed.
     */
    public static void scheduleOneTimeEndpointAndConfigDownload(String inputConfiguration) {
        // The interval and unit here only shape the log text; a one-time request has no repeat
        // interval.
        int interval = GACS_ENDPOINT_REPEAT_INTERVAL_DEBUG;
        String intervalUnit = "minutes";
        AppLogger.verbose(TAG,
                String.format(Locale.US, "scheduleOneTimeConfiguration: " +
                                "Scheduling to run at %d %s intervals.",
                        interval,
                        intervalUnit));
        enqueueWork(ConfigurationWorker.getEndpointWorkRequest(inputConfiguration, false),
                UNIQUE_WORK_NAME_ENDPOINT_ONETIME);

        AppLogger.warn(TAG, "scheduleOneTimeConfiguration: Endpoint");
    }

    /**
     * Endpoint refresh is scheduled only while the gacsEndpointRefreshFlag feature flag is on, but
     * periodic configuration is always scheduled, under the V2 name; calling again restarts each
     * schedule it enqueues.
     */
    public static void schedulePeriodicConfiguration(String inputConfiguration) {
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.gacsEndpointRefreshFlag)) {
            ConfigurationWorker.enqueueWork(ConfigurationWorker.getEndpointWorkRequest(inputConfiguration, true),
                    UNIQUE_WORK_NAME_ENDPOINT_PERIODIC);
            AppLogger.warn(TAG, "schedulePeriodicConfiguration: Endpoint scheduled.");
        }
        ConfigurationWorker.enqueueWork(ConfigurationWorker.getConfigurationWorkRequest(inputConfiguration, true),
                UNIQUE_WORK_NAME_CONFIGURATION_PERIODIC_V2);
        AppLogger.warn(TAG, "schedulePeriodicConfiguration: Configuration scheduled.");
    }

    /**
     * As in the nested worker, use-case work and responses run inline on the WorkManager thread.
     */
    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }

    @Override
    public void onResponse(Runnable runnable) {
        runnable.run();
    }
}
