/*
 * View contract that shows resource filters, enables or disables all of them, and receives a
 * filter result with its URL.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;

import java.util.List;

public interface ResourceFilterView extends ErrorListener {

    void showFilters(List filters);

    void setErrorVisible(boolean isSecureHubInstalled);

    void onFilterResult(boolean filter, String filterUrl);

    void setAllFilters(boolean isEnabled);
}
