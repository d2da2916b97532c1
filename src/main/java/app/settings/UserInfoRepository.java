/*
 * The same store read, write and observe operations as StoreConfig, without the flag lookup.
 */
package app.settings;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.data.model.StoreInfo;

public interface UserInfoRepository {
    Observable getActiveStoreUrl();

    String readString(String str);

    StoreInfo getStoreInfo();

    Observable observeStore();

    void writeString(String str);
}
