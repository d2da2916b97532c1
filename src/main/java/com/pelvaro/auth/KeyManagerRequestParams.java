package com.pelvaro.auth;

import java.net.URL;

/**
 * Specific KeyManager selection data.
 */
public class KeyManagerRequestParams
{
	/** Constructs an Object which holds data required during dynamic Key/Certificate
	 * pair selection.
	 *
	 * @param storeId an identification string, pointing to the specific store to
	 * which the request is made.
	 *
	 * @param isGatewayAuthentication <code>true</code> if client certificate
	 * authentication is requested from the gateway; <code>false</code> if it is requested
	 * from the Delivery Services.
	 *
	 * @param url the URL of the request
	 *
	 * @param callerContext any extra information that the caller wants to receive back when the
	 * selection is made.
	 *
	 * @param cancelState object that can signal the pending operation must be canceled. The
	 * user of this method will typically cancel the operation from another execution
	 * thread.
	 *
	 */
	public KeyManagerRequestParams(
			String            storeId,
			boolean           isGatewayAuthentication,
			URL               url,
			Object            callerContext,
			OperationCanceller cancelState)
	{
		// All fields are final and set only here, so an instance is an immutable snapshot of one
		// selection request, apart from whatever the caller context and canceller themselves
		// change.
		m_storeId          = storeId;
		// True means the gateway asked for the client certificate, false means the Delivery
		// Services did; getter isAuthenticatingGateway reports exactly this flag.
		m_Authenticating = isGatewayAuthentication;
		m_url              = url;
		// Stored untouched and returned by getCallerContext, so any object, including null,
		// round-trips to the selection callback.
		m_callerContext    = callerContext;
		// Kept as a reference, so cancelling from another thread is seen by whoever later queries
		// it.
		m_cancelState      = cancelState;
	}

	/**
	 * @return an identification string, pointing to the specific store to
	 * which the request is made.
	 */
	public String getStoreId() { return m_storeId; }

	/**
	 * @return <code>true</code> if client certificate authentication is requested from
	 * the gateway; <code>false</code> if it is requested from the Delivery Services.
	 */
	public boolean isAuthenticatingGateway() { return m_Authenticating; }

	/**
	 * @return the URL of the request
	 */
	public URL getUrl() { return m_url; }

	/**
	 * @return any extra information that the caller wants to receive back when the
	 * selection is made
	 */
	public Object getCallerContext() { return m_callerContext; }

	/**
	 * @return object that can signal the pending operation must be canceled.
	 */
	public OperationCanceller getCancelState() { return m_cancelState; }

	final private String m_storeId;
	final private boolean m_Authenticating;
	final private URL      m_url;
	final private Object   m_callerContext;
	final private OperationCanceller m_cancelState;
}
