/*
 * Decodes H.264 frames for a thinwire session on a background MediaCodec thread into a
 * SurfaceTexture owned by a GL renderer, and optionally keeps an RGBA overlay image for
 * conventional bitmaps drawn over the video. A lock-guarded buffer state hands the shared images
 * back and forth between the composing side (RenderH264Frame, ReceivedFirstOverlayBitmap, Eof) and
 * the rendering side (GetImages, ReleaseImages). The normal cycle is READY_COMPOSING to COMPOSING
 * to READY_RENDERING to RENDERING and back, entered once from NOT_INITIALIZED by onSurfaceReady.
 * At each Eof the overlay's occupied and screen-update regions are recomputed from the current and
 * previous frame types, so the renderer redraws only what changed.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Message;
import android.view.Surface;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectFrameBufferTexture;
import com.pelvaro.client.module.vd.thinwire.two.mediacodec.H264Nalu;
import com.pelvaro.client.module.vd.thinwire.two.mediacodec.ThreadMcDecoder;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.gl.IMediaCodecTarget;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.Transformer2;
import com.pelvaro.util.LogFacade;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class H264SupportGlMediaCodec extends H264SupportBase  
{ 
    private static final String TAG = "H264SupportGlMediaCodec";

    /**
     * Built by the factory passed to the constructor; it owns the texture the decoder draws into
     * and is invalidated after every frame.
     */
    final IcaGlRenderer renderer;  
    private final MobileSessionCanvas canvas;
    /**
     * Shared with ThreadMcDecoder, which receives the same reference in onSurfaceReady.
     */
    private final AtomicReference<ViewportInfo.ImmutableDimension> m_outputSize;  
    /**
     * Zero-filled pixel source of width*height ints, e.g. 2,073,600 for 1920x1080, copied over
     * overlay areas to blank them; null when there is no RGBA overlay.
     */
    private final int[] m_aiBlank;
    /**
     * Always holds the H.264 underlay; holds an RGBA overlay only when rgbaOverlay was set at
     * construction.
     */
    protected final IcaSessionImages m_images;
	
	/**
	 * Detach action returned by canvas.attachRenderer in Start; null until Start runs, so Stop is
	 * a no-op before then.
	 */
	private Runnable m_detachRenderer;

	/**
	 * Assigned only in onSurfaceReady; decoding and Eof need it, and the state machine keeps
	 * RenderH264Frame waiting until onSurfaceReady leaves NOT_INITIALIZED.
	 */
	ThreadMcDecoder decoder = null; 
	
	private final Lock m_oBufferStateLock = new ReentrantLock();
	private final Condition m_oBufferStateLockCondition;
	/**
	 * Written only while holding m_oBufferStateLock; waiters are woken through
	 * m_oBufferStateLockCondition.
	 */
	private volatile BufferState m_BufferState = BufferState.NOT_INITIALIZED;
    
    H264SupportGlMediaCodec( H264SupportConfig oConfig, boolean bProtocolSupportsTextTracking, AtomicReference outputSize, Transformer2 createRenderer ) 
    {
        super(oConfig,bProtocolSupportsTextTracking);
        this.canvas = oConfig.sessionCanvas;
        m_outputSize = outputSize;


        // The factory receives this before m_oBufferStateLockCondition, m_aiBlank and m_images are
        // assigned, so any call it makes back into this object sees them still null.
        this.renderer = (IcaGlRenderer) createRenderer.apply( this );

		m_oBufferStateLockCondition = m_oBufferStateLock.newCondition();

        // The blank buffer is only needed to erase overlay pixels, which exist only with the RGBA
        // overlay.
        if ( rgbaOverlay )
        {
            m_aiBlank = new int[config.twH264Config.getDimSize().getWidth() * config.twH264Config.getDimSize().getHeight()];
        }
        else
        {
            m_aiBlank = null;
        }

        m_images = createIcaSessionImages( rgbaOverlay, config );

    }


    
    
    /**
     * Wraps the bitmap bytes and length in a pooled Message and queues it on the decoder thread;
     * the call returns without waiting for the decode, which Eof waits for.
     */
    private void DecodeWithMediaCodec( byte[] torsBitmap, int iBitmapLength)
    {
        Message msg = Message.obtain();
        msg.obj = new H264Nalu(torsBitmap, iBitmapLength);
        decoder.requestNaluDecoding( msg );
    }
    

    


	@Override
	protected void DeleteTrackedBitmap( Rect rBitmap )
	{
        // Needs both the protocol flag and the configured flag. m_aiBlank and the RGBA overlay
        // exist only when rgbaOverlay is set.
        if( rgbaOverlay == false || config.twH264Config.textTracking == false )
		{
            throw new RuntimeException( "H264SupportGlMediaCodec.DeleteTrackedBitmap - Text Tracking not enabled" );
		}
        
        // Overwrites the rectangle of the overlay with zero pixels, then marks it dirty so the
        // next Eof includes it in the screen update.
        copyRgbaRect( m_aiBlank, m_images.getRgbaOverlay().getIbImage(), rBitmap );

        
        m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().Add( rBitmap );
	}

	
	
	/**
	 * Closes a thinwire frame: updates overlay regions, waits for the decoded H.264 picture, then
	 * hands the images to the renderer by moving COMPOSING to READY_RENDERING.
	 */
	@Override
	protected void Eof()
	{
		LogHelper.debug(16384L, "H264SupportGlMediaCodec.Eof - top");

        // An empty frame never entered COMPOSING, so the state change below would throw.
        if(!receivedH264Image && !receivedOverlayImage)
        {
            throw new RuntimeException( "H264SupportGlMediaCodec.Eof - Eof should not be called for empty TW frames" );
        }

        if( rgbaOverlay )
		{
			if( config.twH264Config.textTracking )
			{
				EofTextTracking();
			}
            else
            {
                EofNonTextTracking();
            }
		}

        // An interrupt is only logged; the frame is still handed to rendering.
        if(receivedH264Image)
        {
            try {
                decoder.waitforH264Frame();
            } catch (InterruptedException e) {
                LogFacade.logError(TAG, LogFacade.describeThrowable(e));
            }
        }



        // Throws IllegalStateException if the frame never entered COMPOSING; also wakes one thread
        // waiting in GetImages.
        changeBufferState(BufferState.COMPOSING, BufferState.READY_RENDERING);



        // Asks the renderer to draw the new images; GetImages then blocks until this state change
        // has been made.
        renderer.InvalidateSessionImage();

		super.Eof();	
	}


	
	
    /**
     * Recomputes rgnOccupied (what the overlay currently shows) and rgnScreenUpdate (what must be
     * redrawn) from the pair of current and previous frame types, without text tracking.
     */
    protected void EofNonTextTracking()
	{
		final TwTwoDriver.FrameType oCurrentFrameType = GetFrameType();



        if ( LogHelper.shouldLog( 3, 16384L ) )
        {
            LogHelper.debug(16384L, "Regions before: " );
            traceRgbaRegions( m_images.getRgbaOverlay() );
        }

		switch( oCurrentFrameType )
		{
			case CONVENTIONAL:
				switch( previousFrameType )
				{
					case CONVENTIONAL:
					case H_264_PLUS_CONVENTIONAL:
						
		            	// Conventional after conventional content: the overlay accumulates, so
		            	// occupied grows by the new dirty area while only the dirty area is
		            	// redrawn.
		            	m_images.getRgbaOverlay().getRgnOccupied().Add( m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().GetRectList() );
		                LogHelper.debug(16384L, "rgnOccupied += rgnDirtyRegionFromTw");
		                
		                m_images.getRgbaOverlay().setRgnScreenUpdate( (Region) m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone() );
		                LogHelper.debug(16384L, "rgnScreenUpdate = rgnDirtyRegionFromTw.clone");
		                
						break;

		            case H264:
						// drop through;
		            case NONE:
		            	
		            	// After a frame with no overlay, the occupied region starts over from this
		            	// frame's dirty area.
		            	m_images.getRgbaOverlay().setRgnOccupied( (Region) m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone() );
		                LogHelper.debug(16384L, "rgnOccupied = rgnDirtyRegionFromTw.clone()");
		                
		                m_images.getRgbaOverlay().setRgnScreenUpdate( (Region) m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone() );
		                LogHelper.debug(16384L, "rgnScreenUpdate = rgnDirtyRegionFromTw.clone()");
		                
			        	break;
					default:
						throw new RuntimeException( "H264SupportGlMediaCodec.EofNonTextTracking - unrecognized TW frame type " + previousFrameType );
				}
				break;
				
			
			// Hybrid frame: ReceivedFirstOverlayBitmap already blanked the old occupied pixels, so
			// both the old occupied area and the new bitmaps must be redrawn. Example: occupied
			// {A} and dirty {B} give screen update {A, B} and occupied {B}.
			case H_264_PLUS_CONVENTIONAL:
				switch( previousFrameType )
				{
					case CONVENTIONAL:
					case H_264_PLUS_CONVENTIONAL:
						
		            	m_images.getRgbaOverlay().setRgnScreenUpdate( (Region) m_images.getRgbaOverlay().getRgnOccupied().clone() );
		                m_images.getRgbaOverlay().getRgnScreenUpdate().Add( m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().GetRectList() );
		                LogHelper.debug(16384L, "rgnScreenUpdate = rgnOccupied.clone() + rgnDirtyRegionFromTw");
		                
		                
		                // This must follow the screen update, which still needs the old occupied
		                // region.
		                m_images.getRgbaOverlay().setRgnOccupied( (Region) m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone() );
		                LogHelper.debug(16384L, "rgnOccupied = rgnDirtyRegionFromTw.clone()");
		        		
			        	break;
		            case H264:
		            	// drop through;
		            case NONE:
		        		
		            	m_images.getRgbaOverlay().setRgnScreenUpdate( (Region) m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone() );
		                LogHelper.debug(16384L, "rgnScreenUpdate = rgnDirtyRegionFromTw.clone()");
		                
		                
		                m_images.getRgbaOverlay().setRgnOccupied( (Region) m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone() );
		                LogHelper.debug(16384L, "rgnOccupied = rgnDirtyRegionFromTw.clone()");
		                
			        	break;
					default:
						throw new RuntimeException( "H264SupportGlMediaCodec.EofNonTextTracking - unrecognized TW frame type " + previousFrameType );
				}
				break;
				
				
			// Pure video frame: any overlay content left from earlier conventional frames must be
			// erased.
			case H264:
				switch( previousFrameType )
				{
					case CONVENTIONAL:
					case H_264_PLUS_CONVENTIONAL:		        	

		                
		                if ( LogHelper.shouldLog( 4, 16384L ) )
		                {
		                	LogHelper.info(16384L, "Received H264 frame preceeded by Convention/H264PlusConventional - clearing occupied region: " );
		                	traceRegion( "  rgnOccupied: ", m_images.getRgbaOverlay().getRgnOccupied() );
                        }
		                
		                
		                // Zeroes exactly the pixels the overlay still occupied, so the video shows
		                // through them.
		                copyRgbaRects( m_aiBlank, m_images.getRgbaOverlay().getIbImage(), m_images.getRgbaOverlay().getRgnOccupied() );

		                
		                
		            	m_images.getRgbaOverlay().setRgnScreenUpdate( (Region)m_images.getRgbaOverlay().getRgnOccupied().clone() );
		                LogHelper.debug(16384L, "rgnScreenUpdate = rgnOccupied.clone()");
		                
		                
		                // A fresh region replaces occupied, since the overlay now shows nothing.
		                m_images.getRgbaOverlay().setRgnOccupied( config.regionFactory.CreateRegionForGlTwOverlays( config.twH264Config.getDimSize() ) );		                
		                LogHelper.debug(16384L, "rgnOccupied = new");
		                
			        	break;

			        case H264:
		        	case NONE:
		            	
                		// RenderH264Frame cleared the dirty region and no overlay bitmap followed,
                		// so this update is the empty region the log names.
                		m_images.getRgbaOverlay().setRgnScreenUpdate( (Region)m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clone() );
		                LogHelper.debug(16384L, "rgnScreenUpdate = rgnDirtyRegionFromTw.clone() (empty)");
		                
			        	break;

					default:
						throw new RuntimeException( "H264SupportGlMediaCodec.EofNonTextTracking - unrecognized TW frame type " + previousFrameType );
				}
				
				break;
				
				
			default:
				throw new RuntimeException( "H264SupportGlMediaCodec.EofNonTextTracking - unrecognized TW frame type " + oCurrentFrameType );
		}
        
        
        if ( LogHelper.shouldLog( 3, 16384L ) )
        {
            LogHelper.debug(16384L, "Regions after: " );
            traceRgbaRegions( m_images.getRgbaOverlay() );
        }
	}


    /**
     * Returns currentFrameType() and logs it next to previousFrameType for tracing the region
     * transitions.
     */
    protected TwTwoDriver.FrameType GetFrameType()
    {
        final TwTwoDriver.FrameType oCurrentFrameType = currentFrameType();
        if ( LogHelper.shouldLog( 4, 16384L ) )
        {
            LogHelper.info( 16384L, "EOF - current frame type " + oCurrentFrameType );
        }

        if ( LogHelper.shouldLog( 3, 16384L ) )
        {
            LogHelper.debug( 16384L, "EOF - previous frame type " + previousFrameType );
        }
        return oCurrentFrameType;
    }


    /**
     * In text-tracking mode the screen update is just this frame's dirty area; occupied is left as
     * is, because tracked bitmaps are erased one by one through DeleteTrackedBitmap.
     */
    private void EofTextTracking()
	{

        // Passes the dirty region itself, not a clone as the non-text-tracking paths do.
        m_images.getRgbaOverlay().setRgnScreenUpdate( m_images.getRgbaOverlay().getRgnDirtyRegionFromTw() );

	}


	/**
	 * Called by the renderer to borrow the images. If no frame is being composed, it takes the
	 * last composed images at once; otherwise it blocks until Eof publishes the frame.
	 */
	@Override
	public IcaSessionImages GetImages()
	{
        // Non-blocking; succeeds only when state is READY_COMPOSING.
        if ( compareAndSetState( BufferState.READY_COMPOSING, BufferState.RENDERING ) )
        {

            return m_images;
        }
        else
        {

            // Blocks through COMPOSING until Eof sets READY_RENDERING, then claims RENDERING.
            waitForStateAndChange( BufferState.READY_RENDERING, BufferState.RENDERING );
        }


		return m_images;
	}
	
	
	
	/**
	 * Valid only after an overlay bitmap has arrived in the current frame.
	 */
	@Override
	protected Region GetTwBitmapsDirtyRegion()
	{
		if( receivedOverlayImage == false )
		{
			throw new RuntimeException( "H264SupportGlMediaCodec.GetTwBitmapsDirtyRegion - No TW bitmap received for this TW frame" );
		}
		else
		{
			return m_images.getRgbaOverlay().getRgnDirtyRegionFromTw();
		}
	}

	/**
	 * Runs on the first overlay bitmap of a frame and makes sure the frame is in COMPOSING before
	 * pixels are written.
	 */
	@Override
    protected void ReceivedFirstOverlayBitmap()
    {
        super.ReceivedFirstOverlayBitmap();

        // If RenderH264Frame already opened the frame the state is COMPOSING and nothing waits;
        // otherwise this waits for READY_COMPOSING and takes COMPOSING.
        conditionalWaitForStateAndChange(BufferState.COMPOSING, BufferState.READY_COMPOSING, BufferState.COMPOSING);
        

        // RenderH264Frame clears the dirty region when H.264 arrived first; for an overlay-only
        // frame it is cleared here instead.
        if( receivedH264Image == false )
        {
            m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clear();
        }
        else if( config.twH264Config.textTracking == false )
        {
        	if ( LogHelper.shouldLog( 4, 16384L ) )
	    	{
	    		LogHelper.info(16384L, "Received first overlay bitmap in hybrid frame - clearing occupied region: " );
				traceRegion( "  rgnOccupied: ", m_images.getRgbaOverlay().getRgnOccupied() );
	    	}

            // Hybrid frame without text tracking: old overlay content is erased before the new
            // bitmaps are drawn, matching the H_264_PLUS_CONVENTIONAL branch of
            // EofNonTextTracking.
            copyRgbaRects( m_aiBlank, m_images.getRgbaOverlay().getIbImage(), m_images.getRgbaOverlay().getRgnOccupied() );
        }
    }

	@Override
	public void ReleaseImages() 
	{
	    changeBufferState(BufferState.RENDERING, BufferState.READY_COMPOSING);
	}

	
	
	
	/**
	 * Opens a frame for video: waits until the renderer has released the images, clears the
	 * overlay dirty region, then queues the data for decoding.
	 */
	@Override
	protected void RenderH264Frame(byte[] torsBitmap, int iBitmapLength, int xDest, int yDest, Region rgbaRegions)
    {
        super.RenderH264Frame(torsBitmap, iBitmapLength, xDest, yDest, rgbaRegions);

        // Blocks while the renderer holds RENDERING or a finished frame sits in READY_RENDERING;
        // before onSurfaceReady it waits in NOT_INITIALIZED.
        waitForStateAndChange(BufferState.READY_COMPOSING, BufferState.COMPOSING);

        if ( rgbaOverlay )
        {

            // prepare a region of TW overlay bitmaps for EOF
            m_images.getRgbaOverlay().getRgnDirtyRegionFromTw().clear();
        }


        DecodeWithMediaCodec(torsBitmap, iBitmapLength);

    }

	/**
	 * The Runnable returned here is what Stop later runs to detach from the canvas.
	 */
	@Override
    protected void Start()
    {
        m_detachRenderer = canvas.attachRenderer( sessionRenderer );
    }

	@Override
    protected void Stop()
    {
		if( m_detachRenderer != null )
		{
			m_detachRenderer.run();
		}
    }
    /**
     * Builds the image set: always an H.264 underlay, and with bTrackText an RGBA overlay whose
     * pixels live in a direct framebuffer texture of the configured size.
     */
    private static IcaSessionImages createIcaSessionImages(boolean bTrackText, H264SupportConfig oConfig )
    {
        LogHelper.debug( 16384L, "H264SupportGlMediaCodec.CreateIcaSessionImages - top." );
        IcaSessionImages oImages = new IcaSessionImages();
		oImages.setH264Underlay( new IcaSessionImage( oConfig.twH264Config.getDimSize() ));

        // Without the overlay, getRgbaOverlay() stays unset, so callers must check rgbaOverlay
        // first.
        if ( !bTrackText )
        {
            return oImages;
        }



        LogHelper.debug(16384L, "H264SupportGlMediaCodec.CreateIcaSessionImages - Creating image for RGBA overlay." );

        oImages.setRgbaOverlay(new IcaSessionImageRgba(oConfig.twH264Config.getDimSize(), oConfig.regionFactory));
        
        oImages.getRgbaOverlay().setFramebuffer( new DirectFrameBufferTexture( oConfig.twH264Config.getDimSize().getWidth(), oConfig.twH264Config.getDimSize().getHeight(), oConfig.graphicsContext) );
        // The overlay writes straight into the framebuffer's pixel buffer, one row per width
        // pixels as the stride below states.
        oImages.getRgbaOverlay().setIbImage( oImages.getRgbaOverlay().getFramebuffer().getIntBufferPixels() );
        
        oImages.getRgbaOverlay().setiStrideInPixels( oConfig.twH264Config.getDimSize().getWidth() );
        oImages.getRgbaOverlay().setbShowImage( true );

        // Registers the framebuffer with the shared holder so that other users of
        // oConfig.graphicsContext reach the same pixels.
        oConfig.graphicsContext.SetFrameBuffer( oImages.getRgbaOverlay().getFramebuffer() );

        return oImages;
    }

    /**
     * Adapter through which the canvas drives the GL renderer; both render variants invalidate the
     * whole session image and ignore the rectangle.
     */
    private final MobileSessionCanvas.SessionRenderer sessionRenderer =  new MobileSessionCanvas.SessionRenderer()
    {
        public void render( int x, int y, int width, int height)    {
            render();
        }
        public void render()    {
            renderer.InvalidateSessionImage();
        }
        public void start() {
            LogHelper.info(1, "H264SupportGlMediaCodec.Start - Starting GL Renderer");
            renderer.Start(  );
            LogHelper.info(1, "H264SupportGlMediaCodec.Start - bottom");
        }
        // Stops the renderer first, then halts the decoder thread and frees its MediaCodec
        // resources; decoder must already exist here.
        public void stop() {
            LogHelper.info(1, "H264SupportGlMediaCodec.Stop - top");
            LogHelper.info(1, "H264SupportGlMediaCodec.Stop- stopping GL renderer");
            renderer.Stop();

            LogHelper.info(1, "H264SupportGlMediaCodec.Stop -stopping MediaCodec decoder");
            decoder.stopDecoding();
            decoder.releaseMediaCodecResources();

            LogHelper.info(1, "H264SupportGlMediaCodec.Stop - bottom");
        }
    };


	
	/**
	 * Connects the decoder output to the renderer: a SurfaceTexture wraps the renderer's texture,
	 * its frame-available callback tells the target the texture changed, and a Surface on it
	 * becomes the MediaCodec output.
	 */
	void onSurfaceReady()
	{
		IMediaCodecTarget target = renderer.GetMediaCodecSessionImage();
		SurfaceTexture surfaceTexture  = new SurfaceTexture(target.GetMediaCodecTargetTextureId());
		target.SetMediaCodecTarget(surfaceTexture);
		surfaceTexture.setOnFrameAvailableListener(st -> target.TextureUpdated());
		target.SetCallback(config.mediaCodecCallback);
		final Surface surface = new Surface(surfaceTexture);

        try
        {
            // Width and height come from the configured dimension; m_outputSize is shared with the
            // decoder.
            decoder = new ThreadMcDecoder(config.twH264Config.decoderName, config.twH264Config.getDimSize().getWidth(), config.twH264Config.getDimSize().getHeight(), surface, m_outputSize );


        	// Leaves NOT_INITIALIZED and wakes a thread waiting for READY_COMPOSING; calling this
        	// a second time throws IllegalStateException.
        	changeBufferState(BufferState.NOT_INITIALIZED, BufferState.READY_COMPOSING);
        }
        catch( RuntimeException e)
		{
			LogHelper.error( 16384L, "Error creating MediaCodec decoder; RuntimeException=" + e );
			throw e;
        } catch( Exception e )
        {
			// Other exceptions are logged only, so the state stays NOT_INITIALIZED and composing
			// calls keep waiting.
			LogHelper.error( 16384L, "Error creating MediaCodec decoder: Undeclared Exception=" + e );
        }
	}

    /**
     * Strict transition under the lock: throws IllegalStateException when the state already equals
     * eNewState or differs from eOldState, otherwise sets it and signals one waiter.
     */
    void changeBufferState(BufferState eOldState, BufferState eNewState)
    {
        m_oBufferStateLock.lock();
        try
        {
        	// Checked first, so a repeated request is rejected even when old and new states match.
        	if(m_BufferState == eNewState)
        	{
                throw new IllegalStateException(
                        "Buffer state change request [" + eOldState.name() + "] -> [" + eNewState.name() +
                        "] when current state is " + m_BufferState.name());
        	}

        	if( m_BufferState != eOldState )
        	{
        		throw new IllegalStateException(
        	                "Buffer state change request [" + eOldState.name() + "] -> [" + eNewState.name() +
        	                "] when current state is " + m_BufferState.name());
        	}

            LogHelper.debug(16384L, "Buffer state changed [" + eOldState.name() + "] -> [" + eNewState.name() + "]  " + Thread.currentThread().getId());
	
        	// change state
            m_BufferState = eNewState;
            
            // notify about change (if anybody waiting)
            m_oBufferStateLockCondition.signal();
        }
        finally
        {
        	m_oBufferStateLock.unlock();
        }
    }

    /**
     * Sets oNewState only if the current state is oAwaitedState and reports whether it did; it
     * never waits and signals no one.
     */
    private boolean compareAndSetState(BufferState oAwaitedState, BufferState oNewState)
    {
        boolean bResult = false;

        // acquire lock
        m_oBufferStateLock.lock();
        try
        {
            if (m_BufferState == oAwaitedState)
            {
                LogHelper.debug(16384L, "Buffer's state " + oAwaitedState.name() + " " + Thread.currentThread().getId());
                LogHelper.debug(16384L, "Buffer state changed [" + m_BufferState.name() + "] -> [" + oNewState.name() + "]  " + Thread.currentThread().getId());


                m_BufferState = oNewState;

                
                bResult = true;
            }
            else
            {
                LogHelper.debug(16384L, "Unexpected buffer's state " + oAwaitedState.name() + " " + Thread.currentThread().getId());
            }
        }
        finally
        {
            // release lock
            m_oBufferStateLock.unlock();
        }

        return bResult;
    }
    
    /**
     * Returns true without changing anything when the state already is oExpectedState; otherwise
     * waits for oAwaitedState and moves to oNewState, returning false.
     */
    private boolean conditionalWaitForStateAndChange( BufferState oExpectedState, BufferState oAwaitedState, BufferState oNewState )
    {
        boolean bResult = false;

        // acquire lock
        m_oBufferStateLock.lock();
        try
        {
            if( m_BufferState == oExpectedState )
            {
                LogHelper.debug(16384L, "Buffer's state " + oExpectedState.name() + " " + Thread.currentThread().getId());
                bResult = true;
            }
            else
            {
                LogHelper.debug(16384L, "Unexpected buffer's state " + oExpectedState.name() + " " + Thread.currentThread().getId());
                // The lock is reentrant, so taking it again inside the wait is allowed; await
                // releases every hold while waiting.
                waitForStateAndChange( oAwaitedState, oNewState );
            }
        }
        finally
        {
            // release lock
            m_oBufferStateLock.unlock();
        }

        return bResult;
    }     
    
    /**
     * Waits until oAwaitedState and then moves to oNewState under the same lock, so no other
     * thread can change the state in between.
     */
    private void waitForStateAndChange(BufferState oAwaitedState, BufferState oNewState)
    {
        // acquire lock
        m_oBufferStateLock.lock();
        
        try 
        {
        	// waiting in the loop (just in case)
        	if (m_BufferState != oAwaitedState)
        	{
                // The loop rechecks after every wakeup, since signal wakes only one waiter and
                // that one may await a different state.
                while(m_BufferState != oAwaitedState)
                {
                	// waiting for state
                    LogHelper.debug(16384L, "Waiting state change [" + oAwaitedState.name() + "] <- [" + m_BufferState.name() + "] " + Thread.currentThread().getId());
                    // A one-second timeout only logs and waits again; the loop ends only when the
                    // awaited state is reached.
                    if (!m_oBufferStateLockCondition.await(1, TimeUnit.SECONDS))
                    {
                        LogFacade.logError(TAG, "Waiting time detectably elapsed before return from the method");
                    }
                }
        	}
        	else
        	{
                LogHelper.debug(16384L, "No need to wait for " + oAwaitedState.name() + " " + Thread.currentThread().getId());
                // no need to wait for changes
        	}
        }
        catch (InterruptedException e)
        {
            // After an interrupt the finally block still calls changeBufferState, which throws
            // IllegalStateException if the awaited state was not reached.
            LogFacade.logError(TAG, LogFacade.describeThrowable(e));
        }
        finally
        {
        	// state change
            changeBufferState(oAwaitedState, oNewState);

            // release lock
            m_oBufferStateLock.unlock();
        }
    }


    /**
     * Ownership of m_images: READY_COMPOSING is free, COMPOSING is being written by the frame
     * decoder, READY_RENDERING is complete and waiting, RENDERING is borrowed by the renderer,
     * NOT_INITIALIZED is before onSurfaceReady.
     */
    enum BufferState
    {
        READY_COMPOSING,

        COMPOSING,

        RENDERING,

        READY_RENDERING,

		NOT_INITIALIZED;
        }

}
