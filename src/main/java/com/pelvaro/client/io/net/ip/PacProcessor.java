package com.pelvaro.client.io.net.ip;

import java.io.IOException;

/**
 * Processor of javascript in a Wpad.DAT configuration file.
 * 
 * 
 *
 */
public interface PacProcessor {
	/**
	 * Process PAC file statement(s). <code>script</code> is the content of the
	 * PAC file, <code>url</code> is the address to process and
	 * <code>hostname</code> is its host name which can be <code>null</code>. It
	 * should return one or more proxy server addresses on which the address can
	 * be reached, separated eventually by ';'. If
	 * no such proxy can be found it should return <code>null</code>. If the script
	 * is not valid it should throw an <code>IOException</code>.
	 * 
	 * @param script
	 *            the PAC file
	 * @param url
	 *            the address to process
	 * @param hostname
	 *            the host name eventually
	 * @return a String holding the address of eligible proxy servers
	 * @throws IOException
	 *             if <code>script</code> is not valid
	 */
	public abstract String processPac(String script, String url, String hostname) throws IOException;

}
