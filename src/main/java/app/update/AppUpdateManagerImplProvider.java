/*
 * Provider that takes an AppUpdateManagerImpl from its delegate, runs it through
 * Preconditions.checkNotNull and returns it; a delegate value of another type fails the cast with
 * ClassCastException.
 */
package app.update;

import internal.Preconditions;
import internal.Provider;

public final class AppUpdateManagerImplProvider implements Provider {

    private final Provider delegate;

    public AppUpdateManagerImplProvider(Provider provider) {
        this.delegate = provider;
    }

    @Override
    public final Object get() {
        AppUpdateManagerImpl instance = (AppUpdateManagerImpl) delegate.get();
        Preconditions.checkNotNull(instance);
        return instance;
    }
}
