/*
 * Entry points that start a session from raw ICA text, a connection lease, a start time, a store
 * resource or a long command line. HdxLauncher's versions return 0 once a launch is handed off or
 * skipped, and -1 when it is refused.
 */
package app.hdx.launch;

import android.app.Activity;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import com.pelvaro.hdx.client.shield.LeaseLaunchInfo;

/**
 * Starts HDX sessions.
 */
public interface SessionLauncher {
    int launchFromIca(Activity startActivity, String ica, String clientKey);
    int launchWithLease(Activity context, String ica, String storeId, LeaseLaunchInfo lease, Resource.ResourceType type);
    int launchWithStartTime(Activity context, String ica, String storeId, Resource.ResourceType type, long time);
    int launchResource(Activity context, Resource resource, String storeId, Resource.ResourceType type, long time);
    int launchWithCommandLine(Activity context, String ica, String storeId, String commandLine, Resource.ResourceType type, long time);
}
