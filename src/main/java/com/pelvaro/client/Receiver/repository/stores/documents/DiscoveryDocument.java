/*
 * Holds what discovery produced: an authentication endpoint URL, a main endpoint URL and a single
 * AnnotatedService. All three start as null and are filled in through the setters after
 * construction.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.support.annotation.NonNull;
import android.util.Log;

import java.net.URL;

public class DiscoveryDocument {

    private static final String TAG = "DiscoveryDoc";
    @NonNull
    private URL mAuthEndPointUrl;
    @NonNull
    private URL mEndPointUrl;
    @NonNull
    private AnnotatedService mService = null;
    public void setAuthEndPointUrl(URL url) { mAuthEndPointUrl = url; }
    public void setEndPointUrl(@NonNull URL url) { mEndPointUrl = url; }
    @NonNull
    public URL getEndPointUrl() { return mEndPointUrl; }

    /**
     * A second call only logs a warning and then replaces the earlier service, so the last service
     * set wins.
     */
    public void setService(@NonNull AnnotatedService service) {
        if ( mService!=null ) {
            Log.w(TAG, "Discovery document cannot have more than one service");
        }
        mService = service;
    }
    @NonNull
    public AnnotatedService getService() { return mService; }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DiscoveryDocument{\n");
        sb.append("mAuthEndPointUrl=").append(mAuthEndPointUrl);
        sb.append(", mEndPointUrl=").append(mEndPointUrl).append("\n");
        // The service part is left out while no service has been set.
        if ( mService!=null ) {
            sb.append(mService.toString());
        }
        sb.append("\n");
        sb.append('}').append("\n");
        return sb.toString();
    }
}
