/*
 * Reports how a WebUI launch ended: cancelled, succeeded, or failed with its result.
 */
package com.pelvaro.client.pnagent;

public interface WebUILaunchTaskCallback
{
    public void onLaunchCancelled();
    public void onLaunchSucceeded(WebUILaunchResult result);
    public void onLaunchFailed(WebUILaunchResult result);
}
