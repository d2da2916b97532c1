/*
 * Presenter that forwards a set of secondary store names to the view as a list, without running
 * any use case.
 */
package com.pelvaro.client.Receiver.presenters;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.contracts.StoreSelectorContract;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.ArrayList;
import java.util.Set;

public class StoreSelectorPresentor implements StoreSelectorContract.Presenter {
    private static final String TAG = "StoreSelectorPresentor";
    private final UseCaseHandler mHandler;
    private final StoreSelectorContract.View mView;

    public StoreSelectorPresentor(@NonNull UseCaseHandler handler, @NonNull StoreSelectorContract.View view) {
        mHandler = handler;
        mView = view;
    }


    @Override
    public void loadStores(Set<String> listOfSecondaryStores) {
        // Copies the set into a new ArrayList, so the list order follows the set's iteration
        // order. A null set throws NullPointerException in the ArrayList constructor.
        mView.updateStoreNameLists(new ArrayList<>(listOfSecondaryStores));


    }


}
