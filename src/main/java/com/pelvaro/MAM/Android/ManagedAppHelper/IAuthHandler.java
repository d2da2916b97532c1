/*
 * Declares the callbacks an implementer supplies to handle each stage of an authentication run:
 * termination, cancellation, initialization, device check, upgrade, credentials, discovery,
 * storefront and gateway authentication, SAML and ticket steps, policy and resource retrieval,
 * subscription, VPN setup and monitoring, and session clearing. Each stage callback receives the
 * AuthenticateToStoreThread being processed.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

/**
 * Implementers must provide all seventeen stage callbacks plus getInterfaceHash, since none has a
 * default body.
 */
public interface IAuthHandler {

	// Auth Library calls these virtual functions to process authentication results
	
	@SuppressWarnings("UnusedParams")
    void	doTerminate(AuthenticateToStoreThread ast);

    @SuppressWarnings("UnusedParams")
    void	doCancel(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doInitialization(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doDeviceCheck(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doUpgrade(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doGetCredentials(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doDiscovery(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doStorefrontAuthentication(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doDataSAMLToken(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doAGAuthentication(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doAppPolicyUpdates(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doResourcesRetrieval(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doSubscriptionTask(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doVpnInit(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doVpnMonitoring(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doAGClearSessionState(AuthenticateToStoreThread ast);

	@SuppressWarnings("UnusedParams")
    void	doSTATicket(AuthenticateToStoreThread ast);

    /**
     * Unlike the stage callbacks, this takes no thread argument and returns an int to the caller.
     */
    public int getInterfaceHash();
}
