/*
 * Sends byte slices to one proxied connection, or closes it.
 */
package com.pelvaro.sdk.cgp.services;

public interface WriteStream {

	void close();
	
	void writeData(byte d[], int offset, int length);
}
