package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

public class GatewayAuth {
	private final InternalRequestParams m_requestParams;

	public GatewayAuth(InternalRequestParams requestParams) {
		m_requestParams = requestParams;
	}

	/**
	 * Reports the provided AgSession is invalid. The session should be avoided
	 * by this or other AM objects in the future.
	 */
	public void reportInvalidAgSession(AgSession agSession) {
		// The block call comes first so this runs only where blocking work is allowed.
		Utils.block("GatewayAuth.reportInvalidAgSession agSession=%s", agSession);
		// A new purger is made on each call, so nothing is kept between reports.
		CachePurger cachePurger = getCachePurger();
		cachePurger.purgeInvalidSession(agSession);
	}

	/**
	 * Creates an AgSession if needed for accessing the store.
	 * 
	 * @returns A non null AgSession if it is needed for accessing the store.
	 *          Null if no AgSession is needed for accessing the store including
	 *          if no connection to gateway is required for accessing the store.
	 */
	public AgSession retrieveOrCreateAgSessionIfNeededToAccessStore() throws AuthManException {
		// Logs the store id and runs the blocking check before the gateway session lookup starts.
		Utils.block("GatewayAuth.retrieveOrCreateAgSessionIfNeededToAccessStore storeId='%s'", m_requestParams.getStoreId());
		SessionCreator sessionCreator = getSessionCreator();

		// Null means the store can be reached without a gateway session.
		return sessionCreator.retrieveOrCreateAgSessionIfNeededToAccessStore();
	}

	private CachePurger getCachePurger() {
		return new CachePurger(m_requestParams.getDependencies());
	}

	private SessionCreator getSessionCreator() {
		return new SessionCreator(m_requestParams);
	}
}
