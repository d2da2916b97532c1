package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.util.ReceiverUtils;

import app.factory.ComponentFactory;

/**
 * Shown when a store could not be opened for want of a network: Retry opens the store again once
 * the device is back online.
 */
public class NetworkFailureActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_network_failure, (ViewGroup) requireViewById(R.id.contentFrame), true);
        requireViewById(R.id.network_failure_retry).setOnClickListener(v -> retry());
    }

    private void retry() {
        if (!ReceiverUtils.PlatformHelper.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.accounts_network_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ComponentFactory.getStoreWebActivityClass());
        intent.putExtra(StoreWebActivity.STORE_ID, getIntent().getStringExtra(StoreWebActivity.STORE_ID));
        startActivity(intent);
        finish();
    }
}
