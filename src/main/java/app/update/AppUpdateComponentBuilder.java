/*
 * Collects a ContextModule and builds an AppUpdateComponentImpl from it; setContextModule must be
 * called before build.
 */
package app.update;

public final class AppUpdateComponentBuilder {
    
    private ContextModule contextModule;

    AppUpdateComponentBuilder(f_2 marker) {
    }

    public final AppUpdateComponent build() {
        // Without a module, build throws IllegalStateException with the message
        // "app.update.ContextModule must be set", taken from the class's canonical name.
        if (this.contextModule == null) {
            throw new IllegalStateException(String.valueOf(ContextModule.class.getCanonicalName()).concat(" must be set"));
        }
        return new AppUpdateComponentImpl(this.contextModule, null);
    }

    public final AppUpdateComponentBuilder setContextModule(ContextModule contextModule) {
        this.contextModule = contextModule;
        return this;
    }
}
