/*
 * Applies app settings pushed through Android managed configuration as a configuration record.
 * executeUseCase reads the record for the trimmed user input and then takes one of three branches.
 * If MDM settings were applied before and none are given now, it reverts to defaults. If the
 * record has settings and the MDM hash has changed, it reverts, then saves the new settings.
 * Otherwise it does nothing. Every return path calls the success callback once, including when no
 * restrictions manager or record is available.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase

import android.content.RestrictionsManager
import androidx.work.WorkManager
import app.talmeren.ManagedConfigManager
import app.talmeren.clearMdmHash
import app.talmeren.hasHashChanged
import app.talmeren.hasMdmSettings
import app.talmeren.readConfigurationRecord
import app.talmeren.saveMdmHash
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse
import java.util.concurrent.atomic.AtomicBoolean

class MDMSettingsDiscoveryUseCase(private val preferenceRepository: PreferenceRepository, restrictionsManager: RestrictionsManager?): AutoDiscoveryServiceUseCase<AutoDiscoveryRequest>() {
    /***
     * Always true for this use case; passed through to saveConfiguration.
     */
    private val triggeredFromBackgroundJob: AtomicBoolean = AtomicBoolean(true)

    /**
     * When null, executeUseCase skips all MDM handling.
     */
    private val restrictionsManager: RestrictionsManager? = restrictionsManager

    private fun fireSuccessCallback() {
        // The request's extras are handed back unchanged inside an empty ConfigurationResponse
        // subclass.
        val extras = request.extras
        useCaseCallback.onSuccess(object : ConfigurationResponse(extras) {})
    }
    override fun executeUseCase() {
        if(restrictionsManager == null) {
            AppLogger.severe(TAG, "MDM_Gacs_settings", "MDMGACSFLOW:: Restrictions manager is null, not applying mdm settings")
            fireSuccessCallback()
            return
        }
        // userInput must be non-null here, or the !! throws before any callback fires.
        val configurationRecord = restrictionsManager.readConfigurationRecord(request.userInput!!.trim())
        if (configurationRecord == null) {
            AppLogger.severe(TAG, "MDM_Gacs_settings", "MDMGACSFLOW:: ConfigurationRecord is null, not applying mdm settings")
            //if config-record itself is null, something is wrong, better return from here
            fireSuccessCallback()
            return
        }
        // settings must be non-null. Empty settings with no earlier MDM settings fall through to
        // the final branch, where nothing is applied.
        if (configurationRecord.settings!!.isEmpty() && hasMdmSettings()) {
            AppLogger.verbose(TAG, "MDMGACSFLOW:: MDM has not provided app setting this time, so revert all the settings as settings were applied by MDM before")
            preferenceRepository.revertAllToDefaults(request.applicationContext)
            ManagedConfigManager.clearMdmHash()
            fireSuccessCallback()
            return
        }
        if (!configurationRecord.settings!!.isEmpty() && ManagedConfigManager.hasHashChanged()) {
            AppLogger.verbose(TAG, "Applying MDM app settings")

            // Drop the periodic configuration work before applying the MDM settings
            WorkManager.getInstance(CitrixApplication.getInstance()).cancelAllWorkByTag("configuration_periodic_tag")
            // Reverting first means that keys missing from the new record return to their defaults
            // instead of keeping older values.
            preferenceRepository.revertAllToDefaults(request.applicationContext)
            preferenceRepository.saveConfiguration(
                request.applicationContext,
                request.userInput,
                configurationRecord,
                triggeredFromBackgroundJob,
                true
            )
            fireSuccessCallback()
            // The hash is saved only after saveConfiguration returns, so if that call throws, the
            // hash stays unsaved.
            ManagedConfigManager.saveMdmHash()
            AppLogger.severe(TAG, "MDM_Gacs_settings", "MDMGACSFLOW:: Successfully applied MDM app settings")
            return
        }
        // Reached when the record is empty and no MDM settings were applied before, or when the
        // record has settings but the hash is unchanged.
        AppLogger.verbose(TAG, "MDMGACSFLOW:: MDM don't have app settings or the app settings is not changed, so return from here")
        fireSuccessCallback()
    }

    companion object {
        private const val TAG: String = "MDMSettingsDiscoveryUseCase"

    }
}
