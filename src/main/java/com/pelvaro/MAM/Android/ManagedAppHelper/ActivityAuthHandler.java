/*
 * Forwards each authentication step requested by an AuthenticateToStoreThread to the
 * AuthenticateToStore activity as a UI message, passing the thread along with it. Every step
 * method goes through sendUImessage except doVpnMonitoring, which starts ManagedAppHelperService
 * directly with a "startVPN" action and ignores the thread. getInterfaceHash reads the active
 * network interface hash, using the activity as the context.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Intent;

import com.pelvaro.client.io.net.ip.CtxNetworkInterface;

public class ActivityAuthHandler implements IAuthHandler {

	/**
	 * Activity that receives every forwarded step; set once by the constructor and used as the
	 * Context for the service start and the interface lookup.
	 */
	AuthenticateToStore activity;

	public ActivityAuthHandler(AuthenticateToStore activity) {
		this.activity = activity;
	}

	@Override
	public void doCancel(AuthenticateToStoreThread thread) {
		// Each step method maps one-to-one onto a UIMessage constant, so adding a step means
		// adding both an interface method and a matching message.
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_CANCEL);
	}

	@Override
	public void doInitialization(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_HTTP_INIT);
	}

	@Override
	public void doDiscovery(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_DISCOVERY);
	}

	@Override
	public void doAGAuthentication(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_AG_AUTH);
	}

	@Override
	public void doStorefrontAuthentication(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_STOREFRONT_AUTH);
	}

	@Override
	public void doResourcesRetrieval(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_RESOURCES_RETRIEVAL);
	}

	@Override
	public void doGetCredentials(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_GET_CREDS);
	}

	@Override
	public void doTerminate(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_TERMINATE);
	}

	@Override
	public void doUpgrade(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_UPGRADE);
	}

	@Override
	public void doDataSAMLToken(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_DATA_SAML_TOKEN);
	}

	@Override
	public void doSTATicket(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_STA_TOKEN);
	}

	@Override
	public void doDeviceCheck(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_DEVICE_CHECK);		
	}

	@Override
	public void doVpnInit(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_VPN_INIT);
	}

	@Override
	public void doVpnMonitoring(AuthenticateToStoreThread thread) {
		//tell service to start the VPN
		Intent nIntent = new Intent();
		// An explicit component, given as the package name plus the service class name, directs
		// the intent to that one service rather than resolving it by action.
		nIntent.setClassName("com.pelvaro.Receiver", ManagedAppHelperService.class.getName());
		// The action string is the only data carried, so the service tells this request apart from
		// others by the "startVPN" value alone.
		nIntent.setAction("startVPN");
		this.activity.startService(nIntent);								
	}

	@Override
	public void doAppPolicyUpdates(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_APP_POLICIES_UPDATES);
	}

	@Override
	public void doAGClearSessionState(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_CLEAR_AUTH_STATE);
	}

	@Override
	public void doSubscriptionTask(AuthenticateToStoreThread thread) {
		this.activity.sendUImessage(thread, AuthenticateToStore.UIMessage.DO_SUBSCRIPTION_TASK);		
	}

	@Override
	public int getInterfaceHash() {
		// The hash is computed fresh on each call, so callers can compare two calls to detect a
		// change of active network.
		return CtxNetworkInterface.getActiveInterfaceHash(activity);
	}
}
