package com.pelvaro.client.module;

import com.pelvaro.hdx.client.capability.QosCapability;

/**
   A DataConsumer consumes data supplied by a DataProvider.
 */

public interface DataConsumer
{    
	/**
	 * Status codes passed to endConsuming.
	 */
	final static int ERR_NORMAL = 0;
	final static int ERR_EXCEPTION = 1;
	final static int ERR_INTERNAL = 2;

	/** 
		called by a Data Provider to provide data to the consumer
		
		@param data The data to be consumed
		@param offset The offset in the buffer from which data is to be consumed.
		@param length The length of the data from the offset to consume. 
		@param type Queue type of the data. 
		
		@throws Exception If the data cannot be consumed
	*/
	void consumeData(byte[] data, int offset, int length, QosCapability.QosType type) throws Exception;

	/**
        called by a Data Provider to provide warning back to the consumer
        
        @param t The warning
    */
    void warn(Throwable t);
    
	/**
		called by a Data Provider when consuming ends.
		
		@param status so far NORMAL or EXCEPTION or INTERNAL
		@param t null or exception 
	*/
	void endConsuming(int status, Throwable t);
}
