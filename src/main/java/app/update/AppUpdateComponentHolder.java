/*
 * Lazily creates one process-wide AppUpdateComponent on the first getComponent call and returns
 * that same instance on every later call.
 */
package app.update;

import android.content.Context;

import internal.ContextHelper;

public abstract class AppUpdateComponentHolder {

    private static AppUpdateComponent instance = null;

    /**
     * Synchronized so that concurrent first calls build only one component; the context from the
     * first call is the one kept, and later contexts are ignored.
     */
    static synchronized AppUpdateComponent getComponent(Context context) {
        if (instance == null) {
            AppUpdateComponentBuilder builder = new AppUpdateComponentBuilder(null);
            ContextModule contextModule = new ContextModule(ContextHelper.resolve(context));
            builder.setContextModule(contextModule);
            instance = builder.build();
        }

        return instance;
    }
}
