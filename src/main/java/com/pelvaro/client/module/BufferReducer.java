package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;

/**
	This class provides a template for a bufferReducer. <br/>
	The purpose of a Reducer is to take fully uncompressed data and 
	return possibly partially compressed data in a consistent manner. 
*/
abstract class BufferReducer 
{

    /**
        Initializes the BufferReducer. 
        
        @param bufSize BufferSize for which data is to be returned
        @param v1 Enable 'V1' features
    */
    public abstract void init(int bufSize, int v1);

    /**
        Reduce the supplied CommandQueue starting where we left off. 
        
        @param cq The command queue to reduce 
        @param redExBuffer Output buffer receiving the reduced data
        @param wdContext The WinStation driver context
        @param htContext The high throughput context
        @return True if src buffer provided should be returned
	*/
    public abstract boolean reduce(VirtualWriteQueue cq, RedExOutputBuffer redExBuffer, WDContext wdContext, HighThroughputContext htContext);

    /** 
         Reduce a single fully expanded buffer.
         <br/>
         @param buffer The buffer to compress
         @param offset The offset to start from
         @param length The length of data to compress
         @param cq The command queue
         @param redExBuffer Output buffer receiving the reduced data
         @param wdContext The WinStation driver context
         @param htContext The high throughput context
         
         @return Status code indicating whether we can continue using this <code>BufferReducer</code>
     */
    public abstract boolean reduce(byte[] buffer, int offset, int length,
			VirtualWriteQueue cq, RedExOutputBuffer redExBuffer, WDContext wdContext, HighThroughputContext htContext);

    /**
         Reduces commandQueue buffers of the unreliable queue.
     */
     public abstract boolean reduceUnreliableBuffer(VirtualWriteQueue cq, RedExOutputBuffer redExBuffer, WDContext wdContext, HighThroughputContext htContext);
         
}
