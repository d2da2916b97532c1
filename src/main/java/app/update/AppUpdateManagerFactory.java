/*
 * Returns the AppUpdateManager from the shared component, creating that component with the given
 * context on first use.
 */
package app.update;

import android.content.Context;

public abstract class AppUpdateManagerFactory {
    
    public static AppUpdateManager create(Context context) {
        AppUpdateComponent component = AppUpdateComponentHolder.getComponent(context);
        return component.getAppUpdateManager();
    }
}
