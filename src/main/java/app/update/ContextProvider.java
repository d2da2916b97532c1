/*
 * Provider of the module's Context that runs it through Preconditions.checkNotNull on every
 * access; getContext returns the same value as get but typed, for callers that cast to
 * ContextProvider.
 */
package app.update;

import android.content.Context;

import internal.Preconditions;
import internal.Provider;

public final class ContextProvider implements Provider {

    private final ContextModule contextModule;

    public ContextProvider(ContextModule contextModule) {
        this.contextModule = contextModule;
    }

    public final Context getContext() {
        Context context = contextModule.getContext();
        Preconditions.checkNotNull(context);
        return context;
    }

    @Override
    public final Object get() {
        Context context = contextModule.getContext();
        Preconditions.checkNotNull(context);
        return context;
    }
}
