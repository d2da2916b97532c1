/*
 * Passes each selection change to the view as a new list copied from the set, in the set's
 * iteration order; the handler passed to the constructor is not kept, so the view is the only
 * state.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.client.Receiver.contracts.ResourceSelectionView;
import com.pelvaro.client.Receiver.contracts.SelectionCallback;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.ArrayList;
import java.util.Set;

public class StoreSetForwarder implements SelectionCallback {

    private final ResourceSelectionView view;

    public StoreSetForwarder(UseCaseHandler useCases,
                             ResourceSelectionView view) {
        this.view = view;
    }

    @Override
    public void onSelectionChanged(Set selection) {
        view.showItems(new ArrayList<>(selection));
    }

}
