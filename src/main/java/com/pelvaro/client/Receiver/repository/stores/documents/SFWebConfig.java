/*
 * Holds one relative path for the user name, which stays null until setUserNameRelativePath is
 * called.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.support.annotation.NonNull;

public class SFWebConfig {
    @NonNull private String mUserNameRelativePath;

    @NonNull
    public String getUserNameRelativePath() {
        return mUserNameRelativePath;
    }

    public void setUserNameRelativePath(@NonNull String relativePath) {
        mUserNameRelativePath = relativePath;
    }
}
