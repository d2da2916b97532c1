/*
 * Builds the two autoconfiguration services from a platform services provider created for the
 * given or application context: a configuration service through the service factory with a
 * caller-supplied use-case handler, and a preferences service wired directly from the provider's
 * parts.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.CemPreferencesService;
import com.pelvaro.client.Receiver.util.autoconfig.utils.ServiceFactory;

public class CemUtils {
    public static ConfigurationService newConfigurationService(
            final Context context,
            final UseCaseHandler useCaseHandler
    ) {
        return ServiceFactory.getService(PlatformServicesProviderImpl
                        .newInstance(context),
                useCaseHandler
        );
    }

    /**
     * Takes no Context: it reaches the application context through the application singleton, so
     * that singleton must be set up first, and it hands the provider's async, logging, utility,
     * context and preference-repository parts to the new service.
     */
    public static PreferencesService newPreferencesService() {
        final PlatformServicesProvider platformServicesProvider =
                PlatformServicesProviderImpl.newInstance(CitrixApplication.getInstance()
                        .getContext().getApplicationContext());
        return new CemPreferencesService(
                platformServicesProvider.getAsynchronousOperationProvider(),
                platformServicesProvider.getLogger(),
                platformServicesProvider.getUtilityProvider(),
                platformServicesProvider.getApplicationContext(),
                platformServicesProvider.getPreferenceRepository()
        );
    }
}
