/*
 * Enumerates named client states such as list downloading and refreshing, subscribing and data SSO
 * fetching, with StateUndefined declared last.
 */
package com.pelvaro.client.pnagent.enums;

public enum PnAgentState 
{
	StateCreated,
	StateDownloadingApplicationList,
	StateDownloadedApplicationList,
	StateLaunchingHomescreenShortcut,
	StateAuthnForFirstAppLaunch,
	StateRefreshingApplicationList,
	StateSubscribing,
	StateFetchingDataSSO,
	
	StateUndefined,
}
