/*
 * Builds 200 fixed resources once, in the constructor, and hands that same list to the view
 * whenever resources are loaded. Each resource has id "N", title "Resource N" and summary "App
 * Desc N" for N from 1 to 200, and no access link or URL. Every other presenter operation does
 * nothing, and the user and store queries return false or null, so nothing beyond the list display
 * reacts to user actions.
 */
package com.pelvaro.client.Receiver.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.net.URL;
import java.util.ArrayList;

/**
 * Mock presenter which serves a fixed list of generated resources.
 * 
 */
public class MockBrowserPresenter implements StoreBrowserContract.Presenter {

	private final StoreBrowserContract.View mView;
	private final ArrayList<Resource> mList;
	/**
	 * Sets both the list's starting capacity and the loop bound, so the list holds exactly this
	 * many entries.
	 */
	private final int MAX_RESOURCE = 200;
	
	public MockBrowserPresenter(StoreBrowserContract.View view) {
		mView = view;
		mList = new ArrayList<>(MAX_RESOURCE);
		for (int i=1; i <= MAX_RESOURCE; i++) {
			// A separate final copy is needed because the anonymous subclass below captures it,
			// and the loop counter itself changes each pass.
			final int finalI = i;
			Resource res = new Resource(Integer.toString(finalI)) {

				@NonNull
				@Override
				public String getTitle() {
					return "Resource " + Integer.toString(finalI);
				}

				@NonNull
				@Override
				public String getSummary() {
					return "App Desc " + Integer.toString(finalI);
				}

				@Nullable
				@Override
				public String getAccessLink() {
					return null;
				}

				@Nullable
				@Override
				public URL getUrl() {
					return null;
				}
				
			};
			mList.add(res);
		}
	}

	/**
	 * Ignores both the force flag and the sort order and passes the same list instance on every
	 * call, so the order shown never changes.
	 */
	@Override
	public void loadResources(boolean forceUpdate, @NonNull IResourceFilter.FilterType sortOrder) {
		mView.updateResourceList(mList);
	}

	@Override
	public void downloadResources(@NonNull IResourceFilter.FilterType sortOrder) {
	}

	@Override
	public void updateSubscription(@NonNull Resource resource,
			boolean subscribe, boolean reload) {
	}

	@Override
	public void search(@NonNull String query) {
	}

	@Override
	public void launchResource(@NonNull Resource resource) {
	}

	@Override
	public void loadStoreMenu() {
	}

	@Override
	public void logOff() {
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean isMandatoryStore() {
		return false;
	}

	@Override
	public String getUserName() {
		return null;
	}

	@Override
	public boolean isUserNameValid() {
		return false;
	}

	@Override
	public void getActiveSessionList() { }

	@Override
	public void dismissAllRunningUseCases() { }

	@Override
	public void setObserverForPinnedApp(Resource pinResource) { }

	@Override
	public void setObserverForPinnedApps(IResourceFilter.FilterType filterType) { }
}
