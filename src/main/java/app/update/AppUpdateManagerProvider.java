/*
 * Provider that builds a new AppUpdateManagerImpl from the current values of three other providers
 * each time get is called.
 */
package app.update;

import android.content.Context;

import internal.Provider;

public final class AppUpdateManagerProvider implements Provider {

    private final Provider updateServiceProvider;
    private final Provider installHelperProvider;
    private final Provider contextProvider;

    public AppUpdateManagerProvider(Provider serviceProvider, Provider installProvider, Provider contextProvider) {
        this.updateServiceProvider = serviceProvider;
        this.installHelperProvider = installProvider;
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        Object service = updateServiceProvider.get();
        InstallStateHelper install = (InstallStateHelper) installHelperProvider.get();
        // The context provider must actually be a ContextProvider, since it is cast to reach the
        // typed getContext. The other two values are cast to UpdateService and InstallStateHelper,
        // and a wrong type fails with ClassCastException.
        ContextProvider contextProvider = (ContextProvider) this.contextProvider;
        Context context = contextProvider.getContext();
        return new AppUpdateManagerImpl((UpdateService) service, install, context);
    }
}
