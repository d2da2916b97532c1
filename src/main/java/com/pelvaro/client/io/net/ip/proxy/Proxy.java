/*
 * Base class for one proxy hop; it stores the proxy's host and port. Subclasses implement connect
 * to turn a socket that reaches the proxy into one that reaches the target.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.HostPort;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public abstract class Proxy {
	public final HostPort proxyHostPort;

	protected Proxy(HostPort hostPort) {
		proxyHostPort = hostPort;
	}
	/**
	 * Reads until count bytes have arrived or the stream ends. For example, if 8 bytes are
	 * requested and the stream ends after 5, it returns 5.
	 */
	protected final int readFully(InputStream input, byte[] buffer, int offset, int count) throws IOException {
		int toRead = count;
		int totalRead = 0;
		
		while (totalRead < count) {
			int thisRead = input.read(buffer, offset, toRead);
			if (thisRead == -1)
				break;
			
			totalRead += thisRead;
			offset += thisRead;
			toRead -= thisRead;			
		}
		
		return totalRead;  
	}
	public abstract Socket connect(Socket baseSocket, HostPort hostPort, ConnectionStartupListener csl)
			throws ProxyException, RetryException;
}
