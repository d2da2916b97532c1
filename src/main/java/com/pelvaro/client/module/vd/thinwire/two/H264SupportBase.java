/*
 * Chooses and builds the H264 decoding path for a thinwire session, and holds the per-frame state
 * that its concrete subclasses share. createTwH264Config walks the configured decoder list and,
 * for software decoding, the colour-space converter list, and returns the first combination that
 * works on the device at the session size, or null. create takes that result inside an
 * H264SupportConfig, picks the GL MediaCodec, GL CoreAVC or receiver-view subclass, and calls
 * Start on it. While a session runs, RenderH264Frame, ReceivedFirstOverlayBitmap and
 * DeleteTrackedBitmap set the received-this-frame flags, and Eof classifies and clears them. A
 * lock and a volatile flag hand a single frame buffer between the composing and drawing sides.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Size;
import app.receiver.ReceiverConfigHolder;

import android.app.Activity;
import android.graphics.Rect;

import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.common.TwConstants;
import com.pelvaro.client.module.vd.thinwire.diagnostics.FrameCounts;
import com.pelvaro.client.module.vd.thinwire.diagnostics.ImageDumpingConfig;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.graphics.IH264ToYuvDecoder;
import com.pelvaro.graphics.IRegionFactory;
import com.pelvaro.graphics.IYuvToArgbColorSpaceConverter;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.MediaCodecH264Decoder;
import com.pelvaro.graphics.MediaCodecHelpers;
import com.pelvaro.graphics.NativeGraphicsCoreAvc;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.Utils;
import com.pelvaro.graphics.gl.IMediaCodecTarget;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.graphics.gl.OpenGlDbg;
import com.pelvaro.graphics.gl.OpenGlNoDbg;
import com.pelvaro.hdx.client.ErrorReporter;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.gui.FrameStatsView;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.util.LogFacade;

import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subclasses supply the images, the bitmap dirty region and Start/Stop; in this code, instances
 * are built only through create, which also starts them.
 */
public abstract class H264SupportBase
{

//- fields
	final H264SupportConfig config;
	
// debugging fields
	TwTwoDriver.FrameType previousFrameType = TwTwoDriver.FrameType.NONE; 
	TwTwoDriver.FrameType previousPreviousFrameType = TwTwoDriver.FrameType.NONE; 
	
	// The H264 and overlay flags are reset by Eof()
	boolean receivedH264Image;	// An H264 image was received this frame
	boolean receivedOverlayImage;	// An overlay image was received this frame
	/**
	 * Fixed at construction and checked as a precondition by ReceivedFirstOverlayBitmap.
	 */
	boolean rgbaOverlay;	// True if the overlay consists of RGBA bitmaps
	
	// The full-repaint period is a mechanism for ensuring the entire screen is regularly updated with the latest YUV-->RGB color-conversion.  
	private long m_lLastFullRepaintTime = 0;
	/**
	 * Reset to false on each applyFullRepaintPeriod call and set to true only when that call
	 * widened the dirty region.
	 */
	private boolean m_bFullRepaintThisFrame = false;
	
	// Single LVB fields
    private volatile boolean m_bNewH264FrameReady = false;
    /**
     * The monitor used for wait/notify between singleLvbWaitToCompose and singleLvbDoneDrawing.
     */
    private final Object mf_oH264SingleBufferFrameLock = new Object();
	
//- constructor
	protected H264SupportBase(H264SupportConfig config_, boolean rgbaOverlay_)
	{
		// Copying means later writes to the caller's object, such as create setting
		// glSurfaceRenderer or yuvDecoder, do not reach this instance once it is constructed.
		config = new H264SupportConfig(config_);
		rgbaOverlay = rgbaOverlay_;
	}
	
		/**
		 * Prefixes the message with "name: " when a decoder name is given; for example,
		 * "MediaCodec" and "No MediaCodec name provided" give "MediaCodec: No MediaCodec name
		 * provided". The message is always logged and is added to the list only when a list is
		 * passed.
		 */
		private static void DecoderDoesNotSupportReason(String sDecoderName, String sMessage, 
					 List<String> oReceiverCannotSupportReasons)
		{
			String sDecoderNamePrefix = "";
			if ( sDecoderName != null )
				sDecoderNamePrefix += sDecoderName + ": ";
			String sFullMessage = sDecoderNamePrefix + sMessage;
			LogFacade.logInfo("H264Support", "DecoderDoesNotSupportReason - " + sFullMessage);
			if ( oReceiverCannotSupportReasons != null )
				oReceiverCannotSupportReasons.add(sFullMessage);
		}
		private void DumpH264Nalus(byte[] h264Frame, int iFrameSize, String sFOutput)
		{
	        LogHelper.debug(1L, "Dumping H264 NALUs to " + sFOutput);
			// A failed dump is only logged; frame handling carries on either way.
			boolean bSuccess = TwUtils.DumpByteArray(h264Frame, 0, iFrameSize, sFOutput);
			if ( !bSuccess )
		    {
		        LogHelper.warn(1L, "Failed to dump H264 NALUs to " + sFOutput);
		    }
		}
		/**
		 * Returns null unless the canvas dump flag is set and a NALU dump directory is configured;
		 * otherwise the name uses the non-empty frame count padded to five digits, so a count of
		 * 42 gives "<dir>/H264Frame00042.h264".
		 */
		private String GetDumpH264NalusFilename()
		{
			// Determine the filename for dumping, if any
			String sFDumpH264Nalus = null;
	        boolean bDumpH264Nalus = config.sessionCanvas.isSet(33554432);
	        if ( bDumpH264Nalus && config.imageDumpingConfig.getStrDumpH264Nalus() != null )
	        	sFDumpH264Nalus = String.format("%s/H264Frame%05d.h264", config.imageDumpingConfig.getStrDumpH264Nalus(), config.frameCounts.getNonEmpty());
	        return sFDumpH264Nalus;
		}

//- h264 config
	private static IcaGlRenderer.Config GetIcaGlRendererConfig(IcaGlRenderer.Callbacks oCallbacks, Activity oActivity,
			IcaGlRenderer.Config.H264SurfaceType eSurfaceType, boolean bOverlay, FrameStatsView oStatsOpenGl)
	{
		// Set the IcaGlRenderer configuration
		IcaGlRenderer.Config icaGlRendererConfig = new IcaGlRenderer.Config();
		// Each call builds a new renderer config; continuous rendering comes from the global
		// receiver settings, not from the TwH264Config field of the same meaning.
		icaGlRendererConfig.setCallbacks(oCallbacks);
		icaGlRendererConfig.setActivity(oActivity);
		icaGlRendererConfig.setbRenderContinuously(ReceiverConfigHolder.getSettings().getOpenGlContinuousRenderingValue());
		icaGlRendererConfig.seteH264SurfaceType(eSurfaceType);
		icaGlRendererConfig.setbRenderRgbaSurface(bOverlay);
		// glFinish is never requested for this renderer.
		icaGlRendererConfig.setbCallGlFinish(false);
		icaGlRendererConfig.setStatsOpenGl(oStatsOpenGl);
	    
		// Set the GL Hook
		ReceiverConfigFile.OpenGlDebugging eDebugging = ReceiverConfigHolder.getSettings().getOpenGlDebuggingValue();
		// OFF uses the non-debug hook; the other values map to tracing: ON_NO_TRACING turns
		// tracing off, ON_PARTIAL_TRACING turns it on without parameters, and ON_FULL_TRACING
		// turns it on with parameters. Any other value throws.
		if ( eDebugging == ReceiverConfigFile.OpenGlDebugging.OFF )
		{
			icaGlRendererConfig.setGlhook(new OpenGlNoDbg());
		}
		else
		{
			OpenGlDbg.ApiTraceConfig e2ApiTraceConfig = new OpenGlDbg.ApiTraceConfig();
			switch ( eDebugging )
			{
				case ON_NO_TRACING:
					e2ApiTraceConfig.setTraceEnabled(false);
					break;
				case ON_PARTIAL_TRACING:
					e2ApiTraceConfig.setTraceEnabled(true);
					e2ApiTraceConfig.setTraceParams(false);
					break;
				case ON_FULL_TRACING:
					e2ApiTraceConfig.setTraceEnabled(true);
					e2ApiTraceConfig.setTraceParams(true);
					break;
				default:
					throw new RuntimeException();
			}
			// The same ApiTraceConfig instance is passed for both trace configuration arguments.
			icaGlRendererConfig.setGlhook(new OpenGlDbg(true, e2ApiTraceConfig, e2ApiTraceConfig));
		}
	    
		return icaGlRendererConfig;
	}
	/**
	 * A mutable set of inputs filled in by the caller; create also writes glSurfaceRenderer and
	 * yuvDecoder into it before a subclass copies it.
	 */
	public static class H264SupportConfig
	{
		Activity 		activity;
		MobileSessionCanvas sessionCanvas;
		ThinwireVirtualDriver           thinwireDriver;
		GraphicsContext		graphicsContext;
		ImageDumpingConfig	imageDumpingConfig;
		IRegionFactory      regionFactory;
		TwH264Config 		twH264Config;
		FrameCounts 		frameCounts;
		// Set if the decoder is an actual H264-->YUV decoder
		IH264ToYuvDecoder 	yuvDecoder;
		/**
		 * Passed into every IcaGlRenderer config that create builds.
		 */
		IcaGlRenderer.Callbacks	callbacks;
		IMediaCodecTarget.Callback	mediaCodecCallback;
		
		/**
		 * create sets this to false on the MediaCodec GL path before building the handler.
		 */
		boolean glSurfaceRenderer;
		
		public H264SupportConfig()
		{
			// Nothing
		}
		/**
		 * Shallow copy: only references are copied, so the driver, canvas, decoder and
		 * TwH264Config objects are shared with the source.
		 */
		H264SupportConfig(H264SupportConfig config_)
		{
			activity = config_.activity;
			sessionCanvas = config_.sessionCanvas;
			thinwireDriver = config_.thinwireDriver;
			graphicsContext = config_.graphicsContext;
			imageDumpingConfig = config_.imageDumpingConfig;
			regionFactory = config_.regionFactory;
			twH264Config = config_.twH264Config;
			frameCounts = config_.frameCounts;
			
			yuvDecoder = config_.yuvDecoder;
			
			callbacks = config_.callbacks;
			mediaCodecCallback = config_.mediaCodecCallback;
			
			glSurfaceRenderer = config_.glSurfaceRenderer;
		}
	}
	/**
	 * The result of createTwH264Config; it records the chosen decoder, converter, profile value
	 * and OpenGL use for the session size.
	 */
	public static class TwH264Config
	{
		/**
		 * Each constructor copies the Size, but setDimSize and both getters pass the reference
		 * through as is.
		 */
		private Size dimSize;	// Session resolution
		ReceiverConfigFile.TwMode twMode = ReceiverConfigFile.TwMode.NONE;	// TW_MODE
		H264ToArgbDecoder.H264DecoderType decoderType = H264ToArgbDecoder.H264DecoderType.NONE;
		H264ToArgbDecoder.H264Csc csc = H264ToArgbDecoder.H264Csc.NONE;
		/**
		 * Holds the profile value chosen by createTwH264Config, either 5 or 7.
		 */
		int h264Profiles = 0;
		boolean useOpenGl = false;
		boolean openGlRenderingContinuous = false;
		boolean textTracking;
		boolean smallFrameSize;
		boolean smallFramesSupported;
		int nonStandardCombos;
		boolean allowFallback;
		boolean doubleBuffer;
		String decoderName;
		int preferredGraphicMode = 0;
		
		public TwH264Config(Size dimSize)
		{
			this.dimSize = new Size(dimSize);
		}
		/**
		 * Copies into a new Size, so resizing the copy's dimensions does not change the source.
		 */
		public TwH264Config(TwH264Config twH264Config)
		{
			dimSize = new Size(twH264Config.dimSize);
			twMode = twH264Config.twMode;
			decoderType = twH264Config.decoderType;
			csc = twH264Config.csc;
			h264Profiles = twH264Config.h264Profiles;
			useOpenGl = twH264Config.useOpenGl;
			openGlRenderingContinuous = twH264Config.openGlRenderingContinuous;
			decoderName = twH264Config.decoderName;
			textTracking = twH264Config.textTracking;
			smallFrameSize = twH264Config.smallFrameSize;
			smallFramesSupported = twH264Config.smallFramesSupported;
			nonStandardCombos = twH264Config.nonStandardCombos;
			doubleBuffer = twH264Config.doubleBuffer;
		}
		
		/**
		 * Static access to the stored Size reference; callers read the width and height from it on
		 * every size check.
		 */
		static Size dimSizeOf(TwH264Config twH264Config)
		{
			return twH264Config.dimSize;
		}
		public Size getDimSize() {
			return dimSize;
		}
		public void setDimSize(Size dimSize) {
			this.dimSize = dimSize;
		}
		@Override
		public String toString()
		{
			StringBuffer oSb = new StringBuffer();
			oSb.append("  dimSize: "); oSb.append(TwUtils.DimToString(dimSize));
			oSb.append("\n  eTwMode: "); oSb.append(twMode);
			// Decoder, converter and profile lines appear only for the two H264 modes, and the
			// decoder name only for MEDIA_CODEC_TO_GL_SURFACE.
			if ( twMode == ReceiverConfigFile.TwMode.H264 || twMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS )
			{
				oSb.append("\n  eH264Decoder: "); oSb.append(decoderType);
				if ( decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE )
				{
					oSb.append(" ("); oSb.append(decoderName); oSb.append(')');
				}
				oSb.append("\n  eH264Csc: "); oSb.append(csc);
				oSb.append(String.format(          "\n  iH264Profiles: ")); oSb.append(TwConstants.Profile.h264ProfilesToString(h264Profiles));
			}
		
			oSb.append("\n  bTextTracking: "); oSb.append(textTracking);
			oSb.append("\n  bSmallFrameSize: "); oSb.append(smallFrameSize);
			oSb.append("\n  bDoubleBuffer: "); oSb.append(doubleBuffer);
			oSb.append("\n  bUseOpenGl: "); oSb.append(useOpenGl);
			// The continuous-rendering line is printed only when OpenGL is in use.
			if ( useOpenGl )
			{
				oSb.append("\n  bOpenGlRenderingContinuous: "); oSb.append(openGlRenderingContinuous);
			}

			oSb.append("\n preferredGraphicMode: "); oSb.append(preferredGraphicMode);
			return oSb.toString();
		}
	}
	/**
	 * Returns true only when the settings force OpenGL rendering (ALWAYS) and the session is not
	 * in mirror mode; in that case a reason is recorded.
	 */
	public static boolean OpenGLNotSupported(Size dimSize, ReceiverConfigFile.Settings2 oSettings, boolean bMirrorMode, 
			 List<String> oReceiverCannotSupportReasons)
	{
		boolean bResult = false;
		// Rendering with OpenGL is forced, but the session is not in mirror mode
		boolean bOpenGlAlways = oSettings.getRenderWithOpenGlValue() == ReceiverConfigFile.UseFeature.ALWAYS;
		if ( !bMirrorMode && bOpenGlAlways )
		{
			bResult = true;
			String sMessage = "OpenGl is not supported in mirror mode at " + dimSize.getWidth() + "x" + dimSize.getHeight();
			DecoderDoesNotSupportReason(null, sMessage, oReceiverCannotSupportReasons);
		}
		return bResult;
	}
	
	/**
	 * Removing a tracked bitmap counts as an overlay change, so the next Eof reports CONVENTIONAL,
	 * or H_264_PLUS_CONVENTIONAL if an H264 image also arrived.
	 */
	void DeleteTrackedBitmap(Rect rcBitmap)
	{
		if ( LogHelper.shouldLog(4, 16384L) )
		{
			LogHelper.info(16384L, "H264Support.DeleteTrackedBitmap: " + Utils.RectToString(rcBitmap));
		}
		receivedOverlayImage = true;
	}
	
	/**
	 * Turns a filled-in config into a started handler: it records stats, creates the CoreAVC
	 * decoder when needed, works out whether the overlay uses RGBA bitmaps, picks the subclass by
	 * decoder type and OpenGL use, and calls Start before returning.
	 */
	static H264SupportBase create(final H264SupportConfig oConfig)
	{
		LogHelper.info(1L, "CreateH264Decoder() - top");
		
		{
			LogHelper.debug(1L, "CreateH264Decoder() - H264 Configuration: ");
			LogHelper.debug(1L, oConfig.twH264Config.toString());
		}
		
		// Stat the H264 configuration
		if ( oConfig.thinwireDriver.getStatsTw() != null )
		{
			// Stats are written only when the driver has a stats object; the vd flag is set only
			// when OpenGL is used.
			oConfig.thinwireDriver.getStatsTw().setDecoderType(oConfig.twH264Config.decoderType);
			oConfig.thinwireDriver.getStatsTw().setCsc(oConfig.twH264Config.csc);
			oConfig.thinwireDriver.getStatsTw().setDecoderDetail(oConfig.twH264Config.decoderName);
			oConfig.thinwireDriver.getStatsTw().setOpenGl(oConfig.twH264Config.useOpenGl);
			if ( oConfig.twH264Config.useOpenGl )
				oConfig.thinwireDriver.getStatsTw().setVdFlag(oConfig.twH264Config.openGlRenderingContinuous);
		}
		
		// Create the H264-->YUV decoder.
		NativeGraphicsCoreAvc oCoreAvcYuvDecoder = null;
		// Only CORE_AVC creates a YUV decoder here and MEDIA_CODEC_TO_GL_SURFACE needs none; every
		// other type throws the error built by ErrorReporter.
		switch ( oConfig.twH264Config.decoderType )
		{
			case CORE_AVC:
				LogHelper.debug(1L, "CreateH264Decoder() - Creating CoreAvc H264-->YUV Decoder.");
				oCoreAvcYuvDecoder = new NativeGraphicsCoreAvc();
				break;
			case MEDIA_CODEC_TO_GL_SURFACE:
				// Does not use a YUV decoder
				break;
			case MEDIA_CODEC_TO_SURFACE_VIEW:
			case MEDIA_CODEC_TO_PIXELS:
			case CITRIX_ONLINE:
			case DUMMY:
			case FFMPEG:
				{
					String sMessage = "Unsupported H264-->YUV decoder: " + oConfig.twH264Config.decoderType;
					throw ErrorReporter.createError(sMessage, 1L);
				}
			default:
				{
					String sMessage = "Unrecognized H264-->YUV decoder: " + oConfig.twH264Config.decoderType;
					throw ErrorReporter.createError(sMessage, 1L);
				}
		}
		
		// Does the conventional overlay consist of RGBA bitmaps, or High-colored rectangles?
		boolean bOverlayBitmaps = false;
		// Overlay bitmaps are used only in H264_PLUS_LOSSLESS_OVERLAYS mode, and only when the
		// bitmap behaviour setting is SHOW or OUTLINE.
		if ( oConfig.twH264Config.twMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS )
		{
			ReceiverConfigFile.TwBitmapsBehavior eTwBitmapsBehavior = ReceiverConfigHolder.getSettings().getTwBitmapsValue();
			if ( eTwBitmapsBehavior == ReceiverConfigFile.TwBitmapsBehavior.SHOW || eTwBitmapsBehavior == ReceiverConfigFile.TwBitmapsBehavior.OUTLINE )
				bOverlayBitmaps = true;
		}
		
		// Create the h264 support handler specific to the H264 decoder type
		H264SupportBase oH264SupportBase;
		if ( oConfig.twH264Config.decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE )
		{
			// The MediaCodec GL path accepts only the two H264 modes; any other mode throws.
			if ( oConfig.twH264Config.twMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS || oConfig.twH264Config.twMode == ReceiverConfigFile.TwMode.H264 )
				;	// Nothing, OK
			else
				throw new RuntimeException();
			oConfig.glSurfaceRenderer = false;
			final IcaGlRenderer.Config icaGlRendererConfig = GetIcaGlRendererConfig(oConfig.callbacks, oConfig.activity, 
					IcaGlRenderer.Config.H264SurfaceType.MEDIA_CODEC, bOverlayBitmaps, oConfig.thinwireDriver.getStatsOpenGl());
		    // Some media codecs round up to the next macroblock, others have to be stretched
			final boolean bMediaCodecRoundedUpResolutionStretched = MediaCodecHelpers.GetMediaCodecRoundsUpWithStretching(oConfig.activity, oConfig.twH264Config.decoderName);
			icaGlRendererConfig.setbMediaCodecRoundedUpResolutionStretched(bMediaCodecRoundedUpResolutionStretched);
			// The handler receives this same AtomicReference through getMediaCodecOutputSize, so
			// whatever the renderer stores there is visible to the handler.
			icaGlRendererConfig.setMediaCodecOutputSize(new AtomicReference<>());
			
			// The renderer is not built here: the lambda receives the support object and builds
			// the IcaGlRenderer around it, cast to H264SupportBase.
			final H264SupportGlMediaCodec oHandler = new H264SupportGlMediaCodec(
						oConfig, bOverlayBitmaps, icaGlRendererConfig.getMediaCodecOutputSize(), 
						oSupport -> new IcaGlRenderer(
									oConfig.sessionCanvas, 
									icaGlRendererConfig, 
									(H264SupportBase) oSupport
									)
						);
			oH264SupportBase = oHandler;
		}
		else
		{
			// Any decoder type other than MediaCodec must be CORE_AVC at this point; anything else
			// throws.
			if ( oConfig.twH264Config.decoderType != H264ToArgbDecoder.H264DecoderType.CORE_AVC )
				throw new RuntimeException();
			// Stored before the handler is constructed, so the handler's copy of the config holds
			// the decoder.
			oConfig.yuvDecoder = oCoreAvcYuvDecoder;
			if ( oConfig.twH264Config.useOpenGl )
			{
				// bOverlayBitmaps is assigned twice, so the lambda needs this final copy in order
				// to capture it.
				final boolean bOverlay = bOverlayBitmaps;
				final H264SupportGlCoreAVC oHandler = 
					new H264SupportGlCoreAVC(oConfig, bOverlayBitmaps, 
						// Create the IcaGlRenderer renderer
						oSupport -> new IcaGlRenderer(
								oConfig.sessionCanvas, 
								GetIcaGlRendererConfig(oConfig.callbacks, oConfig.activity, 
										IcaGlRenderer.Config.H264SurfaceType.SOFTWARE_DECODER, 
										bOverlay,
										oConfig.thinwireDriver.getStatsOpenGl()), 
								(H264SupportBase) oSupport
								));
				oH264SupportBase = oHandler;
			}
			else
			{
				// Without OpenGL, rendering goes through the receiver view handler.
				final H264SupportReceiverView oHandler = new H264SupportReceiverView(oConfig, bOverlayBitmaps);
				oH264SupportBase = oHandler;
			}
		}
		
		// Start the h264 support handler
		oH264SupportBase.Start();
		
		// The handler has already been started when it is returned.
		return oH264SupportBase;
	}
	
	
	/**
	 * Returns the first decoder in settings order that works on this device at dimSize, with a
	 * converter when OpenGL is not used; returns null when nothing qualifies, with reasons
	 * appended to the list when one is given.
	 */
	static TwH264Config createTwH264Config(Size dimSize, ReceiverConfigFile.Settings2 oSettings, boolean bMirrorMode, Activity oActivity, 
			 List<String> oReceiverCannotSupportReasons)
	{
		TwH264Config twH264Config = null;
		LogHelper.debug(1L, "DetermineH264Support: top");
		// Settings that force OpenGL outside mirror mode end the search before any decoder is
		// tried.
		if ( OpenGLNotSupported(dimSize, oSettings, bMirrorMode, oReceiverCannotSupportReasons) ) 
			return twH264Config;
		
		twH264Config = new TwH264Config(dimSize);

// The label lets the inner switch and the converter loop skip straight to the next candidate
// decoder.
H264_DECODER:		
		for ( H264ToArgbDecoder.H264DecoderType decoderType : (List<H264ToArgbDecoder.H264DecoderType>) oSettings.getH264DecodersValue() )
		{
			LogHelper.debug(1L, "DetermineH264Support: Candidate H264 Decoder: " + decoderType);
			
			IH264ToYuvDecoder h264Decoder = null;
			boolean useOpenGl = false;
			switch ( decoderType )
			{
				// NONE ends the whole search with null, even if more decoders follow it in the
				// list.
				case NONE:
					{
						// Fatal: The receiver does not support any H264 decoder
						return null;
					}
				// These types are reported and skipped rather than treated as fatal.
				case DUMMY:
				case FFMPEG:
				case CITRIX_ONLINE:
				case MEDIA_CODEC_TO_PIXELS:
				case MEDIA_CODEC_TO_SURFACE_VIEW:
					ErrorReporter.reportError("DetermineH264Support: Unsupported H264-->YUV decoder type: " + decoderType, 1L);
					continue H264_DECODER;
				case CORE_AVC:
					{
						h264Decoder = new NativeGraphicsCoreAvc();
						// ALWAYS reaching this point implies mirror mode, because
						// OpenGLNotSupported already returned null for ALWAYS without it; TRY uses
						// OpenGL only in mirror mode, and NEVER never does.
						if ( oSettings.getRenderWithOpenGlValue() == ReceiverConfigFile.UseFeature.ALWAYS )
							useOpenGl = true;
						else if ( oSettings.getRenderWithOpenGlValue() == ReceiverConfigFile.UseFeature.TRY 
									&& bMirrorMode )
							useOpenGl = true;
					}
					break;
				case MEDIA_CODEC_TO_GL_SURFACE:
					{
						// Support: no if mirror mode not enabled.
						if ( oSettings.getRenderWithOpenGlValue() == ReceiverConfigFile.UseFeature.NEVER || !bMirrorMode )
						{
							String sMessage = "OpenGl is supported at " + dimSize.getWidth() + "x" + dimSize.getHeight();
							DecoderDoesNotSupportReason("MediaCodec", sMessage, oReceiverCannotSupportReasons);
							continue H264_DECODER;
						}
						final MediaCodecH264Decoder mediaCodecH264Decoder = new MediaCodecH264Decoder();
						h264Decoder = mediaCodecH264Decoder;
						switch ( oSettings.getMediaCodecDecoderChoiceValue() )
						{
							case ANY:
								mediaCodecH264Decoder.SetDecoderNameUseDefaultOnly(false);
								break;
							case DEFAULT_ONLY:
								mediaCodecH264Decoder.SetDecoderNameUseDefaultOnly(true);
								break;
							case BY_NAME:
								{
									String sMediaCodecDecoderName = oSettings.getMediaCodecDecoderNameValue();
									// A null or empty name makes BY_NAME unusable, so a reason is
									// recorded and this decoder is skipped.
									if ( sMediaCodecDecoderName != null && sMediaCodecDecoderName.length() >= 1 )
									{
										mediaCodecH264Decoder.SetDecoderName(oSettings.getMediaCodecDecoderNameValue());
									}
									else
									{
										String sMessage = "No MediaCodec name provided";
										DecoderDoesNotSupportReason("MediaCodec", sMessage, oReceiverCannotSupportReasons);
										continue H264_DECODER;
									}
								}
								break;
							default:
								throw new RuntimeException();
						}
						// MediaCodec always renders through OpenGL, so the converter search below
						// is never reached for it.
						mediaCodecH264Decoder.SetActivity(oActivity);
						useOpenGl = true;
					}
					break;
				// This branch leaves h264Decoder null, which makes the check below return null for
				// the whole search.
				default:
					ErrorReporter.reportError("Unrecognized H264 Decoder \"" + decoderType + "\"", 1L);
					break;
			}
			
			// Only the default branch reaches this with a null decoder, and useOpenGl is still
			// false there, so the reason is always recorded before returning null.
			if ( h264Decoder == null )
			{	
				if ( !useOpenGl )
					DecoderDoesNotSupportReason(null, "No valid H264 decoder specified", oReceiverCannotSupportReasons);
				// Fatal: configured to not decode
				return null;
			}
			
			// Does the H264 decoder work on this device at this resolution?
			if ( !h264Decoder.SupportsH264DecodingOnThisDevice(1, 
						TwH264Config.dimSizeOf(twH264Config).getWidth(), TwH264Config.dimSizeOf(twH264Config).getHeight(), oReceiverCannotSupportReasons) )
			{
				// No
				continue H264_DECODER;
			}
			// This runs only after the base probe passed; a failed probe adds its reasons to the
			// list and moves on to the next decoder.
			if ( decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE )
				twH264Config.decoderName = ((MediaCodecH264Decoder)h264Decoder).GetDecoderName();
			
			// Is the decoder also capable of decoding the additional profile?
			int iH264Profile = 5;
			// The second probe passes no reason list, so a failure adds no reasons; a pass raises
			// the profile value from 5 to 7 and reads the MediaCodec name again.
			if ( h264Decoder.SupportsH264DecodingOnThisDevice(8, 
						TwH264Config.dimSizeOf(twH264Config).getWidth(), TwH264Config.dimSizeOf(twH264Config).getHeight(), 
						null) )
			{
				iH264Profile = 7;
				if ( decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE )
					twH264Config.decoderName = ((MediaCodecH264Decoder)h264Decoder).GetDecoderName();
			}
			LogHelper.debug(1L, 
				"DetermineH264Support: Candidate H264 Decoder " + decoderType + 
					" OK at resolution " + TwH264Config.dimSizeOf(twH264Config).getWidth() + "x" + TwH264Config.dimSizeOf(twH264Config).getHeight() + ".  Supported profiles: " + String.format("0x%08x", iH264Profile)
				);
			// The decoder choice is committed here, before the converter search, so later fields
			// only add to it.
			twH264Config.decoderType = decoderType; 
			twH264Config.h264Profiles = iH264Profile;
			twH264Config.useOpenGl = useOpenGl;

			// OpenGL will be used for rendering, so statically indicate no need for CSC
			if ( useOpenGl )
			{
				// With OpenGL the converter is set to NONE and the result is returned at once, so
				// the first working decoder wins.
				LogHelper.debug(1L, "DetermineH264Support: OpenGL is being used for rendering, no need for CSC");
				twH264Config.openGlRenderingContinuous = oSettings.getOpenGlContinuousRenderingValue();
				twH264Config.csc = H264ToArgbDecoder.H264Csc.NONE;
				return twH264Config;
			}
			
			// Determine the Color-space converter
			H264_CSC:
			for ( H264ToArgbDecoder.H264Csc csc : (List<H264ToArgbDecoder.H264Csc>) oSettings.getColorSpaceConvertersValue() )
			{
				// Each converter in settings order is tried against the chosen decoder; the first
				// one that passes returns the config.
				LogHelper.debug(1L, "DetermineH264Support: Candidate H264 Color-space converter: " + csc);
				
				IYuvToArgbColorSpaceConverter cscDecoder = null;
				
				switch ( csc )
				{
					// NONE in the converter list ends the whole search with null.
					case NONE:
						// Fatal
						return null;
					case XBMC:
					case DUMMY:
					case FFMPEG:
					case CITRIX_ONLINE:
						{
							// Not supported
						}
						// These converter types are reported and skipped.
						ErrorReporter.reportError("DetermineH264Support: Unsupported YUV-->RGB color-space converter type: " + csc, 1L);
						continue H264_CSC;
					case CORE_AVC:
						{
							cscDecoder = new NativeGraphicsCoreAvc();
						}
						break;
					default:
						ErrorReporter.reportError("DetermineH264Support: Unrecognized YUV-->RGB color-space converter type: " + csc, 1L);
						break;
				}
				
				// The converter is checked against the decoder type and the session size; a
				// failure is reported and the next converter is tried.
				if ( !cscDecoder.SupportsCscOnThisDevice(decoderType, TwH264Config.dimSizeOf(twH264Config).getWidth(), TwH264Config.dimSizeOf(twH264Config).getHeight()) )
				{
					// No
					ErrorReporter.reportError("DetermineH264Support: Candidate H264 Color-space converter: " + csc + " does not work with candidate H264 decoder " + decoderType, 1L);
					continue H264_CSC;
				}
				LogHelper.debug(1L, "DetermineH264Support: Candidate H264 Color-space converter: " + csc + " does not work with candidate H264 decoder " + decoderType);
				// The first converter that passes is stored and the complete config is returned.
				twH264Config.csc = csc;
				return twH264Config;
			}
			// When all converters fail, a reason is recorded and the outer loop moves on to the
			// next decoder.
			DecoderDoesNotSupportReason("CoreAVC", "No compatible color-space converter found", oReceiverCannotSupportReasons);
		}
		
		// Fatal
		return null;
	}

	
	// Receiver frames can be new in different ways:
	// - A H264 frame, with or without overlay updates
    // - An overlay update, without a concurrent H264 frame
	TwTwoDriver.FrameType currentFrameType()
	{
		// The two flags map to four types: both set gives H_264_PLUS_CONVENTIONAL, only H264 gives
		// H264, only overlay gives CONVENTIONAL, and neither gives NONE.
		if ( receivedH264Image )
		{
			if ( receivedOverlayImage )
				return TwTwoDriver.FrameType.H_264_PLUS_CONVENTIONAL;
			return TwTwoDriver.FrameType.H264;
		}
		else 
		{
			if ( receivedOverlayImage )
				return TwTwoDriver.FrameType.CONVENTIONAL;
			return TwTwoDriver.FrameType.NONE;
		}
	}
	
	void Eof()
	{
		// This shift happens even for empty frames, while previousFrameType changes only for
		// non-empty ones; so after an empty Eof that follows an H264 frame, both fields hold H264.
		previousPreviousFrameType = previousFrameType;
		TwTwoDriver.FrameType eNewFrameType = currentFrameType();
		if ( eNewFrameType == TwTwoDriver.FrameType.NONE )
			return;
		
		LogHelper.info(16384L, "H264Support.Eof - new frame type: " + eNewFrameType);
		
		previousFrameType = eNewFrameType;
		
		// After the frame is dealt with, indicate there is neither an H264 image nor an overlay image
		receivedH264Image = false;
		// Clearing the flags only for non-empty frames is enough, because a NONE frame already has
		// both flags false.
		receivedOverlayImage = false;
	}
	public abstract IcaSessionImages GetImages();
	public abstract void ReleaseImages();
	
	void ReceivedFirstOverlayBitmap()
	{
		// Overlay bitmaps are valid only for an RGBA overlay, and a second overlay in the same
		// frame is allowed only when text tracking is on; either violation throws.
		if ( !rgbaOverlay )
			throw new RuntimeException();
		
		if ( receivedOverlayImage && !config.twH264Config.textTracking )
			throw new RuntimeException();
		
		LogHelper.info(16384L, "H264Support.ReceivedOverlayBitmap - top.");
		receivedOverlayImage = true;
	}
	
	void RenderH264Frame(byte[] h264Frame, int iFrameSize, int iWidth, int iHeight, Region rgnDirtyRects)
	{
		LogHelper.info(16384L, "H264Support.RenderH264Frame - top.");
		
		// A new H264 frame first closes any pending frame, so each frame carries at most one H264
		// image.
		if ( receivedH264Image || receivedOverlayImage )
			Eof();
		
		String sFDumpH264Nalus = GetDumpH264NalusFilename();
		if ( LogHelper.shouldLog(4, 16385L) )
			LogHelper.info(1L, "H264Support.RenderH264Frame - top.  Frame size: " + iFrameSize + ", frame width: " + iWidth + ", frame height: " + iHeight);
		if ( LogHelper.shouldLog(3, 16385L) )
			LogHelper.debug(1L, "H264Support.RenderH264Frame - top.  Dirty rects: " + ( rgnDirtyRects == null ? "(null)" : rgnDirtyRects.toStringDetails(true) ));
		if ( LogHelper.shouldLog(4, 8192L) )
			LogHelper.info(8192L,
				"H264 FRAME - data size: " + iFrameSize 
				+ ", frame size: " + iWidth + "x" +iHeight
				+ ", file: " + sFDumpH264Nalus 
				+ ", dirty region: " + (rgnDirtyRects == null ? "null" : rgnDirtyRects.SerializeToString()));
		
		// Ensure that the received frame dimensions match the session resolution
		if ( iWidth != TwH264Config.dimSizeOf(config.twH264Config).getWidth() || iHeight != TwH264Config.dimSizeOf(config.twH264Config).getHeight() )
		{
			// A size mismatch throws before any dumping and before the flag is set, so the frame
			// is not counted.
			String sMessage = "The dimensions of the H264 picture send (" + iWidth + "x" + iHeight 
					+ ") do not match the session resolution as indicated in the TW INIT command (" 
					+ TwH264Config.dimSizeOf(config.twH264Config).getWidth() + "x" + TwH264Config.dimSizeOf(config.twH264Config).getHeight() + ")";
			throw ErrorReporter.createError(sMessage, 16385L);
		}
		
		// Dump the H264 NALUs
		DumpH264Nalus(h264Frame, iFrameSize, sFDumpH264Nalus);

		// Set only after validation; Eof or the next RenderH264Frame clears it.
		receivedH264Image = true;
	}

	
	/**
	 * Subclasses supply the region changed by thinwire bitmaps.
	 */
	protected abstract Region GetTwBitmapsDirtyRegion();
	
//- utils
	void applyFullRepaintPeriod(Region rgnDirtyRect)
	{
		// If the repaint period is elapsed, add the full size of the client-side buffer to the dirty region.
		m_bFullRepaintThisFrame = false;
		// A subsequent render timeout of 0 or less turns the full repaint off. With a timeout of
		// 2000 and a last repaint 2.5 s ago, 2500 > 2000, so the dirty region is replaced by the
		// whole session rectangle; the first call always repaints because the stored time is 0.
		// The region passed in must be non-null and is modified in place.
		if ( ReceiverConfigHolder.getSettings().getRenderTimeoutSubsequent() > 0 )
		{
			long lNow = System.nanoTime();
			long lElapsedMs = (lNow - m_lLastFullRepaintTime) / 1000000;
			if ( m_lLastFullRepaintTime == 0 ||  lElapsedMs > ReceiverConfigHolder.getSettings().getRenderTimeoutSubsequent() )
			{
				LogHelper.info(16384L, 
						"RenderH264Frame() - The full repaint period has elapsed.  The current H264 frame will be fully color-converted and rendered to the screen");
				m_bFullRepaintThisFrame = true;
				m_lLastFullRepaintTime = lNow;
			
				rgnDirtyRect.clear();
				rgnDirtyRect.Add(0, 0, TwH264Config.dimSizeOf(config.twH264Config).getWidth(), TwH264Config.dimSizeOf(config.twH264Config).getHeight());
			}
		}
	}
	
	/**
	 * These setters let subclasses change the per-frame flags and the overlay kind directly,
	 * bypassing the checks in ReceivedFirstOverlayBitmap.
	 */
	protected void setBReceivedH264ImageThisFrame(boolean bReceivedH264ImageThisFrame)
	{
		this.receivedH264Image = bReceivedH264ImageThisFrame;
	}
	
	protected void setBReceivedOverlayImageThisFrame(boolean receivedOverlayImage)
	{
		this.receivedOverlayImage = receivedOverlayImage;
	}
	
	protected void setBRgbaOverlay(boolean rgbaOverlay)
	{
		this.rgbaOverlay = rgbaOverlay;
	}
		
	/**
	 * Both copy helpers use the session width as the row stride of the image and surface.
	 */
	void copyRgbaRects(int[] rgbaImage, IntBuffer rgbaMemorySurface, Region rgnDirtyRects)
	{
		NativeGraphicsLibBase.CopyRgbaImageRectsAlpha(rgbaImage, rgbaMemorySurface,
				TwH264Config.dimSizeOf(config.twH264Config).getWidth(), rgnDirtyRects, -1);
	}
	
	void copyRgbaRect(int[] rgbaImage, IntBuffer rgbaMemorySurface, Rect rcRect)
	{
		NativeGraphicsLibBase.CopyRgbaImageRectAlpha(rgbaImage, rgbaMemorySurface,
				TwH264Config.dimSizeOf(config.twH264Config).getWidth(), rcRect, -1);
	}
	
	protected void TraceYuvRegions(IcaSessionImageYuv oYuvImage)
	{
	    traceRegion("  rgnDirtyRegionFromTw: ", oYuvImage.getRgnDirtyRegionFromTw());
	    traceRegion("  rgnOccupied: ", oYuvImage.getRgnOccupied());
	    traceRegion("  rgnScreenUpdate: ", oYuvImage.getRgnScreenUpdate());
	    traceRegion("  rgnDecoderCopyback: ", oYuvImage.getRgnDecoderCopyback());
	}

	void dumpLvbIfSoConfigured(IntBuffer rgbaFrame, int iRgbaFrameCount)
	{
		// Returns silently when dumping is not configured; otherwise it writes width × height ints
		// starting at index 0.
		String sFileName = getDumpLvbFilename(iRgbaFrameCount);
		if ( sFileName == null )
			return;
		LogHelper.debug(8L, "DumpLvbIfSoConfigured() - dumping to file " + sFileName);
		boolean bSuccess = NativeGraphicsLibBase.DumpIntBufferToFile(rgbaFrame, 0, TwH264Config.dimSizeOf(config.twH264Config).getWidth() * TwH264Config.dimSizeOf(config.twH264Config).getHeight(), sFileName);
		if ( !bSuccess )
			LogHelper.warn(8L, "DumpLvbIfSoConfigured() - failed to dump to file " + sFileName);
	}
	
	String getDumpH264YuvFilename()
	{
		// Follows the same naming rule as the NALU dump but with a ".yuv" suffix and its own
		// directory setting.
		String sFDumpH264 = null;
	    boolean bDumpH264 = config.sessionCanvas.isSet(33554432);
	    if ( bDumpH264 && config.imageDumpingConfig.getStrDumpH264Yuv() != null )
	    	sFDumpH264 = String.format("%s/H264Frame%05d.yuv", config.imageDumpingConfig.getStrDumpH264Yuv(), config.frameCounts.getNonEmpty());
	    return sFDumpH264;
	}
	// Determine the filename for dumping the LVB, if any
	String getDumpLvbFilename(int iRgbaFrameCount)
	{
	    // With a frame count of 7, iRgbaFrameCount 2 and an H264 image this frame, the name is
	    // "<dir>/Lvb00007.2.H.bgra"; a negative count leaves out the middle part. Unlike
	    // currentFrameType, having neither flag set is labelled 'T'.
	    String sFDumpRgbaImage = null;
	    boolean bDumpRgba = config.sessionCanvas.isSet(33554432);
	    if ( bDumpRgba && config.imageDumpingConfig.getStrDumpLvb() != null )
	    {
		    TwTwoDriver.FrameType eNewFrameType;
		    if ( receivedH264Image )
		    {
		    	if ( receivedOverlayImage )
		    		eNewFrameType = TwTwoDriver.FrameType.H_264_PLUS_CONVENTIONAL;
		    	else
		    		eNewFrameType = TwTwoDriver.FrameType.H264;
		    }
		    else
		    	eNewFrameType = TwTwoDriver.FrameType.CONVENTIONAL;
			StringBuilder oSb = new StringBuilder();
	    	oSb.append(config.imageDumpingConfig.getStrDumpLvb()); 
	    	oSb.append("/Lvb"); 
	    	oSb.append(String.format("%05d.", config.frameCounts.getNonEmpty()));
	    	if ( iRgbaFrameCount >= 0 )
	    	{
	    		oSb.append(iRgbaFrameCount); oSb.append('.');
	    	}

			if ( eNewFrameType == TwTwoDriver.FrameType.H264 || eNewFrameType == TwTwoDriver.FrameType.H_264_PLUS_CONVENTIONAL )
				oSb.append('H');
			else
				oSb.append('T');
			oSb.append(".");
			oSb.append("bgra");
	    	sFDumpRgbaImage = oSb.toString(); 
	    }
	    return sFDumpRgbaImage;
	}
	
	/**
	 * create calls Start once the subclass is built.
	 */
	protected abstract void Start();
	protected abstract void Stop();


	
	/**
	 * No lock or notify is needed when setting the flag, because waiters only wake for it to
	 * become false.
	 */
	protected void SingleLvbLocklessCompose()
	{
		LogHelper.debug(16384L, "H264Support.SingleLvbLocklessCompose");
		m_bNewH264FrameReady = true;
	}
	
	/**
	 * Marks the single frame buffer as full, so the next singleLvbWaitToCompose blocks until
	 * drawing finishes.
	 */
	void singleLvbDoneComposing()
	{
		LogHelper.debug(16384L, "H264Support.SingleLvbDoneComposing");
        m_bNewH264FrameReady = true;
	}

    /**
     * Clears the flag under the lock and wakes one thread waiting in singleLvbWaitToCompose.
     */
    void singleLvbDoneDrawing()
	{
		LogHelper.debug(16384L, "H264Support.SingleLvbDoneDrawing");
    	synchronized( mf_oH264SingleBufferFrameLock ) 
    	{
			m_bNewH264FrameReady = false;
        	mf_oH264SingleBufferFrameLock.notify();
    	}
	}
    /**
     * A lock-free read of the volatile flag, for callers that poll for a composed frame.
     */
    boolean isNewH264FrameReady()
    {
    	return m_bNewH264FrameReady;
    }
	/**
	 * When no frame is pending, the fast path returns without taking the lock. Otherwise the loop
	 * re-checks the flag after each wake-up, so only singleLvbDoneDrawing clearing it ends the
	 * wait; an interrupt does not.
	 */
	void singleLvbWaitToCompose()
	{
        if ( m_bNewH264FrameReady )
        {
        	LogHelper.debug(16384L, "H264Support.SingleLvbWaitToCompose - waiting");
        	synchronized (mf_oH264SingleBufferFrameLock) 
    		{
    			LogHelper.debug(16384L, "SingleLvbWaitToCompose - waiting for LVB");
                while (m_bNewH264FrameReady)
				{
                	try 
					{
                		mf_oH264SingleBufferFrameLock.wait();
					}
                	catch (InterruptedException e) 
					{
					}
				}
            }
        }
        else
			LogHelper.debug(16384L, "H264Support.SingleLvbWaitToCompose - No waiting");
	}
	
	
//- tracing	
	private void TracePastFrameTypes()
	{
		// Traces the last two non-empty frame types recorded by Eof, at debug level only.
		if ( LogHelper.shouldLog(3, 16384L) )
		{
			LogHelper.debug(16384L, "  Previous frame: " + previousFrameType  + ", previous previous frame: " + previousPreviousFrameType);
		}
	}
	/**
	 * Traces the frame number, past frame types, the new dirty region and the image details;
	 * rgnDirtyReg must be non-null when debug tracing is on.
	 */
	void traceDirtyRegion(Region rgnDirtyReg, IcaSessionImage oImage)
	{
		if ( LogHelper.shouldLog(3, 16384L) )
		{
			LogHelper.debug(16384L, "  Frame number: " + config.frameCounts.getNonEmpty());
			TracePastFrameTypes();
			LogHelper.debug(16384L, "  New dirty region: " + rgnDirtyReg.toStringDetails(true));
			LogHelper.debug(16384L, oImage.toStringDetails());
		}
	}
	/**
	 * Same as traceDirtyRegion but without a dirty region.
	 */
	void traceImage(IcaSessionImage oImage)
	{
		if ( LogHelper.shouldLog(3, 16384L) )
		{
			LogHelper.debug(16384L, "  Frame number: " + config.frameCounts.getNonEmpty());
			TracePastFrameTypes();
			LogHelper.debug(16384L, oImage.toStringDetails());
		}
	}
	/**
	 * Prints "null" for a missing region instead of failing.
	 */
	void traceRegion(String message, Region region)
	{
		if ( LogHelper.shouldLog(3, 16384L) )
		{
			LogHelper.debug(16384L, message + (region == null ? "null" : region.toStringDetails(true)));
		}
	}
	/**
	 * Unlike TraceYuvRegions, this has no decoder copyback region to print.
	 */
	void traceRgbaRegions(IcaSessionImageRgba oRgbaImage)
	{
	    traceRegion("  rgnDirtyRegionFromTw: ", oRgbaImage.getRgnDirtyRegionFromTw());
	    traceRegion("  rgnOccupied: ", oRgbaImage.getRgnOccupied());
	    traceRegion("  rgnScreenUpdate: ", oRgbaImage.getRgnScreenUpdate());
	}

}
