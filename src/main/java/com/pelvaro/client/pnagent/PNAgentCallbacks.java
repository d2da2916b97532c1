/*
 * Callback interfaces that let PNAgentBackplane and PNAgent hand events between components without
 * depending on each other's classes. They cover launching, refreshing, exit, favorites,
 * preferences, package install outcomes, shortcuts, profile edits and profile removal.
 */
package com.pelvaro.client.pnagent;

import android.view.View;

public interface PNAgentCallbacks
{
	
    public interface AppListHandlerCallback
    {
        public void onAppClicked(final View itemView, final PublishedApplication app);
    }
	
    public interface AppLauncher
    {
        /**
         * The backplane's one-argument launchApplication passes null for both the mount point and
         * the file path.
         */
        public void onAppLaunchRequest(final PublishedApplication publishedApp, final String cdmMountPoint, final String relativeFilePath);
        public void onPublishedContentLaunchRequest(PublishedApplication app);
    }
    
    public interface AppListRefresher
    {
    	public void refreshAppList();
    }
    
    public interface ExitListener
    {
    	public void exit();
    }
    
    public interface AppListAvailableListener
    {
        public void onAppListAvailable();
    }
    
    /**
     * The backplane calls the favorites provider first, then every registered listener.
     */
    public interface FavoriteChangeListener
    {
    	public void onFavoriteCreated(final PublishedApplication app);
    	public void onFavoriteRemoved(final PublishedApplication app);
    }
    
    public interface PreferencesChangedListener
    {
    	public void onPreferencesChanged();
    }
    
    public interface PackageChangeListener
    {
    	public void onPackageAdded();
    	public void onPackageInstallFailure();
    	public void onPackageRemoved();
    }
    
    public interface RefreshListener
    {
        public void onRefreshRequested();
    }
    
    public interface ShortcutCreationProvider
    {
        void createApplicationShortcut(final PublishedApplication app);
    }
    
    public interface EditProfileListenerInterface
    {
    	public void onEditProfileComplete();
    }
    
    public interface ProfileRemovedListener
    {
    	/**
    	 * Gets the profileId passed to PNAgentBackplane.onProfileRemoved.
    	 */
    	public void onProfileRemoved(final int rowId);
    }
    
    
    /**
     * PNAgent implements this interface and passes itself to PNAgentCore.getInstance, which lets
     * the core report load results, cancellation, exit and favorite refreshes to the screen.
     */
    public static interface PNAgentUpdateUI
    {
		public void onSuccess();
		public void onCancelled();
		public void onExit();
		public void onRefreshFavorites(final int rowId);
    }
}
