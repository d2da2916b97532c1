/*
 * Holds the resource id of the last active session. The getter logs that id at info level on every
 * call and returns null until the setter has run.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.support.annotation.NonNull;
import android.util.Log;

public class SFActiveSessionListDocument {
    private static final String TAG = "SFActiveSessionResDoc";
    @NonNull
    private String mLastActiveSessionId = null;

    public void setLastActiveSessionResource(@NonNull String resourceId) {
        mLastActiveSessionId = resourceId;
    }

    @NonNull
    public String getLastActiveSessionResource() {
        Log.i(TAG,"Reconnecting session for the resource : "+mLastActiveSessionId);
        return mLastActiveSessionId;
    }

}
