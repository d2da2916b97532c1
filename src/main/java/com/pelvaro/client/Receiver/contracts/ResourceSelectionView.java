/*
 * View contract that shows a raw list of resource types to choose from.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;

import java.util.ArrayList;

public interface ResourceSelectionView extends ErrorListener {

    void showItems(ArrayList allResourceTypes);
}
