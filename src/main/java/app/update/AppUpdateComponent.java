/*
 * Component interface that yields the AppUpdateManager assembled by the provider graph.
 */
package app.update;

public interface AppUpdateComponent {
    
    AppUpdateManager getAppUpdateManager();
}
