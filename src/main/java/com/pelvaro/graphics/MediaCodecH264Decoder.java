package com.pelvaro.graphics;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceView;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.ObjectHolder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MediaCodecH264Decoder implements IH264ToYuvDecoder
{
  /**
  * An optional target SurfaceView to which decoded frames will be rendered directly
  */
  private SurfaceView m_svRenderTarget;
  
  /**
  * Specifies the buffer behavior
  */
  public enum TryAgainBehavior {
  RETRY,
  RETURN,
  /**
  * If frames cannot be displayed, they are buffered until the buffer is full.
  */
  ALLOW_BUFFER
  }
  private TryAgainBehavior m_tryAgainBehavior = TryAgainBehavior.RETRY;

  /**
  * Flag indicating whether only the default decoder should be used
  */
  private boolean m_bUseDefaultOnly;
  /**
  * Flag indicating whether the decoder should continue to dequeue buffers when rendering a frame to a surface so as to prevent frames from being
  * unintentially buffered.
  */
  private boolean m_bDrain = true;
  
  /** 
  * The number of frames to hold if not rendering.  This is only used if <code>m_tryAgainBehavior</code> is <code>ALLOW_BUFFER</code>.
  */  
  private int m_iBufferSizeInFrames = 1;
  
  /**
  * The timeout for dequeueOutputBuffer to wait on the first call within RenderFrameInternal.  A value of -1 indicates that the timeout is
  * infinite, and a value of 0 indicates that the timeout should return immediately.
  */
  private int m_iRenderTimeoutInitialMicroseconds = -1;
  
  /**
  * The timeout for dequeueOutputBuffer to wait on subsequent calls within RenderFrameInternal.  A value of -1 indicates that the timeout is
  * infinite, and a value of 0 indicates that the timeout should return immediately.
  */
  private int m_iRenderTimeoutSubsequentMicroseconds = 0;
  
  /**
  * The timeout for dequeueOutputBuffer to wait when draining.  A value of -1 indicates that the timeout is
  * infinite, and a value of 0 indicates that the timeout should return immediately.
  */
  private int m_iRenderTimeoutDrainMicroseconds = 0;
 
  /** The width of the source image */
  private int m_iWidth;

  /** The height of the source image */
  private int m_iHeight;

  /** The supported H264 profile */
  private int m_iH264Profile;

  /** The decoder name */
  private String m_strDecoderName;

  private ByteBuffer[] m_inputBuffers;
  private MediaCodec m_H264Codec;
  private Activity m_activity;

  /**
  * Used for the lifetime of the object
  */
  private enum LifetimeState
  {
    /**
    * The decoder has not yet been started
    */
    NOT_STARTED,

    /**
    * The decoder has started
    */
    STARTED,

    /**
    * The decoder has stopped.
    */
    STOPPED
  }

  private LifetimeState m_eLifetimeState;


  /**
  * Used for the lifetime of each frame being decoded.  A dirty rect is similar to a Region which has been converted to a list of rectangles.
  */
  private class BufferedFrame
  {
    private BufferedFrame(Region rDirtyRects)
    {
      DirtyRects = rDirtyRects;
    }

    private Region DirtyRects;

    static Region getDirtyRects(BufferedFrame frame)
    {
      return frame.DirtyRects;
    }
  }

  private LinkedList<BufferedFrame> m_BufferedFrames = new LinkedList<BufferedFrame>();
  private LinkedList<Rect> m_cachedListWithFullSessionRect = new LinkedList<Rect>();

  /**
  * Used within RenderFrameInternal()
  */
  private enum MediaCodecState
  {
    INITIAL_ATTEMPT,
    SUBSEQUENT_ATTEMPT,
    DRAINING
  }

  public MediaCodecH264Decoder()
  {
    m_eLifetimeState = LifetimeState.NOT_STARTED;
  }

  public MediaCodecH264Decoder(int iWidth, int iHeight)
  {
    this();
    m_iWidth = iWidth;
    m_iHeight = iHeight;
  }

  private void CheckState(LifetimeState lsExpectedState)
  {
    if (lsExpectedState != m_eLifetimeState)
    {
      throw new IllegalStateException("MediaCodec - A method was called when the object was not in the expected state.  Expected state: " + lsExpectedState.toString() + ", current state: " + m_eLifetimeState.toString());
    }
  }

  /**
  * Populates yuvPixels with data read from output buffer.
  * 
  * @param byteBuffer
  *    The output buffer (instead of the diff frames) once MediaCodec has decoded them
  * @param yuvPixels
  *    An optional array into which to put the decoded Yuv image.
  * @param dirtyRegion
  * 	   The region defining the dirty rects
  * @param actualYHeight 
  *    The actual height of the frame
  */
  private void ReadYuvPixelsFromOutputBuffer(ByteBuffer byteBuffer, byte[] yuvPixels, Region dirtyRegion, int actualYHeight)
  {
    if (byteBuffer == null || yuvPixels == null)
      return;
    
    byteBuffer.rewind();
    
    if (dirtyRegion == null &&  actualYHeight == m_iHeight )
    {
      byteBuffer.get(yuvPixels, 0, m_iWidth * actualYHeight * 3 / 2);
    }
    else
    {
      List<Rect> rects = (dirtyRegion == null) ? m_cachedListWithFullSessionRect : dirtyRegion.GetRectList();
      
      // Y
      for (Rect rect : rects)
      {
        int yBegin = rect.top * m_iWidth;
        byteBuffer.position(yBegin);
        int yLength = (rect.bottom - rect.top) * m_iWidth;
        byteBuffer.get(yuvPixels, yBegin, yLength);
      }      
      
      // U
      int ByteBufferUBegin = m_iWidth * actualYHeight;
      int ArrayUBegin = m_iWidth * m_iHeight;
      
      for (Rect rect : rects)
      {
        int yBegin = rect.top * m_iWidth / 4;
        byteBuffer.position(ByteBufferUBegin + yBegin);
        int yLength = (rect.bottom - rect.top) * m_iWidth/4;
        byteBuffer.get(yuvPixels, ArrayUBegin + yBegin, yLength);
      }
      
      // V  
      int ByteBufferVBegin = ByteBufferUBegin + m_iWidth * actualYHeight / 4;
      int ArrayVBegin = ArrayUBegin + m_iWidth * m_iHeight / 4;
      
      for (Rect rect : rects)
      {
        int yBegin = rect.top * m_iWidth / 4;
        byteBuffer.position(ByteBufferVBegin + yBegin);
        int yLength = (rect.bottom - rect.top) * m_iWidth/4;
        byteBuffer.get(yuvPixels, ArrayVBegin + yBegin, yLength);
      } 
    }
  }
  
  /****
  * Renders a frame
  * 
  * @param frame
  *    A Buffer containing the H264 NALUs
  * @param frameLength
  *    The actual number of bytes in data
  * @param pixels
  *    An optional array into which to put the decoded Yuv imagey.  Only valid if m_svRenderTarget is null.
  * @param dirtyRectsInfo
  *    An optional object that will be populated with an appropriate dirtyRects object on return, if a frame
  *    was rendered.
  * @param dirtyRects
  *    An optional region containing the regions that have changed since the previous frame.  Null indicates that all regions have
  *    changed.
  * @return
  *    One of
  *      ERROR
  *         An error occurred (and <code>dirtyRectsInfo</code> will not contain a valid value).
  *      RENDERED
  *         A frame was sucessfully rendered (and <code>dirtyRectsInfo</code> will contain a valid value)
  *      BUFFERED
  *         Returned if the try again behavior is ALLOW_BUFFER and the frame was kept in the decoder buffer.
  *         
  * Because of buffering, the output image does not necessarily correspond to the dirty regions passed in with this call.
  */
  private H264ToArgbDecoder.RenderResult RenderFrameInternal(byte[] frame, int frameLength, byte[] pixels, ObjectHolder dirtyRectsInfo, Region dirtyRects)
  {
    if (dirtyRectsInfo != null)
    {
      dirtyRectsInfo.setValue(null);
    }

    CheckState(LifetimeState.STARTED);

    if (frame == null || frameLength <= 0 || frame.length < frameLength)
    {
      LogHelper.error(17179869184L, "MediaCodec RenderFrame() - Invalid H264 NALUs");
    }
    
    MediaCodecState eMediaCodecState = MediaCodecState.INITIAL_ATTEMPT;
    int iTimeoutUs = -1;
    ByteBuffer byteBuffer = null;
    int yuvSize = 0;
    int actualYHeight = 0;
    
    // Queue the frame's NALUs into the input buffer of MediaCodec
    int iInputBufferIndex = m_H264Codec.dequeueInputBuffer(-1);
    LogHelper.debug(17179869184L, "MediaCodec - dequeueInputBuffer returned " + iInputBufferIndex);

    if (iInputBufferIndex != -1)
    {
      byteBuffer = m_inputBuffers[iInputBufferIndex];
      byteBuffer.put(frame, 0, frameLength);
      m_inputBuffers[iInputBufferIndex].rewind();
      m_H264Codec.queueInputBuffer(iInputBufferIndex, 0, frameLength, 0, 0);
      LogHelper.debug(17179869184L, "MediaCodec - queueInputBuffer returned");
    }
    else
    {
      LogHelper.error(17179869184L, "MediaCodec - dequeueInputBuffer() failed");
      return H264ToArgbDecoder.RenderResult.ERROR;
    }

    m_BufferedFrames.add(new BufferedFrame(dirtyRects));

    boolean bLookForOutputBufferIndex = true;
    int iOutputBufferIndex = -1;
    BufferedFrame frameAssociatedWithOutputBufferIndex = null;

    while (true)
    {
      // Now get the processed buffer if possible, waiting up to the timeout for the current state
      
      if (m_tryAgainBehavior == TryAgainBehavior.ALLOW_BUFFER && m_BufferedFrames.size() <= m_iBufferSizeInFrames)
      {
        iTimeoutUs = 0;   // Don't wait if we are just trying to fill the buffer (and not render if a frame is returned)
        LogHelper.verbose(17179869184L,"MediaCodec - calling dequeueOutputBuffer() (buffering) - timeout " + iTimeoutUs + " microseconds");
      }
      else 
      {
        switch (eMediaCodecState)
        {
        case INITIAL_ATTEMPT:
          iTimeoutUs = m_iRenderTimeoutInitialMicroseconds; 
          LogHelper.verbose(17179869184L,"MediaCodec - calling dequeueOutputBuffer() (initial attemp) - timeout " + iTimeoutUs + " microseconds");
          break;
          
        case SUBSEQUENT_ATTEMPT:
          iTimeoutUs = m_iRenderTimeoutSubsequentMicroseconds;
          LogHelper.verbose(17179869184L, "MediaCodec - calling dequeueOutputBuffer() (subsequent attempt) - timeout " + iTimeoutUs + " microseconds");
          break;
          
        case DRAINING:
          iTimeoutUs = m_iRenderTimeoutDrainMicroseconds; 
          LogHelper.verbose(17179869184L, "MediaCodec - calling to dequeueOutputBuffer() (draining) - timeout " + iTimeoutUs + " microseconds");
          break;
        }
      }
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      int iTmpOutputBufferIndex = m_H264Codec.dequeueOutputBuffer(bufferInfo, iTimeoutUs);
      LogHelper.debug(17179869184L, "MediaCodec - dequeueOutputBuffer() returned " + iTmpOutputBufferIndex +" "+ MediaCodecHelpers.DequeueOutputBufferResultAsString(iTmpOutputBufferIndex));

      if (iTmpOutputBufferIndex >= 0 )
      {
        // The oldest buffered frame is the one associated with this output buffer
        frameAssociatedWithOutputBufferIndex = m_BufferedFrames.remove();

        if (eMediaCodecState == MediaCodecState.INITIAL_ATTEMPT)
        {
          eMediaCodecState = MediaCodecState.SUBSEQUENT_ATTEMPT;
        }
        yuvSize = bufferInfo.size;
        
        if (!bLookForOutputBufferIndex)
        {
          // If we have already found one frame to render, release that older output buffer without rendering and keep the newer one
          m_H264Codec.releaseOutputBuffer(iOutputBufferIndex, false);
          LogHelper.info(17179869184L, "MediaCodec - releaseOutputBuffer returned (not displaying frame)");
        }
        else if (m_bDrain)
        {
          // If we have not found one frame to render, try draining the buffer
          
          iOutputBufferIndex = iTmpOutputBufferIndex;
          eMediaCodecState = MediaCodecState.DRAINING;
        }
        else
        {
          // Not draining; we can break out at this point
          iOutputBufferIndex = iTmpOutputBufferIndex;
          bLookForOutputBufferIndex = false;
          break;
        }
        
        iOutputBufferIndex = iTmpOutputBufferIndex;
        bLookForOutputBufferIndex = false;
      }
      else
      {
        if (iTmpOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
        {
          // Something changed, output buffers or format.  Loop again and this will be handled
          continue;
        }
        
        if (!bLookForOutputBufferIndex)
        {
          // No more output buffers available; we have already found one, so render this to the frame buffer
          break;
        }
        else
        {
          if (m_tryAgainBehavior == TryAgainBehavior.RETURN)
          {
            LogHelper.info(17179869184L, "MediaCodec - returning");

            // The decoder did not complete decoding.  iOutputBufferIndex will be -1, and no more processing of this frame can be done.
            return H264ToArgbDecoder.RenderResult.ERROR;
          }
          else if (m_tryAgainBehavior == TryAgainBehavior.RETRY)
          {
            LogHelper.debug(17179869184L, "MediaCodec - retrying");
            continue;
          }
          else
          {
            if (m_BufferedFrames.size() <= m_iBufferSizeInFrames)
            {
              LogHelper.info(17179869184L,"MediaCodec - frame is in decoder buffer, returning.  Frames now in decoder buffer: " + m_BufferedFrames.size());
              return H264ToArgbDecoder.RenderResult.BUFFERED;
            }
            
            LogHelper.debug(17179869184L, "MediaCodec - decoder buffer is already full, retrying");
          }
        }
      }
    }  
    
    boolean bStatus = true;
    if(m_svRenderTarget == null)
    {
      // Render output buffer, not to surface but to pixel array.
      if (yuvSize < m_iWidth * m_iHeight * 3 / 2) 
      {
        LogHelper.error(17179869184L, "Unexpected size of Yuv image.  Size " + yuvSize + " is less than the minimum expected size " + m_iWidth * m_iHeight * 3 /2);
        bStatus = false;
      }
      
      if (bStatus && yuvSize % m_iWidth != 0)
      {
        LogHelper.error(17179869184L, "Unexpected size of Yuv image.  Size " + yuvSize + " is not a multiple of the width " + m_iWidth);
        bStatus = false;
      }

      if (bStatus)
      {
        actualYHeight  = yuvSize * 2 / 3 / m_iWidth;   //Actual y height. U and V heights are a half length of actual Y height    
        m_H264Codec.getOutputBuffers()[iOutputBufferIndex].rewind();
        
        long t = System.nanoTime();
        ReadYuvPixelsFromOutputBuffer(m_H264Codec.getOutputBuffers()[iOutputBufferIndex], pixels, BufferedFrame.getDirtyRects(frameAssociatedWithOutputBufferIndex), actualYHeight);
        LogHelper.verbose(17179869184L, "Time to get the YUV pixels: " + (System.nanoTime()-t) + " nanoseconds.");
      }
    }

    // The buffer is rendered to the surface only when a target SurfaceView was provided
    m_H264Codec.releaseOutputBuffer(iOutputBufferIndex, m_svRenderTarget != null);
    LogHelper.info(17179869184L, "MediaCodec - releaseOutputBuffer returned");

    if (bStatus)
    {
      if (dirtyRectsInfo != null)
      {
        dirtyRectsInfo.setValue(BufferedFrame.getDirtyRects(frameAssociatedWithOutputBufferIndex));
      }
      return H264ToArgbDecoder.RenderResult.RENDERED;
    }
    else
    {
      return H264ToArgbDecoder.RenderResult.ERROR;
    }
  }

  /**
  * Checks that the parameters have acceptible values
  * @return false on error
  */
  private boolean ValidateConfiguration()
  {
    if (m_iWidth <= 0 || m_iWidth % 2 != 0)
    {
      LogHelper.error(17179869184L, "MediaCodec - Invalid width");
      return false;
    }
    if (m_iHeight <= 0 || m_iHeight % 2 != 0)
    {
      LogHelper.error(17179869184L, "MediaCodec - Invalid height");
      return false;
    }
    if (m_iBufferSizeInFrames < 0 || (m_tryAgainBehavior == TryAgainBehavior.ALLOW_BUFFER && m_iBufferSizeInFrames == 0))
    {
      LogHelper.error(17179869184L, "MediaCodec - Invalid buffer size");
      return false;
    }
    if (m_iRenderTimeoutInitialMicroseconds < -1)
    {
      LogHelper.error(17179869184L, "MediaCodec - Invalid initial render timeout");
      return false;
    }
    if (m_iRenderTimeoutSubsequentMicroseconds < -1)
    {
      LogHelper.error(17179869184L, "MediaCodec - Invalid subsequent render timeout");
      return false;
    }
    if (m_iRenderTimeoutDrainMicroseconds < -1)
    {
      LogHelper.error(17179869184L, "MediaCodec - Invalid drain render timeout");
      return false;
    }
    return true;
  }

  /***************************************************************************************************
  * IH264ToYuvDecoder Interface Implementation
  ***************************************************************************************************/  
  
  @Override
  public boolean CanDumpImagesToFile()
  {
    return false;
  }

  @Override
  public boolean SetCsc(IYuvToArgbColorSpaceConverter rgbYuvToImpl)
  {
    return false;
  }

  @Override
  public int GetStride(int iNoPadWidth)
  {
    return iNoPadWidth;  // No stride in MediaCodec
  }

  @Override
  public int GetYuvHeightAllignment()
  {
    return 32;
  }

  @Override
  public boolean H264ToArgb(byte[] frame, int iFrameLength, int[] argbOut, Region dirtyRects, String stringifiedDirtyRectsInput, String stringifiedDirtyRectsOutput)
  {
    return false;
  }
  
  @Override
  public boolean H264ToArgb(byte[] frame, int iFrameLength, IntBuffer bmpOut, Region dirtyRects, String stringifiedDirtyRectsInput, String stringifiedDirtyRectsOutput)
  {
    throw new RuntimeException();
  }
  
  @Override
  public H264ToArgbDecoder.RenderResult H264ToYuv(byte[] frame, int iFrameLength, byte[] yuvImage, Region dirtyRects, ObjectHolder dirtyRectsInfo, String stringifiedDirtyRectsInput, DecodingDetails decodingDetails)
  {
    LogHelper.info(17179869184L, "MediaCodec RenderFrameToPixels() - top");
    LogHelper.debug(17179869184L, "MediaCodec RenderFrame() -  dirty rects: " + ((dirtyRects == null) ? "(null)" :dirtyRects.toStringDetails(true)));

    if (m_svRenderTarget != null)
    {
      LogHelper.error(17179869184L, "MediaCodec - RenderFrameToPixels cannot be called if a target SurfaceView was provided");
      return H264ToArgbDecoder.RenderResult.ERROR;
    }
    if (yuvImage == null || yuvImage.length < (m_iWidth * m_iHeight * 3 / 2)) // Y plane plus quarter-size U and V planes
    {
      LogHelper.error(17179869184L, "MediaCodec - The YUV image array is invalid");
      return H264ToArgbDecoder.RenderResult.ERROR;
    }
    return RenderFrameInternal(frame, iFrameLength, yuvImage, dirtyRectsInfo, dirtyRects);
  }

  @Override
  public H264ToArgbDecoder.RenderResult H264ToYuv(byte[] frame, int iFrameLength, ByteBuffer bmpOut, Region dirtyRects, ObjectHolder dirtyRectsInfo, String stringifiedDirtyRectsInput, DecodingDetails decodingDetails)
  {
    throw new RuntimeException();
  }

  @Override
  public H264ToArgbDecoder.H264DecoderType GetH264DecoderType()
  {
    if (m_svRenderTarget != null)
    {
      return H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_SURFACE_VIEW;      
    }
    
    return H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_PIXELS; 
  }
  
  /***************************************************************************************************
  * Public Methods
  ***************************************************************************************************/
  
  
  /**
  * Gets the number of frames currently buffered
  */
  public int GetBufferedFramesCount()
  {
    return m_BufferedFrames == null ? 0 : m_BufferedFrames.size();
  }
  
  /**
  * Gets the name of the MediaCodec decoder used by this decoder
  */
  public String GetDecoderName()
  {
    return m_strDecoderName;
  }

  /**
  * Renders a frame to the SurfaceView set with SetTargetSurfaceView().  If this instance was not supplied with a target SurfaceView then this is illegal.
  * 
  * @param frame
  *    A Buffer containing the H264 NALUs to be rendered.
  * @param iFrameLength
  *    The actual data length of bytes in frame
  * @return
  *    An enum identical to that returned by H264ToYuv().
  */
  public H264ToArgbDecoder.RenderResult RenderFrameToSurface(byte[] frame, int iFrameLength)
  {
    LogHelper.info(17179869184L, "MediaCodec RenderFrameToSurface() - top");
    if (m_svRenderTarget == null)
    {
      LogHelper.error(17179869184L, "MediaCodec - RenderFrameToSurface can only be called if a target SurfaceView was provided");
      return H264ToArgbDecoder.RenderResult.ERROR;
    }      
    return RenderFrameInternal(frame, iFrameLength, null, null, null);
  }
  
  /**
  * Sets the activity passed on when checking decoder support
  * 
  * @param activity
  * The current activity
  */  
  public void SetActivity(Activity activity)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_activity = activity;
  }
  
  
  /**
  * Sets the buffer used for the decoder.  This only has an effect if the try again behavior
  * was set to ALLOW_BUFFER.
  */
  public void SetBufferSizeInFrames(int iBufferSizeInFrames)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_iBufferSizeInFrames = iBufferSizeInFrames;
  }
  
  /**
  * Sets the supported H264 profile that the decoder uses
  */
  public void SetDecoderH264ProfileSupport(int h264ProfileSupport)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_iH264Profile = h264ProfileSupport;
  }

  /**
  * Sets the decoder to use.  If this is not set this the decoder that will be used will be determined automatically
  * if the <code>SupportsH264DecodingOnThisDevice()</code> method is called.
  */
  public void SetDecoderName(String decoderName)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_strDecoderName = decoderName;
  }
  /**
  * Sets whether the default decoder should be used only or not
  */
  public void SetDecoderNameUseDefaultOnly(boolean bUseDefaultOnly)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_bUseDefaultOnly = bUseDefaultOnly;
  }
  
  /**
  * Sets whether to keep draining the buffer even after a frame has been found.
  * @param shouldDrain - if true, the buffer will be drained
  */
  public void SetDrainBuffer(boolean shouldDrain)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_bDrain = shouldDrain;
  }

  /**
  * Sets the timeout for dequeueOutputBuffer that will only be used to dequeueOutputBuffer while draining within RenderFrameInternal.
  * @param iTimeout
  *    A value of -1 indicates that the timeout is
  *    infinite, and a value of 0 indicates that the timeout should return immediately.
  */
  public void SetRenderTimeoutDrainMicroseconds(int iTimeout)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_iRenderTimeoutDrainMicroseconds = iTimeout;
  }
  

  /**
  * Sets the timeout for dequeueOutputBuffer that will only be used for the first call to dequeueOutputBuffer within RenderFrameInternal.
  * @param iTimeout
  *    A value of -1 indicates that the timeout is
  *    infinite, and a value of 0 indicates that the timeout should return immediately.
  */
  public void SetRenderTimeoutInitialMicroseconds(int iTimeout)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_iRenderTimeoutInitialMicroseconds = iTimeout;
  }

  
  /**
  * Sets the timeout for dequeueOutputBuffer that will only be used for calls to dequeueOutputBuffer after the first call within RenderFrameInternal.
  * @param iTimeout
  *    A value of -1 indicates that the timeout is
  *    infinite, and a value of 0 indicates that the timeout should return immediately.
  */
  public void SetRenderTimeoutSubsequentMicroseconds(int iTimeout)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_iRenderTimeoutSubsequentMicroseconds = iTimeout;
  }

  /**
  * Sets the surface view to which decoded video will be rendered if supplied.  The alternative is to use H264ToYuv()
  */
  public void SetTargetSurfaceView(SurfaceView svView)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_svRenderTarget = svView;
  }
  
  /**
  * Sets the behaviour to use when there is no frame immediately available on the output
  * @see TryAgainBehavior
  */
  public void SetTryAgainBehvieor(TryAgainBehavior try_again)
  {
    CheckState(LifetimeState.NOT_STARTED);
    m_tryAgainBehavior = try_again;
  }
  
  @Override
  public boolean StartH264Decoding(int iWidth, int iHeight)
  {
    LogHelper.info(17179869184L, "MediaCodec StartH264Decoding() - top");
    CheckState(LifetimeState.NOT_STARTED);
    if (iWidth != m_iWidth || iHeight != m_iHeight)
    {
      LogHelper.error(17179869184L, "MediaCodec - image size passed to Start method (" + iWidth + "x" + iHeight + ") is not the same as this decoder instance's image size (" + m_iWidth + "x" + m_iHeight + ")");
      return false;
    }
    if (!ValidateConfiguration())
    {
      return false;
    }
    
    MediaFormat format = new MediaFormat();
    
    format.setString(MediaFormat.KEY_MIME, "video/avc"); // H.264 Advanced Video
    format.setInteger(MediaFormat.KEY_WIDTH, m_iWidth);
    format.setInteger(MediaFormat.KEY_HEIGHT, m_iHeight); 

    try
    {
      m_H264Codec = MediaCodec.createByCodecName(m_strDecoderName); 
    }
    catch (Throwable ex)
    {
      LogHelper.infoWithThrowable(17179869184L, "MediaCodec - The codec \"" + m_strDecoderName + "\" could not be created.", ex);
      return false;
    }
    if (m_H264Codec == null)
    {
      return false;
    }

    if (m_svRenderTarget != null)
    {
      m_H264Codec.configure(format, m_svRenderTarget.getHolder().getSurface(), null, 0);
      // Note- passing a Surface will cause MediaCodec to render directly to the surface

    }
    else
    {
      m_H264Codec.configure(format, null, null, 0);
    }
    
    m_H264Codec.start();
    m_inputBuffers = m_H264Codec.getInputBuffers();
    
    m_eLifetimeState = LifetimeState.STARTED;
    return true;
  }
  
  @Override
  public void StopH264Decoding()
  {
    LogHelper.info(17179869184L, "MediaCodec StopH264Decoding() - top");
    CheckState(LifetimeState.STARTED);    
    
    m_H264Codec.stop();
    m_H264Codec = null;
    m_eLifetimeState = LifetimeState.STOPPED;
  }
  
  @Override
  public boolean SupportsH264DecodingOnThisDevice(int h264Profile, int maxResWidth, int maxResHeight, List<String> details)
  {
    Map<String, ?> h264DecoderIndexByName = MediaCodecHelpers.h264DecoderIndexByName;

    if (h264DecoderIndexByName.isEmpty())
    {
        if(details != null)
        details.add("MediaCodec: There are no MediaCodec codecs on this platform");
        return false;
    }

    Activity activity = m_activity;

    ObjectHolder failureReason = (details != null) ? new ObjectHolder() : null;
    
    if (m_strDecoderName != null)
    {
      // The caller has requested that we try a particular codec only
      
      boolean bResult = MediaCodecHelpers.DecoderSupports(m_strDecoderName, h264Profile, maxResWidth, maxResHeight, activity, failureReason);
      if (!bResult)
      {
        if (details != null && failureReason.getValue() != null)
        {
          details.add("MediaCodec: " + (String) failureReason.getValue());
        }
      }
      return bResult;
    }
    
    for (String strDecoderName : h264DecoderIndexByName.keySet())
    {
      if (failureReason != null)
      {
        failureReason.setValue(null);
      }
      boolean bResult = MediaCodecHelpers.DecoderSupports(strDecoderName, h264Profile, maxResWidth, maxResHeight, activity, failureReason);
      if (bResult)
      {
        m_strDecoderName = strDecoderName;
        return true;
      }
      if (details != null && failureReason.getValue() != null)
      {
        details.add((String) failureReason.getValue());
      }
    }
    
    if (details != null)
    {
      details.add("MediaCodec: No decoders that support the required H264 profile at " + maxResWidth + "x" + maxResHeight);
      return false;
    }
    
    return false;
  }
}
