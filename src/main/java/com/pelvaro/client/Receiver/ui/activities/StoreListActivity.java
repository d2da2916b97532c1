/*
 * Lists the stores from the store repository, rebuilt on each resume, and opens the chosen one in
 * StoreWebActivity by its nickname. onCreate checks the extras in a fixed order. With no extras
 * nothing more happens, and the expired flag shows a message and stops there. Only after that is a
 * handed-over SettingsStore binder opened, after which this screen finishes.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.cloudmigration.CloudMigrationConstants;
import com.pelvaro.client.Receiver.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;

/**
 * The saved stores: one is opened by a tap, another is added with the add button. A store handed
 * over under "StoreWrapperBeanKey" is opened at once, unless "dontLaunchActivityFromList" is set or
 * the store has expired.
 */
public class StoreListActivity extends BaseActivity {
    /**
     * Package-visible, so other classes in this package can use the same key.
     */
    static final String STORE_WRAPPER_KEY = "StoreWrapperBeanKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_store_list, (ViewGroup) requireViewById(R.id.contentFrame), true);
        requireViewById(R.id.store_list_add).setOnClickListener(v -> startActivity(new Intent(this, AddStoreActivity.class)));
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        if (extras.getBoolean(CloudMigrationConstants.getOnPremStoreExpiredKey(), false)) {
            TextView message = requireViewById(R.id.store_list_message);
            message.setText(R.string.accounts_store_expired);
            message.setVisibility(View.VISIBLE);
            return;
        }
        IBinder handedOver = extras.getBinder(STORE_WRAPPER_KEY);
        // Any binder that is not a SettingsStore is ignored, and the list stays on screen.
        if (handedOver instanceof SettingsStore && !extras.getBoolean("dontLaunchActivityFromList", false)) {
            openStore(((SettingsStore) handedOver).getStoreInput());
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<IStoreRepository.UserStoreInput> stores = ServiceFactory2.createStoreRepository().getStoreWrappers();
        List<String> names = new ArrayList<>();
        for (IStoreRepository.UserStoreInput store : stores) {
            names.add(store.getStore().getName());
        }
        ListView list = requireViewById(R.id.store_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // The listener captures the list just fetched, so positions map back into it.
        list.setOnItemClickListener((parent, view, position, id) -> openStore(stores.get(position)));
    }

    private void openStore(IStoreRepository.UserStoreInput store) {
        Intent intent = new Intent(this, ComponentFactory.getStoreWebActivityClass());
        intent.putExtra(StoreWebActivity.STORE_ID, store.getStore().getNickname());
        // This screen is not finished here, so Back returns to the list; the handed-over path in
        // onCreate finishes it explicitly.
        startActivity(intent);
    }
}
