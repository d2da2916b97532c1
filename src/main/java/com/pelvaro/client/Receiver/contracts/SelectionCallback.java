/*
 * Callback told of a changed selection, passed as a raw Set.
 */
package com.pelvaro.client.Receiver.contracts;

import java.util.Set;

public interface SelectionCallback {
    void onSelectionChanged(Set selection);
}
