/*
 * Builds its presenter from the store id in the intent and a configuration service, then asks it
 * for the resource list on every resume. The presenter drives the screen back through the
 * ResourceListView methods, setting lists, messages and progress and launching through
 * HdxLauncher. Taps and long taps go back to the presenter as a selection or a favourite toggle,
 * and favourite changes also pin or disable home screen shortcuts.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.contracts.ResourceListView;
import com.pelvaro.client.Receiver.contracts.ResourceListView2;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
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
public class StoreBrowserActivity extends BaseActivity implements ResourceListView {
    private ResourceListView2 presenter;
    private String storeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_store_list, (ViewGroup) requireViewById(R.id.contentFrame), true);
        requireViewById(R.id.store_list_add).setOnClickListener(v -> startActivity(new Intent(this, AddStoreActivity.class)));
        storeId = getIntent().getStringExtra(StoreWebActivity.STORE_ID);
        presenter = ComponentFactory.createStoreBrowserPresenter(this, storeId,
                CemUtils.newConfigurationService(getApplicationContext(), ServiceLocator.getUseCaseRunner()));
        presenter.setContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list reloads after returning from another screen such as
        // AddStoreActivity.
        presenter.showResourceList();
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isTabletMode() {
        return isTabletDevice();
    }

    @Override
    public void showResources(List<Resource> resources) {
        // A null list is shown as an empty one, which is how showNoResources clears the list.
        List<Resource> shown = resources != null ? resources : new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (Resource resource : shown) {
            titles.add(resource.getTitle());
        }
        ListView list = requireViewById(R.id.store_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The listeners capture the list the adapter was built from, so a position always maps to
        // the resource drawn in that row.
        list.setOnItemClickListener((parent, view, position, id) -> presenter.selectResource(shown.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            Resource resource = shown.get(position);
            // The favourite flag is inverted: a favourite is removed, and any other resource is
            // added.
            presenter.updateResource(resource, !resource.isFavourite(), true);
            // Returning true consumes the long tap, so it does not also count as a tap.
            return true;
        });
    }

    @Override
    public void showProgress() {
        setProgressVisible(true);
    }

    @Override
    public void hideEmptyView() {
        // Hiding the empty view also ends the progress state.
        setProgressVisible(false);
        requireViewById(R.id.store_list_message).setVisibility(View.GONE);
    }

    @Override
    public void showNoResources() {
        showResources(null);
    }

    @Override
    public void showMessage(String message) {
        TextView view = requireViewById(R.id.store_list_message);
        view.setText(message);
        // A null message hides the view instead of leaving an empty line.
        view.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showErrorCode(String url, int errorCode) {
        // Only the error code is shown.
        showMessage(getString(R.string.start_error_code, errorCode));
    }

    @Override
    public void applyFilter(String filterString, IResourceFilter.FilterType filterType) {
        setTitle(filterString);
        presenter.applyFilter(true, filterType);
    }

    @Override
    public void refreshList() {
        presenter.refreshList();
    }

    @Override
    public void onResourceSelected(Resource resource) {
        presenter.selectResource(resource);
    }

    @Override
    public void openResource(Resource resource) {
        // A direct open uses the resource's own type and passes the current time as the ttl
        // argument.
        onResourceDownloaded(resource, resource.getResourceType(), System.currentTimeMillis());
    }

    @Override
    public void onResourceDownloaded(Resource resource, Resource.ResourceType cType, long ttl) {
        HdxLauncher.getInstance().launchResource(this, resource, storeId, cType, ttl);
    }

    @Override
    public void updateResourceState(Resource resource, boolean active, boolean autoLaunch) {
        // The list refreshes on every state change; the resource is selected again only when it is
        // both active and set to launch automatically.
        presenter.refreshList();
        if (active && autoLaunch) {
            presenter.selectResource(resource);
        }
    }

    /**
     * A favourite gets a home screen shortcut where the launcher allows one.
     */
    @Override
    public void setResourceFavorite(Resource resource, boolean favorite) {
        // Without pin support or a store id, no shortcut is touched, but the list still refreshes
        // below.
        if (ShortcutHelper.canPinShortcut(this, storeId)) {
            ShortcutHelper shortcuts = new ShortcutHelper(this, storeId);
            if (favorite) {
                shortcuts.pinShortcut(resource);
            } else {
                shortcuts.unpinShortcut(resource);
            }
        }
        presenter.refreshList();
    }
}
