/*
 * Provider that creates a new InstallStateHelper on each get, using the Context from its provider,
 * which must be a ContextProvider because it is cast to one.
 */
package app.update;

import android.content.Context;

import internal.Provider;

public final class InstallStateHelperProvider implements Provider {
    
    private final Provider contextProvider;

    public InstallStateHelperProvider(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        ContextProvider contextProvider = (ContextProvider) this.contextProvider;
        Context context = contextProvider.getContext();
        return new InstallStateHelper(context);
    }
}
