/*
 * Groups the callback interfaces through which delivery services background tasks report how they
 * ended. Each nested interface follows the same three-way pattern. A success method and a failure
 * method receive the task's result object along with the ProfileData it ran for. A cancellation
 * method receives only the ProfileData, so no result is handed over on cancellation.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import com.pelvaro.client.deliveryservices.asynctasks.results.DSContentAppSSOPreLaunchResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSDownloadICAFileResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSDownloadMAMFileResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSubscriptionResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.deliveryservices.endpointservice.DSConfigAndEndpointTaskResult;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

/*
 * 
 * Interface definitions for the delegate interfaces for Delivery Services AsyncTasks.
 */
public interface DeliveryServicesAsyncTaskCallbackInterfaces {
	
	public interface DSResourcesDownloadCallback {

		public void onResourcesDownloadSucceeded(DSResourcesResult result, ProfileData profileData);

		public void onResourcesDownloadFailed(DSResourcesResult result, ProfileData profileData);

		public void onResourcesDownloadCancelled(ProfileData profileData);
	}
	
	/**
	 * Unlike the other callbacks, icon downloads report through the base DeliveryServicesResult
	 * rather than a dedicated result type.
	 */
	public interface DSIconsCallback {

		public void onIconsDownloadSucceeded(DeliveryServicesResult result, ProfileData profileData);

		public void onIconsDownloadFailed(DeliveryServicesResult result, ProfileData profileData);

		public void onIconsDownloadCancelled(ProfileData profileData);
	}
	
    public interface DSDownloadICAFileCallback {

        public void onICAFileDownloadSucceeded(DSDownloadICAFileResult result, ProfileData profileData);

        public void onICAFileDownloadFailed(DSDownloadICAFileResult result, ProfileData profileData);

        public void onICAFileDownloadCancelled(ProfileData profileData);
    }
    
    public interface DSDownloadMAMFileCallback {

        public void onMAMFileDownloadSucceeded(DSDownloadMAMFileResult result, ProfileData profileData);

        public void onMAMFileDownloadFailed(DSDownloadMAMFileResult result, ProfileData profileData);

        public void onMAMFileDownloadCancelled(ProfileData profileData);
    }
	
	/**
	 * The result type for this step comes from the endpoint service package, not from the async
	 * task results package used by the other callbacks.
	 */
	public interface DSConfigAndEndpointCallback {
		public void onConfigAndEndpointTaskSucceeded(DSConfigAndEndpointTaskResult result, ProfileData profileData);
		public void onConfigAndEndpointTaskFailed(DSConfigAndEndpointTaskResult result, ProfileData profileData);
		public void onConfigAndEndpointTaskCancelled(ProfileData profileData);
	}
    public interface DSSubscriptionCallback {

        public void onSubscriptionSucceeded(DSSubscriptionResult result, ProfileData profileData);

        public void onSubscriptionFailed(DSSubscriptionResult result, ProfileData profileData);

        public void onSubscriptionCancelled(ProfileData profileData);
    }
    public interface DSContentAppSSOPreLaunchCallback {

        public void onContentAppSSOPreLaunchSucceeded(DSContentAppSSOPreLaunchResult result, ProfileData profileData);

        public void onContentAppSSOPreLaunchFailed(DSContentAppSSOPreLaunchResult result, ProfileData profileData);

        public void onContentAppSSOPreLaunchCancelled(ProfileData profileData);
    }
}
