/*
 * Refreshes app settings that come through MDM, or undoes them when the MDM app-settings feature
 * flag is off. With the flag on, it builds an auto-discovery request from the discovery input in
 * resources. It then hands an MDMSettingsDiscoveryUseCase, backed by the preference repository and
 * the restrictions manager, to the shared use-case runner. With the flag off, it reverts
 * preferences only if a stored settings hash shows MDM settings were applied, clears that hash,
 * calls the completion listener and resets screenshotRestricted. The completion listener is called
 * only on the flag-off path; the enabled path does not pass it on.
 */
package app.talmeren

import android.content.Context
import app.resources2.ResourceIds
import app.factory.ServiceLocator
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryFactory
import com.pelvaro.client.Receiver.util.autoconfig.usecase.MDMSettingsDiscoveryUseCase
import flags.FeatureFlags

/**
 * MDM GACS flow - refreshing of the app settings delivered through MDM.
 */
private val TAG = "GACSAppSettingsInstance"

/**
 * Refresh app configuration from MDM, or revert settings previously applied by MDM when the feature flag is off
 */
fun ManagedConfigManager.refreshAppConfigurationsWithMdm(
    applicationContext: Context,
    completionListener: UseCase.CompletionListener?
) {
    // The flag is read on every call, so switching it takes effect at the next refresh.
    if (FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.mdmAppSettingsFeature)) {
        AppLogger.verbose(TAG, "MDMGACSFLOW:: RefreshAppConfigurationsWithMDM called")
        val initialResponse = AutoDiscoveryFactory.InitialResponse()
        val request = AutoDiscoveryRequest.Factory().fromResponse(
            applicationContext,
            applicationContext.getString(ResourceIds.mdmDiscoveryInput),
            initialResponse
        )
        val restrictionsManager = ManagedConfigManager.getRestrictionsManager()
        val repository =
            PlatformServicesProviderImpl.newInstance(applicationContext).preferenceRepository
        // The use case reads restrictions through the manager and writes results through the
        // repository, so both must refer to the same application context.
        val useCase = MDMSettingsDiscoveryUseCase(repository, restrictionsManager)
        ServiceLocator.getUseCaseRunner()
            .execute(
                useCase, request, object : UseCase.AbstractUseCaseCallback<ConfigurationResponse>() {
                    // Both callbacks only log, so any settings change happens inside the use case
                    // itself.
                    override fun onError(error: ConfigurationResponse) {
                        AppLogger.verbose(TAG, "MDMGACSFLOW:: MDMSettingsDiscoveryUseCase onError Called")
                    }

                    override fun onSuccess(response: ConfigurationResponse) {
                        AppLogger.traceInfo2(TAG, "MDM_Gacs_settings", "MDMGACSFLOW:: MDMSettingsDiscoveryUseCase onSuccess Called")
                    }
                })
    } else {
        AppLogger.traceInfo2(
            TAG,
            "MDM_Gacs_settings",
            "MDMGACSFLOW:: RefreshAppConfigurationsWithMDM is skipped as feature flag is turned off"
        )
        // hasMdmSettings is true only when saveMdmHash has stored a non-empty hash, so preferences
        // are reset only if MDM settings were recorded earlier.
        if (hasMdmSettings()) {
            AppLogger.traceInfo2(
                TAG,
                "MDM_Gacs_settings",
                "MDMGACSFLOW:: MDM is turned off by feature flag, so revert all the settings as settings were applied by MDM before"
            )
            PlatformServicesProviderImpl.newInstance( applicationContext).getPreferenceRepository().revertAllToDefaults(applicationContext)
            // Clearing the hash after the revert makes hasMdmSettings false, so a later call with
            // the flag still off does not revert again; it also resets lastUrl.
            ManagedConfigManager.clearMdmHash()
        }
        completionListener?.onComplete()
        // parseRestrictions sets this flag when it produces app settings, so it is reset here to
        // drop any restriction MDM applied earlier.
        screenshotRestricted = false
    }
}
