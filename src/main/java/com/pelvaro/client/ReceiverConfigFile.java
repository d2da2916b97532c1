/*
 * Turns a receiver configuration into a Settings snapshot, reading each key through the lookup
 * helpers inherited from ConfigFileBase. loadConfig starts from a fresh Settings that holds the
 * constructor defaults. It overrides each field whose key lookup reports success, matching enum
 * names case-insensitively and turning comma lists into ordered, duplicate-free lists through the
 * parse helpers. The finished object is then published with a single write to the volatile
 * settings field. getSettings hands out that snapshot, and describe renders it as key/value lines.
 * Three static lists hold the default thinwire mode, H264 decoder and colour space converter
 * orders; the constructor fills them, and Settings objects point at them whenever no valid list
 * was configured.
 */
package com.pelvaro.client;

import android.content.Context;

import com.pelvaro.client.util.ValueHolder;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.graphics.H264ToArgbDecoder.H264Csc;
import com.pelvaro.graphics.H264ToArgbDecoder.H264DecoderType;

import java.util.LinkedList;
import java.util.List;

/**
 * The lookup helpers this class calls (getString, getBoolean, getLong, getInteger,
 * getIntegerSetting, getArgbColor) come from ConfigFileBase. Here they are used one way: a true
 * result means the holder's value is copied into the settings, and a false result leaves the
 * default in place.
 */
public class ReceiverConfigFile extends ConfigFileBase
{
	/**
	 * Holds the current snapshot. loadConfig fills a separate Settings object and assigns it here
	 * only when every key has been read, so a reader on another thread sees either the previous
	 * object or the finished new one, never a half-filled one.
	 */
	private volatile ReceiverConfigFile.Settings settings;

	/**
	 * Plain value holder with public getters and no setters. Its private fields are written
	 * directly by the enclosing class's loadConfig, which Java allows for a nested class, so all
	 * configuration input enters through that one method.
	 */
	public static class Settings
	{
		private String traceFile;
		private boolean waitForDebugger;
		/**
		 * Boxed Boolean rather than boolean; the getter unboxes it when it is returned.
		 */
		private Boolean hideInSessionMenu;
		private Boolean hideAndroidNotifyBar;
		private int hangeulKeyScanCode;

		private long classesToLog;
		private int loggingLevel;
		private String loggingLevelName;
		/**
		 * These three list fields may refer to the shared static default lists of the enclosing
		 * class rather than to lists of their own.
		 */
		private List<TwMode> thinwireModes;
		private List<H264ToArgbDecoder.H264DecoderType> h264ThinwireDecoders;
		private List<H264ToArgbDecoder.H264Csc> h264ColorSpaceConverters;
		private String dumpH264Nalus;
		private String dumpH264Yuv;
		private String dumpH264Bgra;
		private String dumpLvb;
		private String dumpTwBitmaps;
		private String dumpTwBitmapsCompressed;
		private String dumpCurrentSessionImage;
		private Boolean dumpImagesAtSessionLaunch;
		private TryAgainBehavior tryAgainBehavior;
		private int renderTimeoutInitial;
		private int renderTimeoutSubsequent;
		private int renderTimeoutDrain;
		private UseFeature doubleBufferTw;
		private TwBitmapsBehavior twBitmaps;
		private int twBitmapsOutlineColorArgb;
		private int twBitmapsOutlineWidth;
		private MediaCodecDecoderChoice mediaCodecDecoderChoice;
		private String mediaCodecDecoderName;
		private MediaCodecBehavior mediaCodecBehaviorBuffering;
		private MediaCodecBehavior mediaCodecBehaviorStretching;
		private int drawTopDenominator;
		private int forceServerToClientBandwidthEstimate;
		private DirtyRectsBehavior nonGlDirtyRects;
		private int nonGlDirtyRectsHorizontalResolution;
		private int nonGlDirtyRectsVerticalResolution;
		private DirtyRectsBehavior glH264DirtyRects;
		private int glH264DirtyRectsHorizontalResolution;
		private int glH264DirtyRectsVerticalResolution;
		private DirtyRectsBehavior glOverlayDirtyRects;
		private int glOverlayDirtyRectsHorizontalResolution;
		private int glOverlayDirtyRectsVerticalResolution;
		private int fullRepaintPeriodInMilliseconds;
		private HardwareAcceleration hardwareAcceleration;
		private boolean outlineDirtyRects;
		private int outlineDirtyRectsColorArgb;
		private int outlineDirtyRectsThickness;
		private boolean keepLvbCurrent;
		private StatsDisplay statsDisplayTw;
		private StatsDisplay statsDisplayOpenGl;
		private int statsDisplayUpdatePeriodMilliseconds;
		private int statsDisplayRatePeriodMilliseconds;
		private boolean showOnlyMostRecentFrame;
		private int sessionWidth;
		private int sessionHeight;
		private int maxTextureSize;
		private boolean panicOnNonFatalError;
		private boolean showCaptureButton;
		private boolean showPauseAndStepButtons;
		private boolean showRgbAndYuvButtons;
		private int h264MinimumCores;
		private UseFeature renderWithOpenGl;
		private boolean openGlContinuousRendering;
		private OpenGlDebugging openGlDebugging;
		private boolean openGlFinish;
		private int openGlClearColorArgb;
		private boolean lingerOnDisconnect;
		private boolean reducerEnabled;
		private UseFeature smallFrameSize;
		private UseFeature textTracking;
		private int statsDisplayTwPointerButtonClickCount;
		private int statsDisplayTwPointerButtonClickPeriodMilliseconds;
		private int crashTestClickCount;
		private int crashTestClickPeriodMilliseconds;
		private boolean statsDisplayAtLaunch;
		private boolean alwaysShowMousePointerButton;
		private boolean allowDeviceManagement;

		private int sslSdkProtocolNumber;
		private boolean multiDomain;
		private boolean seamlessDisplaySize;

		private boolean sslSdkDebug;

		private boolean nativeStack;
		private boolean useSystemPointers;
		private boolean useLegacyExpanderReducer;

		private boolean fileLogger;
		private boolean wipeToken;
		private int tokenLifeSpan;

		/**
		 * Sets the values every key falls back to when it is absent from the configuration or its
		 * value is not recognised. loadConfig creates a new Settings on each load, so a key
		 * removed from the file reverts to these values instead of keeping an earlier loaded one.
		 */
		public Settings()
		{
			traceFile = null;
			waitForDebugger = false;
			hideInSessionMenu = false;
			hideAndroidNotifyBar = false;
			hangeulKeyScanCode = 0;
			classesToLog = 0L;
			loggingLevel = 6;
			loggingLevelName = "Silent";
			// Copies the references, not the contents, so a default Settings shares these list
			// objects with every other Settings that uses the defaults.
			thinwireModes = ReceiverConfigFile.thinwireModes;
			h264ThinwireDecoders = ReceiverConfigFile.decoderTypes;
			h264ColorSpaceConverters = ReceiverConfigFile.colorSpaceConverters;
			dumpH264Nalus = null;
			dumpH264Yuv = null;
			dumpH264Bgra = null;
			dumpLvb = null;
			dumpTwBitmaps = null;
			dumpTwBitmapsCompressed = null;
			dumpCurrentSessionImage = null;
			dumpImagesAtSessionLaunch = false;
			tryAgainBehavior = TryAgainBehavior.Retry;
			renderTimeoutInitial = -1;
			renderTimeoutSubsequent = 0;
			renderTimeoutDrain = 0;
			doubleBufferTw = UseFeature.Try;
			twBitmaps = TwBitmapsBehavior.Show;
			twBitmapsOutlineColorArgb = 0xffff0000;
			twBitmapsOutlineWidth = 3;
			mediaCodecDecoderChoice = MediaCodecDecoderChoice.DefaultOnly;
			mediaCodecDecoderName = null;
			// Chained assignment: both MediaCodec behaviours start as ProbeOnce.
			mediaCodecBehaviorBuffering = mediaCodecBehaviorStretching = MediaCodecBehavior.ProbeOnce;
			drawTopDenominator = 1;
			forceServerToClientBandwidthEstimate = 0;
			// The non-GL and GL H264 dirty-rectangle modes both default to OrderedRects with a
			// resolution of 32 in each direction, while the overlay mode below defaults to
			// VerticalSpans with resolution 1.
			nonGlDirtyRects = DirtyRectsBehavior.OrderedRects;
			nonGlDirtyRectsHorizontalResolution = 32;
			nonGlDirtyRectsVerticalResolution = 32;
			glH264DirtyRects = DirtyRectsBehavior.OrderedRects;
			glH264DirtyRectsHorizontalResolution = 32;
			glH264DirtyRectsVerticalResolution = 32;
			glOverlayDirtyRects = DirtyRectsBehavior.VerticalSpans;
			glOverlayDirtyRectsHorizontalResolution = 1;
			glOverlayDirtyRectsVerticalResolution = 1;
			fullRepaintPeriodInMilliseconds = 1000;
			hardwareAcceleration = HardwareAcceleration.Default;
			outlineDirtyRects = false;
			outlineDirtyRectsColorArgb = 0xff00ff00;
			outlineDirtyRectsThickness = 3;
			keepLvbCurrent = true;
			statsDisplayTw = StatsDisplay.Temporary;
			statsDisplayOpenGl = StatsDisplay.Off;
			statsDisplayUpdatePeriodMilliseconds = 1000;
			statsDisplayRatePeriodMilliseconds = 1000;
			showOnlyMostRecentFrame = true;
			sessionWidth = 0;
			sessionHeight = 0;
			maxTextureSize = 0;
			panicOnNonFatalError = false;
			showCaptureButton = false;
			showPauseAndStepButtons = false;
			showRgbAndYuvButtons = false;
			h264MinimumCores = 2;
			renderWithOpenGl = UseFeature.Try;
			openGlContinuousRendering = false;
			openGlDebugging = OpenGlDebugging.Off;
			openGlFinish = false;
			openGlClearColorArgb = 0;
			lingerOnDisconnect = false;
			reducerEnabled = true;
			smallFrameSize = UseFeature.Try;
			textTracking = UseFeature.Try;
			statsDisplayTwPointerButtonClickCount = 4;
			statsDisplayTwPointerButtonClickPeriodMilliseconds = 2000;
			// A negative default is kept as is; the config key CrashTestClickCount can replace it
			// with any integer.
			crashTestClickCount = -1;
			crashTestClickPeriodMilliseconds = 2000;
			statsDisplayAtLaunch = false;
			alwaysShowMousePointerButton = false;
			allowDeviceManagement = false;
			sslSdkProtocolNumber = 0;
			multiDomain = false;
			seamlessDisplaySize = true;
			sslSdkDebug = false;
			nativeStack = false;
			useSystemPointers = false;
			useLegacyExpanderReducer = false;
			fileLogger = false;
			wipeToken = false;
		}

		public boolean getWaitForDebugger()
		{
			return waitForDebugger;
		}

		/**
		 * Returns the boxed field through auto-unboxing; it starts as false and loadConfig only
		 * stores values read from a successful lookup.
		 */
		public boolean getHideInSessionMenu()
		{
			return hideInSessionMenu;
		}

		/**
		 * Same unboxing as getHideInSessionMenu.
		 */
		public boolean getHideAndroidNotifyBar()
		{
			return hideAndroidNotifyBar;
		}

		public int getHangeulKeyScanCode()
		{
			return hangeulKeyScanCode;
		}

		public long getClassesToLog() {
			return classesToLog;
		}

		/**
		 * Holds 6 unless a LoggingLevel name was recognised, in which case it is a value from 2
		 * (verbose) to 8 (silent), rising as output gets quieter.
		 */
		public int getLoggingLevel()
		{
			return loggingLevel;
		}

		/**
		 * The name is set together with the number in loadConfig; when no recognised LoggingLevel
		 * is configured it keeps the constructor's value.
		 */
		public String getLoggingLevelName()
		{
			return loggingLevelName;
		}

		public boolean getFileLogger()
		{
			return fileLogger;
		}

		public boolean getWipeToken()
		{
			return wipeToken;
		}

		/**
		 * Returns the stored list itself. When no valid ThinwireMode names were configured, this
		 * is the shared static default list, so any change made through it reaches every Settings
		 * that uses the defaults.
		 */
		public List<TwMode> getThinwireModes()
		{
			return thinwireModes;
		}

		/**
		 * Same sharing rule as getThinwireModes; the list has at least one entry after loadConfig
		 * because the parser falls back to the defaults when nothing matched.
		 */
		public List<H264DecoderType> getH264ThinwireDecoders()
		{
			return h264ThinwireDecoders;
		}

		/**
		 * Same sharing and non-empty rule as the decoder list.
		 */
		public List<H264Csc> getH264ColorSpaceConverters()
		{
			return h264ColorSpaceConverters;
		}

		public String getDumpH264Nalus()
		{
			return dumpH264Nalus;
		}

		public String getDumpH264Yuv()
		{
			return dumpH264Yuv;
		}

		public String getDumpH264Bgra()
		{
			return dumpH264Bgra;
		}

		public String getDumpLvb()
		{
			return dumpLvb;
		}

		public String getDumpTwBitmaps()
		{
			return dumpTwBitmaps;
		}

		public String getDumpTwBitmapsCompressed()
		{
			return dumpTwBitmapsCompressed;
		}

		public String getDumpCurrentSessionImage()
		{
			return dumpCurrentSessionImage;
		}

		/**
		 * Returned boxed, unlike most boolean getters here.
		 */
		public Boolean getDumpImagesAtSessionLaunch()
		{
			return dumpImagesAtSessionLaunch;
		}

		public int getCrashTestClickPeriodMilliseconds()
		{
			return crashTestClickPeriodMilliseconds;
		}

		/**
		 * Negative by default; a configured CrashTestClickCount replaces it unchanged.
		 */
		public int getCrashTestClickCount()
		{
			return crashTestClickCount;
		}

		public boolean getSslSdkDebug()
		{
			return sslSdkDebug;
		}
		
		public int getSslSdkProtocolNumber()
		{
			return sslSdkProtocolNumber;
		}

		public boolean GetMultiDomain()
		{
			return multiDomain;
		}

		public boolean GetAllowDeviceManagement()
		{
			return allowDeviceManagement;
		}

		public boolean GetSeamlessDisplaySize()
		{
			return seamlessDisplaySize;
		}

		public boolean getNativeStack()
		{
			return nativeStack;
		}

		public boolean getUseSystemPointers()
		{
			return useSystemPointers;
		}

		public boolean getUseLegacyExpanderReducer()
		{
			return useLegacyExpanderReducer;
		}

		public UseFeature getDoubleBufferTw()
		{
			return doubleBufferTw;
		}

		public TwBitmapsBehavior getTwBitmaps()
		{
			return twBitmaps;
		}

		public int getTwBitmapsOutlineColorArgb()
		{
			return twBitmapsOutlineColorArgb;
		}

		public int getTwBitmapsOutlineWidth()
		{
			return twBitmapsOutlineWidth;
		}

		public MediaCodecDecoderChoice getMediaCodecDecoderChoice()
		{
			return mediaCodecDecoderChoice;
		}

		public String getMediaCodecDecoderName()
		{
			return mediaCodecDecoderName;
		}

		public MediaCodecBehavior getMediaCodecBehaviorBuffering()
		{
			return mediaCodecBehaviorBuffering;
		}

		public MediaCodecBehavior getMediaCodecBehaviorStretching()
		{
			return mediaCodecBehaviorStretching;
		}

		public int getForceServerToClientBandwidthEstimate()
		{
			return forceServerToClientBandwidthEstimate;
		}

		public DirtyRectsBehavior getNonGlDirtyRects()
		{
			return nonGlDirtyRects;
		}

		public int getNonGlDirtyRectsHorizontalResolution()
		{
			return nonGlDirtyRectsHorizontalResolution;
		}

		public int getNonGlDirtyRectsVerticalResolution()
		{
			return nonGlDirtyRectsVerticalResolution;
		}

		public DirtyRectsBehavior getGlH264DirtyRects()
		{
			return glH264DirtyRects;
		}

		public int getGlH264DirtyRectsHorizontalResolution()
		{
			return glH264DirtyRectsHorizontalResolution;
		}

		public int getGlH264DirtyRectsVerticalResolution()
		{
			return glH264DirtyRectsVerticalResolution;
		}

		public DirtyRectsBehavior getGlOverlayDirtyRects()
		{
			return glOverlayDirtyRects;
		}

		public int getGlOverlayDirtyRectsHorizontalResolution()
		{
			return glOverlayDirtyRectsHorizontalResolution;
		}

		public int getGlOverlayDirtyRectsVerticalResolution()
		{
			return glOverlayDirtyRectsVerticalResolution;
		}

		public int getFullRepaintPeriodInMilliseconds()
		{
			return fullRepaintPeriodInMilliseconds;
		}

		public HardwareAcceleration getHardwareAcceleration()
		{
			return hardwareAcceleration;
		}

		public boolean getOutlineDirtyRects()
		{
			return outlineDirtyRects;
		}

		public int getOutlineDirtyRectsColorArgb()
		{
			return outlineDirtyRectsColorArgb;
		}

		public int getOutlineDirtyRectsThickness()
		{
			return outlineDirtyRectsThickness;
		}

		public boolean getKeepLvbCurrent()
		{
			return keepLvbCurrent;
		}

		public StatsDisplay getStatsDisplayTw()
		{
			return statsDisplayTw;
		}

		public StatsDisplay getStatsDisplayOpenGl()
		{
			return statsDisplayOpenGl;
		}

		public int getStatsDisplayUpdatePeriodMilliseconds()
		{
			return statsDisplayUpdatePeriodMilliseconds;
		}

		public int getStatsDisplayRatePeriodMilliseconds()
		{
			return statsDisplayRatePeriodMilliseconds;
		}

		public boolean getShowOnlyMostRecentFrame()
		{
			return showOnlyMostRecentFrame;
		}

		/**
		 * Stays 0 unless SessionResolution parsed to two positive integers, so 0 here means no
		 * valid resolution was configured.
		 */
		public int getSessionWidth()
		{
			return sessionWidth;
		}

		/**
		 * Set together with the width; it is 0 exactly when the width is 0.
		 */
		public int getSessionHeight()
		{
			return sessionHeight;
		}

		/**
		 * Zero by default; loadConfig copies the MaxTextureSize integer without range checks.
		 */
		public int getMaxTextureSize()
		{
			return maxTextureSize;
		}

		public boolean getPanicOnNonFatalError()
		{
			return panicOnNonFatalError;
		}

		public boolean getShowCaptureButton()
		{
			return showCaptureButton;
		}

		public boolean getShowPauseAndStepButtons()
		{
			return showPauseAndStepButtons;
		}

		public boolean getShowRgbAndYuvButtons()
		{
			return showRgbAndYuvButtons;
		}

		/**
		 * Default 2; a configured H264MinimumCores is copied without bounds checking.
		 */
		public int getH264MinimumCores()
		{
			return h264MinimumCores;
		}

		public UseFeature getRenderWithOpenGl()
		{
			return renderWithOpenGl;
		}

		public boolean getOpenGlContinuousRendering()
		{
			return openGlContinuousRendering;
		}

		public OpenGlDebugging getOpenGlDebugging()
		{
			return openGlDebugging;
		}

		public boolean getOpenGlFinish()
		{
			return openGlFinish;
		}

		public int getOpenGlClearColorArgb()
		{
			return openGlClearColorArgb;
		}

		public boolean getLingerOnDisconnect()
		{
			return lingerOnDisconnect;
		}

		public boolean getReducerEnabled()
		{
			return reducerEnabled;
		}

		public UseFeature getSmallFrameSize()
		{
			return smallFrameSize;
		}

		public UseFeature getTextTracking()
		{
			return textTracking;
		}

		public int getStatsDisplayTwPointerButtonClickCount()
		{
			return statsDisplayTwPointerButtonClickCount;
		}

		public int getStatsDisplayTwPointerButtonClickPeriodMilliseconds()
		{
			return statsDisplayTwPointerButtonClickPeriodMilliseconds;
		}

		public boolean getStatsDisplayAtLaunch()
		{
			return statsDisplayAtLaunch;
		}
	}

	/**
	 * Chosen in loadConfig by comparing the TryAgainBehavior value with each constant's name,
	 * ignoring case. Renaming a constant therefore changes the text the configuration file must
	 * contain; the same holds for every enum below.
	 */
	public enum TryAgainBehavior
	{
		Retry,
		Return,
		AllowBuffer
	}

	/**
	 * Parsed from the comma-separated ThinwireMode key by parseThinwireModes. None can be named in
	 * the file but is not part of the default order.
	 */
	public enum TwMode
	{
		None,
		Conventional,
		H264,
		H264PlusLosslessOverlays
	}

	/**
	 * Selected by the TwBitmaps key; the default is Show.
	 */
	public enum TwBitmapsBehavior
	{
		Show,
		Drop,
		Outline,
		Test
	}

	/**
	 * Selected by the MediaCodecDecoderChoice key; MediaCodecDecoderName is read separately,
	 * whatever the choice.
	 */
	public enum MediaCodecDecoderChoice
	{
		DefaultOnly,
		Any,
		ByName
	}

	/**
	 * Used by two keys, MediaCodecBehaviorBuffering and MediaCodecBehaviorStretching, each matched
	 * on its own.
	 */
	public enum MediaCodecBehavior
	{
		True,
		False,
		ProbeOnce,
		ProbeAlways
	}

	/**
	 * Used by three keys: NonGlDirtyRects, GlH264DirtyRects and GlOverlayDirtyRects. Each has its
	 * own horizontal and vertical resolution integers.
	 */
	public enum DirtyRectsBehavior
	{
		None,
		Ignore,
		Grid,
		OrderedRects,
		Bounding,
		VerticalSpans
	}

	/**
	 * Selected by the HardwareAcceleration key; the default is Default.
	 */
	public enum HardwareAcceleration
	{
		On,
		Off,
		Default,
		Version
	}

	/**
	 * Shared by DoubleBufferTw, RenderWithOpenGL, SmallFrameSize and TextTracking; all four
	 * default to Try.
	 */
	public enum UseFeature
	{
		Always,
		Never,
		Try, 
	}

	/**
	 * Selected by the OpenGlDebugging key; the default is Off.
	 */
	public enum OpenGlDebugging
	{
		Off,
		OnNoTracing,
		OnPartialTracing,
		OnFullTracing
	}

	/**
	 * Shared by StatsDisplayTw (default Temporary) and StatsDisplayOpenGl (default Off).
	 */
	public enum StatsDisplay
	{
		Off,
		Temporary,
		Permanent
	}

	/**
	 * Static, so shared by all instances of this class and by every Settings. The Settings
	 * constructor and the parse fallbacks hand out these very objects.
	 */
	private static List<H264DecoderType> decoderTypes = new LinkedList<H264DecoderType>();
	private static List<H264Csc> colorSpaceConverters = new LinkedList<H264Csc>();
	private static List<TwMode> thinwireModes = new LinkedList<TwMode>();

	/**
	 * The super constructor runs first. This constructor then appends the default entries to the
	 * static lists in the order written and only then creates the initial Settings, so that
	 * snapshot points at lists that already hold entries.
	 */
	public ReceiverConfigFile(Context ctx, String fileName, boolean useIncomingNewlineSetting)
	{
		super(ctx, fileName, useIncomingNewlineSetting);

		// Default lists, used when the configuration names none
		decoderTypes.add(H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE);
		decoderTypes.add(H264ToArgbDecoder.H264DecoderType.CORE_AVC);

		colorSpaceConverters.add(H264ToArgbDecoder.H264Csc.CORE_AVC);

		thinwireModes.add(TwMode.H264PlusLosslessOverlays);
		thinwireModes.add(TwMode.H264);
		thinwireModes.add(TwMode.Conventional);

		// Gives getSettings and describe a defaults-only snapshot before any configuration has
		// been loaded.
		settings = new ReceiverConfigFile.Settings();
	}

	/**
	 * Turns a comma list into an ordered list of distinct decoder types. Each entry is trimmed and
	 * matched, ignoring case, against each constant's toString(); unmatched entries are skipped,
	 * and the first occurrence of a repeated name keeps its place. If nothing matched, the shared
	 * static default list is returned instead of an empty one.
	 */
	private static List<H264DecoderType> parseDecoderTypes(String listAsString)
	{
		// String.split drops trailing empty strings, so an input of only commas yields an empty
		// array, matches nothing and ends in the default list; an empty input yields one empty
		// entry with the same result.
		String[] strings = listAsString.split(",");
		if (strings == null)
		{
			return decoderTypes;
		}
		else
		{
			List<H264DecoderType> list = new LinkedList<H264DecoderType>();
			for (String s : strings)
			{
				// Trimming lets entries be written with spaces after the commas.
				s = s.trim();
				H264DecoderType decoderType = null;
				for (H264DecoderType dt : H264DecoderType.values())
				{
					if (s.equalsIgnoreCase(dt.toString()))
					{
						decoderType = dt;
						break;
					}
				}
				if (decoderType != null)
				{
					// Repeated names are kept only once, at the position of their first
					// appearance.
					if (!list.contains(decoderType))
					{
						list.add(decoderType);
					}
				}
			}
			// A list with no recognised entry is never returned; the caller always gets at least
			// the defaults.
			if (list.size() > 0)
			{
				return list;
			}
			else
			{
				return decoderTypes;
			}
		}
	}

	/**
	 * Same algorithm as parseDecoderTypes, applied to H264Csc constants, with colorSpaceConverters
	 * as the fallback when nothing matches.
	 */
	private static List<H264Csc> parseColorSpaceConverters(String listAsString)
	{
		String[] strings = listAsString.split(",");
		if (strings == null)
		{
			return colorSpaceConverters;
		}
		else
		{
			List<H264Csc> list = new LinkedList<H264Csc>();
			for (String s : strings)
			{
				s = s.trim();
				H264Csc colorSpaceConverter = null;
				for (H264Csc csc : H264Csc.values())
				{
					if (s.equalsIgnoreCase(csc.toString()))
					{
						colorSpaceConverter = csc;
						break;
					}
				}
				if (colorSpaceConverter != null)
				{
					if (!list.contains(colorSpaceConverter))
					{
						list.add(colorSpaceConverter);
					}
				}
			}
			if (list.size() > 0)
			{
				return list;
			}
			else
			{
				return colorSpaceConverters;
			}
		}
	}

	/**
	 * Same algorithm again, for TwMode. For example, "h264, Conventional, H264, Foo" becomes
	 * [H264, Conventional]: case is ignored, the second H264 is dropped as a repeat, and Foo is
	 * skipped. An input of "Foo" alone returns the default list.
	 */
	private static List<TwMode> parseThinwireModes(String listAsString)
	{
		String[] strings = listAsString.split(",");
		if (strings == null)
		{
			return thinwireModes;
		}
		else
		{
			List<TwMode> list = new LinkedList<TwMode>();
			for (String s : strings)
			{
				s = s.trim();
				TwMode twMode = null;
				for (TwMode tm : TwMode.values())
				{
					if (s.equalsIgnoreCase(tm.toString()))
					{
						twMode = tm;
						break;
					}
				}
				if (twMode != null)
				{
					if (!list.contains(twMode))
					{
						list.add(twMode);
					}
				}
			}
			if (list.size() > 0)
			{
				return list;
			}
			else
			{
				return thinwireModes;
			}
		}
	}

	/**
	 * Reads a WIDTHxHEIGHT string into the two holders and returns true only when both parts are
	 * positive integers. For example, " 1280 X 720 " gives width 1280 and height 720. Inputs such
	 * as "1280x720x2", "0x720" or "abc x 720" return false.
	 */
	private boolean parseSessionResolution(String str, ValueHolder<Integer> widthValueHolder, ValueHolder<Integer> heightValueHolder)
	{
		// Both holders are reset to 0 first, so after any false result a non-null holder reads 0
		// rather than a value from an earlier call.
		if (widthValueHolder != null)
		{
			widthValueHolder.setValue(0);
		}
		if (heightValueHolder != null)
		{
			heightValueHolder.setValue(0);
		}
		// A null string or a null holder makes the call return false without parsing.
		if (str != null && widthValueHolder != null && heightValueHolder != null)
		{
			// Upper-case X is turned into x so that a single split character covers both
			// spellings.
			str = str.trim().replace('X', 'x').trim();
			final String[] split = str.split("x");
			// Exactly one separator is required; "1280" or "1x2x3" give a different part count and
			// are rejected.
			if (split.length != 2)
			{
				return false;
			}
			try
			{
				// Whitespace around the separator is removed here; parse failures are caught below
				// and turned into false.
				final int width = Integer.parseInt(split[0].trim());
				final int height = Integer.parseInt(split[1].trim());
				// Zero and negative sizes are rejected, so the holders receive only positive
				// values.
				if (width <= 0 || height <= 0)
				{
					return false;
				}
				widthValueHolder.setValue(width);
				heightValueHolder.setValue(height);
				return true;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds a complete new Settings from the configuration and publishes it at the end. Each key
	 * is tried in turn, and only a successful lookup changes the matching field, so missing keys
	 * keep the constructor defaults. The three holders below are reused across keys, and their
	 * values are read only right after a lookup returned true.
	 */
	@Override
	protected void loadConfig()
	{
		ReceiverConfigFile.Settings s = new ReceiverConfigFile.Settings();
		ValueHolder<String> stringValueHolder = new ValueHolder<String>();
		ValueHolder<Boolean> booleanValueHolder = new ValueHolder<Boolean>();
		ValueHolder<Long> longValueHolder = new ValueHolder<Long>();

		// String values such as this path are copied as read, null included, so a present key can
		// also leave the field null.
		if (getString("TraceFile", stringValueHolder))
		{
			s.traceFile = stringValueHolder.getValue();
		}

		if (getBoolean("WaitForDebugger", booleanValueHolder))
		{
			s.waitForDebugger = booleanValueHolder.getValue();
		}

		if (getBoolean("HideInSessionMenu", booleanValueHolder))
		{
			s.hideInSessionMenu = booleanValueHolder.getValue();
		}

		if (getBoolean("HideAndroidNotifyBar", booleanValueHolder))
		{
			s.hideAndroidNotifyBar = booleanValueHolder.getValue();
		}

		// Read as a long; describe prints it as 16 hex digits.
		if (getLong("ClassesToLog", longValueHolder))
		{
			s.classesToLog = longValueHolder.getValue();
		}

		// Maps a level name, ignoring case, to a number and a lower-case name. An unknown name
		// leaves both fields at their defaults; for example, "Warn" gives 5 and "warn", while
		// "loud" changes nothing.
		if (getString("LoggingLevel", stringValueHolder) && (stringValueHolder.getValue() != null))
		{
			if (stringValueHolder.getValue().equalsIgnoreCase("silent"))
			{
				s.loggingLevel = 8;
				s.loggingLevelName = "silent";
			}
			else if (stringValueHolder.getValue().equalsIgnoreCase("assert"))
			{
				s.loggingLevel = 7;
				s.loggingLevelName = "assert";
			}
			else if (stringValueHolder.getValue().equalsIgnoreCase("error"))
			{
				s.loggingLevel = 6;
				s.loggingLevelName = "error";
			}
			else if (stringValueHolder.getValue().equalsIgnoreCase("warn"))
			{
				s.loggingLevel = 5;
				s.loggingLevelName = "warn";
			}
			else if (stringValueHolder.getValue().equalsIgnoreCase("info"))
			{
				s.loggingLevel = 4;
				s.loggingLevelName = "info";
			}
			else if (stringValueHolder.getValue().equalsIgnoreCase("debug"))
			{
				s.loggingLevel = 3;
				s.loggingLevelName = "debug";
			}
			else if (stringValueHolder.getValue().equalsIgnoreCase("verbose"))
			{
				s.loggingLevel = 2;
				s.loggingLevelName = "verbose";
			}
		}

		// Only a non-null value is parsed; the parser never returns an empty list, so the field
		// always ends with at least the defaults.
		if (getString("ThinwireMode", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			s.thinwireModes = parseThinwireModes(stringValueHolder.getValue());	
		}

		if (getString("H264ThinwireDecoders", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			s.h264ThinwireDecoders = parseDecoderTypes(stringValueHolder.getValue());
		}

		if (getString("H264ThinwireColorSpaceConverters", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			s.h264ColorSpaceConverters = parseColorSpaceConverters(stringValueHolder.getValue());
		}

		// The dump keys below are copied as plain strings; no check is made here on their content.
		if (getString("DumpH264Nalus", stringValueHolder))
		{
			s.dumpH264Nalus = stringValueHolder.getValue();
		}

		if (getString("DumpH264Yuv", stringValueHolder))
		{
			s.dumpH264Yuv = stringValueHolder.getValue();
		}

		if (getString("DumpH264Bgra", stringValueHolder))
		{
			s.dumpH264Bgra = stringValueHolder.getValue();
		}

		if (getString("DumpLvb", stringValueHolder))
		{
			s.dumpLvb = stringValueHolder.getValue();
		}

		if (getString("DumpTwBitmaps", stringValueHolder))
		{
			s.dumpTwBitmaps = stringValueHolder.getValue();
		}

		if (getString("DumpTwBitmapsCompressed", stringValueHolder))
		{
			s.dumpTwBitmapsCompressed = stringValueHolder.getValue();
		}

		if (getString("DumpCurrentSessionImage", stringValueHolder))
		{
			s.dumpCurrentSessionImage = stringValueHolder.getValue();
		}

		if (getBoolean("DumpImagesAtSessionLaunch", booleanValueHolder))
		{
			s.dumpImagesAtSessionLaunch = booleanValueHolder.getValue();
		}

		// The first constant whose name equals the value, ignoring case, is used; for example,
		// "allowbuffer" selects AllowBuffer. If none matches, the default Retry stays. Every enum
		// key below follows the same pattern.
		if (getString("TryAgainBehavior", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (TryAgainBehavior tab : TryAgainBehavior.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(tab.toString()))
				{
					s.tryAgainBehavior = tab;
					break;
				}
			}
		}

		// A single integer holder, reused for every integer and colour key from here to the end.
		final ValueHolder<Integer> integerValueHolder = new ValueHolder<Integer>();
		if (getInteger("RenderTimeoutInitial", integerValueHolder))
		{
			s.renderTimeoutInitial = integerValueHolder.getValue();
		}

		if (getInteger("RenderTimeoutSubsequent", integerValueHolder))
		{
			s.renderTimeoutSubsequent = integerValueHolder.getValue();
		}

		if (getInteger("RenderTimeoutDrain", integerValueHolder))
		{
			s.renderTimeoutDrain = integerValueHolder.getValue();
		}

		// An unrecognised DoubleBufferTw value leaves the default Try.
		if (getString("DoubleBufferTw", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (UseFeature uf : UseFeature.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(uf.toString()))
				{
					s.doubleBufferTw = uf;
					break;
				}
			}
		}

		if (getString("TwBitmaps", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (TwBitmapsBehavior bs : TwBitmapsBehavior.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(bs.toString()))
				{
					s.twBitmaps = bs;
					break;
				}
			}
		}

		// Colours go through getArgbColor rather than getInteger; describe later prints the result
		// as 8 hex digits.
		if (getArgbColor("TwBitmapsOutlineColorArgb", integerValueHolder))
		{
			s.twBitmapsOutlineColorArgb = integerValueHolder.getValue();
		}

		if (getInteger("TwBitmapsOutlineWidth", integerValueHolder))
		{
			s.twBitmapsOutlineWidth = integerValueHolder.getValue();
		}

		if (getInteger("HangeulKeyScanCode", integerValueHolder))
		{
			s.hangeulKeyScanCode = integerValueHolder.getValue();
		}

		if (getString("MediaCodecDecoderChoice", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (MediaCodecDecoderChoice mdc : MediaCodecDecoderChoice.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(mdc.toString()))
				{
					s.mediaCodecDecoderChoice = mdc;
					break;
				}
			}
		}

		// Read regardless of MediaCodecDecoderChoice; the field stays null when the key is absent.
		if (getString("MediaCodecDecoderName", stringValueHolder))
		{
			s.mediaCodecDecoderName = stringValueHolder.getValue();
		}

		// Buffering and stretching are looked up under separate keys, so setting one leaves the
		// other at ProbeOnce.
		if (getString("MediaCodecBehaviorBuffering", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (MediaCodecBehavior squb : MediaCodecBehavior.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(squb.toString()))
				{
					s.mediaCodecBehaviorBuffering = squb;
					break;
				}
			}
		}

		if (getString("MediaCodecBehaviorStretching", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (MediaCodecBehavior squb : MediaCodecBehavior.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(squb.toString()))
				{
					s.mediaCodecBehaviorStretching = squb;
					break;
				}
			}
		}

		if (getInteger("DrawTopDenominator", integerValueHolder))
		{
			s.drawTopDenominator = integerValueHolder.getValue();
		}

		if (getInteger("ForceServerToClientBandwidthEstimate", integerValueHolder))
		{
			s.forceServerToClientBandwidthEstimate = integerValueHolder.getValue();
		}

		// Each dirty-rectangle mode is matched here and in the next two blocks, and its two
		// resolution integers are read right after it.
		if (getString("NonGlDirtyRects", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (DirtyRectsBehavior ndr : DirtyRectsBehavior.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(ndr.toString()))
				{
					s.nonGlDirtyRects = ndr;
					break;
				}
			}
		}

		if (getInteger("NonGlDirtyRectsHorizontalResolution", integerValueHolder))
		{
			s.nonGlDirtyRectsHorizontalResolution = integerValueHolder.getValue();
		}

		if (getInteger("NonGlDirtyRectsVerticalResolution", integerValueHolder))
		{
			s.nonGlDirtyRectsVerticalResolution = integerValueHolder.getValue();
		}

		if (getString("GlH264DirtyRects", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (DirtyRectsBehavior gdr : DirtyRectsBehavior.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(gdr.toString()))
				{
					s.glH264DirtyRects = gdr;
					break;
				}
			}
		}

		if (getInteger("GlH264DirtyRectsHorizontalResolution", integerValueHolder))
		{
			s.glH264DirtyRectsHorizontalResolution = integerValueHolder.getValue();
		}

		if (getInteger("GlH264DirtyRectsVerticalResolution", integerValueHolder))
		{
			s.glH264DirtyRectsVerticalResolution = integerValueHolder.getValue();
		}

		if (getString("GlOverlayDirtyRects", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (DirtyRectsBehavior ndr : DirtyRectsBehavior.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(ndr.toString()))
				{
					s.glOverlayDirtyRects = ndr;
					break;
				}
			}
		}

		if (getInteger("GlOverlayDirtyRectsHorizontalResolution", integerValueHolder))
		{
			// The explicit intValue() does the same as the automatic unboxing used in the
			// neighbouring blocks.
			s.glOverlayDirtyRectsHorizontalResolution = integerValueHolder.getValue().intValue();
		}

		if (getInteger("GlOverlayDirtyRectsVerticalResolution", integerValueHolder))
		{
			s.glOverlayDirtyRectsVerticalResolution = integerValueHolder.getValue().intValue();
		}

		if (getInteger("FullRepaintPeriodInMilliseconds", integerValueHolder))
		{
			s.fullRepaintPeriodInMilliseconds = integerValueHolder.getValue();
		}

		if (getString("HardwareAcceleration", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (HardwareAcceleration ha : HardwareAcceleration.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(ha.toString()))
				{
					s.hardwareAcceleration = ha;
					break;
				}
			}
		}

		if (getBoolean("OutlineDirtyRects", booleanValueHolder))
		{
			s.outlineDirtyRects = booleanValueHolder.getValue();
		}

		if (getArgbColor("OutlineDirtyRectsColorArgb", integerValueHolder))
		{
			s.outlineDirtyRectsColorArgb = integerValueHolder.getValue();
		}

		if (getInteger("OutlineDirtyRectsThickness", integerValueHolder))
		{
			s.outlineDirtyRectsThickness = integerValueHolder.getValue();
		}

		if (getBoolean("KeepLvbCurrent", booleanValueHolder))
		{
			// Same as auto-unboxing; the explicit call changes nothing.
			s.keepLvbCurrent = booleanValueHolder.getValue().booleanValue();
		}

		// The two statistics displays are matched under separate keys against the same
		// StatsDisplay constants.
		if (getString("StatsDisplayTw", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (StatsDisplay sd : StatsDisplay.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(sd.toString()))
				{
					s.statsDisplayTw = sd;
					break;
				}
			}
		}

		if (getString("StatsDisplayOpenGl", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (StatsDisplay od : StatsDisplay.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(od.toString()))
				{
					s.statsDisplayOpenGl = od;
					break;
				}
			}
		}

		if (getInteger("StatsDisplayUpdatePeriodMilliseconds", integerValueHolder))
		{
			s.statsDisplayUpdatePeriodMilliseconds = integerValueHolder.getValue();
		}

		if (getInteger("StatsDisplayRatePeriodMilliseconds", integerValueHolder))
		{
			s.statsDisplayRatePeriodMilliseconds = integerValueHolder.getValue();
		}

		if (getBoolean("ShowOnlyMostRecentFrame", booleanValueHolder))
		{
			s.showOnlyMostRecentFrame = booleanValueHolder.getValue();
		}

		// The two dimensions are stored only when both parse to positive integers; otherwise the
		// default 0 by 0 remains.
		if (getString("SessionResolution", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			ValueHolder<Integer> widthValueHolder = new ValueHolder<Integer>();
			ValueHolder<Integer> heightValueHolder = new ValueHolder<Integer>();
			// Separate holders are used here because parseSessionResolution resets both to 0
			// before parsing, and neither is copied out unless it succeeds.
			if (parseSessionResolution(stringValueHolder.getValue(), widthValueHolder, heightValueHolder))
			{
				s.sessionWidth = widthValueHolder.getValue();
				s.sessionHeight = heightValueHolder.getValue();
			}
		}

		if (getInteger("MaxTextureSize", integerValueHolder))
		{
			s.maxTextureSize = integerValueHolder.getValue();
		}

		if (getBoolean("PanicOnNonFatalError", booleanValueHolder))
		{
			s.panicOnNonFatalError = booleanValueHolder.getValue();
		}

		if (getBoolean("ShowCaptureButton", booleanValueHolder))
		{
			s.showCaptureButton = booleanValueHolder.getValue();
		}

		if (getBoolean("ShowPauseAndStepButtons", booleanValueHolder))
		{
			s.showPauseAndStepButtons = booleanValueHolder.getValue();
		}

		if (getBoolean("ShowRgbAndYuvButtons", booleanValueHolder))
		{
			s.showRgbAndYuvButtons = booleanValueHolder.getValue();
		}

		if (getInteger("H264MinimumCores", integerValueHolder))
		{
			s.h264MinimumCores = integerValueHolder.getValue();
		}

		// This key is spelled with capital GL, as is OpenGLContinuousRendering below, while
		// OpenGlDebugging and OpenGlFinish use Gl; the describe labels follow the same spellings.
		if (getString("RenderWithOpenGL", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (UseFeature uf : UseFeature.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(uf.toString()))
				{
					s.renderWithOpenGl = uf;
					break;
				}
			}
		}

		if (getBoolean("OpenGLContinuousRendering", booleanValueHolder))
		{
			s.openGlContinuousRendering = booleanValueHolder.getValue();
		}

		// An unrecognised value keeps Off.
		if (getString("OpenGlDebugging", stringValueHolder) && stringValueHolder.getValue() != null)
		{
			for (OpenGlDebugging od : OpenGlDebugging.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(od.toString()))
				{
					s.openGlDebugging = od;
					break;
				}
			}
		}

		if (getBoolean("OpenGlFinish", booleanValueHolder))
		{
			s.openGlFinish = booleanValueHolder.getValue();
		}

		if (getArgbColor("OpenGlClearColorArgb", integerValueHolder))
		{
			s.openGlClearColorArgb = integerValueHolder.getValue();
		}

		if (getBoolean("LingerOnDisconnect", booleanValueHolder))
		{
			s.lingerOnDisconnect = booleanValueHolder.getValue();
		}

		if (getBoolean("ReducerEnabled", booleanValueHolder))
		{
			s.reducerEnabled = booleanValueHolder.getValue();
		}

		// SmallFrameSize and TextTracking both match against UseFeature and keep Try when the
		// value is not recognised.
		if (getString("SmallFrameSize", stringValueHolder) && stringValueHolder.getValue() != null )
		{
			for (UseFeature vuf : UseFeature.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(vuf.toString()))
				{
					s.smallFrameSize = vuf;
					break;
				}
			}
		}

		if (getString("TextTracking", stringValueHolder) && stringValueHolder.getValue() != null )
		{
			for (UseFeature vuf : UseFeature.values())
			{
				if (stringValueHolder.getValue().equalsIgnoreCase(vuf.toString()))
				{
					s.textTracking = vuf;
					break;
				}
			}
		}

		if (getBoolean("AlwaysShowMousePointerButton", booleanValueHolder))
		{
			s.alwaysShowMousePointerButton = booleanValueHolder.getValue();
		}

		// From here on, several integer keys are read through getIntegerSetting instead of
		// getInteger; the result is used the same way, copied only when the call returns true.
		if (getIntegerSetting("StatsDisplayTwPointerButtonClickCount", integerValueHolder))
		{
			s.statsDisplayTwPointerButtonClickCount = integerValueHolder.getValue();
		}

		if (getIntegerSetting("StatsDisplayTwPointerButtonClickPeriodMilliseconds", integerValueHolder))
		{
			s.statsDisplayTwPointerButtonClickPeriodMilliseconds = integerValueHolder.getValue();
		}

		if (getIntegerSetting("CrashTestClickCount", integerValueHolder))
		{
			s.crashTestClickCount = integerValueHolder.getValue();
		}

		if (getIntegerSetting("CrashTestClickPeriodMilliseconds", integerValueHolder))
		{
			s.crashTestClickPeriodMilliseconds = integerValueHolder.getValue();
		}

		if (getBoolean("StatsDisplayAtLaunch", booleanValueHolder))
		{
			s.statsDisplayAtLaunch = booleanValueHolder.getValue();
		}

		if (getBoolean("AllowDeviceManagement", booleanValueHolder))
		{
			s.allowDeviceManagement = booleanValueHolder.getValue();
		}

		// Copied as read; no range check is made here.
		if (getIntegerSetting("SslSdkProtocolNumber", integerValueHolder))
		{
			s.sslSdkProtocolNumber = integerValueHolder.getValue();
		}

		if (getBoolean("MultiDomain", booleanValueHolder))
		{
			s.multiDomain = booleanValueHolder.getValue();
		}

		if (getBoolean("SeamlessDisplaySize", booleanValueHolder))
		{
			s.seamlessDisplaySize = booleanValueHolder.getValue();
		}

		if (getBoolean("SslSdkDebug", booleanValueHolder))
		{
			s.sslSdkDebug = booleanValueHolder.getValue();
		}

		if (getBoolean("NativeStack", booleanValueHolder))
		{
			s.nativeStack = booleanValueHolder.getValue();
		}

		if (getBoolean("UseSystemPointers", booleanValueHolder))
		{
			s.useSystemPointers = booleanValueHolder.getValue();
		}

		if (getBoolean("UseLegacyExpanderReducer", booleanValueHolder))
		{
			s.useLegacyExpanderReducer = booleanValueHolder.getValue();
		}

		if (getBoolean("FileLogger", booleanValueHolder))
		{
			s.fileLogger = booleanValueHolder.getValue();
		}
		
		if (getBoolean("WipeToken", booleanValueHolder))
		{
			s.wipeToken = booleanValueHolder.getValue();
		}
		
		// The result is stored in a field that has no getter in Settings and is not printed by
		// describe.
		if (getIntegerSetting("TokenLifeSpan", integerValueHolder))
		{
			s.tokenLifeSpan = integerValueHolder.getValue();
		}

		// The single publishing write. Until this line, getSettings keeps returning the previous
		// snapshot.
		settings = s;
	}

	/**
	 * Returns whatever snapshot was published last, either the constructor's defaults-only object
	 * or the latest loadConfig result. Callers that need several values should keep the returned
	 * object, since a reload replaces it.
	 */
	public ReceiverConfigFile.Settings getSettings()
	{
		return settings;
	}
	
	/**
	 * Builds a human-readable dump, one "Key: value" per line with no trailing newline. Most
	 * labels match the configuration keys that loadConfig reads. Enum values print through their
	 * toString(), and null strings print as "null".
	 */
	public String describe()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("TraceFile: " + settings.traceFile);
		sb.append("\nWaitForDebugger: " + settings.waitForDebugger);
		sb.append("\nHideInSessionMenu: " + settings.hideInSessionMenu);
		sb.append("\nHideAndroidNotifyBar: " + settings.hideAndroidNotifyBar);
		sb.append("\nHangeulKeyScanCode: " + settings.hangeulKeyScanCode);
		// Zero-padded to 16 hex digits after the literal prefix; for example, the default 0 prints
		// as 0x0000000000000000.
		sb.append("\nClassesToLog: 0x" + String.format("%016x", settings.classesToLog));
		sb.append("\nLoggingLevel: " + settings.loggingLevel);
		sb.append("\nThinwireMode: ");
		// A null or empty list prints " (empty)" right after the label's own space; otherwise
		// entries are joined with ", " in list order, e.g. "H264PlusLosslessOverlays, H264,
		// Conventional".
		if (settings.thinwireModes == null || settings.thinwireModes.size() < 1)
		{
			sb.append(" (empty)");
		}
		else
		{
			for (int i = 0; i < settings.thinwireModes.size(); i++)
			{
				if (i > 0)
				{
					sb.append(", ");
				}
				sb.append(settings.thinwireModes.get(i));
			}
		}
		sb.append("\nH264ThinwireDecoders: ");
		if (settings.h264ThinwireDecoders == null || settings.h264ThinwireDecoders.size() < 1)
		{
			sb.append(" (empty)");
		}
		else
		{
			for (int i = 0; i < settings.h264ThinwireDecoders.size(); i++)
			{
				if (i > 0)
				{
					sb.append(", ");
				}
				sb.append(settings.h264ThinwireDecoders.get(i));
			}
		}
		sb.append("\nH264ThinwireColorSpaceConverters: ");
		if (settings.h264ColorSpaceConverters == null || settings.h264ColorSpaceConverters.size() < 1)
		{
			sb.append(" (empty)");
		}
		else
		{
			for (int i = 0; i < settings.h264ColorSpaceConverters.size(); i++)
			{
				if (i > 0)
				{
					sb.append(", ");
				}
				sb.append(settings.h264ColorSpaceConverters.get(i));
			}
		}
		sb.append("\nDumpH264Nalus: " + settings.dumpH264Nalus);
		sb.append("\nDumpH264Yuv: " + settings.dumpH264Yuv);
		sb.append("\nDumpH264Bgra: " + settings.dumpH264Bgra);
		sb.append("\nDumpLvb: " + settings.dumpLvb);
		sb.append("\nDumpTwBitmaps: " + settings.dumpTwBitmaps);
		sb.append("\nDumpTwBitmapsCompressed: " + settings.dumpTwBitmapsCompressed);
		sb.append("\nDumpCurrentSessionImage: " + settings.dumpCurrentSessionImage);
		sb.append("\nDumpImagesAtSessionLaunch: " + settings.dumpImagesAtSessionLaunch);
		sb.append("\nTryAgainBehavior: " + settings.tryAgainBehavior);
		sb.append("\nRenderTimeoutInitial: " + settings.renderTimeoutInitial);
		sb.append("\nRenderTimeoutSubsequent: " + settings.renderTimeoutSubsequent);
		sb.append("\nRenderTimeoutDrain: " + settings.renderTimeoutDrain);
		sb.append("\nDoubleBufferTw: " + settings.doubleBufferTw);
		sb.append("\nTwBitmaps: " + settings.twBitmaps);
		// Colours print as 8 hex digits, so negative ARGB ints appear as their unsigned bit
		// pattern; for example, the default outline colour prints as 0xffff0000.
		sb.append("\nTwBitmapsOutlineColorArgb: 0x" + String.format("%08x", settings.twBitmapsOutlineColorArgb));
		sb.append("\nTwBitmapsOutlineWidth: " + settings.twBitmapsOutlineWidth);
		sb.append("\nMediaCodecDecoderChoice: " + settings.mediaCodecDecoderChoice);
		sb.append("\nMediaCodecDecoderName: " + settings.mediaCodecDecoderName);
		sb.append("\nMediaCodecBehaviorBuffering: " + settings.mediaCodecBehaviorBuffering);
		sb.append("\nMediaCodecBehaviorStretching: " + settings.mediaCodecBehaviorStretching);
		sb.append("\nDrawTopDenominator: " + settings.drawTopDenominator);
		sb.append("\nForceServerToClientBandwidthEstimate: " + settings.forceServerToClientBandwidthEstimate);
		sb.append("\nNonGlDirtyRects: " + settings.nonGlDirtyRects);
		sb.append("\nNonGlDirtyRectsHorizontalResolution: " + settings.nonGlDirtyRectsHorizontalResolution);
		sb.append("\nNonGlDirtyRectsVerticalResolution: " + settings.nonGlDirtyRectsVerticalResolution);
		sb.append("\nGlH264DirtyRects: " + settings.glH264DirtyRects);
		sb.append("\nGlH264DirtyRectsHorizontalResolution: " + settings.glH264DirtyRectsHorizontalResolution);
		sb.append("\nGlH264DirtyRectsVerticalResolution: " + settings.glH264DirtyRectsVerticalResolution);
		sb.append("\nGlOverlayDirtyRects: " + settings.glOverlayDirtyRects);
		sb.append("\nGlOverlayDirtyRectsHorizontalResolution: " + settings.glOverlayDirtyRectsHorizontalResolution);
		sb.append("\nGlOverlayDirtyRectsVerticalResolution: " + settings.glOverlayDirtyRectsVerticalResolution);
		sb.append("\nFullRepaintPeriodInMilliseconds: " + settings.fullRepaintPeriodInMilliseconds);
		sb.append("\nHardwareAcceleration: " + settings.hardwareAcceleration);
		sb.append("\nOutlineDirtyRects: " + settings.outlineDirtyRects);
		sb.append("\nOutlineDirtyRectsColorArgb: 0x" + String.format("%08x", settings.outlineDirtyRectsColorArgb));
		sb.append("\nOutlineDirtyRectsThickness: " + settings.outlineDirtyRectsThickness);
		sb.append("\nKeepLvbCurrent: " + settings.keepLvbCurrent);
		sb.append("\nStatsDisplayTw: " + settings.statsDisplayTw);
		sb.append("\nStatsDisplayOpenGl: " + settings.statsDisplayOpenGl);
		sb.append("\nStatsDisplayUpdatePeriodMilliseconds: " + settings.statsDisplayUpdatePeriodMilliseconds);
		sb.append("\nStatsDisplayRatePeriodMilliseconds: " + settings.statsDisplayRatePeriodMilliseconds);
		sb.append("\nShowOnlyMostRecentFrame: " + settings.showOnlyMostRecentFrame);
		// Printed as width and height separated by a comma, e.g. "0,0" when no valid
		// SessionResolution was configured, not in the WIDTHxHEIGHT form the key is read in.
		sb.append("\nSessionResolution: " + settings.sessionWidth + "," + settings.sessionHeight);
		sb.append("\nMaxTextureSize: " + settings.maxTextureSize);
		sb.append("\nPanicOnNonFatalError: " + settings.panicOnNonFatalError);
		sb.append("\nShowCaptureButton: " + settings.showCaptureButton);
		sb.append("\nShowPauseAndStepButtons: " + settings.showPauseAndStepButtons);
		sb.append("\nShowRgbAndYuvButtons: " + settings.showRgbAndYuvButtons);
		sb.append("\nH264MinimumCores: " + settings.h264MinimumCores);
		sb.append("\nRenderWithOpenGL: " + settings.renderWithOpenGl);
		sb.append("\nOpenGLContinuousRendering: " + settings.openGlContinuousRendering);
		sb.append("\nOpenGlDebugging: " + settings.openGlDebugging);
		sb.append("\nOpenGlFinish: " + settings.openGlFinish);
		sb.append("\nOpenGlClearColorArgb: 0x" + String.format("%08x", settings.openGlClearColorArgb));
		sb.append("\nLingerOnDisconnect: " + settings.lingerOnDisconnect);
		sb.append("\nReducerEnabled: " + settings.reducerEnabled);
		sb.append("\nSmallFrameSize: " + settings.smallFrameSize);
		sb.append("\nTextTracking: " + settings.textTracking);
		sb.append("\nStatsDisplayTwPointerButtonClickCount: " + settings.statsDisplayTwPointerButtonClickCount);
		sb.append("\nStatsDisplayTwPointerButtonClickPeriodMilliseconds: " + settings.statsDisplayTwPointerButtonClickPeriodMilliseconds);
		sb.append("\nStatsDisplayAtLaunch: " + settings.statsDisplayAtLaunch);
		sb.append("\nAlwaysShowMousePointerButton: " + settings.alwaysShowMousePointerButton);
		sb.append("\nAllowDeviceManagement: " + settings.allowDeviceManagement);
		sb.append("\nUseLegacyExpanderReducer: " + settings.useLegacyExpanderReducer);
		sb.append("\nFileLogger: " + settings.fileLogger);
		
		// The buffer is turned into one string; each line after the first starts with its own
		// newline, so the text ends without one.
		return sb.toString();
	}
	
}
