/*
 * Decides which configuration store the app should set itself up from, using a settings record
 * downloaded for the current store. `executeUseCase` checks a managed-config flag and the saved
 * pre- or post-auth URL preference. It then runs a settings downloader through `UseCaseHandler`,
 * and `processSettingResponse` turns the reply into a single `ConfigurationRecord`.
 * `handleConfigurationRecords` compares that record with the stores already configured on the
 * device and reports not found, found multiple, or found. Every outcome, failures included, is
 * delivered through `onSuccess` with a reason string. A pre-auth run started by the background job
 * can chain a second, post-auth run of this use case.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import android.content.SharedPreferences;
import android.util.Base64;

import app.talmeren.ManagedConfigManager;
import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.MessageResponse;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.downloaders.SettingsDownloader;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.utils.DefaultUtilityProvider;

import androidx.preference.PreferenceManager;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

import kotlin.jvm.functions.Function1;

public class AutoDiscoveryUseCaseV2 extends AutoDiscoveryServiceUseCase<AutoDiscoveryRequest> {
    /**
     * Exposed through `getTriggeredFromBackgroundJob` so a caller can set it before execution. It
     * is passed on to `saveConfiguration` and decides whether a pre-auth result chains a post-auth
     * run.
     */
    private final AtomicBoolean triggeredFromBackgroundJob = new AtomicBoolean(false);
    private final ConfigurationRepository configurationRepository;
    private final PreferenceRepository preferenceRepository;
    private final Logger logger;
    /**
     * Unboxed in `executeUseCase` and `processSettingResponse`, so it must be non-null.
     */
    private Boolean isPostAuth;
    private static final String TAG = "AutoDiscoveryUseCaseGACSV2";

    public AutoDiscoveryUseCaseV2(ConfigurationRepository configurationRepository, PreferenceRepository preferenceRepository, Logger logger, Boolean isPostAuth) {
        this.configurationRepository = configurationRepository;
        this.preferenceRepository = preferenceRepository;
        this.logger = logger;
        this.isPostAuth = isPostAuth;
    }

    /**
     * Resolves the record to configure: the remote record when it matches the single stored one,
     * the first discovery record when nothing is stored, otherwise none.
     */
    private ConfigurationRecord determineConfigStore(List<ConfigurationRecord> discoveryRecords,
                                                     List<LocalConfigurationStore> localRecords,
                                                     List<ConfigurationRecord> configurationRecords) {
        // `handleConfigurationRecords` returns before calling this when both lists are empty, so
        // this guard only fires for other callers.
        if (discoveryRecords.isEmpty() && localRecords.isEmpty())
            throw new IllegalArgumentException("Both configuration collections can't be empty!");

        // Keep the remote record when it is the same as the single stored one.
        if (configurationRecords.size() > 0 && localRecords.size() > 0 && configurationRecords.get(0).id.equals(localRecords.get(0).getId()))
            return configurationRecords.get(0);

        // With one stored store and a remote record of a different id, this returns null. With
        // nothing stored, it returns the single new candidate.
        return localRecords.isEmpty() ? discoveryRecords.get(0) : null;
    }

    /**
     * Reduces remote list of AutoDiscovery stores. Eliminates the configstores from
     * result set that don't represent a configuration store or are already configured.
     *
     * @param localConfigurationStores stores that are already configured on the device.
     * @param discoveryRecords         list of remote records.
     * @return list of remote stores that are candidates to configure (if any).
     */
    private List<ConfigurationRecord> filterConfigurationRecords(List<LocalConfigurationStore> localConfigurationStores,
                                                                 List<ConfigurationRecord> discoveryRecords) {
        // Local ids are the Base64 strings built in `handleConfigurationRecords`, so a remote
        // record is recognised as already configured only when its id uses that same encoding.
        Set<String> ids = localConfigurationStores.stream()
                .map(LocalConfigurationStore::getId)
                .collect(Collectors.toSet());

        // Example: remote ids [A, B] where B is not a config store and A is stored locally gives
        // an empty list.
        return discoveryRecords.stream()
                .filter(ConfigurationRecord::isConfigStore)
                .filter(record -> !ids.contains(record.getId()))
                .collect(Collectors.toList());
    }

    @Override
    protected void executeUseCase() {
        AppLogger.verbose(TAG, "AutoDiscoveryUseCaseV2 executeUseCase called");
        // When this managed-config flag is set, no download happens and the caller gets "not
        // found".
        if (ManagedConfigManager.INSTANCE.getScreenshotRestricted()) {
            AppLogger.info("AutoDiscoveryUseCaseGACSV2GACSV2", "MdmAppSettingsAvailable  so not calling  gacs settings ");
            getUseCaseCallback().onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(), null,
                    "auto_configuration_store_not_found"));
            return;
        }
        // Pre- and post-auth runs read different preference keys. An empty value for the chosen
        // key means no settings URL is known, and the run ends as "not found".
        String prePostURLKey = isPostAuth ? "gacsPostAuthPreURLfKey" : "gacsPreAuthPreURLfKey";
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
        String preposturl = appPrefs.getString(prePostURLKey, "");

        if (!preposturl.isEmpty()) {
            fetchGacsPreOrPostauthSettings(getRequest().getStoreFront(), isPostAuth);
        } else {
            AppLogger.info("AutoDiscoveryUseCaseGACSV2GACSV2", "isPostAuth  = " + isPostAuth + " BUT " +
                    "pref is empty so not calling  gacssettings");
            getUseCaseCallback().onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(), null,
                    "auto_configuration_store_not_found"));
        }

    }

    void fetchGacsPreOrPostauthSettings(Store store, Boolean isPostauth) {
        // A fresh downloader is made on each call. The cast below assumes the factory returns a
        // `SettingsDownloader`.
        UseCase downloader = ServiceFactory2.createSettingsDownloader();
        if (store != null) {
            BaseRequest request = ServiceFactory2.createStoreUseCaseWithId(downloader, store.getUrl().toString(), store, store.getName());
            ((SettingsDownloader) downloader).setPostAuthCall(isPostauth);
            downloader.clearCancel();
            UseCaseHandler.getInstance().execute(downloader, request, new CallbackAdapter(new ResponseCallback() {
                @Override
                public void handleResponse(MessageResponse message) {
                    // The download reply is parsed and classified on the callback thread, using
                    // this use case's own callback.
                    processSettingResponse(message, store, new AppPreferences(CitrixApplication.getInstance()), UseCaseHandler.getInstance(), getUseCaseCallback());
                }

                @Override
                public void reportError(BaseResponse error) {

                    AppLogger.traceInfo2(TAG, "GACS_V2_settings", "reportError in fetchGacsPrePostauthSettings api response = " + error.getErrorType());
                    // A download error is reported as a successful "not found" response, so
                    // callers see no error path.
                    getUseCaseCallback().onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(), null,
                            "auto_configuration_store_not_found"));
                }
            }));
        } else {
            // With no store, nothing is reported to the use case callback, so the caller gets no
            // response for this run.
            AppLogger.warn(TAG, "store is null in fetchGacsPrePostauthSettings api");
        }

    }

    public AtomicBoolean getTriggeredFromBackgroundJob() {
        return triggeredFromBackgroundJob;
    }

    /**
     * Turns the downloaded message text, wrapped as a stream, into one `ConfigurationRecord`. A
     * parse failure surfaces as an exception caught in `processSettingResponse`.
     */
    private final Function1<InputStream, ConfigurationRecord> recordDeserializer = inputStream ->
            new DefaultUtilityProvider().deserializeEntity(inputStream, ConfigurationRecord.class);

    void handleConfigurationRecords(List<ConfigurationRecord> configurationRecords) {
        // Each configured store URI becomes a record whose id and third field are the URL-safe,
        // unwrapped Base64 of the URI string, with the URI itself as the URL.
        List<LocalConfigurationStore> localConfigurationStores = ((List<URI>) StoreRepositoryImpl.getInstance().getAllConfigUris()).stream()
                .map(URI::toString)
                .map(uri -> new ConfigurationRecord(Base64.encodeToString(uri.getBytes(), Base64.URL_SAFE |
                        Base64.NO_WRAP), uri, Base64.encodeToString(uri.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)))
                .collect(Collectors.toList());

        // Leaves only remote config-store records whose id is not among the local ids.
        List<ConfigurationRecord> filtered = filterConfigurationRecords(localConfigurationStores, configurationRecords);

        AppLogger.verbose("AutoDiscoveryUseCaseGACSV2", String.format(Locale.US, "executeUseCase: Local stores: (%d) %s", localConfigurationStores.size(), localConfigurationStores.stream().map(LocalConfigurationStore::getUrl).collect(Collectors.joining())));
        AppLogger.verbose("AutoDiscoveryUseCaseGACSV2", String.format(Locale.US, "executeUseCase: Configuration stores not in local: (%d) %s", filtered.size(), filtered.stream().map(LocalConfigurationStore::getUrl).collect(Collectors.joining())));


        // The sum of new candidates and local stores picks the branch. Zero gives "not found". Two
        // or more (for example one new remote plus one local) gives "found multiple". Exactly one
        // configures.
        if (filtered.isEmpty() && localConfigurationStores.isEmpty()) {
            logger.i("AutoDiscoveryUseCaseGACSV2GACSV2", "executeUseCase: Configuration stores: 0");
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "executeUseCase: Configuration stores: 0");
            getUseCaseCallback().onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(), null,
                    "auto_configuration_store_not_found"));
            return;
        } else if (filtered.size() + localConfigurationStores.size() > 1) {
            logger.i("AutoDiscoveryUseCaseGACSV2", String.format(Locale.US, "executeUseCase: Configuration stores: %d. Restoring defaults.", filtered.size() + localConfigurationStores.size()));
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "executeUseCase: " +
                    "Configuration stores: %d . Restoring defaults." + filtered.size() + localConfigurationStores.size());
            getUseCaseCallback().onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(), null,
                    "auto_configuration_store_found_multiple"));
            return;
        } else {
            logger.i("AutoDiscoveryUseCaseGACSV2", "executeUseCase: Configuration stores: 1. Configuring.");
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "executeUseCase: Configuration stores: 1. Configuring.");

            // Resolve the final record we want to use for configuration, handles the precedence.
            ConfigurationRecord record = determineConfigStore(filtered, localConfigurationStores, configurationRecords);

            // A null record (one local store and a remote record that differs from it) skips
            // saving but is still reported below as "found".
            if (record != null) {
                preferenceRepository.saveConfiguration(getRequest().getApplicationContext(), getRequest().getUserInput(), record, triggeredFromBackgroundJob);
            }

            final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getRequest().getApplicationContext());
            if (appPrefs != null) {
                // `commit` writes synchronously, so the backup channel value is cleared before the
                // callback fires.
                appPrefs.edit().putString("backupGacsChannelKey", "").commit();
            }
            getUseCaseCallback().onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(), record,
                    "auto_configuration_store_found"));
            return;
        }
    }

    public static final String CONFIGURATION_STORE_TYPE_KEY = "configuration_store_type";


    /**
     * Always works on a one-element list, so `handleConfigurationRecords` sees at most one remote
     * record.
     */
    void processSettingResponse(MessageResponse message, Store store, AppPreferences appPreferences, UseCaseHandler useCaseHandler, UseCase.UseCaseCallback callback) {
        try {
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "Gacs v2 pre-post  settings successful " +
                    "for store %s isposAuth  %s " + store.getAddress() + isPostAuth);
            final ConfigurationRecord record = recordDeserializer.invoke(IOUtils.toInputStream(message.getMessage()));
            // This already calls the use case callback. The post-auth preference handling below
            // runs after that.
            handleConfigurationRecords(Collections.singletonList(record));
            // Pre-auth record without client authentication: clear the post-auth URL.
            if ((!isPostAuth && !record .getWorkspace().isRequiresClientAuthentication())) {
                appPreferences.putString("gacsPostAuthPreURLfKey", "");
            }

            //isPostAuth is false and backgroundJob (autoconfig) triggered and requiresClientAuth
            if ((!isPostAuth && record.getWorkspace().isRequiresClientAuthentication()) && (triggeredFromBackgroundJob.get())) {
                // The chained instance has `isPostAuth` true, so it reads the post-auth URL key.
                // Its own background-job flag starts false, so it does not chain again.
                AutoDiscoveryUseCaseV2 autoDiscoveryUseCaseV2 = new AutoDiscoveryUseCaseV2(configurationRepository, preferenceRepository, logger, true);
                useCaseHandler.execute(autoDiscoveryUseCaseV2, getRequest(), callback);
            }
        } catch (Exception e) {
            // Any failure in parsing or classifying, including a record without a workspace, is
            // reported to the given callback as "not found".
            callback.onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(), null,
                    "auto_configuration_store_not_found"));
            AppLogger.warn(TAG, "Exception in fetchGacsPrePostauthSettings api response = " + message.getMessage() + "\n exception is " + e.getMessage() + " isPostAuth:" + isPostAuth);
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "Exception in fetchGacsPrePostauthSettings api response = " + message.getMessage() + "\n exception is " + e.getMessage());
        }
    }
}
