/*
 * Decodes Thinwire H.264 and hybrid frames with a software YUV decoder into direct byte buffers,
 * and keeps Thinwire-drawn overlay pixels in framebuffer-backed RGBA images that the GL renderer
 * draws over the video. Each frame goes through RenderH264Frame and/or ReceivedFirstOverlayBitmap,
 * then Eof. Those steps claim an image set (one shared set, or one half of a DoubleBuffer), work
 * out the dirty, occupied, decoder-copyback and screen-update regions, and then hand the set over
 * for display. The renderer side brackets each draw with GetImages and ReleaseImages. The session
 * renderer's start() has to run before any frame, because it starts the decoder and allocates the
 * buffers and blank pixels that later steps use.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.thinwire.bitmap.DirectFrameBufferTexture;
import com.pelvaro.graphics.DoubleBuffer;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.graphics.IH264ToYuvDecoder;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.Transformer2;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/*
* This class handles Thinwire H.264 and hybrid frames, decoding them using the software YUV decoder,
* rendering them using the Thinwire API, converting the resulting bitmap to a GL texture, and rendering
* that texture using the GL rendering pipeline.
* */
public class H264SupportGlCoreAVC extends H264SupportBase {

  /**
   * Canvas callback that ties this object's lifetime to the session canvas; both render overloads
   * ignore the rectangle and invalidate the whole GL session image.
   */
  private final MobileSessionCanvas.SessionRenderer m_renderer = new MobileSessionCanvas.SessionRenderer() {
    @Override
    public void render() {
      getGlRenderer(H264SupportGlCoreAVC.this).InvalidateSessionImage();
    }

    @Override
    public void render(int x, int y, int width, int height) {
      render();
    }

    @Override
    public void start() {
      LogHelper.info(1L, "H264SupportGlCoreAVC.Start - top");
      LogHelper.info(1L, "H264SupportGlCoreAVC.Start - Creating H264 software decoder");
      // The decoder is started at the Thinwire surface size, and a false result aborts start
      // before any buffer or GL state is created.
      H264SupportConfig config = H264SupportGlCoreAVC.this.config;
      if (!config.yuvDecoder.StartH264Decoding(config.twH264Config.getDimSize().getWidth(), H264SupportGlCoreAVC.this.config.twH264Config.getDimSize().getHeight()))
        throw new RuntimeException();
      // Buffers are created only after the decoder is running, because CreateIcaSessionImages asks
      // the decoder for the Y stride.
      initBuffers(H264SupportGlCoreAVC.this);
      if (rgbaOverlay) {
        // A zero-filled array the size of the whole surface, used as the copy source when occupied
        // overlay areas are cleared; copyRgbaRects needs it to cover every rectangle inside the
        // surface.
        setBlankBuffer(H264SupportGlCoreAVC.this, new int[config.twH264Config.getDimSize().getWidth() * config.twH264Config.getDimSize().getHeight()]);
        H264SupportConfig h264SupportConfig = H264SupportGlCoreAVC.this.config;
        TwH264Config tw = h264SupportConfig.twH264Config;
        // In double-buffer mode the overlay postprocessing unions with this region on the first
        // frame, so it has to exist before any frame arrives.
        if (tw.doubleBuffer)
          setLastTwFrameOccupied(H264SupportGlCoreAVC.this, h264SupportConfig.regionFactory.CreateRegionForGlTwOverlays(tw.getDimSize()));
      }
      LogHelper.info(1L, "H264SupportGlCoreAVC.Start - Creating and starting GL Renderer");
      getGlRenderer(H264SupportGlCoreAVC.this).Start();

      LogHelper.info(1L, "H264SupportGlCoreAVC.Start - bottom");
    }

    @Override
    public void stop() {
      LogHelper.info(1L, "H264SupportGlCoreAVC.Stop - top");
      LogHelper.info(1L, "H264SupportGlCoreAVC.Stop - stopping GL renderer");
      // The GL renderer is stopped before the decoder, reversing the order used in start().
      getGlRenderer(H264SupportGlCoreAVC.this).Stop();
      LogHelper.info(1L, "H264SupportGlCoreAVC.Stop - stopping software decoder");
      config.yuvDecoder.StopH264Decoding();
      LogHelper.info(1L, "H264SupportGlCoreAVC.Stop - top");
    }
  };

  /**
   * Canvas the renderer is attached to in Start and detached from in Stop.
   */
  private final MobileSessionCanvas m_canvas;
  private final IcaGlRenderer m_glRenderer;
  /**
   * In single-buffer mode, the only image set; composing and drawing are kept apart by the
   * singleLvb* wait and done calls.
   */
  private IcaSessionImages m_images; // for lvb single buffer
  /**
   * Holds two image sets that alternate between composition and showing.
   */
  private DoubleBuffer<IcaSessionImages> m_db; // for lvb double buffer
  /**
   * Half being filled by the frame in progress; set by RenderH264Frame or
   * ReceivedFirstOverlayBitmap and cleared in Eof.
   */
  private DoubleBuffer.SingleBuffer<IcaSessionImages> m_bufferCurrentlyComposing; // for lvb double buffer
  /**
   * Half held by the GL side between GetImages and ReleaseImages; null at any other time.
   */
  private DoubleBuffer.SingleBuffer<IcaSessionImages> m_bufferCurrentlyShowing; // for lvb double buffer
  /**
   * Half that received the most recent H.264 decode, used to decide which regions the decoder must
   * copy back.
   */
  private DoubleBuffer.SingleBuffer<IcaSessionImages> m_bufferLastH264Frame; // for lvb double buffer
  /**
   * Overlay occupied region of the most recently composed frame in double-buffer mode, whichever
   * half it went into.
   */
  private Region m_rgnLastTwFrameOccupied;
  private int[] m_aiBlank;
  /**
   * Detach callback returned by attachRenderer; null until Start runs.
   */
  private Runnable m_detachRenderer;

  /**
   * Static accessors that let the anonymous renderer reach this instance's private state.
   */
  static IcaGlRenderer getGlRenderer(H264SupportGlCoreAVC h264) {
    return h264.m_glRenderer;
  }

  static void setLastTwFrameOccupied(H264SupportGlCoreAVC h264, Region m_rgnLastTwFrameOccupied) {
    h264.m_rgnLastTwFrameOccupied = m_rgnLastTwFrameOccupied;
  }

  static void setBlankBuffer(H264SupportGlCoreAVC h264, int[] aiBlank) {
    h264.m_aiBlank = aiBlank;
  }

  static void initBuffers(H264SupportGlCoreAVC h264) {
    h264.CreateBuffers();
  }

  /**
   * The renderer is built by the supplied function from this instance, so it can refer back to
   * this object before the constructor finishes.
   */
  H264SupportGlCoreAVC(H264SupportConfig config, boolean rgbaOverlay, Transformer2 get) {
    super(config, rgbaOverlay);
    m_canvas = config.sessionCanvas;
    m_glRenderer = (IcaGlRenderer) get.apply(this);
    LogHelper.debug(1L, "H264SupportGlCoreAVC.ctor - top");

    // a missing software decoder must go together with the MediaCodec-to-GL-surface decoder type
    if (config.yuvDecoder == null) {
      // The consistent combinations return early; any other pairing falls through to the
      // AssertionError.
      if (config.twH264Config.decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
        return;
    } else {
      if (config.twH264Config.decoderType != H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
        return;
    }
    throw new AssertionError();
  }

  /**
   * Decodes one access unit into the underlay's byte buffer. Only the underlay's decoder-copyback
   * region is passed, so the regions have to be set before this call.
   */
  private void DecodeWithSoftwareDecoder(byte[] byteArrayH264, int iH264Size, IcaSessionImageYuv yuv) {
    LogHelper.debug(1L, "H264SupportGlCoreAVC.DecodeWithSoftwareDecoder - decoding frame");
    String h264SuppportId = getDumpH264YuvFilename();
    IH264ToYuvDecoder.DecodingDetails decodingDetails = new IH264ToYuvDecoder.DecodingDetails();
    // The decoder's return value is only logged; failure is detected only through the pixel
    // arrangement that the decoder reports in DecodingDetails.
    LogHelper.debug(1L, "H264SupportGlCoreAVC.DecodeWithSoftwareDecoder - decoding result: "
        + config.yuvDecoder.H264ToYuv(byteArrayH264, iH264Size, yuv.getBbImage(), yuv.getRgnDecoderCopyback(), null, h264SuppportId, decodingDetails));
    // Any arrangement other than the one this class lays out its buffers for stops the frame with
    // an exception.
    if (decodingDetails.getIePixelArrangement() != 2)
      throw new RuntimeException();
  }

  private void CreateBuffers() {
    LogHelper.info(16384L, "H264SupportGlCoreAVC.CreateBuffers - top.  Creating first buffer");
    IcaSessionImages images0, images1;
    images0 = CreateIcaSessionImages();
    IcaSessionImageRgba rgbaOverlay0;
    if (config.twH264Config.doubleBuffer) {
      LogHelper.info(16384L, "H264SupportGlCoreAVC.CreateBuffers - top.  Creating second buffer");
      images1 = CreateIcaSessionImages();
      // Both image sets are built the same way; the DoubleBuffer decides which half is composed
      // and which is shown.
      m_db = new DoubleBuffer<>(images0, images1, true);
    } else {
      m_images = images0;
      if (rgbaOverlay) {
        rgbaOverlay0 = images0.getRgbaOverlay();
        // With a single buffer there is only one overlay framebuffer, so the graphics context is
        // pointed at it once here. In double-buffer mode this happens for every frame in
        // ReceivedFirstOverlayBitmap.
        config.graphicsContext.SetFrameBuffer(rgbaOverlay0.getFramebuffer());
      }
    }
    LogHelper.info(16384L, "H264SupportGlCoreAVC.CreateBuffers - bottom.");
  }

  private IcaSessionImages CreateIcaSessionImages() {
    IcaSessionImages images;
    IcaSessionImageYuv yuv;
    LogHelper.debug(16384L, "  H264SupportGlCoreAVC.CreateIcaSessionImages - top.");
    images = new IcaSessionImages();
    LogHelper.debug(16384L, "  H264SupportGlCoreAVC.CreateIcaSessionImages - Creating image for software H264 rendering.");
    yuv = new IcaSessionImageYuv(config.twH264Config.getDimSize(), config.regionFactory);
    yuv.setePixelArrangement(IcaSessionImageYuv.PixelArrangement.CHROMAS_INTERSPERSED_BY_LINE_UV);
    // The Y stride comes from the decoder and can be wider than the image; U and V strides are
    // half of it.
    yuv.setiYStride(config.yuvDecoder.GetStride(config.twH264Config.getDimSize().getWidth()));
    yuv.setiUStride(yuv.getiYStride() / 2);
    yuv.setiVStride(yuv.getiYStride() / 2);
    yuv.setiChromasStride(-1);
    yuv.setePixelArrangement(IcaSessionImageYuv.PixelArrangement.CHROMAS_INTERSPERSED_BY_LINE_UV);
    // Sized for a full-stride luma plane plus two chroma planes at half width and half height. For
    // example, stride 1920 and height 1080 give 1920*1080*3/2 = 3110400 bytes. The buffer is
    // direct so native decoder code can write into it.
    yuv.setBbImage(ByteBuffer.allocateDirect(yuv.getiYStride() * this.config.twH264Config.getDimSize().getHeight() * 3 / 2));

    images.setH264Underlay(yuv);
    if (rgbaOverlay) {
      LogHelper.debug(16384L, "  H264SupportGlCoreAVC.CreateIcaSessionImages - Creating image for RGBA overlay.");
      images.setRgbaOverlay(new IcaSessionImageRgba(config.twH264Config.getDimSize(), config.regionFactory));
      // The overlay's pixel IntBuffer is the framebuffer's own pixel storage, so Thinwire drawing
      // into the framebuffer is the overlay image, with no copy between them. Stride equals width
      // because the framebuffer has the surface's exact dimensions.
      DirectFrameBufferTexture dfb = new DirectFrameBufferTexture(config.twH264Config.getDimSize().getWidth(), config.twH264Config.getDimSize().getHeight(), config.graphicsContext);
      images.getRgbaOverlay().setFramebuffer(dfb);
      images.getRgbaOverlay().setIbImage(images.getRgbaOverlay().getFramebuffer().getIntBufferPixels());
      images.getRgbaOverlay().setiStrideInPixels(config.twH264Config.getDimSize().getWidth());
    }
    return images;
  }

  @Override
  protected void Stop() {
    // Stop is a no-op when Start never attached the renderer.
    if (m_detachRenderer != null)
      m_detachRenderer.run();
  }

  @Override
  protected void Start() {
    m_detachRenderer = m_canvas.attachRenderer(m_renderer);
  }

  @Override
  protected void Eof() {
    LogHelper.debug(16384L, "H264SupportGlCoreAVC.Eof - top");
    // A frame must have produced at least one of an H.264 image or an overlay bitmap.
    if (!receivedH264Image && !receivedOverlayImage)
      throw new RuntimeException();
    if (config.twH264Config.doubleBuffer) {
      if (receivedOverlayImage) {
        // Overlay regions are finalized before the half is released, because once released the
        // half may be picked up for showing.
        PostprocessOverlayLvbDoubleBuffer();
        LogHelper.debug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap before:");
        traceImage(m_bufferCurrentlyComposing.GetContent().getRgbaOverlay());
      }
      m_db.ReleaseBufferForComposition(m_bufferCurrentlyComposing);
      // The dump reads the buffer after release, using the reference that is still held until the
      // next line clears it.
      if (receivedOverlayImage)
        dumpLvbIfSoConfigured(m_bufferCurrentlyComposing.GetContent().getRgbaOverlay().getIbImage(), m_bufferCurrentlyComposing.m_iId);
      m_bufferCurrentlyComposing = null;
    } else {
      if (receivedOverlayImage) {
        PostprocessOverlayLvbSingleBuffer();
        LogHelper.debug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap before:");
        traceImage(m_images.getRgbaOverlay());
      }
      // Hands the single image set back so the drawing side can show it.
      singleLvbDoneComposing();
      if (receivedOverlayImage)
        dumpLvbIfSoConfigured(m_images.getRgbaOverlay().getIbImage(), 0);
    }

    // GL invalidation happens only after the images are released, so the next draw sees the
    // completed frame.
    m_glRenderer.InvalidateSessionImage();
    super.Eof();
  }

  @Override
  public void ReleaseImages() {
    // Undoes GetImages: both images are hidden and the half or the single set goes back for
    // composition.
    if (config.twH264Config.doubleBuffer) {
      // ReleaseImages without a matching successful GetImages throws.
      if (m_bufferCurrentlyShowing == null)
        throw new RuntimeException();
      IcaSessionImages images1 = m_bufferCurrentlyShowing.GetContent();
      images1.getH264Underlay().setbShowImage(false);
      if (rgbaOverlay) {
        images1.getRgbaOverlay().setbShowImage(false);
      }
      m_db.ReleaseBufferForShowing(m_bufferCurrentlyShowing);
      m_bufferCurrentlyShowing = null;
    } else {
      m_images.getH264Underlay().setbShowImage(false);
      if (rgbaOverlay) {
        m_images.getRgbaOverlay().setbShowImage(false);
      }
      singleLvbDoneDrawing();
    }
  }

  @Override
  public IcaSessionImages GetImages() {
    if (config.twH264Config.doubleBuffer) {
      // Calling GetImages twice without a ReleaseImages in between throws.
      if (m_bufferCurrentlyShowing != null)
        throw new RuntimeException();
      // May return null when no composed half is ready; the caller then gets null and draws
      // nothing new.
      m_bufferCurrentlyShowing = m_db.GetBufferForShowing(false);
      if (m_bufferCurrentlyShowing == null)
        return null;
      return m_bufferCurrentlyShowing.GetContent();
    } else {
      // In single-buffer mode the shared set is returned only once a new frame is ready; otherwise
      // the result is null.
      if (isNewH264FrameReady())
        return m_images;
    }
    return null;
  }

  @Override
  protected void RenderH264Frame(byte[] byteArrayH264, int iH264Size, int iWidth, int iHeight, Region rgnDirtyNew) {
    // The base class runs first; applyFullRepaintPeriod may then widen rgnDirtyNew before any
    // region is derived from it.
    super.RenderH264Frame(byteArrayH264, iH264Size, iWidth, iHeight, rgnDirtyNew);
    applyFullRepaintPeriod(rgnDirtyNew);
    IcaSessionImage underlay;
    DoubleBuffer.SingleBuffer<IcaSessionImages> bufferCurrentlyComposing = null;
    if (config.twH264Config.doubleBuffer) {
      // Claims a half for this frame and stamps it with the non-empty frame count. A later overlay
      // bitmap in the same hybrid frame reuses this half instead of claiming another.
      m_bufferCurrentlyComposing = m_db.GetBufferForComposition();
      m_bufferCurrentlyComposing.GetContent().setiFrameNum(config.frameCounts.getNonEmpty());
      underlay = m_bufferCurrentlyComposing.GetContent().getH264Underlay();
      bufferCurrentlyComposing = m_bufferCurrentlyComposing;
    } else {
      // Blocks until the drawing side has released the single image set.
      singleLvbWaitToCompose();
      underlay = m_images.getH264Underlay();
    }
    LogHelper.debug(16384L, "H264SupportGlCoreAVC.RenderH264Frame before:");
    traceDirtyRegion(rgnDirtyNew, underlay);
    underlay.setbShowImage(true);
    if (config.twH264Config.doubleBuffer) {
      // Regions are set before decoding because the decoder copies back only rgnDecoderCopyback.
      ProcessH264RegionsDoubleBuffer((IcaSessionImageYuv) underlay, rgnDirtyNew, bufferCurrentlyComposing);
    } else {
      ProcessH264RegionsSingleBuffer((IcaSessionImageYuv) underlay, rgnDirtyNew);
    }
    DecodeWithSoftwareDecoder(byteArrayH264, iH264Size, (IcaSessionImageYuv) underlay);
    if (LogHelper.shouldLog(3, 16384L)) {
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.RenderH264Frame after");
      traceImage(underlay);
    }
  }

  @Override
  protected void DeleteTrackedBitmap(Rect rgnNewBitmapArea) {
    throw new RuntimeException();
  }

  @Override
  protected void ReceivedFirstOverlayBitmap() {
    // Runs at most once per frame, when the first overlay bitmap arrives; a second call within the
    // same frame throws.
    if (receivedOverlayImage)
      throw new RuntimeException();
    super.ReceivedFirstOverlayBitmap();
    if (config.twH264Config.doubleBuffer) {
      // In a conventional-only frame no half was claimed by RenderH264Frame, so one is claimed
      // here.
      if (m_bufferCurrentlyComposing == null) {
        m_bufferCurrentlyComposing = m_db.GetBufferForComposition();
        m_bufferCurrentlyComposing.GetContent().setiFrameNum(config.frameCounts.getNonEmpty());
      }
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap before:");
      traceImage(m_bufferCurrentlyComposing.GetContent().getRgbaOverlay());
      // Points Thinwire drawing at this half's framebuffer; this has to precede preprocessing and
      // every bitmap draw of the frame.
      config.graphicsContext.SetFrameBuffer(m_bufferCurrentlyComposing.GetContent().getRgbaOverlay().getFramebuffer());
      PreprocessOverlayLvbDoubleBuffer();
    } else {
      // A hybrid frame already waited in RenderH264Frame, so this wait runs only when that did not
      // happen.
      if (!receivedH264Image)
        singleLvbWaitToCompose();
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap before:");
      traceImage(m_images.getRgbaOverlay());
      PreprocessOverlayLvbSingleBuffer();
    }
    LogHelper.debug(16384L, "H264SupportGlCoreAVC.ReceivedOverlayBitmap - bottom");
  }

  /**
   * Valid only after the first overlay bitmap of the frame, when preprocessing has installed the
   * new dirty region.
   */
  @Override
  protected Region GetTwBitmapsDirtyRegion() {
    if (!receivedOverlayImage)
      throw new RuntimeException();
    if (config.twH264Config.doubleBuffer) {
      return m_bufferCurrentlyComposing.GetContent().getRgbaOverlay().getRgnDirtyRegionFromTw();
    }
    return m_images.getRgbaOverlay().getRgnDirtyRegionFromTw();
  }

  private void PreprocessOverlayLvbSingleBuffer() {
    IcaSessionImageRgba ovly;
    ovly = m_images.getRgbaOverlay();
    ovly.setbShowImage(true);
    // When video is or was just on screen, old overlay pixels in the occupied area are blanked so
    // they do not cover the H.264 image.
    if (receivedH264Image || previousFrameType == TwTwoDriver.FrameType.H264) {
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.PreprocessOverlayLvbSingleBuffer - This frame is Hybrid and/or previous frame is H264 only...clearing occupied region");
      copyRgbaRects(m_aiBlank, m_images.getRgbaOverlay().getIbImage(), m_images.getRgbaOverlay().getRgnOccupied());
    }
    // A new region from the factory replaces the dirty region, so dirty areas from earlier frames
    // do not carry over.
    ovly.setRgnDirtyRegionFromTw(config.regionFactory.CreateRegionForGlTwOverlays(config.twH264Config.getDimSize()));
  }

  private void PreprocessOverlayLvbDoubleBuffer() {
    IcaSessionImageRgba ovly;
    ovly = m_bufferCurrentlyComposing.GetContent().getRgbaOverlay();
    ovly.setbShowImage(true);
    // The half being composed was last filled two frames ago. It is cleared if H.264 appears in
    // this frame, the previous frame, or the one before, since any of these could leave stale
    // overlay pixels over the video.
    if (receivedH264Image || previousFrameType == TwTwoDriver.FrameType.H264 || previousFrameType == TwTwoDriver.FrameType.H_264_PLUS_CONVENTIONAL || previousPreviousFrameType == TwTwoDriver.FrameType.H264) {
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.PreprocessOverlayLvbSingleBuffer - This frame needs to be cleared");
      copyRgbaRects(m_aiBlank, ovly.getIbImage(), ovly.getRgnOccupied());
    }
    if (!receivedH264Image && previousFrameType != TwTwoDriver.FrameType.H264) {
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.PreprocessOverlayLvbSingleBuffer - Conventional frame after conventional/hybrid frame...copying previous frame's dirty region to current frame");
      // The other half holds the previous frame's overlay, which this half never received. Copying
      // the last occupied region brings it up to date; for example, after two conventional frames
      // A in half 0 and B in half 1, a third frame in half 0 first receives B's pixels.
      CopyBetweenRgbaBuffers(m_bufferCurrentlyComposing.Other().GetContent().getRgbaOverlay().getIbImage(), ovly.getIbImage(), m_rgnLastTwFrameOccupied);
    }
    ovly.setRgnDirtyRegionFromTw(config.regionFactory.CreateRegionForGlTwOverlays(config.twH264Config.getDimSize()));
  }

  /**
   * Copies only the rectangles of rgn between two surface-sized RGBA buffers, using the surface
   * width as the row stride.
   */
  private void CopyBetweenRgbaBuffers(IntBuffer ibSrc, IntBuffer ibDst, Region rgn) {
    NativeGraphicsLibBase.CopyRgbaImageRectsIntBuffers(ibSrc, ibDst, config.twH264Config.getDimSize().getWidth(), rgn);
  }

  private void PostprocessOverlayLvbSingleBuffer() {
    IcaSessionImageRgba ovly;
    ovly = m_images.getRgbaOverlay();
    // After blanking, areas occupied before must be repainted as well. For example, with occupied
    // R1 and a frame that draws R2, the update is R1∪R2 and occupied becomes just R2.
    if (receivedH264Image || previousFrameType == TwTwoDriver.FrameType.H264) {
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbSingleBuffer - This frame is Hybrid and/or previous frame is H264 only.  rgnScreenUpdate = rgnDirtyRegionFromTw+rgnOccupied, rgnOccupied = rgnDirtyRegionFromTw");
      ovly.setRgnScreenUpdate(ovly.getRgnDirtyRegionFromTw().Sum(ovly.getRgnOccupied()));
      ovly.setRgnOccupied(ovly.getRgnDirtyRegionFromTw());
    } else {
      // Consecutive conventional frames keep earlier overlay pixels, so occupied grows. For
      // example, occupied R1 and a new draw R2 give update R2 and occupied R1∪R2.
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbSingleBuffer - Consecutive conventional frames.  rgnScreenUpdate=rgnDirtyRegionFromTw, rgnDirtyRegionFromTw=rgnDirtyRegionFromTw+rgnOccupied");
      ovly.setRgnScreenUpdate(ovly.getRgnDirtyRegionFromTw());
      ovly.setRgnOccupied(ovly.getRgnDirtyRegionFromTw().Sum(ovly.getRgnOccupied()));
    }
  }

  /**
   * Works like the single-buffer version but unions with the last composed frame's occupied region
   * rather than this half's own, because this half's region is two frames old.
   */
  private void PostprocessOverlayLvbDoubleBuffer() {
    IcaSessionImageRgba ovly;
    ovly = m_bufferCurrentlyComposing.GetContent().getRgbaOverlay();
    if (receivedH264Image) {
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbDoubleBuffer - Hybrid frame.  rgnScreenUpdate=rgnDirtyRegionFromTw+m_rgnLastTwFrameOccupied, rgnOccupied=rgnDirtyRegionFromTw");
      ovly.setRgnScreenUpdate(ovly.getRgnDirtyRegionFromTw().Sum(m_rgnLastTwFrameOccupied));
      ovly.setRgnOccupied(ovly.getRgnDirtyRegionFromTw());
    } else {
      if (previousFrameType == TwTwoDriver.FrameType.H264) {
        LogHelper.debug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbDoubleBuffer - Conventional frame after H264-only frame.  rgnScreenUpdate=rgnDirtyRegionFromTw+m_rgnLastTwFrameOccupied, rgnOccupied=rgnDirtyRegionFromTw");
        ovly.setRgnScreenUpdate(ovly.getRgnDirtyRegionFromTw().Sum(m_rgnLastTwFrameOccupied));
        ovly.setRgnOccupied(ovly.getRgnDirtyRegionFromTw());
      } else {
        LogHelper.debug(16384L, "H264SupportGlCoreAVC.PostprocessOverlayLvbDoubleBuffer - Conventional frame after conventional/hybrid frame.  rgnScreenUpdate=rgnDirtyRegionFromTw, rgnOccupied=rgnDirtyRegionFromTw+rgbaOtherBuffer.rgnOccupied");
        ovly.setRgnScreenUpdate(ovly.getRgnDirtyRegionFromTw());
        ovly.setRgnOccupied(ovly.getRgnDirtyRegionFromTw().Sum(m_rgnLastTwFrameOccupied));
      }
    }
    // Recorded for the next frame, whichever half that frame uses.
    m_rgnLastTwFrameOccupied = ovly.getRgnOccupied();
  }

  private void ProcessH264RegionsSingleBuffer(IcaSessionImageYuv yuv,
                                              Region rgnDirtyNew) {
    // A single buffer keeps its decoded pixels between frames, so only the new dirty area is
    // copied back and no occupied area is tracked.
    yuv.setRgnOccupied(null);
    yuv.setRgnDecoderCopyback(rgnDirtyNew);
    yuv.setRgnDirtyRegionFromTw(rgnDirtyNew);
    yuv.setRgnScreenUpdate(rgnDirtyNew);
  }

  private void ProcessH264RegionsDoubleBuffer(IcaSessionImageYuv yuv,
                                              Region rgnDirtyNew, //h264 dirty region
                                              DoubleBuffer.SingleBuffer<IcaSessionImages> iicurrent) {
    yuv.setRgnDirtyRegionFromTw(rgnDirtyNew);
    yuv.setRgnScreenUpdate(rgnDirtyNew.clone());
    DoubleBuffer.SingleBuffer<IcaSessionImages> sbLastFrame = m_bufferLastH264Frame;
    // On the first H.264 frame, or when the same half is decoded again, the half already holds
    // earlier decoded pixels, so only the new dirty area is copied back and the occupied area
    // grows.
    if (sbLastFrame == null || iicurrent.m_iId == sbLastFrame.m_iId) {
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.ProcessH264RegionsDoubleBuffer - this is the SAME buffer than the previous H264 frame.  rgnDecoderCopyback=rgnDirtyNew, rgnOccupied=rgnDirtyNew+rgnOccupied");
      yuv.setRgnDecoderCopyback(rgnDirtyNew);
      yuv.setRgnOccupied(yuv.getRgnOccupied().Sum(rgnDirtyNew));
    } else {
      LogHelper.debug(16384L, "H264SupportGlCoreAVC.ProcessH264RegionsDoubleBuffer - this is a DIFFERENT buffer than the previous H264 frame.  rgnDecoderCopyback=rgnDirtyNew+lastbuffer.rgnOccupied, rgnOccupied=rgnDirtyRegionFromTw");
      IcaSessionImageYuv lastYuv = (IcaSessionImageYuv) sbLastFrame.GetContent().getH264Underlay();
      // The last H.264 frame went into the other half, so this half is stale wherever that frame
      // decoded; those areas are copied back together with the new dirty area.
      yuv.setRgnDecoderCopyback(rgnDirtyNew.Sum(lastYuv.getRgnOccupied()));
      yuv.setRgnOccupied(yuv.getRgnDirtyRegionFromTw());
    }
    // Remembered so the next H.264 frame can tell whether it lands in the same half.
    m_bufferLastH264Frame = iicurrent;
  }
}
