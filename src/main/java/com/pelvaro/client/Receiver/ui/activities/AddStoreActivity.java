package com.pelvaro.client.Receiver.ui.activities;

import android.os.Bundle;
import android.os.Parcelable;

import com.pelvaro.client.Receiver.contracts.StorePolicy;

import org.parceler.Parcels;

/**
 * Adds another store, as the welcome screen adds the first; a store policy handed over under
 * "storePolicy" fills in its address.
 */
public class AddStoreActivity extends WelcomeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable policy = getIntent().getParcelableExtra("storePolicy");
        if (policy != null) {
            StorePolicy storePolicy = Parcels.unwrap(policy);
            setInput(storePolicy.getUrl());
        }
    }
}
