package com.pelvaro.sdk.cgp;

import java.io.IOException;
import java.net.Socket;

/**
 * A contract between the CGP core and the consumer of the core, to allow
 * reconnections to be handled after a CGP disconnect.
 */
public interface CGPReconnector {

	/**
	 * We were unable to reconnect.
	 */
	void reconnectFailed();

	/**
	 * Provide a socket to reconnect to
	 * 
	 * @param cause The error that caused the reconnection attempt
	 * @return A socket, using which the core will attempt to communicate with
	 *         the CGP endpoint.
	 */
	Socket reconnectSocket(IOException cause) throws IOException;

	/**
	 * We successfully reconnected.
	 */
	void reconnectSucceeded();

	/**
	 * Providing true or false to determine whether the core should attempt a
	 * reconnect.
	 * 
	 * @param cause The error that caused the reconnect
	 * @return True if we should reconnect, false if we should not.
	 */
	boolean shouldReconnect(Exception cause);
}
