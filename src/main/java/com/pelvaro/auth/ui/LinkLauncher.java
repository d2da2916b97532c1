package com.pelvaro.auth.ui;

import android.app.Activity;

/**
 * A class for an implementation of a handler of URLs from Authmanager Webviews.
 * Implementing this class will override the default
 * implementation given by AuthManager, to allow for greater configurability in your app.
 */

public interface LinkLauncher {
    /**
     * Invokes the activity, or any other appropriate handling, for a given URL link.
     * @param url The Url given by the client's webpage
     */
    void launchUrl(Activity activity, String url) throws Exception;

}
