package com.pelvaro.client.module;

import com.pelvaro.hdx.client.capability.QosCapability;

/**
 * An outgoing stream of bytes can be written by a number of different modules. This interface abstracts the underlying protocol for this
 * stream of bytes.
 */
public interface WriteStream {

	/**
	 * Write out a sequence of bytes.
	 */
	public void writeBytes(byte[] buffer, int offset, int length) throws Exception;

	
	/**
	 * Ends the stream. caught carries the failure, if any, that caused it to end.
	 */
	public void endWriting(Throwable caught);
        
	/**
	 * Same as writeBytes, with an added QoS type for the bytes.
	 */
	public void writeBytes(byte[] buffer, int offset, int length, QosCapability.QosType qosType) throws Exception;    
        
}
