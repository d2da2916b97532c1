/*
 * Collects thinwire session statistics and turns them into a multi-line text report for the stats
 * display base class. Setter methods record facts about the session, such as resolution, profile,
 * decoder and rendering mode, and clear m_bStatusStringCurrent so the report is rebuilt. Mark
 * methods add to byte and frame counters, but only while stats are permanent or currently shown.
 * ResetStats starts a new stats session: it recreates the rate trackers, zeroes the counters and
 * snapshots the frame counts as a baseline. ResetTwSession clears only the per-connection
 * descriptive fields, and BuildStatsString reads all of this state, reporting frame counts as
 * differences from the baseline.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;

import com.pelvaro.client.MemoryInformation.MemoryInformation;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo.ImmutableRect;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.client.module.vd.thinwire.diagnostics.FrameCounts;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver.FrameType;
import com.pelvaro.client.util.EventRateScalar;
import com.pelvaro.client.util.EventRateSimple;
import com.pelvaro.graphics.H264ToArgbDecoder.H264Csc;
import com.pelvaro.graphics.H264ToArgbDecoder.H264DecoderType;

import java.util.LinkedList;
import java.util.List;

public class StatsDisplayTw extends StatsDisplay
{public StatsDisplayTw(Activity activity, int iUpdatePeriodInMilliseconds, int iRatePeriodInMilliseconds, boolean bPermanentStats)
 {super(activity, iUpdatePeriodInMilliseconds, iRatePeriodInMilliseconds, bPermanentStats, Color.BLACK, Color.WHITE);

  // The heap size is read once here and never refreshed, so the memory line always shows the value
  // from construction.
  final MemoryInformation mi = MemoryInformation.getInstance(activity);  m_iJavaMemSize = mi.getHeapSize();
  // A baseline exists from the start so BuildStatsString can always subtract from it; ResetStats
  // later replaces it with a clone of the latest counts.
  m_framecountsBeforeCurrentStatsSession = new FrameCounts();
  // Puts the session fields into their unknown state, with sizes and profile at -1 and enums null,
  // so the report hides those sections until the driver reports them.
  ResetTwSession();
 }

 public void SetSessionResolution(int iWidth, int iHeight)
 {m_bStatusStringCurrent = false;
  m_iSessionWidth = iWidth;
  m_iSessionHeight = iHeight;
 }

 public void SetVisibleRect(ImmutableRect rectVisible)
 {m_bStatusStringCurrent = false;
  // Copies the values into the Rect owned by this object, which relies on ResetTwSession having
  // created it; the constructor's ResetTwSession call ensures that.
  m_rectVisible.set(rectVisible.left, rectVisible.top, rectVisible.right, rectVisible.bottom);
 }

 public void SetViewSize(int iWidth, int iHeight)
 {m_bStatusStringCurrent = false;
  m_iViewWidth = iWidth;
  m_iViewHeight = iHeight;
 }

 /**
  * Adds to both the running total and the rate window. Bytes that arrive while stats are neither
  * permanent nor displayed are dropped entirely, so totals cover only the periods being recorded.
  */
 public void MarkIcaBytesReceived(int iBytesReceived)
 {if (m_bPermanentStats || m_bStatsCurrentlyDisplayed)
  {m_bStatusStringCurrent = false;    m_lTotalIcaBytesReceived += iBytesReceived;
   m_IcaBytesReceivedRate.MarkEvent(iBytesReceived);
  }
 }

 /**
  * Uses the same gating as MarkIcaBytesReceived, for outbound bytes.
  */
 public void MarkIcaBytesSent(int iBytesSent)
 {if (m_bPermanentStats || m_bStatsCurrentlyDisplayed)
  {m_bStatusStringCurrent = false;    m_lTotalIcaBytesSent += iBytesSent;
   m_IcaBytesSentRate.MarkEvent(iBytesSent);
  }
 }

 public void SetServerToClientBandwidthEstimate(int iBytesPerSecond, int iForcedValueBytesPerSecond)
 {m_iServerToClientBandwidthEstimateBitsPerSecond = iBytesPerSecond * 8;
  m_iServerToClientBandwidthEstimateForcedValueBytesPerSecond = iForcedValueBytesPerSecond;
 }

 public void SetTwProfile(int iTwProfile)
 {m_iTwProfile = iTwProfile;
 }

 /**
  * The FrameCounts object is kept by reference as the latest cumulative totals. Only frames whose
  * type is not NONE feed the non-empty fps rate.
  */
 public void MarkTwFrameReceived(FrameType eFrameType, FrameCounts framecounts)
 {if (m_bPermanentStats || m_bStatsCurrentlyDisplayed)
  {m_bStatusStringCurrent = false;
   if (eFrameType != FrameType.NONE)  m_NonEmptyFramesReceivedByThinwireRate.MarkEvent();
   m_framecounts = framecounts;
  }
 }

 /**
  * Counts frames actually presented; ResetStats zeroes this counter and recreates its rate
  * tracker.
  */
 public void MarkTwFrameDrawnToScreen()
 {if (m_bPermanentStats || m_bStatsCurrentlyDisplayed)
  {m_iFramesDrawnToScreen++;    m_FramesDrawnToScreenRate.MarkEvent();
  }
 }

 public void SetTwH264Decoder(H264DecoderType eH264DecoderType)
 {m_bStatusStringCurrent = false;
  m_eTwH264Decoder = eH264DecoderType;
 }

 public void SetTwH264Csc(H264Csc eCsc)
 {m_bStatusStringCurrent = false;
  m_eTwH264Csc = eCsc;
 }

 public void SetMediaCodecDecoderName(String strDecoderName)
 {m_bStatusStringCurrent = false;
  m_strH264MediaCodecDecoder = strDecoderName;
 }

 public void SetTwRenderingOpenGl(boolean bOpenGl)
 {m_bStatusStringCurrent = false;
  m_bTwRenderingOpenGl = bOpenGl;
 }

 public boolean GetTwRenderingOpenGl()
 {return m_bTwRenderingOpenGl;
 }

 public void SetOpenGlRenderingContinuous(boolean bOpenGlRenderingContinuous)
 {m_bStatusStringCurrent = false;
  m_bOpenGlRenderingContinuous = bOpenGlRenderingContinuous;
 }

 public void SetDoubleBufferLvb(boolean bDoubleBufferLvb)
 {m_bStatusStringCurrent = false;
  m_bDoubleBufferLvb = bDoubleBufferLvb;
 }

 public void SetTextTracking(boolean bTextTracking)
 {m_bStatusStringCurrent = false;
  m_bTextTracking = bTextTracking;
 }

 /**
  * Takes a copy, so the caller may reuse or change its own list afterwards; null means no reasons
  * are listed.
  */
 public void SetTwProfileReasons(List<String> listReasons)
 {if (listReasons != null)  m_listReasonsH264NotUsed = new LinkedList<>(listReasons);
  else  m_listReasonsH264NotUsed = null;
 }

 /**
  * Resets only the per-connection descriptive fields. View size, bandwidth estimate, byte totals
  * and frame counts are left as they are; ResetStats clears the counters instead.
  */
 public void ResetTwSession()
 {m_iSessionWidth = -1;  m_iSessionHeight = -1;  m_rectVisible = new Rect();
  m_iTwProfile = -1;  m_eTwH264Decoder = null;  m_eTwH264Csc = null;  m_strH264MediaCodecDecoder = null;
  m_bTwRenderingOpenGl = false;  m_bOpenGlRenderingContinuous = false;  m_bDoubleBufferLvb = false;
  m_bTextTracking = false;
  m_listReasonsH264NotUsed = null;
 }

 @Override protected String BuildStatsString()
 {final StringBuilder sbStats = new StringBuilder();

  // Elapsed seconds come from integer division of nanoseconds, so 2.7e9 ns is shown as 2 seconds.
  sbStats.append("Stats session: " + ((System.nanoTime() - m_lStatsSessionStartTime) / 1000000000) + " seconds");  if (m_bPermanentStats)  sbStats.append(" (start of session)");
  // Width stays -1 after ResetTwSession, so the resolution block is left out until
  // SetSessionResolution supplies a positive width.
  if (m_iSessionWidth > 0)
  {sbStats.append('\n');                        sbStats.append("Session resolution: ");
   sbStats.append(m_iSessionWidth);  sbStats.append('x');  sbStats.append(m_iSessionHeight);  sbStats.append('\n');
   sbStats.append("  View resolution: ");  sbStats.append(m_iViewWidth);  sbStats.append('x');  sbStats.append(m_iViewHeight);

   // The visible rectangle is printed only for OpenGL rendering. For example, left 10, top 20,
   // right 810, bottom 620 prints 10,20-810,620 [800x600].
   if (m_bTwRenderingOpenGl)
   {sbStats.append("\n  Visible: ");  sbStats.append(m_rectVisible.left);  sbStats.append(',');  sbStats.append(m_rectVisible.top);
    sbStats.append('-');  sbStats.append(m_rectVisible.right);  sbStats.append(',');  sbStats.append(m_rectVisible.bottom);
    sbStats.append(" [");  sbStats.append(m_rectVisible.right - m_rectVisible.left);  sbStats.append('x');  sbStats.append(m_rectVisible.bottom - m_rectVisible.top);  sbStats.append("]");
   }
  }

  sbStats.append('\n');
  // Byte rates are multiplied by 8 so they are reported in bits per second.
  sbStats.append("ICA bytes received: ");  sbStats.append(m_lTotalIcaBytesReceived);  sbStats.append(" (");  sbStats.append(m_IcaBytesReceivedRate.GetRate() * 8L);  sbStats.append(" bps)");
  sbStats.append("\n          sent: ");  sbStats.append(m_lTotalIcaBytesSent);  sbStats.append(" (");  sbStats.append(m_IcaBytesSentRate.GetRate() * 8L);  sbStats.append(" bps).");
  // -1 is the initial value and means no estimate has been set.
  if (m_iServerToClientBandwidthEstimateBitsPerSecond != -1)
  {sbStats.append("\n          S-->C bandwidth estimate: ");

   sbStats.append(m_iServerToClientBandwidthEstimateBitsPerSecond);
   sbStats.append(" bits/second");

   if (m_iServerToClientBandwidthEstimateForcedValueBytesPerSecond > 0)
   {sbStats.append("\n          (Forcing value: ");  sbStats.append(m_iServerToClientBandwidthEstimateForcedValueBytesPerSecond);
    sbStats.append(" bits/second");
   }
  }

  sbStats.append('\n');  sbStats.append("Thinwire profile: ");  sbStats.append(ThinwireProfileToFriendlyString(m_iTwProfile));

  // Profile 3 is the H264 + Lossless Overlays mode in ThinwireProfileToFriendlyString.
  if (m_iTwProfile == 3)
    sbStats.append(m_bTextTracking ? " (Text Tracking ON)" : " (Text Tracking OFF)");

  // Reasons for H.264 not being used are only shown when neither H.264 profile is active
  if (m_iTwProfile != 2 && m_iTwProfile != 3 &&
   m_listReasonsH264NotUsed != null)
  {for (String strReason : m_listReasonsH264NotUsed)
   {sbStats.append("\n  ");  sbStats.append(strReason);
   }
  }

  // m_framecounts stays null until a frame is marked while stats are being recorded. Until then
  // the whole frame section is hidden, including the frames-drawn line.
  if (m_framecounts != null)
  {sbStats.append('\n');  sbStats.append("Thinwire frames received:");
   // Each count is the cumulative value minus the baseline taken at the last ResetStats, which
   // gives counts for the current stats session only.
   sbStats.append("\n  Total: ");  sbStats.append(m_framecounts.getTotal() - m_framecountsBeforeCurrentStatsSession.getTotal());
   sbStats.append("\n  Non-empty: ");  sbStats.append(m_framecounts.getNonEmpty() - m_framecountsBeforeCurrentStatsSession.getNonEmpty());
   sbStats.append(" (");  sbStats.append(m_NonEmptyFramesReceivedByThinwireRate.GetRate());  sbStats.append(" fps)");
   // The per-type breakdown appears only for profile 3. Each percentage is relative to non-empty
   // frames in this session, so 30 H264-only frames out of 120 non-empty frames gives 25 %.
   if (m_iTwProfile == 3)
   {sbStats.append("\n  H264 only: ");  sbStats.append(m_framecounts.getH264Only() - m_framecountsBeforeCurrentStatsSession.getH264Only());  sbStats.append(" (");
    sbStats.append(ComputePercent(m_framecounts.getH264Only() - m_framecountsBeforeCurrentStatsSession.getH264Only(), m_framecounts.getNonEmpty() - m_framecountsBeforeCurrentStatsSession.getNonEmpty()));  sbStats.append(" %)");
    sbStats.append("\n  H264+Overlays: ");  sbStats.append(m_framecounts.getH264PlusOverlays() - m_framecountsBeforeCurrentStatsSession.getH264PlusOverlays());  sbStats.append(" (");
    sbStats.append(ComputePercent(m_framecounts.getH264PlusOverlays() - m_framecountsBeforeCurrentStatsSession.getH264PlusOverlays(), m_framecounts.getNonEmpty() - m_framecountsBeforeCurrentStatsSession.getNonEmpty()));  sbStats.append(" %)");
    sbStats.append("\n  TW Bitmaps only: ");  sbStats.append(m_framecounts.getTwOnly() - m_framecountsBeforeCurrentStatsSession.getTwOnly());  sbStats.append(" (");
    sbStats.append(ComputePercent(m_framecounts.getTwOnly() - m_framecountsBeforeCurrentStatsSession.getTwOnly(), m_framecounts.getNonEmpty() - m_framecountsBeforeCurrentStatsSession.getNonEmpty()));  sbStats.append(" %)");
   }
   sbStats.append("\nFrames drawn to screen: ");  sbStats.append(m_iFramesDrawnToScreen);  sbStats.append(" (");  sbStats.append(m_FramesDrawnToScreenRate.GetRate());  sbStats.append(" fps)");
  }

  // Null and NONE both mean no H.264 decoder, so the decoder line is skipped in either case.
  if (m_eTwH264Decoder != null && m_eTwH264Decoder != H264DecoderType.NONE)
  {sbStats.append('\n');
   sbStats.append("H264 Decoder: ");
   if (m_eTwH264Decoder == H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)  sbStats.append("MediaCodec");  // Except for the MediaCodecToGlSurface decoder H264DecoderType.toString() value is good enough
   else  sbStats.append(m_eTwH264Decoder);
   // Only the MediaCodec-based decoder types get a codec name appended, and only after
   // SetMediaCodecDecoderName has supplied one.
   if (m_eTwH264Decoder == H264DecoderType.MEDIA_CODEC_TO_PIXELS || m_eTwH264Decoder == H264DecoderType.MEDIA_CODEC_TO_SURFACE_VIEW || m_eTwH264Decoder == H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
   {if (m_strH264MediaCodecDecoder != null)  sbStats.append(" (" + m_strH264MediaCodecDecoder + ")");
   }
   // The colour conversion is listed only when rendering does not use OpenGL.
   if (!m_bTwRenderingOpenGl && m_eTwH264Csc != null && m_eTwH264Csc != H264Csc.NONE)
   {sbStats.append(", H264 Csc: ");  sbStats.append(m_eTwH264Csc);
   }
  }

  sbStats.append('\n');
  sbStats.append("Rendering: ");  if (m_bTwRenderingOpenGl)
                                   {sbStats.append(m_bOpenGlRenderingContinuous ? "OpenGL (Continuous)" : "OpenGL (on demand)");
                                   }
                                  else  sbStats.append("ImageView");

  // Only profiles 2 and 3 can report DoubleBuffer. Profiles -1, 0 and 1 fall through to the final
  // else and report SingleBuffer even when m_bDoubleBufferLvb is set.
  final boolean bReallyDoubleBuffered;
  if (!m_bDoubleBufferLvb)
    bReallyDoubleBuffered = false;
  else if (m_iTwProfile == 3)  // TPGs always in the LVB
    bReallyDoubleBuffered = true;
  else if (m_iTwProfile == 2 && m_eTwH264Decoder != H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
    // H.264 decoder outputs into the LVB
    // Note that if we're using MediaCodecToGlSurface H.264 bypasses the LVB (and double-buffering)
    bReallyDoubleBuffered = true;
  else
    bReallyDoubleBuffered = false;
  sbStats.append(bReallyDoubleBuffered ? " (DoubleBuffer)" : " (SingleBuffer)");

  sbStats.append('\n');  sbStats.append("Java memory size:");  sbStats.append(m_iJavaMemSize);  sbStats.append(" MB");

  return sbStats.toString();
 }

 /**
  * Starts a new stats session with new rate windows, zeroed totals and a fresh start time. The
  * current frame counts are cloned so the baseline stays fixed even if the stored counts object
  * changes later. While m_framecounts is null, the previous baseline is kept.
  */
 @Override protected void ResetStats() 
 {m_NonEmptyFramesReceivedByThinwireRate = new EventRateSimple(m_iRatePeriodInMilliseconds);
  m_FramesDrawnToScreenRate = new EventRateSimple(m_iRatePeriodInMilliseconds);
  m_IcaBytesReceivedRate = new EventRateScalar(m_iRatePeriodInMilliseconds);    m_IcaBytesSentRate = new EventRateScalar(m_iRatePeriodInMilliseconds);
  m_lTotalIcaBytesReceived = 0;    m_lTotalIcaBytesSent = 0;
  m_iFramesDrawnToScreen = 0;
  if (m_framecounts != null)  m_framecountsBeforeCurrentStatsSession = m_framecounts.clone();
  m_lStatsSessionStartTime = System.nanoTime();
 }

 /**
  * Maps the numeric thinwire profile to display text. -1 is the reset value, and any value outside
  * -1 to 3 shows ???.
  */
 private static String ThinwireProfileToFriendlyString(int iTwProfile)
 {String strFriendly;
  switch (iTwProfile)
  {case -1:  strFriendly = "Unspecified";  break;
   case 0:  strFriendly = "Conventional (Legacy)";  break;
   case 1:  strFriendly = "Conventional (Compatibility)";  break;
   case 2:  strFriendly = "H264";  break;
   case 3:  strFriendly = "H264 + Lossless Overlays";  break;
   default:  strFriendly = "???";  break;
  }
  return strFriendly;
 }

 private static String FrameTypeToFriendlyString(FrameType eFrameType)
 {String strFriendly;
  switch (eFrameType)
  {case H264:  strFriendly = "H264";  break;
   case H_264_PLUS_CONVENTIONAL:  strFriendly = "H264+Lossless Overlays";  break;
   case CONVENTIONAL:  strFriendly = "Conventional";  break;
   case NONE:  strFriendly = "Empty";  break;
   default:  strFriendly = "???";  break;
  }
  return strFriendly;
 }

 /**
  * Rounds half up by adding 0.5 before truncating. For example, 1 of 3 is 33.33 plus 0.5,
  * truncated to 33; 2 of 3 is 66.67 plus 0.5, giving 67.
  */
 private static int ComputePercent(int iPart, int iWhole)
 {return (int)((((double)iPart / (double)iWhole) * 100.0) + 0.5);
 }

 /**
  * -1 means no estimate has been set and hides the bandwidth line.
  */
 private int m_iServerToClientBandwidthEstimateBitsPerSecond = -1;
 private int m_iServerToClientBandwidthEstimateForcedValueBytesPerSecond;

 private long m_lTotalIcaBytesReceived, m_lTotalIcaBytesSent;
 private EventRateScalar m_IcaBytesReceivedRate, m_IcaBytesSentRate;

 private int m_iSessionWidth, m_iSessionHeight, m_iViewWidth, m_iViewHeight;  private Rect m_rectVisible;
 private int m_iTwProfile;  private H264DecoderType m_eTwH264Decoder;  private H264Csc m_eTwH264Csc;
 private String m_strH264MediaCodecDecoder;
 private boolean m_bTwRenderingOpenGl, m_bOpenGlRenderingContinuous, m_bDoubleBufferLvb,
                 m_bTextTracking;
 private EventRateSimple m_NonEmptyFramesReceivedByThinwireRate;
 private int m_iFramesDrawnToScreen;  private EventRateSimple m_FramesDrawnToScreenRate;
 /**
  * Cumulative frame counts captured at the start of the current stats session; every reported
  * frame count subtracts these.
  */
 private FrameCounts m_framecountsBeforeCurrentStatsSession;
 private FrameCounts m_framecounts;
 private List<String> m_listReasonsH264NotUsed;

 /**
  * A System.nanoTime value, which is meaningful only as a difference from another nanoTime
  * reading.
  */
 private long m_lStatsSessionStartTime;
 
 private int m_iJavaMemSize;
}
