package com.pelvaro.client.deliveryservices.asynctasks.results;

import com.pelvaro.client.pnagent.PublishedApplication;

public class DSContentAppSSOPreLaunchResult extends DeliveryServicesResult {
	
	/** The states in which the ContentAppSSO context can be in */
	public enum DSContentAppSSOPreLaunchState
	{
		/** First stage. Trigers the process, goes to {@link DSContentAppSSOPreLaunchState.StateFetchingResource} */
		StateStart, 
		/** Gets the required resource for making the prelaunch call. Goes to {@link DSContentAppSSOPreLaunchState.StateFetchingPolicies} */
		StateFetchingResource,
		/** Gets the storefront policies for later manipulation. Goes to {@link DSContentAppSSOPreLaunchState.StateFetchingPreLaunchUrl} */
		StateFetchingPolicies,
		/** Gets the PreLaunch url corresponding to the app and usage parameter. Ends the FSM */
		StateFetchingPreLaunchUrl 
	}
	
	/** App which is being launched. */
	public PublishedApplication app;
	
	/** The launch URL with the pre-launch SSO token appended */
	public String launchURLwithSSOToken = null;
	
	/**
	 * Every new result starts at StateStart. The states move in declaration order, ending after
	 * StateFetchingPreLaunchUrl.
	 */
	public DSContentAppSSOPreLaunchState state = DSContentAppSSOPreLaunchState.StateStart;
}
