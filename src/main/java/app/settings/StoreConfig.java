package app.settings;

import reactive.Observable2;

import com.pelvaro.authmanagerlite.data.model.StoreInfo;

public interface StoreConfig {
    Observable2 getActiveStoreUrl();

    String readString(String field);

    StoreInfo getStoreInfo();

    boolean hasFlag(String name);

    Observable2 observeStore();

    void writeString(String field);
}
