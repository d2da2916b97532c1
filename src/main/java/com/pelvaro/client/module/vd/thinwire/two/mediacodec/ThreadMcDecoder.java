package com.pelvaro.client.module.vd.thinwire.two.mediacodec;

import app.receiver.ReceiverConfigHolder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.util.LogFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs a MediaCodec H264 decoder on its own looper thread; callers post NALUs and block until a
 * frame is rendered to the surface.
 */
public final class ThreadMcDecoder
{

    /**
     * Stores the directory to dump the naluFrames.
     */
    private File m_dirDump = null;
    private final MediaCodec.BufferInfo m_bufferInfo = new MediaCodec.BufferInfo();
    private Thread m_thread;
    private Handler m_handler;
    /**
     * Guards the decoder state shared between the calling thread and the decoding thread.
     */
    private final Lock   			m_mclock        = new ReentrantLock();
    /**
     * Used by the Normal thread to block on the server's frame.
     */
    private final Condition 		m_frameReady 	= m_mclock.newCondition();

    /**
     * Used by the constructor to block until the Background Thread is ready to process messages.
     */
    private final Condition 		m_handlerReady = m_mclock.newCondition();

    /**
     * Guarded by m_mclock; cleared before each request and set once the decoder releases an output
     * buffer.
     */
    private       boolean   		m_frameAvailable;
    /**
     * Used both for the dump file name and as the presentation time given to the codec.
     */
    private       int				m_frameIndex;
    private final MediaCodec		m_mediaCodec;
    private final ByteBuffer[] 		m_inputBuffers;
    private final AtomicReference<ViewportInfo.ImmutableDimension> m_outputSize;
    
    
    private static final String TAG = "ThreadMcDecoder";

    /**
     * Starts the decoding thread.
     *
     * @throws IOException          If the codec can't be created.
     * @throws InterruptedException if interrupted while waiting for the decoder thread to become ready.
     */
    public ThreadMcDecoder(
    		final String videoCodecName,
    		final int initWidth,
    		final int initHeight,
    		Surface decodingSurface,
    		AtomicReference<ViewportInfo.ImmutableDimension> outputSizeArray
    		) throws IOException, InterruptedException
    {
       
    	// The codec is started before the thread exists, so the handler never sees a codec that is
    	// not configured.
    	this.m_mediaCodec = MediaCodec.createByCodecName(videoCodecName);
    	final MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", initWidth, initHeight);
    	this.m_mediaCodec.configure(videoFormat, decodingSurface, null, 0);
    	this.m_mediaCodec.start();
    	this.m_inputBuffers = this.m_mediaCodec.getInputBuffers();
    	m_outputSize= outputSizeArray;
        
        // start the decoding thread.
    	final IAsyncResult<Handler> handlerPromise = new IAsyncResult<Handler>()
        {  
        	private volatile Handler m_result;

            @Override
            public Handler get() throws InterruptedException
            {
                m_mclock.lock();
                try
                {
                    while( m_result == null ) m_handlerReady.await();
                    return m_result;
                }
                finally
                {
                    m_mclock.unlock();
                }
            }

            @Override
            public void run()
            {
                m_mclock.lock();
                try
                {
                    // Looper.prepare must run on the new thread before the Handler is created,
                    // since the Handler binds to that thread's looper.
                    Looper.prepare(); 
                    m_result = new Handler()
                    {
                        @Override
                        public void handleMessage(Message msgt)
                        {
                        	// Runs on the decoding thread.
                            ThreadMcDecoder.this.handle264Nalu(msgt);
                        }
                    };
                    m_handlerReady.signal();
                }
                finally
                {
                    m_mclock.unlock();
                }

                // Called after the lock is released; loop blocks until stopDecoding quits the
                // looper.
                Looper.loop();
            }
        };
      
	    if ( ReceiverConfigHolder.getSettings().getDumpH264NalusValue()!=null){
			LogHelper.info(1L, "NALUs\' dump folder "+ ReceiverConfigHolder.getSettings().getDumpH264NalusValue());
			Environment.getExternalStorageDirectory().getAbsolutePath();
			final String dumpDirPath = ReceiverConfigHolder.getSettings().getDumpH264NalusValue();
			m_dirDump= new File(dumpDirPath);
			
			if(!m_dirDump.mkdir()){
				LogHelper.info(1L, "mkdir() returned false");
			}
	    }
	    //Start of thread should be last.
    	m_thread = new Thread(handlerPromise);
    	m_thread.start();
    	// Blocks the constructor until the thread has made its handler, so m_handler is never null
    	// after construction.
    	this.m_handler = handlerPromise.get();
    }

    /**
     * Decodes the H264 NALU carried by the message, optionally dumping it to a file first,
     * and signals the waiting thread once the decoder has output a frame.
     *
     * @param msgt message whose obj is the H264Nalu to decode
     */
    private void handle264Nalu(Message msgt)
    {
    	final H264Nalu nalu = (H264Nalu)msgt.obj;
    	
    	//dump nalus to file
		if(ReceiverConfigHolder.getSettings().getDumpH264NalusValue()!=null){
    		final String naluFile = "NALU-" + this.m_frameIndex;
    		LogHelper.info(1L, "Saving NALU "+ ReceiverConfigHolder.getSettings().getDumpH264NalusValue() +naluFile);
    		final File nalFile = new File(this.m_dirDump, naluFile);
    		try (FileOutputStream os = new FileOutputStream(nalFile)) {
    			os.write(nalu.a);
    		} catch (Exception ex) {
				LogFacade.logError(TAG, LogFacade.describeThrowable(ex));
    		}
    	}
    	// Queue the H264 Meta data/Data depending on the data which was passed in.
    	final int dequeueInputBufferIndex = this.m_mediaCodec.dequeueInputBuffer(-1);
		// A timeout of -1 waits with no limit, so a valid, non-negative index is always returned
		// here.
		final ByteBuffer mediaCodecInputBuffer = this.m_inputBuffers[dequeueInputBufferIndex];
		((Buffer) mediaCodecInputBuffer).rewind();
		// Only the first nalu.b bytes of nalu.a are queued; the dump above writes the whole array.
		mediaCodecInputBuffer.put(nalu.a,	0, nalu.b);
		this.m_mediaCodec.queueInputBuffer(dequeueInputBufferIndex, 0, nalu.b, m_frameIndex++, 0);
        // Release the first output buffer the decoder returns and signal the fact to the Normal thread.

		for(;;)
    	{
    		//blocking operation until at least one output buffer is available.
    		final int dequeueOutputBufferIndex = this.m_mediaCodec.dequeueOutputBuffer(this.m_bufferInfo, -1);
    		
    		// Loops until one output buffer arrives; a format change updates the shared size and
    		// goes on waiting.
    		if (dequeueOutputBufferIndex >= 0) 
    		{
        		// Passing true renders the buffer onto the decoding surface.
        		this.m_mediaCodec.releaseOutputBuffer(dequeueOutputBufferIndex, true);
        		
        		// Used to notify the calling thread that a new frame was decoded.
    			this.m_mclock.lock();
    			try
    			{
    				this.m_frameAvailable = true;
    				// we are signaling since we need to block until the server frame is decoded.
    				this.m_frameReady.signal();
    			}
    			finally
    			{
    				this.m_mclock.unlock();
    			}
    			break;
    		}
    		else if (dequeueOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
    		{
    			final MediaFormat mf = this.m_mediaCodec.getOutputFormat();
    			m_outputSize.set(new ViewportInfo.ImmutableDimension(mf.getInteger(MediaFormat.KEY_WIDTH), mf.getInteger(MediaFormat.KEY_HEIGHT)));
    		}
    		else if 
    		(
    				dequeueOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER &&
    				dequeueOutputBufferIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED				
    		)
    		{
    			LogHelper.info(1L, "Unexpected return value from dequeueOutputBuffer(), trying again");
    		}
    	}
    }

    /**
     * Stops and releases the MediaCodec.
     */
    public void releaseMediaCodecResources()
    {
    	// mclock makes the Releasing of stop/release an atomic operation.
    	this.m_mclock.lock();
    	try
    	{
        this.m_mediaCodec.stop();
        this.m_mediaCodec.release();
    	}
    	finally
    	{
    		this.m_mclock.unlock();
    	}
    }
    
    /**
     * Send a message to the decoding thread to decode the given nalu data.
     *
     * @param msgt The message containing the nalu.
     * @return True of success, false otherwise.
     */
    public boolean requestNaluDecoding(final Message msgt)
    {
    	this.m_mclock.lock();
    	try
    	{
    		final Handler local_handler = this.m_handler;
    		// Guards against use once the handler is gone.
    		if (local_handler == null) throw new IllegalStateException("Handler not ready,have you started the thread ? ");
    		//Set frame available to false so that a waiting caller does not pick up an old frame.
    		this.m_frameAvailable = false;
    		// The message is sent under the lock after the flag is cleared, so a waiter cannot see
    		// the flag set by an earlier frame.
    		return local_handler.sendMessage(msgt);
    	}
    	finally
    	{
    		this.m_mclock.unlock();
    	}
    }

    /**
     * Stops the decoding by quitting the looper of the background thread.
     */
    public void stopDecoding()
    {
    	this.m_mclock.lock();
    	try
    	{
            // Quitting drops messages still queued, so NALUs not yet handled are never decoded.
            this.m_handler.getLooper().quit();
    	}
    	finally
    	{
    		this.m_mclock.unlock();
    	}
    }

    /**
     * Blocks the calling thread until the server frame was decoded.
     */
    public void waitforH264Frame() throws InterruptedException
    {
    	this.m_mclock.lock();
    	try
    	{
	           while (!this.m_frameAvailable)
	           {
	        	   LogHelper.info(1L, "MCThread is waiting for an H264 frame");
	        	   // A timeout only logs and the loop goes on; this returns only when a frame is
	        	   // signalled or the thread is interrupted.
	        	   if(!m_frameReady.await(1, TimeUnit.SECONDS))
	        	   {
	        		   LogFacade.logError(TAG ,"Waiting time detectably elapsed before return from the method");
	        	   }
	           }
    	}
    	finally
    	{
    		this.m_mclock.unlock();
    	}

    }

	/**
	 * Waits for the result of an asynchronous operation to be ready.
	 * @param <T> The result type.
	 */
	private interface IAsyncResult<T> extends Runnable
	{
		/**
		 * Blocks until the execution of the operation initiated by this object completed successfully.
		 * @return The result of the operation.
		 * @throws InterruptedException if the current thread was interrupted while waiting.
		 */
		T get() throws InterruptedException;
	}

}
