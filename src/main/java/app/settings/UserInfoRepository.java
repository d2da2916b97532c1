package app.settings;

import reactive.Observable2;

import com.pelvaro.authmanagerlite.data.model.StoreInfo;

public interface UserInfoRepository {
    Observable2 getActiveStoreUrl();

    String readString(String str);

    StoreInfo getStoreInfo();

    Observable2 observeStore();

    void writeString(String str);
}
