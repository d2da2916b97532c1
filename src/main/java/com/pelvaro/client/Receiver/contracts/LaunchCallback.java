package com.pelvaro.client.Receiver.contracts;

/**
 * Launches a resource's ICA session for the screen that hands it over (FtaAppsLaunchPresenter).
 */
public interface LaunchCallback {

    void launchIcaSession(String address, String resourceName, String domain);
}
