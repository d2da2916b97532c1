package com.pelvaro.sdk.cgp;

/**
 * Contract for the CGP core to provide services back to the CGP endpoint.
 */
public interface CGPContract {

	/**
	 * Provide a timeout for data sent between the gateway and the client.
	 * 
	 * @param timeout
	 *            Timeout for inactivity with the server to trigger a
	 *            reconnect/fail, in seconds.
	 */
	void setCgpTimeToLive(int timeout);

	/**
	 * Provide a new security ticket after renegotiation.
	 * 
	 * @param data
	 *            New security ticket data to use for reconnects
	 */
	void setSecurityTicketDataForReconnect(byte[] data);
}
