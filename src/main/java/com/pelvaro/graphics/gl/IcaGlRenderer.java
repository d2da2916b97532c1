/*
 * Draws a remote session onto a GLSurfaceView. Start builds the view on the UI thread and blocks
 * until it is attached, and Stop detaches it the same way; m_bUiWorkDone and a shared monitor
 * carry that handoff. On the GL thread, onSurfaceCreated builds one H.264 underlay image (YUV
 * textures for the software decoder, otherwise a MediaCodec texture) plus an optional RGBA
 * overlay, and onSurfaceChanged records the surface size. Each onDrawFrame reads a packed int from
 * the SessionUi canvas to decide whether to fetch images from H264SupportBase, draws underlay,
 * overlay and magnifier, releases the images, and may read pixels back for a capture callback.
 * Config carries all switches and hooks, read through static package accessors.
 */
package com.pelvaro.graphics.gl;

import app.geometry.Point2;
import app.geometry.Size;
import app.receiver.ReceiverConfigHolder;
import app.resources.ViewIds;

import android.app.Activity;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.two.H264SupportBase;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.hdx.client.gui.FrameStatsView;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;
import com.pelvaro.hdx.client.LogHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * All three GL callbacks throw before Start completes. After Stop, onDrawFrame and
 * onSurfaceChanged return quietly, while onSurfaceCreated throws then too.
 */
public class IcaGlRenderer
	implements
	GLSurfaceView.Renderer
{
	/**
	 * Settings holder filled through public setters and read by the renderer through the static
	 * package-level accessors, so any field left unset stays null or false.
	 */
	public static class Config
	{
		/**
		 * Selects the underlay path: SOFTWARE_DECODER builds YUV textures in onSurfaceCreated, and
		 * any other value, NONE included, builds the MediaCodec image.
		 */
		public enum H264SurfaceType
		{
			NONE,
			SOFTWARE_DECODER,
			MEDIA_CODEC
		};

		private Activity activity;
		private boolean bCallGlFinish;
		private boolean bMediaCodecRoundedUpResolutionStretched;
		/**
		 * Chooses RENDERMODE_CONTINUOUSLY over RENDERMODE_WHEN_DIRTY, and turns
		 * InvalidateSessionImage into a no-op.
		 */
		private boolean bRenderContinuously = false;
		private boolean bRenderRgbaSurface;
		private Callbacks callbacks;
		private H264SurfaceType eH264SurfaceType;
		private OpenGlHook glhook;
		/**
		 * Output-size reference that the renderer only passes on to the MediaCodec session
		 * program.
		 */
		private AtomicReference<ViewportInfo.ImmutableDimension> mediaCodecOutputSize;
		/**
		 * Optional. When null, onDrawFrame skips frame timing and the MediaCodec image gets no
		 * YUV-surface timer.
		 */
		private FrameStatsView statsOpenGl;

		static Activity getActivity(Config cfg)
		{
			return cfg.activity;
		}

		static boolean isCallGlFinish(Config cfg)
		{
			return cfg.bCallGlFinish;
		}

		static boolean isMediaCodecRoundedUpResolutionStretched(Config cfg)
		{
			return cfg.bMediaCodecRoundedUpResolutionStretched;
		}

		static boolean isRenderContinuously(Config cfg)
		{
			return cfg.bRenderContinuously;
		}

		static boolean isRenderRgbaSurface(Config cfg)
		{
			return cfg.bRenderRgbaSurface;
		}

		static Callbacks getCallbacks(Config cfg)
		{
			return cfg.callbacks;
		}

		static H264SurfaceType getH264SurfaceType(Config cfg)
		{
			return cfg.eH264SurfaceType;
		}

		static OpenGlHook getGlhook(Config cfg)
		{
			return cfg.glhook;
		}

		/**
		 * Raw-typed access to the same object that getMediaCodecOutputSize returns.
		 */
		static AtomicReference getMediaCodecOutputSizeRef(Config cfg)
		{
			return cfg.mediaCodecOutputSize;
		}

		static FrameStatsView getStatsOpenGl(Config cfg)
		{
			return cfg.statsOpenGl;
		}

		public AtomicReference<ViewportInfo.ImmutableDimension> getMediaCodecOutputSize()
		{
			return (mediaCodecOutputSize);
		}

		OpenGlHook getGlhook()
		{
			return (glhook);
		}

		FrameStatsView getStatsOpenGl()
		{
			return (statsOpenGl);
		}

		public void setActivity(Activity activity)
		{
			this.activity = activity;
		}

		public void setCallbacks(Callbacks callbacks)
		{
			this.callbacks = callbacks;
		}

		public void setGlhook(OpenGlHook glhook)
		{
			this.glhook = glhook;
		}

		public void setMediaCodecOutputSize(AtomicReference<ViewportInfo.ImmutableDimension> mediaCodecOutputSize)
		{
			this.mediaCodecOutputSize = mediaCodecOutputSize;
		}

		public void setStatsOpenGl(FrameStatsView statsOpenGl)
		{
			this.statsOpenGl = statsOpenGl;
		}

		public void setbCallGlFinish(boolean bCallGlFinish)
		{
			this.bCallGlFinish = bCallGlFinish;
		}

		public void setbMediaCodecRoundedUpResolutionStretched(boolean bMediaCodecRoundedUpResolutionStretched)
		{
			this.bMediaCodecRoundedUpResolutionStretched = bMediaCodecRoundedUpResolutionStretched;
		}

		public void setbRenderContinuously(boolean bRenderContinuously)
		{
			this.bRenderContinuously = bRenderContinuously;
		}

		public void setbRenderRgbaSurface(boolean bRenderRgbaSurface)
		{
			this.bRenderRgbaSurface = bRenderRgbaSurface;
		}

		public void seteH264SurfaceType(H264SurfaceType eH264SurfaceType)
		{
			this.eH264SurfaceType = eH264SurfaceType;
		}

		@Override
		public String toString()
		{
			// Multi-line dump of the rendering switches, logged at debug level from
			// onSurfaceCreated; hooks, callbacks and the activity are left out.
			return "\n" + "  bRenderContinuously: " + bRenderContinuously + "\n" + "  eH264SurfaceType: " + eH264SurfaceType
					+ "\n" + "  bRenderRgbaSurface: " + bRenderRgbaSurface + "\n" + "  bCallGlFinish: " + bCallGlFinish + "\n"
					+ "  bMediaCodecRoundedUpResolutionStretched: " + bMediaCodecRoundedUpResolutionStretched;
		}
	};

	/**
	 * Called from the GL thread: ScreenCapture after a pixel read-back and SurfaceReady on every
	 * surface size change.
	 */
	public interface Callbacks
	{
		/**
		 * Receives the same direct buffer on every call, so its contents are overwritten by the
		 * next capture.
		 */
		void ScreenCapture(ByteBuffer frame);

		/**
		 * Receives m_dimSurface itself, which the renderer keeps mutating on later size changes.
		 */
		void SurfaceReady(Size surfaceSize);
	}

	/**
	 * Start moves NOT_STARTED to STARTED and Stop moves STARTED to STOPPED; there is no way back,
	 * so each renderer serves one session.
	 */
	private enum State
	{
		NOT_STARTED,
		STARTED,
		STOPPED
	};

	private Config m_config;

	/**
	 * Supplies the packed int read each frame, the viewport, the cursor and the flag bits tested
	 * by isSet.
	 */
	private final SessionUi m_canvas;
	private final H264SupportBase m_h264SupportBase;

	/**
	 * When true, the MediaCodec program always uses stretched vertices, and onDrawFrame stops
	 * drawing once the capture count reaches its limit.
	 */
	private final boolean m_stretchingProbe;

	/**
	 * Frames captured so far, seeded from the canvas int masked with 0x1ffffff. Capturing
	 * continues while it is below the same mask of the current canvas value.
	 */
	private int m_capturedFrames;
	/**
	 * Holds the 0x4000000 and 0x8000000 bits of the last canvas value read. The constructor seeds
	 * 0x8000000 as set, so a first frame with both bits set skips fetching.
	 */
	private int m_stepFrames;

	// Our current state
	private volatile State m_eState = State.NOT_STARTED;

	/**
	 * Read-back buffer, allocated on the first capture from the surface size at that moment.
	 */
	private ByteBuffer m_bbScreenCap;

	/**
	 * Monitor guarding m_bUiWorkDone: Start and Stop wait on it, and the UI-thread methods notify
	 * it.
	 */
	private final Object m_oUiThreadWorkDoneEvent = new Object();

	private GLSurfaceView m_glsvSession;
	/**
	 * Set by the UI-thread methods when their view work is done. InvalidateSessionImage also reads
	 * it without the lock so it never touches m_glsvSession before that view exists.
	 */
	private volatile boolean m_bUiWorkDone;

	/**
	 * Counts frames that got past the early exits; above zero, a previous frame has started the
	 * between-draw timer.
	 */
	private int m_iFrameNum = 0;
	/**
	 * Surface size from onSurfaceChanged; drawing happens only while it equals the display view
	 * size.
	 */
	private Size m_dimSurface = new Size();

	/**
	 * Once true, it stays true, and it is checked together with the size match before drawing.
	 */
	private boolean m_bFirstImagesReceived = false;

	// Draw the session state.
	private GlTwImageYuv m_sessionImageYuv;
	/**
	 * Built in onSurfaceCreated for any surface type other than SOFTWARE_DECODER, and handed out
	 * by GetMediaCodecSessionImage.
	 */
	private GlTwImageMc m_sessionImageMc;
	/**
	 * Built only when RGBA rendering is enabled.
	 */
	private GlTwImageRgba m_sessionImageRgba;
	/**
	 * Images fetched for the current frame, or null when the fetch was skipped; they are released
	 * back to H264SupportBase before the frame ends.
	 */
	private IcaSessionImages m_imagesCurrent;
	/**
	 * A single Point2 shared with every magnifier program and refreshed from the cursor before
	 * magnified drawing.
	 */
	private final Point2 m_cursorLocation = new Point2();
	/**
	 * Creates a renderer with the stretching probe off.
	 */
	public IcaGlRenderer(SessionUi canvas, Config config, H264SupportBase h264SupportBase)
	{
		this(canvas, config, h264SupportBase, false);
	}

	public IcaGlRenderer(SessionUi canvas, Config config, H264SupportBase h264SupportBase, boolean stretchingProbe)
	{
		m_config = config;
		m_canvas = canvas;
		m_h264SupportBase = h264SupportBase;
		m_stretchingProbe = stretchingProbe;
		// Both seeds come from the canvas value read twice. For example, 0x0C000005 gives 5
		// captured frames and step bits 0x0C000000.
		m_capturedFrames = canvas.getAsInt() & 0x1ffffff;
		m_stepFrames = canvas.getAsInt() & 0x4000000 | 0x8000000;
	}

	/**
	 * Reads the whole surface back as RGBA, four bytes per pixel, and hands the buffer to
	 * ScreenCapture; it needs the GL context current, so it runs on the GL thread. For example,
	 * 1920x1080 gives 8,294,400 bytes.
	 */
	private void CaptureScreen()
	{
		if (m_bbScreenCap == null)
		{

			m_bbScreenCap = ByteBuffer.allocateDirect(m_dimSurface.getWidth() * m_dimSurface.getHeight() * 4);

		}

		// Rewinds so each read-back fills the buffer from position zero rather than after the
		// previous one.
		m_bbScreenCap.rewind();

		GLES20.glReadPixels(0, 0, m_dimSurface.getWidth(), m_dimSurface.getHeight(), GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, m_bbScreenCap);
		Config.getCallbacks(m_config).ScreenCapture(m_bbScreenCap);
	}

	/**
	 * Runs on the UI thread: detaches the view from its parent and wakes the thread blocked in
	 * Stop.
	 */
	private void FinishSessionOnUiThread()
	{
		LogHelper.info(1024L, "IcaGlRenderer.FinishSessionOnUiThread() - top");

		((ViewGroup) m_glsvSession.getParent()).removeView(m_glsvSession);

		synchronized (m_oUiThreadWorkDoneEvent)
		{
			m_bUiWorkDone = true;
			m_oUiThreadWorkDoneEvent.notifyAll();
		}

		LogHelper.info(1024L, "IcaGlRenderer.FinishSessionOnUiThread() - bottom");
	}

	/**
	 * Runs on the UI thread: builds a GLSurfaceView with an ES 2 context, 8 bits per RGBA channel,
	 * a 16-bit depth buffer and no stencil, then wakes the thread blocked in Start.
	 */
	private void InitializeForSessionOnUiThread(Activity pActivity)
	{
		LogHelper.info(1024L, "IcaGlRenderer.InitializeForSessionOnUiThread() - top");

		m_glsvSession = new GLSurfaceView(pActivity);
		m_glsvSession.setEGLContextClientVersion(2);
		m_glsvSession.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// Must come before setRenderMode, which GLSurfaceView accepts only after a renderer is
		// set.
		m_glsvSession.setRenderer(this);
		if (Config.isRenderContinuously(m_config))
		{
			m_glsvSession.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		else
		{
			m_glsvSession.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		// Fills the root container but sits above the session toolbar view.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, ViewIds.sessionToolbar);
		m_glsvSession.setLayoutParams(params);

		View oRoot = pActivity.findViewById(ViewIds.rootContainer);
		// A missing or non-ViewGroup root throws; otherwise the view is inserted at child index 1
		// of that container.
		if (oRoot == null)
		{
			throw new RuntimeException();
		}
		if (!(oRoot instanceof ViewGroup))
		{
			throw new RuntimeException();
		}

		((ViewGroup) oRoot).addView(m_glsvSession, 1);

		// Sets the flag under the monitor so the wait loop in Start cannot miss the notify.
		synchronized (m_oUiThreadWorkDoneEvent)
		{
			m_bUiWorkDone = true;
			m_oUiThreadWorkDoneEvent.notifyAll();
		}

		LogHelper.info(1024L, "IcaGlRenderer.InitializeForSessionOnUiThread() - bottom");
	}

	/**
	 * Applies only to the software decoder with an RGBA overlay: when both layers are shown for
	 * the frame, their sizes must be equal or it throws.
	 */
	private void SanityCheckImages()
	{
		if (Config.getH264SurfaceType(m_config) != Config.H264SurfaceType.SOFTWARE_DECODER)
		{
			return;
		}

		if (!Config.isRenderRgbaSurface(m_config))
		{
			return;
		}

		if (m_imagesCurrent == null)
		{
			return;
		}

		if (m_imagesCurrent.getH264Underlay().isbShowImage() && m_imagesCurrent.getRgbaOverlay().isbShowImage())
		{

			if (!m_imagesCurrent.getH264Underlay().getDimSize().equals(m_imagesCurrent.getRgbaOverlay().getDimSize()))
			{
				throw new RuntimeException();
			}

		}
	}

	/**
	 * Valid only in MEDIA_CODEC mode; returns null until onSurfaceCreated has built the image.
	 */
	public IMediaCodecTarget GetMediaCodecSessionImage()
	{
		if (Config.getH264SurfaceType(m_config) != Config.H264SurfaceType.MEDIA_CODEC)
		{
			throw new RuntimeException();
		}

		return m_sessionImageMc;
	}

	/**
	 * Asks for one redraw in when-dirty mode. It is skipped in continuous mode, where frames come
	 * anyway, and before the UI thread has created m_glsvSession.
	 */
	public void InvalidateSessionImage()
	{
		if (Config.isRenderContinuously(m_config))
			return;

		if (!m_bUiWorkDone)
			return;
		
		LogHelper.debug(1024L, "IcaGlRenderer.RequestOnDemandRender() - calling requestRender()");
		m_glsvSession.requestRender();
	}

	/**
	 * Can run only once: posts view creation to the UI thread, blocks until it signals, then marks
	 * the renderer STARTED.
	 */
	public void Start()
	{
		LogHelper.info(1024L, "IcaGlRenderer.Start() - top");

		if (m_eState != State.NOT_STARTED)
		{
			throw new RuntimeException();
		}

		Config.getActivity(m_config).runOnUiThread(() ->
		{
			InitializeForSessionOnUiThread(Config.getActivity(m_config));
		});

		LogHelper.info(1024L,
				"IcaGlRenderer.Start() - waiting for UI thread work to finish");
		synchronized (m_oUiThreadWorkDoneEvent)
		{
			// Rechecks the flag after each wakeup, so the loop ends only once the UI thread has
			// set it.
			while (!m_bUiWorkDone)
			{
				try
				{
					m_oUiThreadWorkDoneEvent.wait();
				}
				catch (InterruptedException e)
				{

				}
			}
		}

		m_eState = State.STARTED;

		LogHelper.info(1024L, "IcaGlRenderer.Start() - bottom");
	}

	/**
	 * Runs only from STARTED: marks STOPPED first so the GL callbacks stop drawing, then removes
	 * the view on the UI thread and blocks until that is done.
	 */
	public void Stop()
	{
		LogHelper.info(1024L, "IcaGlRenderer.Stop() - top");

		if (m_eState != State.STARTED)
		{
			throw new RuntimeException();
		}

		m_eState = State.STOPPED;

		// Cleared before posting; otherwise the wait below would see the true left by Start and
		// return at once.
		m_bUiWorkDone = false;
		Config.getActivity(m_config).runOnUiThread(() ->
		{
			FinishSessionOnUiThread();
		});

		LogHelper.info(1024L,
				"IcaGlRenderer.Start() - waiting for UI thread work to finish");
		synchronized (m_oUiThreadWorkDoneEvent)
		{
			while (!m_bUiWorkDone)
			{
				try
				{
					m_oUiThreadWorkDoneEvent.wait();
				}
				catch (InterruptedException e)
				{

				}
			}
		}

		LogHelper.info(1024L, "IcaGlRenderer.Stop() - bottom");
	}

	/**
	 * Per-frame path on the GL thread: decides whether to fetch images, draws when the surface
	 * matches the display size, releases the images, and captures pixels while the capture count
	 * is below its limit.
	 */
	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (m_eState == State.STOPPED)
		{
			return;
		}
		else if (m_eState != State.STARTED)
		{
			throw new RuntimeException();
		}

		FrameStatsView.FrameTimings oFt = Config.getStatsOpenGl(m_config) == null
				? null
				: Config.getStatsOpenGl(m_config).getTimings();

		// The between-draw timer is started at the end of each frame, so it is stopped only from
		// the second frame on.
		if (oFt != null)
		{
			if (m_iFrameNum > 0)
				oFt.getBetweenDraw().stop();

			oFt.getOnDraw().start();
		}

		// Clears to the color set in onSurfaceCreated and resets depth, so each frame starts from
		// an empty buffer.
		Config.getGlhook(m_config).glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		int iCanvasFromReceiver = m_canvas.getAsInt();

		// Fetching is skipped only when 0x4000000 is set and 0x8000000 equals the stored copy. For
		// example, with the stored 0x8000000 set, a current value of 0x0C000000 skips, while
		// 0x04000000 fetches.
		if (((iCanvasFromReceiver & 0x4000000) != 0)
				&& ((iCanvasFromReceiver & 0x8000000) == (m_stepFrames & 0x8000000)))
		{
			m_imagesCurrent = null;
		}
		else
		{
			m_imagesCurrent = m_h264SupportBase.GetImages();
		}

		// Keeps both bits of this frame's value for the next frame's comparison.
		m_stepFrames = iCanvasFromReceiver & 0xc000000;
		ViewportInfo vpi = m_canvas.getViewport();
		LogHelper.verbose(32768L,
				"GetImages() - visible rect: " + vpi.getViewportRect());
		LogHelper.verbose(32768L,
				"GetImages() - magnifier: " + m_canvas.isSet(0x10000000));

		// Capture limit, read again each frame as the canvas int masked with 0x1ffffff.
		int stopFrom = m_canvas.getAsInt() & 0x1ffffff;

		// In probe mode, once the capture count reaches the limit the frame ends here without
		// drawing; images must not have been fetched at that point, or it throws.
		if (m_stretchingProbe)
		{
			if (m_capturedFrames == stopFrom)
			{
				if (m_imagesCurrent != null)
				{
					throw new RuntimeException();
				}

				if (oFt != null)
				{
					oFt.getOnDraw().stop();
					oFt.getBetweenDraw().start();
				}

				return;
			}
		}

		if (m_imagesCurrent == null)
		{
			LogHelper.verbose(1024L, "onDrawFrame - no new images");
		}

		// Display view size from the viewport, compared with the surface below. For example, a
		// 1080x1920 surface against a 1080x1800 view suppresses drawing.
		ViewportInfo.ImmutableDimension gvmSize = vpi.getDisplayViewSize();

		// Only draw when the surface matches the display view size
		boolean renderImages = (m_dimSurface.getWidth() == gvmSize.x && m_dimSurface.getHeight() == gvmSize.y);

		if ((System.nanoTime() > 0) || m_bFirstImagesReceived)
		{
			m_bFirstImagesReceived = true;
		}
		else
		{
			// Until the first H.264 underlay image is shown, nothing is drawn.
			if ((m_imagesCurrent != null) && m_imagesCurrent.getH264Underlay().isbShowImage())
			{
				m_bFirstImagesReceived = true;
			}
			else
			{
				m_bFirstImagesReceived = false;
			}
		}
		// Drawing needs both the size match and the first-images flag.
		renderImages = renderImages && m_bFirstImagesReceived;

		if (renderImages)
		{
			SanityCheckImages();
			m_bFirstImagesReceived = true;
			// Both layers are null when the fetch was skipped, and are then passed as null to the
			// draw calls.
			IcaSessionImage scUnderlay = m_imagesCurrent == null
					? null
					: m_imagesCurrent.getH264Underlay();
			IcaSessionImageRgba scOverlay = m_imagesCurrent == null
					? null
					: m_imagesCurrent.getRgbaOverlay();

			// The YUV image exists only for SOFTWARE_DECODER, so the underlay is cast to the YUV
			// type there; every other type draws through the MediaCodec image.
			if (Config.getH264SurfaceType(m_config) == Config.H264SurfaceType.SOFTWARE_DECODER)
			{
				m_sessionImageYuv.DrawSession(
						(IcaSessionImageYuv) scUnderlay,
						m_canvas.isSet(0x40000000),
						vpi);
			}
			else
			{
				// The third argument is true while captures remain, the same test that triggers
				// CaptureScreen below.
				m_sessionImageMc.DrawSession(
						scUnderlay,
						m_canvas.isSet(0x40000000),
						m_capturedFrames < stopFrom,
						vpi);
			}

			// The overlay is drawn after the underlay so alpha blending composites it on top.
			if (Config.isRenderRgbaSurface(m_config))
			{
				m_sessionImageRgba.DrawSession(
						scOverlay,
						m_canvas.isSet(Integer.MIN_VALUE),
						vpi);
			}

			// Magnifier
			if (m_canvas.isSet(0x10000000))
			{
				// Refreshes the shared m_cursorLocation, which every magnifier program was built
				// with, before any magnified draw.
				m_canvas.getCursor().onCursorChanged(m_cursorLocation);
				LogHelper.verbose(32768L,
						"GetImages() - magnifier: " + m_cursorLocation.toString());
				// The underlay magnifier is gated by the same 0x40000000 flag passed to the
				// underlay draw above; the overlay magnifier is gated by the sign bit.
				if (m_canvas.isSet(0x40000000))
				{
					if (Config.getH264SurfaceType(m_config) == Config.H264SurfaceType.SOFTWARE_DECODER)
					{
						m_sessionImageYuv.DrawMag(
								(IcaSessionImageYuv) scUnderlay,
								vpi);
					}
					else
					{
						m_sessionImageMc.DrawMag(
								scUnderlay,
								vpi);
					}
				}

				if (Config.isRenderRgbaSurface(m_config) && m_canvas.isSet(Integer.MIN_VALUE))
				{
					m_sessionImageRgba.DrawMag(
							scOverlay,
							vpi);
				}
			}

			// Each successful GetImages is paired with one ReleaseImages, in both branches.
			if (m_imagesCurrent != null)
			{
				m_h264SupportBase.ReleaseImages();
			}

			m_iFrameNum++;

			// The optional glFinish blocks until GL has executed the queued commands, ahead of any
			// read-back.
			if (Config.isCallGlFinish(m_config))
			{
				Config.getGlhook(m_config).glFinish();
			}

			// For example, with 0 captured and a limit of 3, the next three drawn frames are
			// captured, after which a probe renderer stops drawing.
			if (m_capturedFrames < stopFrom)
			{
				CaptureScreen();
				m_capturedFrames++;
			}
		}
		else
		{
			// Even without drawing, fetched images are released and the frame is counted.
			if (m_imagesCurrent == null)
			{
				LogHelper.verbose(1024L,
						"onDrawFrame - geometry inconsistent or first image not received yet.  Not drawing images");
			}

			if (m_imagesCurrent != null)
			{
				m_h264SupportBase.ReleaseImages();
			}

			m_iFrameNum++;
		}

		// Closes this frame's draw timer and opens the gap timer, which is stopped at the start of
		// the next frame.
		if (oFt != null)
		{
			oFt.getOnDraw().stop();
			oFt.getBetweenDraw().start();
		}
	}

	/**
	 * Sets the viewport, stores the size used by the draw check and the capture buffer, and
	 * reports it through SurfaceReady.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		LogHelper.info(1024L, "IcaGlRenderer.onSurfaceChanged() - top.  "
				+ m_dimSurface.getWidth() + "x" + m_dimSurface.getHeight() + " --> " + width + "x" + height);

		if (m_eState == State.STOPPED)
		{
			return;
		}
		else if (m_eState != State.STARTED)
		{
			throw new RuntimeException();
		}

		Config.getGlhook(m_config).glViewport(0, 0, width, height);
		m_dimSurface.setSize(width, height);

		LogHelper.info(1024L, "IcaGlRenderer.onSurfaceChanged() - reporting surface size to TW");
		Config.getCallbacks(m_config).SurfaceReady(m_dimSurface);

		LogHelper.info(1024L, "IcaGlRenderer.onSurfaceChanged() - bottom");
	}

	/**
	 * Runs whenever GL creates the context: sets clear color, depth and blending state, then
	 * builds the underlay image and the optional overlay on newly allocated texture units.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if (m_eState != State.STARTED)
		{
			throw new RuntimeException();
		}

		LogHelper.info(1024L, "IcaGlRenderer.onSurfaceCreated() - top");

		if (LogHelper.shouldLog(Log.DEBUG, 1024L))
		{
			LogHelper.debug(1024L, "IcaGlRenderer.onSurfaceCreated() - configuration:");
			LogHelper.debug(1024L, m_config.toString());
		}

		OpenGlHook glhook = Config.getGlhook(m_config);
		// Created anew on each call, so texture units are handed out from unit 0 every time the
		// surface is created.
		OpenGlGlobalState glGlobalState = new OpenGlGlobalState(glhook);

		// Set the background frame color.
		int br, bg, bb, ba;
		// The clear color comes packed as ARGB. For example, 0x80FF0000 gives r 255, g 0, b 0, a
		// 128, so glClearColor gets 1, 0, 0 and about 0.502.
		int iBackColor = ReceiverConfigHolder.getSettings().getOpenGlClearColorArgbValue();
		br = ((iBackColor & 0x00ff0000) >>> 16);
		bg = ((iBackColor & 0x0000ff00) >>> 8);
		bb = ((iBackColor & 0x000000ff));
		// Shifting unsigned and then masking keeps alpha in 0..255 even when the top bit is set.
		ba = 0xff & (iBackColor >>> 24);
		glhook.glClearColor((float) br / 255.0f, (float) bg / 255.0f, (float) bb / 255.0f, (float) ba / 255.0f);

		// Enable DepthBuffer
		glhook.glEnable(GLES20.GL_DEPTH_TEST);

		// Accept pixel if ref-value <= dest value
		glhook.glDepthFunc(GLES20.GL_LEQUAL);

		// Enable the depth mask
		glhook.glDepthMask(true);

		// Enable blending so the overlay alpha value is applied
		glhook.glEnable(GLES20.GL_BLEND);
		// Regular alpha blending
		glhook.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		FrameStatsView.FrameTimings oFt = Config.getStatsOpenGl(m_config) == null
				? null
				: Config.getStatsOpenGl(m_config).getTimings();

		int iForH264UnderlayTexY;
		int iForH264UnderlayTexUV;
		// Software decoding takes two texture units, Y and UV. The textures get the GL_TEXTUREn
		// constant, while the programs get the zero-based index, that constant minus GL_TEXTURE0.
		if (Config.getH264SurfaceType(m_config) == Config.H264SurfaceType.SOFTWARE_DECODER)
		{
			LogHelper.info(1024L, "Creating YUV surface");

			iForH264UnderlayTexY = glGlobalState.AllocateTextureUnit();
			iForH264UnderlayTexUV = glGlobalState.AllocateTextureUnit();
			int y = iForH264UnderlayTexY - GLES20.GL_TEXTURE0;
			int uv = iForH264UnderlayTexUV - GLES20.GL_TEXTURE0;

			m_sessionImageYuv = new GlTwImageYuv(
					Config.getStatsOpenGl(m_config),
					new GlTwTextureY("Y",
							m_config,
							iForH264UnderlayTexY),
					new GlTwTextureUV("UV",
							m_config,
							iForH264UnderlayTexUV),
					new GlTwProgramSessionYuv("YuvSession",
							glhook,
							glGlobalState,
							y,
							uv),
					new GlTwProgramMagYuv("YuvMag",
							glhook,
							glGlobalState,
							y,
							uv,
							m_cursorLocation));
		}
		else
		{
			LogHelper.info(1024L, "Creating MC surface");

			// The MediaCodec path takes a single texture unit.
			iForH264UnderlayTexUV = glGlobalState.AllocateTextureUnit();

			// The anonymous session-program subclass below reads m_stretchingProbe from this
			// renderer, and the same flag is also passed to GlTwImageMc.
			m_sessionImageMc = new GlTwImageMc(
					oFt != null
							? oFt.getYuvSurface()
							: null,
					new GlTwTextureMc("MC",
							m_config,
							iForH264UnderlayTexUV),
					new GlTwProgramSessionMc("McSession",
							glhook,
							glGlobalState,
							iForH264UnderlayTexUV - GLES20.GL_TEXTURE0,
							Config.isMediaCodecRoundedUpResolutionStretched(m_config),
							Config.getMediaCodecOutputSizeRef(m_config))
					{
						@Override
						protected boolean CalculateVerticesImpl(ViewportInfo vpi, RectF rc1, RectF rc2)
						{
							// The stretching probe always uses the stretched vertices
							if (m_stretchingProbe)
							{
								computeVertices(vpi, rc1, rc2);
								return true;
							}
							return super.CalculateVerticesImpl(vpi, rc1, rc2);
						}
					},
					new GlTwProgramMagMc("McMag",
							glhook,
							glGlobalState,
							iForH264UnderlayTexUV - GLES20.GL_TEXTURE0,
							m_cursorLocation),

					m_stretchingProbe);
		}

		if (Config.isRenderRgbaSurface(m_config))
		{
			LogHelper.info(1024L, "Creating RGBA surface");

			// The overlay takes the next free unit, for example GL_TEXTURE2 after Y and UV in
			// software mode, or GL_TEXTURE1 after the MediaCodec unit.
			int unit = glGlobalState.AllocateTextureUnit();

			m_sessionImageRgba = new GlTwImageRgba(
					Config.getStatsOpenGl(m_config),
					new GlTwProgramSessionRgba("RgbaSession",
							glhook,
							glGlobalState,
							unit - GLES20.GL_TEXTURE0),
					new GlTwProgramMagRgba("RgbaMag",
							glhook,
							glGlobalState,
							unit - GLES20.GL_TEXTURE0,
							m_cursorLocation),
					new GlTwTextureRgba("RGBA",
							m_config,
							unit));
		}

		LogHelper.info(1024L, "IcaGlRenderer.onSurfaceCreated() - bottom");
	}
}
