package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;

import java.util.ArrayList;
import java.util.List;

import app.factory.ComponentFactory;
import app.factory.ServiceLocator;
import app.hdx.launch.HdxLauncher;

/**
 * The apps of a store that has no web interface (the store under "storeID"): a tap launches one, a
 * long tap adds it to or removes it from the favourites.
 */
public class StoreBrowserActivity extends BaseActivity implements StoreBrowserContract.View {
    private static final IResourceFilter.FilterType FILTER = IResourceFilter.FilterType.APPLICATION;
    private StoreBrowserContract.Presenter presenter;
    private String storeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_store_list, (ViewGroup) requireViewById(R.id.contentFrame), true);
        requireViewById(R.id.store_list_add).setOnClickListener(v -> startActivity(new Intent(this, AddStoreActivity.class)));
        storeId = getIntent().getStringExtra(StoreWebActivity.STORE_ID);
        presenter = ComponentFactory.createStoreBrowserPresenter(this, storeId,
                CemUtils.newConfigurationService(getApplicationContext(), ServiceLocator.getUseCaseRunner()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.loadResources(false, FILTER);
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isTabletMode() {
        return isTabletDevice();
    }

    @Override
    public void RefreshView() {
        presenter.loadResources(true, FILTER);
    }

    @Override
    public void updateResourceList(List<Resource> resources) {
        List<String> titles = new ArrayList<>();
        for (Resource resource : resources) {
            titles.add(resource.getTitle());
        }
        ListView list = requireViewById(R.id.store_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> presenter.launchResource(resources.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            Resource resource = resources.get(position);
            presenter.updateSubscription(resource, !resource.isFavourite(), false);
            return true;
        });
    }

    @Override
    public void updateLabel(String labelValue, IResourceFilter.FilterType filterName) {
        setTitle(labelValue);
    }

    @Override
    public void onSubscriptionCompleted(Resource resource, boolean subscribed, boolean success) {
        presenter.loadResources(false, FILTER);
    }

    @Override
    public void resourceReadyToLaunch(Resource resource) {
        HdxLauncher.getInstance().launchResource(this, resource, storeId, resource.getResourceType(), System.currentTimeMillis());
    }

    @Override
    public void onLaunchSaasAppContent(String appUrl) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL", appUrl);
        startActivity(intent);
    }

    @Override
    public void onLaunchPublishedContent(Resource resource) {
        resourceReadyToLaunch(resource);
    }

    @Override
    public void applyDim() {
        setLoadingState(true, true);
    }

    @Override
    public void clearDim() {
        setLoadingState(false, false);
    }

    @Override
    public void LogOffSuccessful() {
        startActivity(new Intent(this, StoreListActivity.class));
        finish();
    }

    @Override
    public void launchActiveSession(Resource mActiveSession) {
        if (mActiveSession != null) {
            resourceReadyToLaunch(mActiveSession);
        }
    }

    @Override
    public void addRemovePinnedApplication(Resource resource, boolean success) {
        if (success && ShortcutHelper.canPinShortcut(this, storeId)) {
            ShortcutHelper shortcuts = new ShortcutHelper(this, storeId);
            if (resource.isFavourite()) {
                shortcuts.pinShortcut(resource);
            } else {
                shortcuts.unpinShortcut(resource);
            }
        }
    }

    @Override
    public void showErrorDialog(ErrorType errorType) {
        new ErrorDialog(this, getLayoutInflater()).showErrorForType(errorType);
    }
}
