/*
 * Contract for reading and writing store settings, checking flags, and observing the active store
 * through Rx Observables.
 */
package app.settings;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.data.model.StoreInfo;

public interface StoreConfig {
    Observable getActiveStoreUrl();

    String readString(String field);

    StoreInfo getStoreInfo();

    boolean hasFlag(String name);

    Observable observeStore();

    void writeString(String field);
}
