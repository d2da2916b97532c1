/*
 * Persists an auto-configuration record on the device. Its preferences go through
 * PreferenceDataSource and the AutoConfigDbHelper database, and the user's input, config store URL
 * and migration data go into the Registry. saveConfiguration picks the thread;
 * saveConfigurationProxy then writes the settings, records the input, schedules the stored
 * settings and checks that GDPR data for the store was persisted. Other entry points read the
 * registry, revert unmodified preferences to defaults and clear the non-UI settings keys from the
 * default shared preferences. Each database step opens its own AutoConfigDbHelper and closes it
 * through try-with-resources.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import resources.ResourceIds;

import org.koin.core.qualifier.QualifierKt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.IntentHelper;
import com.pelvaro.client.Receiver.util.ReceiverUtils;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettings;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.model.Registry;
import com.pelvaro.client.Receiver.util.autoconfig.model.RegistryNotion;
import com.pelvaro.client.Receiver.util.autoconfig.model.UserInput;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Setting;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import flags.FeatureFlags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.koin.java.KoinJavaComponent;

import app.gdpr.GdprSettingsManager;

/**
 * Handles storing and updating local preferences.
 */
public class LocalPreferenceRepository implements PreferenceRepository {
    private static final String TAG = "LocalPreferenceRepo";

    /**
     * Used for performing database operations off the main thread.
     */
    public Executor executor;
    private final UtilityProvider utilityProvider;
    private final PreferenceDataSource preferenceDataSource;

    public LocalPreferenceRepository(UtilityProvider aUtilityProvider, Executor aExecutor, PreferenceDataSource aPreferenceDataSource) {
        utilityProvider = aUtilityProvider;
        executor = aExecutor;
        preferenceDataSource = aPreferenceDataSource;
    }

    /**
     * Leaves all three collaborators null, so any method that uses the executor,
     * preferenceDataSource or utilityProvider needs the three-argument constructor.
     */
    public LocalPreferenceRepository() {
        utilityProvider = null;
        executor = null;
        preferenceDataSource = null;
    }

    /**
     * Main entry point for saving configuration.
     *
     * @param aContext      context
     * @param aInputUrl     may be null
     * @param aConfigRecord configuration record to save
     */
    @Override
    public void saveConfiguration(Context aContext, String aInputUrl,
                                  ConfigurationRecord aConfigRecord,
                                  final AtomicBoolean aGdprRequired) {
        // When GDPR is required the save runs on the calling thread, so the persistence check at
        // its end has finished before this returns. Otherwise the whole save is queued on the
        // executor and this returns at once.
        if (aGdprRequired.get()) {
            saveConfigurationProxy(aContext, aInputUrl, aConfigRecord, aGdprRequired);
        } else {
            executor.execute(() -> saveConfigurationProxy(aContext, aInputUrl, aConfigRecord, aGdprRequired));
        }
    }

    @Override
    public void saveConfiguration(Context aContext, String aInputUrl,
                                  ConfigurationRecord aConfigRecord,
                                  final AtomicBoolean aGdprRequired,
                                  boolean skipGDPRCheck) {
        // This overload always runs on the calling thread, whatever aGdprRequired holds.
        saveConfigurationProxy(aContext, aInputUrl, aConfigRecord, aGdprRequired, skipGDPRCheck);
    }

    public void saveConfigurationProxy(Context aContext, String aInputUrl,
                                       ConfigurationRecord aConfigRecord,
                                       final AtomicBoolean aGdprRequired) {
        // Delegates with skipGDPRCheck false, so the user input is recorded and the GDPR check
        // applies.
        saveConfigurationProxy(aContext, aInputUrl, aConfigRecord, aGdprRequired, false);
    }

    public void saveConfigurationProxy(Context aContext, String aInputUrl,
                                       ConfigurationRecord aConfigRecord,
                                       final AtomicBoolean aGdprRequired, boolean skipGDPRCheck) {
        // The record's own URL is what updateUserInput stores as the config store URL.
        String lRecordUrl = aConfigRecord.getUrl();
        saveConfiguration(aContext, aConfigRecord);

        // skipGDPRCheck also stops the user input from being recorded, and a null or empty input
        // never updates the registry.
        if (!skipGDPRCheck && aInputUrl != null && !aInputUrl.isEmpty()) {
            updateUserInput(aContext, aInputUrl, lRecordUrl, aConfigRecord);
        }

        // Schedule the configuration based on the settings that we just stored
        ReceiverUtils.scheduleConfigSettings();

        // Check that the GDPR information of the config store was persisted
        if (aGdprRequired.get() && !skipGDPRCheck
                && !GdprSettingsManager.Companion.isPersisted(aConfigRecord.getUrl())) {
            // This only logs: a missing GDPR record neither fails nor undoes the save.
            AppLogger.info(TAG, "Failed to persist GDPR information for config service store "
                    + aConfigRecord.getUrl());
        }
    }

    /**
     * Stores the preferences of all settings of the record and commits them.
     *
     * @param aContext      context
     * @param aConfigRecord produced configuration record
     */
    void saveConfiguration(Context aContext, ConfigurationRecord aConfigRecord) {
        // A null settings collection makes the method return before the database or commitAll is
        // touched.
        Collection<Setting> lSettings = aConfigRecord.getSettings();

        if (lSettings == null) {
            AppLogger.severe(TAG, "saveConfiguration: Settings object is null, skipping.");
            return;
        }

        try (AutoConfigDbHelper lAutoConfigDbHelper = new AutoConfigDbHelper(aContext)) {
            // The preferences of all settings are merged into one set, so a preference that
            // appears under several settings and is equal by its equals method is written once.
            Set lPreferences = lSettings.stream()
                    .flatMap(setting -> setting.getPreferences().stream())
                    .collect(Collectors.toSet());
            // Metadata is updated before the values, and only then are preferences missing from
            // this set released to user override, all through the same helper.
            preferenceDataSource.updateMetadataList(lPreferences, lAutoConfigDbHelper);
            preferenceDataSource.updatePreferencesValues(lPreferences);
            preferenceDataSource.allowUserOverrideOnNoLongerConfigured(lPreferences, lAutoConfigDbHelper);
        }

        // Commits the pending values once, after the database helper has been closed.
        preferenceDataSource.commitAll();
    }

    @Override
    public RegistryNotion getRegistryNotion(Context aContext) {
        // The registry is loaded and the helper closed before the result is returned.
        try (AutoConfigDbHelper db = new AutoConfigDbHelper(aContext)) {
            return Registry.load(db);
        }
    }

    /**
     * Restores the preferences that were not modified to their default state
     * and disables SD card access.
     *
     * @param aContext context
     */
    @Override
    public void revertAllToDefaults(Context aContext) {
        try (AutoConfigDbHelper lAutoConfigDbHelper = new AutoConfigDbHelper(aContext)) {
            final Set<PreferenceMetaData> lAllPreferenceMetaData = PreferenceMetaData.findAll(lAutoConfigDbHelper);
            // Only metadata not flagged as modified is reset. With 10 entries of which 3 are
            // modified, the log reads "From 10 reverting 7".
            final Set<PreferenceMetaData> lPreferenceMetaDataToReset = lAllPreferenceMetaData.stream()
                    .filter(preferenceMetaData -> !preferenceMetaData.isModified())
                    .collect(Collectors.toSet());

            AppLogger.warn(TAG, String.format(Locale.US, "revertAllToDefaults: From %d reverting %d",
                    lAllPreferenceMetaData.size(), lPreferenceMetaDataToReset.size()));

            // Override is allowed before defaults are restored. Any exception from either step or
            // from the SD card change is caught and logged, so an earlier step may stay applied.
            preferenceDataSource.allowUserOverride(lPreferenceMetaDataToReset, lAutoConfigDbHelper);

            preferenceDataSource.restorePreferenceDefaults(lPreferenceMetaDataToReset);

            IntentHelper.setSdCardAccessEnabled(aContext, false);
        } catch (Exception e) {
            AppLogger.info(TAG, "revertAllToDefaults: Failed with: " + e.getLocalizedMessage());
        }
    }

    void saveMigrationUrlInDb(final Registry aRegistry, final ConfigurationRecord aRecord) {
        // Does nothing unless the cloudMigration flag is on and the record carries a migration
        // URL. Changes are made only on the Registry object, and updateUserInput saves it
        // afterwards.
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.cloudMigration) && !TextUtils.isEmpty(aRecord.getMigrationUrl())) {
            aRegistry.setMigrationUrl(aRecord.getMigrationUrl());
            // A missing storefront validity is stored as an empty string.
            aRegistry.setStoreFrontValidUntil(!TextUtils.isEmpty(aRecord.getStoreFrontValid()) ? aRecord.getStoreFrontValid() : "");
            // The registry's config store URL, already set by updateUserInput when one was given,
            // is passed to the cloudMigrationHelper that Koin looks up by name.
            if (aRegistry.getConfigStoreUrl() != null && !TextUtils.isEmpty(aRegistry.getConfigStoreUrl())) {
                ((CloudMigrationHelper) KoinJavaComponent.get(CloudMigrationHelper.class, QualifierKt.named("cloudMigrationHelper"))).setConfigStoreUrl(aRegistry.getConfigStoreUrl());
            }
        }
    }

    /**
     * Stores the user input, the config store URL and the migration data in the registry.
     *
     * @param aContext      context
     * @param aInput        user input
     * @param aConfigStore  url of the configuration store, may be null
     * @param aConfigRecord produced configuration record, may be null
     */
    @Override
    public void updateUserInput(Context aContext, String aInput, String aConfigStore, ConfigurationRecord aConfigRecord) {
        try (AutoConfigDbHelper lAutoConfigDbHelper = new AutoConfigDbHelper(aContext)) {
            final Registry lRegistry = Registry.load(lAutoConfigDbHelper);

            lRegistry.setInput(aInput);

            // A null config store keeps the URL already in the registry.
            if (aConfigStore != null) {
                lRegistry.setConfigStoreUrl(aConfigStore);
            }
            if (aConfigRecord != null) {
                saveMigrationUrlInDb(lRegistry, aConfigRecord);
            }

            // Stored in whole seconds, so 12,345 ms becomes 12.
            lRegistry.setUserInputTimestamp(System.currentTimeMillis() / 1000L);

            final boolean lDbUpdateResult = lRegistry.save(lAutoConfigDbHelper);

            // Add a user input entry if it was an email
            if (utilityProvider.isEmail(aInput) && !UserInput.addNew(lAutoConfigDbHelper, aInput)) {
                AppLogger.logWithCode(
                        TAG,
                        "updateUserInput: Couldn't update user input",
                        4);
            }

            if (lDbUpdateResult) {
                AppLogger.warn(TAG, "updateUserInput: Done.");
            } else {
                AppLogger.warn(TAG, "updateUserInput: Failed!");
            }
        }
    }

    /**
     * Deletes all WorkspaceNonUISettings from SharedPreference storage.
     *
     * @param context context
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void deleteNonUISettingsFromStorage(Context context) {
        // Only keys named in the default-value map are removed, and only where they are present;
        // each removal is committed synchronously on its own.
        HashMap<String, ?> defaultValForNonUISettings = WorkspaceNonUISettings.Companion.getDefaultValForNonUISettingsMap();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        defaultValForNonUISettings.keySet().forEach(key -> {
            if (settings.contains(key)) {
                settings.edit().remove(key).commit();
            }
        });
    }
}
