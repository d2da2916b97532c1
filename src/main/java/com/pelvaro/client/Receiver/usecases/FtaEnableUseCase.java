/*
 * Turns the file type association activities of a store's resources on or off through the package
 * manager, then reports success to the use case callback. executeUseCase first disables the
 * activities for every resource listed under the store's nickname. For StoreFront-type stores it
 * then recounts the applications. It re-enables the activities only when the request's isLoaded
 * flag is false and the store is of that type. Each activity class name is derived from a resource
 * name, so each resource maps to one component in this app's package.
 */
package com.pelvaro.client.Receiver.usecases;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.ResourceStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.List;

import app.params2.ErrorResponse2;
import app.params2.StoreFlagRequest;

/**
 * Enables or disables the file type association activities of the resources of a store.
 */
public class FtaEnableUseCase extends UseCase {
	private final String tag = "FTAEnabler";
	/**
	 * Prefix joined with the cleaned resource name to form the activity class name; a cleaned name
	 * with no such activity raises the exception handled in setFtaEnabled.
	 */
	private final String activityPrefix = "com.pelvaro.client.Receiver.ui.activities.";

	public FtaEnableUseCase() {

	}

	/**
	 * Enables or disables, one by one, the activity component named after each resource of the store.
	 * @param store
	 */
	public void setFtaEnabled(final Store store, final boolean isEnable) {
		String packageName = CitrixApplication.getInstance().getPackageName();
		PackageManager packageManager = CitrixApplication.getInstance().getApplicationContext().getPackageManager();
		// Resources are looked up by the store's nickname; an empty list leaves every component
		// untouched.
		List<String> resources = ResourceStore.getInstance().listResources(store.getNickname());
		for (String currentResource : resources) {
			// Lowercases the name, then replaces every character other than a letter, digit,
			// whitespace or plus sign with an underscore, so "My App.Viewer" becomes "my
			// app_viewer".
			currentResource = currentResource.toLowerCase().replaceAll("[^a-zA-Z0-9\\s+]", "_");
			ComponentName componentName = new ComponentName(packageName, activityPrefix + currentResource);
			try {
				if (isEnable) {
					// DONT_KILL_APP keeps the running process alive while the component state
					// changes.
					packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				} else {
					packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}
			} catch (IllegalArgumentException e) {
				AppLogger.warn(tag, "Failed while Enable/Disable FTA " + (activityPrefix + currentResource) + e.toString());
			}
		}
	}

	@Override
	protected void executeUseCase() {
		// The request must be a StoreFlagRequest; any other type fails the cast.
		Store store = ((StoreFlagRequest) getRequest()).getStore();
		final boolean isRefreshed = ((StoreFlagRequest) getRequest()).isLoaded();
		// Disabling first means a store that is loaded, or of another type, ends with all its
		// activities off.
		setFtaEnabled(store, false);
		if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
			ResourceStore.getInstance().countApplications(store.getNickname());
		}

		// Re-enabling needs both a false isLoaded flag and the StoreFront type; resources are
		// recounted before the activities are switched back on.
		if (!isRefreshed && store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
			ResourceStore.getInstance().countResources(store);
			setFtaEnabled(store, true);
		}

		// Success is reported on every path, including when some components could not be changed.
		ErrorResponse2 response = new ErrorResponse2(ResponseType.FTA_ENABLE_SUCCESS, null);
		getUseCaseCallback().onSuccess(response);


	}

	public String toString() {
		return this.getClass().getName();
	}
}
