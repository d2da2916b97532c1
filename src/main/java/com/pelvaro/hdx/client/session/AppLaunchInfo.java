package com.pelvaro.hdx.client.session;

import com.pelvaro.client.session.AppLaunchCallback;

/**
 * Receives the status of an application launch in the session.
 */
public interface AppLaunchInfo extends AppLaunchCallback {
}
