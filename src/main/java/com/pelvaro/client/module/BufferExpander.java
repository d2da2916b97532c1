package com.pelvaro.client.module;

import com.pelvaro.hdx.client.capability.QosCapability;

/**
 * This class provides an interface for a bufferExpander. 
 * The purpose of a BufferExpander is to take (possibly compressed) data and 
 * fully expand it.
 */
abstract class BufferExpander
{
		/**
			Initializes the BufferExpander. 
			
			@param outBuffSize The size of each of the possibly split output buffers 
				which will be returned from a call to {@link #expand} 
			@param useVc1 Feature flag passed on initialization.
		*/
        public abstract void init(int outBuffSize, int useVc1);

		/**
			Fully expand this buffer
			
			@param data The compressed data
			@param offset The offset to start from
			@param length The length of the data that is to be decompressed.
			@param type Internal queue buffer type. Reliable or unreliable. 
			@return The number of buffers expanded 
		*/
        public abstract int expand(byte[] data, int offset, int length, QosCapability.QosType type);

        //Access the buffer giving the results of the expansion operation
		/**
			@return The buffers which hold the expanded data. 
		*/
        public abstract byte[][] buffers();

		/**
			@return The offset into each buffer that the uncompressed data starts. 
		*/
		public abstract int[] offsets();
		
		/**
			@return The length of the data contained in each buffer
		*/
		public abstract int[] lengths();
}
