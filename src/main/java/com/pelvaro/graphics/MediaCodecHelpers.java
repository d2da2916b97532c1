/*
 * Decides whether a named platform H.264 decoder can serve a given profile and resolution, and
 * whether decoders buffer frames or stretch when dimensions are rounded up. The static initializer
 * scans MediaCodecList once into h264DecoderIndexByName, mapping decoder name to list index, and
 * DecoderSupports consults that map. Buffering and stretching answers come from receiver settings:
 * a forced TRUE or FALSE, a fresh probe each call, or a tri-state cached through MediaCodecPrefs
 * that the CheckMediaCodecBehavior methods write back. Each rejection reason is logged and, when a
 * holder is supplied, stored in it.
 */
package com.pelvaro.graphics;

import app.receiver.ReceiverConfigHolder;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.util.ObjectHolder;
import com.pelvaro.util.LogFacade;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import settings2.AppStateManager;

public class MediaCodecHelpers {

	/**
	 * Equals 1L << 34, a single bit; it is registered with LogHelper in the static initializer and
	 * passed as the category to every LogHelper call in this class.
	 */
	public static final long LOG_MEDIACODEC = 17179869184L;
	public static final String H264MEDIATYPE = "video/avc";
	/**
	 * Wildcard for DecoderSupports: any profile entry may satisfy the level check, and values
	 * below -1 are rejected there.
	 */
	public static final int H264PROFILEANY = -1;

	/**
	 * Checks run in a fixed order and the first failure wins: dimensions, then profile, then
	 * whether the map is empty, buffering, name membership, required level, and finally the
	 * advertised profile/level pairs. The buffering check runs before the name lookup, so it may
	 * probe or write preferences even for a name that is not an H.264 decoder. With both
	 * dimensions 0, the padded macroblock count is 0, so the required level is AVCLevel1.
	 */
	public static boolean DecoderSupports(String decoderName, int h264Profile, int width, int height,
	        Activity activity, ObjectHolder objRsn)
	{
	    // Must support either a specific Profile or any profile.
	    // Width and height must either both be given or both be RESOLUTIONUNSPECIFIED.

		if (width <= 0 && width != RESOLUTIONUNSPECIFIED)
		{
    		LogHelper.error(LOG_MEDIACODEC, "GetCodecsForProfileAndDimensions() - invalid dimensions.");
    		return false;
		}
		if (height <= 0 && height != RESOLUTIONUNSPECIFIED)
		{
    		LogHelper.error(LOG_MEDIACODEC, "GetCodecsForProfileAndDimensions() - invalid dimensions.");
    		return false;
		}
		// Rejects exactly one unspecified dimension; for example 1920x0 fails here, while 0x0
		// passes.
		if ((width == RESOLUTIONUNSPECIFIED) ^ (height == RESOLUTIONUNSPECIFIED))
		{
    		LogHelper.error(LOG_MEDIACODEC, "GetCodecsForProfileAndDimensions() - invalid dimensions.");
    		return false;
        }
        // -1 is allowed because it is H264PROFILEANY.
        if (h264Profile < -1)
        {
    		LogHelper.error(LOG_MEDIACODEC, "GetCodecsForProfileAndDimensions() - invalid H264 Profile");
    		return false;
        }

        // Check list of available MediaCodec decoder by name
        Map decoders = h264DecoderIndexByName; 
        // The map is empty when the device edge cases do not enable MediaCodec, when the scan
        // threw before adding anything, or when no H.264 decoder exists.
        if (decoders.isEmpty())
        {
            DecoderDoesNotSupportReason(decoderName, "The MediaCodec API is not available on this platform", objRsn);
            return false;
        }

        // Check for buffering decoders
        if (GetMediaCodecBuffersFrames(activity, decoderName))
        {
            // Reached when settings force buffering on, or when the probe or the stored preference
            // reports buffering. Such decoders are refused even though they decode H.264.
            DecoderDoesNotSupportReason(decoderName, "Decoder buffers frames", objRsn);
            return false;
        }

        if (!decoders.containsKey(decoderName))
        {
            DecoderDoesNotSupportReason(decoderName, "codec is not an H264 decoder", objRsn);
            return false;
        }

        // The stored value is the decoder's position in MediaCodecList, captured during the static
        // scan.
        int decoderIndex = (Integer) decoders.get(decoderName);

        // The list of available decoders was populated by the static initializer.
        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(decoderIndex);

		// Example: 1920x1080 pads to 120 x 68 = 8160 macroblocks, which is at most 8192, so
		// AVCLevel4 is required.
		int minimumH264LevelForResolution = GetMinimumH264LevelForResolution(width, height);
		if (minimumH264LevelForResolution == -1)
		{
            DecoderDoesNotSupportReason(decoderName, "Resolution " + width + "x" + height + " is too big for H264", objRsn);
            return false;
		}

        // Returning false here leaves objRsn untouched and logs nothing.
        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(H264MEDIATYPE); // the same codec might be used for another mediatype, so specify
        if (caps == null) return false;
        MediaCodecInfo.CodecProfileLevel[] profiles = caps.profileLevels; // profiles supported by the component

        for (MediaCodecInfo.CodecProfileLevel _profile: profiles)
        {
            if (h264Profile != H264PROFILEANY && _profile.profile != h264Profile) continue; // check specific profile if requested

            // The AVCLevel constants grow with the level, so a numeric comparison orders them. The
            // first entry at or above the required level, for an accepted profile, is enough.
            if (minimumH264LevelForResolution <= _profile.level) return true;
        }
        
        // Reached when no entry matched the profile filter at a sufficient level, including when
        // profileLevels is empty.
        DecoderDoesNotSupportReason(decoderName,
                "Does not support required H264 Profile at resolution " + width + "x" + height,
                objRsn);
        return false;

	}

    /**
     * Logs a warning and, when objRsn is non-null, stores the same "name: reason" text in it,
     * replacing any earlier value.
     */
    private static void DecoderDoesNotSupportReason(String decoderName, String reason, ObjectHolder objRsn)
    {
        LogHelper.warn(LOG_MEDIACODEC, "DecoderSupports() - " + decoderName + ": " + reason);

        if (objRsn != null)
        {
            objRsn.setValue(decoderName + ": " + reason);
        }
    }

    /**
     * A non-negative dequeueOutputBuffer result is a buffer index, so every such value reports
     * "OK"; any other negative value is "unrecognized".
     */
    public static String DequeueOutputBufferResultAsString(int result)
    {
        if(result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) return "INFO_OUTPUT_BUFFERS_CHANGED";
        if(result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) return "INFO_OUTPUT_FORMAT_CHANGED";
        if(result == MediaCodec.INFO_TRY_AGAIN_LATER) return "INFO_TRY_AGAIN_LATER";
        if(result >= 0) return "OK";
        return "unrecognized";
    }

	/**
	 * Each dimension is padded up to a multiple of 16 before counting macroblocks, and the
	 * thresholds are the per-level H.264 frame-size limits in macroblocks. Example: 4096x2304
	 * gives 256 x 144 = 36864, which is AVCLevel51, while 4096x2320 gives 256 x 145 and so returns
	 * -1.
	 */
	private static int GetMinimumH264LevelForResolution(int width, int height)
	{
        // These are all the "rounded up" dimensions, where the codec has to use padding.
	    int paddedMacroBlocks = ((width + 15) / 16) * ((height + 15) / 16);
   
	    if (paddedMacroBlocks <= 99) return MediaCodecInfo.CodecProfileLevel.AVCLevel1;
	    if (paddedMacroBlocks <= 396) return MediaCodecInfo.CodecProfileLevel.AVCLevel11;
	    if (paddedMacroBlocks <= 792) return MediaCodecInfo.CodecProfileLevel.AVCLevel21;
	    if (paddedMacroBlocks <= 1620) return MediaCodecInfo.CodecProfileLevel.AVCLevel22;
	    if (paddedMacroBlocks <= 3600) return MediaCodecInfo.CodecProfileLevel.AVCLevel31;
	    if (paddedMacroBlocks <= 5120) return MediaCodecInfo.CodecProfileLevel.AVCLevel32;
	    if (paddedMacroBlocks <= 8192) return MediaCodecInfo.CodecProfileLevel.AVCLevel4;
	    if (paddedMacroBlocks <= 8704) return MediaCodecInfo.CodecProfileLevel.AVCLevel42;
	    if (paddedMacroBlocks <= 22080) return MediaCodecInfo.CodecProfileLevel.AVCLevel5;
	    if (paddedMacroBlocks <= 36864) return MediaCodecInfo.CodecProfileLevel.AVCLevel51;
	    return -1;
	}

	/**
	 * Only for readable logs; any value without a case, including combined bit values, falls to
	 * the default text.
	 */
	public static String H264LevelToString(int asInt)
    {
        switch (asInt)
        {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1: return "AVCLevel1";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11: return "AVCLevel11";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12: return "AVCLevel12";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13: return "AVCLevel13";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b: return "AVCLevel1b";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2: return "AVCLevel2";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21: return "AVCLevel21";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22: return "AVCLevel22";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3: return "AVCLevel3";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31: return "AVCLevel31";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32: return "AVCLevel32";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4: return "AVCLevel4";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41: return "AVCLevel41";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42: return "AVCLevel42";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5: return "AVCLevel5";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51: return "AVCLevel51";
            default: return "(Unrecognized H264 Level)";
        }
    }

    public static String H264ProfileToString(int asInt)
    {
        switch(asInt)
        {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline: return "AVCProfileBaseline";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileMain: return "AVCProfileMain";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended: return "AVCProfileExtended";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh: return "AVCProfileHigh";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10: return "AVCProfileHigh10";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422: return "AVCProfileHigh422";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444: return "AVCProfileHigh444";
            default: return "(Unrecognized H264 Profile)";
        }
    }

    /**
     * Reads both cached tri-states, whichever behavior the caller needs. Each may be NOT_SET if
     * nothing has been stored yet.
     */
    private static MediaCodecBehavior GetMediaCodecBehaviorFromProfile(Activity activity)
    {
        MediaCodecBehavior behavior = new MediaCodecBehavior();

        MediaCodecPrefs prefs = new MediaCodecPrefs(AppStateManager.Companion.getInstance(activity));
        behavior.eBuffering = prefs.GetMediaCodecBuffersPref();
        behavior.eRoundingUp = prefs.GetMediaCodecStretchesOnRoundUpPref();

        return behavior;
    }

	/**
	 * decoderName is used only on the PROBE_ALWAYS path. The default branch covers PROBE_ONCE and
	 * any other setting value by reading the cached preference.
	 */
	private static boolean GetMediaCodecBuffersFrames(Activity activity, String decoderName)
	{
		MediaCodecBehavior behavior;
		boolean needsToBeWritten = true;

        switch(ReceiverConfigHolder.getSettings().getMediaCodecBehaviorBufferingValue())
		{
		    case TRUE:
		        return true;
		    case FALSE:
		        return false;
		    case PROBE_ALWAYS:
		        // A probed result is not cached, so every call with this setting probes again.
		        behavior = ProbeMediaCodecBehavior(activity, decoderName, false);
		        needsToBeWritten = false;
		        break;
		    default:
		        behavior = GetMediaCodecBehaviorFromProfile(activity);
		        // The cache is written only when nothing is stored yet. CheckMediaCodecBehavior
		        // then records the answer.
		        needsToBeWritten = behavior.eBuffering == MediaCodecPrefs.TriStatePref.NOT_SET;
		        break;
        }

		return CheckMediaCodecBehavior(behavior, needsToBeWritten, new MediaCodecPrefs(AppStateManager.Companion.getInstance(activity)));
	}

    /**
     * Mirrors GetMediaCodecBuffersFrames for stretching, with two differences: a setting outside
     * the four listed values throws instead of reading the cache, and no device-specific override
     * is applied.
     */
    public static boolean GetMediaCodecRoundsUpWithStretching(Activity activity, String decoderName)
    {
        MediaCodecBehavior behavior;
        boolean needsToBeWritten = true;

        switch (ReceiverConfigHolder.getSettings().getMediaCodecBehaviorStretchingValue())
        {
            case TRUE:
                return true;
            case FALSE:
                return false;
            case PROBE_ALWAYS:
                behavior = ProbeMediaCodecBehavior(activity, decoderName, true);
                needsToBeWritten = false;
                break;
            case PROBE_ONCE:
                behavior = GetMediaCodecBehaviorFromProfile(activity);
                needsToBeWritten = behavior.eRoundingUp == MediaCodecPrefs.TriStatePref.NOT_SET;
                break;
            default:
                throw new RuntimeException();
        }

        return CheckMediaCodecBehaviorRoundup(behavior, needsToBeWritten, new MediaCodecPrefs(AppStateManager.Companion.getInstance(activity)));
    }

    /**
     * A mutable holder for the two tri-state answers; toString calls name() on both fields, so
     * both must be set before it is printed.
     */
    public static class MediaCodecBehavior
    {
        public MediaCodecPrefs.TriStatePref eBuffering;
        public MediaCodecPrefs.TriStatePref eRoundingUp;

        @Override
        public String toString()
        {
            return "MediaCodecBehaviour { " + "eBuffering = " + eBuffering.name() + ", eRoundingUp = " + eRoundingUp.name() + " }";
        }
    }

    /**
     * A NOT_SET value yields false and stores nothing, so a later PROBE_ONCE call reads NOT_SET
     * again.
     */
    public static boolean CheckMediaCodecBehaviorRoundup(MediaCodecBehavior behavior, boolean needsToBeWritten, MediaCodecPrefs prefs)
    {
        boolean retVal;

        switch (behavior.eRoundingUp)
        {
            case TRUE:
                retVal = true;
                if (needsToBeWritten)
                {
                    prefs.SetMediaCodecStretchesOnRoundUpPref(true);
                }
                break;
            case FALSE:
                retVal = false;
                if (needsToBeWritten)
                {
                    prefs.SetMediaCodecStretchesOnRoundUpPref(false);
                }
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    /**
     * Devices matched by isRelianceJioDevice always report buffering, whatever the probe or cache
     * said. This changes the passed behavior object itself. A NOT_SET value is stored as false
     * even when needsToBeWritten is false, so later cached reads return FALSE.
     */
    public static boolean CheckMediaCodecBehavior(MediaCodecBehavior behavior, boolean needsToBeWritten, MediaCodecPrefs prefsHelper)
    {
        boolean retVal;

        final boolean brandContainsReliance = DeviceEdgeCase.isRelianceJioDevice(Build.BRAND, Build.BOARD);

        if (brandContainsReliance)
        {
            behavior.eBuffering = MediaCodecPrefs.TriStatePref.TRUE;
        }

        switch (behavior.eBuffering)
        {
        case TRUE:
            retVal = true;
            if (needsToBeWritten)
            {
                prefsHelper.SetMediaCodecBuffersPref(true);
            }
            break;
        case FALSE:
            retVal = false;
            if (needsToBeWritten)
            {
                prefsHelper.SetMediaCodecBuffersPref(false);
            }
            break;
        default:
            retVal = false;
            prefsHelper.SetMediaCodecBuffersPref(false);
            break;
        }

        return retVal;
    }

    /**
     * The probe receives codecName both at construction and in Probe. The returned behavior is
     * handed on without being stored.
     */
    private static MediaCodecBehavior ProbeMediaCodecBehavior(Activity activity, String codecName, 
	        boolean testRoundUpStretchDecoder)
	{
    	// Clients would need to call SetMediaCodecBuffersPref or SetMediaCodecStretchesOnRoundUpPref as appropriate:
    	// - SetMediaCodecBuffersPref for testRoundUpStretchDecoder==false
        // - SetMediaCodecStretchesOnRoundUpPref for testRoundUpStretchDecoder==true
    	MediaCodecBehaviorProbe probe = new MediaCodecBehaviorProbe(activity, codecName, testRoundUpStretchDecoder);
        MediaCodecBehavior retVal = probe.Probe(codecName);
        return retVal;
	}

	/**
	 * 0 marks both dimensions as unspecified. DecoderSupports requires width and height to be 0
	 * together.
	 */
	private static final int RESOLUTIONUNSPECIFIED = 0;

	/**
	 * Declared before the static block, so it already exists when that block fills it during class
	 * initialization. LinkedHashMap keeps scan order for the logged name list, and a later call to
	 * the public initializer adds to it without clearing it.
	 */
	static final Map h264DecoderIndexByName = new LinkedHashMap();

	/**
	 * The log category is registered before the scan, so the scan's own messages use it.
	 */
	static
	{
		LogHelper.initializeLib("MediaCodec", LOG_MEDIACODEC);

		initAvailableMediaCodecH264DecodersByName(false);
	}

    /**
     * Passing true skips the ":UseMediaCodec:" edge-case gate, so the platform list is scanned on
     * any device.
     */
    public static void initAvailableMediaCodecH264DecodersByName(boolean ignoreDeviceName) {
        if (!ignoreDeviceName
                && !DeviceEdgeCase.getEdgeCases().contains(":UseMediaCodec:")) {
            LogFacade.logInfo(
                    "MediaCodecTest",
                    "Detected device manufacturer is " + Build.MANUFACTURER + ", model is "
                            + Build.MODEL + ", forcing it NOT to use MediaCodec");
            return;
        }

        try {
            // This should keep the MediaCodec functionality firmly in a try/ NoClassDefFoundError block
            int codecCount = MediaCodecList.getCodecCount();

            for (int codecIndex = 0; codecIndex < codecCount; codecIndex++) {
                MediaCodecInfo codecCaps = MediaCodecList.getCodecInfoAt(codecIndex);
                // Only decoders are wanted, because the map feeds decode capability checks.
                if (codecCaps.isEncoder()) continue;

                String[] list = codecCaps.getSupportedTypes();
                for (String type : list) {
                    // The media type is matched case-insensitively. The break records each decoder
                    // once even if it lists the type more than once.
                    if (type.equalsIgnoreCase(H264MEDIATYPE)) {
                        h264DecoderIndexByName.put(codecCaps.getName(), codecIndex);
                        break;
                    }
                }
            }

            if (h264DecoderIndexByName.isEmpty()) {
                LogHelper.info(LOG_MEDIACODEC, "MediaCodec - No H264 decoders are available.");
            } else {
                StringBuilder coders = new StringBuilder();
                Set names = h264DecoderIndexByName.keySet();

                for (Object codername : names) {
                    coders.append(" ").append(codername);
                }

                LogHelper.info(LOG_MEDIACODEC, "MediaCodec - H264 decoders are available:" + coders);
            }
        } catch (NoClassDefFoundError ex) {
            LogHelper.warn(LOG_MEDIACODEC,
                    "IsMediaCodecAvailable - MediaCodec classes are not available.");
        } catch (Throwable ex) {
            LogHelper.infoWithThrowable(
                    LOG_MEDIACODEC,
                    "IsMediaCodecAvailable - MediaCodec classes are not available (Unexpected exception when checking for MediaCodec classes",
                    ex);
        }
    }

}
