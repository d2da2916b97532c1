/*
 * Wires the update dependency graph: a context provider feeds the service, update-service and
 * install-state providers. Those feed the provider that constructs AppUpdateManagerImpl, and
 * getAppUpdateManager returns its result.
 */
package app.update;

import internal.Provider;
import internal.ScopedProvider;

final class AppUpdateComponentImpl implements AppUpdateComponent {

    private final AppUpdateComponentImpl self = this;
    private final Provider contextProvider;
    private final Provider serviceProvider;
    private final Provider managerProvider;
    private final Provider installerProvider;
    private final Provider activityHelperProvider;
    private final Provider updateManagerProvider;

    /**
     * Order matters because each provider receives providers built on earlier lines; every
     * provider except contextProvider is wrapped with ScopedProvider.of.
     */
    AppUpdateComponentImpl(ContextModule contextModule, D_2 marker) {
        this.contextProvider = new ContextProvider(contextModule);
        this.serviceProvider = ScopedProvider.of(new ServiceProvider(contextProvider));
        this.managerProvider = ScopedProvider.of(new UpdateServiceProvider(contextProvider, serviceProvider));
        this.installerProvider = ScopedProvider.of(new InstallStateHelperProvider(contextProvider));
        // Holds an AppUpdateManagerProvider that builds the manager from managerProvider's
        // UpdateServiceProvider value, installerProvider and contextProvider;
        // updateManagerProvider then passes that result through AppUpdateManagerImplProvider.
        this.activityHelperProvider = ScopedProvider.of(new AppUpdateManagerProvider(managerProvider, installerProvider, contextProvider));
        this.updateManagerProvider = ScopedProvider.of(new AppUpdateManagerImplProvider(activityHelperProvider));
    }

    @Override
    public final AppUpdateManager getAppUpdateManager() {
        return (AppUpdateManager) updateManagerProvider.get();
    }
}
