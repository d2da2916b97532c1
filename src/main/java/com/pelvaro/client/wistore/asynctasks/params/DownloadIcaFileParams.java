/*
 * Bundles a context, a handler, a launch URL and a user agent into one object so they travel
 * together as a single parameter; every field is public and can be reassigned.
 */
package com.pelvaro.client.wistore.asynctasks.params;

import android.content.Context;
import android.os.Handler;

public class DownloadIcaFileParams {

    public Context context;
    public Handler handler;
    public String launchUrl;
    public String userAgent;

    public DownloadIcaFileParams(Context context, Handler handler, String launchUrl, String userAgent) {
        this.context = context;
        this.handler = handler;
        this.launchUrl = launchUrl;
        this.userAgent = userAgent;
    }

}
