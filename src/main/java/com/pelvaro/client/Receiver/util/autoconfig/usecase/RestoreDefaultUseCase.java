/*
 * Resets auto-configured settings. It reverts preferences to defaults, deletes non-UI settings,
 * cancels periodic configuration, and then reports success. Only when the `GACS_CONFIG_CLEANUP`
 * feature flag is on does it also clear the auto-config database entries and remove both pre- and
 * post-auth settings URL preferences. After that, `AutoDiscoveryUseCaseV2` finds an empty URL and
 * reports "not found". The callback fires before the flagged cleanup, so a caller cannot rely on
 * those entries being gone when `onSuccess` runs.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import app.factory.ServiceLocator;
import resources.ResourceIds;

import androidx.preference.PreferenceManager;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.RestoreDefaultsRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.RestoreDefaultsResponse;

import flags.FeatureFlags;

public class RestoreDefaultUseCase extends AutoDiscoveryServiceUseCase<RestoreDefaultsRequest> {
    private static final String TAG = "RestoreDefaultUseCase";
    private final PreferenceRepository preferenceRepository;
    private final Logger logger;

    public RestoreDefaultUseCase(PreferenceRepository preferenceRepository, Logger logger) {
        this.preferenceRepository = preferenceRepository;
        this.logger = logger;
    }

    @Override
    protected void executeUseCase() {
        logger.d(TAG, "executeUseCase() called");
        preferenceRepository.revertAllToDefaults(getRequest().getApplicationContext());
        preferenceRepository.deleteNonUISettingsFromStorage(getRequest().getApplicationContext());
        CemUtils.newConfigurationService(getRequest().getApplicationContext(), ServiceLocator.getUseCaseRunner()).cancelPeriodicConfiguration(getRequest()
                .getApplicationContext());
        getUseCaseCallback().onSuccess(new RestoreDefaultsResponse());
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.GACS_CONFIG_CLEANUP)) {
            // Try-with-resources closes the helper even if the delete throws.
            try (final AutoConfigDbHelper dbHelper = getAutoConfigDbHelper()) {
                dbHelper.deleteConfigEntries(dbHelper.getWritableDatabase());
            }
            revertPrePostAuthurl();
        }
    }

    /**
     * Package-private and non-final, so code in the same package can override it to supply a
     * different helper.
     */
    AutoConfigDbHelper getAutoConfigDbHelper() {
        return new AutoConfigDbHelper(CitrixApplication.getAppContext());
    }

    private void revertPrePostAuthurl() {
        // Each `remove` gets its own `commit`, which writes synchronously before the next line
        // runs.
        PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext()).edit().remove("gacsPreAuthPreURLfKey").commit();
        PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext()).edit().remove("gacsPostAuthPreURLfKey").commit();
    }

}
