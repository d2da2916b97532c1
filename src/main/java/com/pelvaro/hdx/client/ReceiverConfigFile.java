/*
 * Turns the key/value configuration exposed by ConfigFileReader into a Settings2 snapshot that the
 * rest of the client reads through getSettings. The constructor fills three static default lists
 * and installs a default Settings2. onConfigLoaded then builds a fresh Settings2 from defaults,
 * overrides each field whose key the base getter reports as found, and publishes the result with
 * one write to a volatile field. Comma-separated lists and single enum values are matched ignoring
 * case against constant names, and unmatched text leaves the default in place. describe renders
 * the current snapshot as multi-line text.
 */
package com.pelvaro.hdx.client;

import android.content.Context;
import android.util.Log;

import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.hdx.client.util.ObjectHolder;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds one Settings2 at a time. A reload builds and publishes a new object instead of editing the
 * published one, so a caller that keeps the object from getSettings keeps a consistent set of
 * values even after a newer one replaces it. The nested enums are the vocabularies for the
 * text-valued keys. The static default lists are shared by every instance of this class and by
 * every Settings2 that falls back to them.
 */
public class ReceiverConfigFile extends ConfigFileReader
{
    /**
     * Vocabulary for the ThinwireMode key, which is written as a comma-separated list such as
     * "H264, CONVENTIONAL". parseTwModes matches each entry by constant name ignoring case, so
     * underscores must be written out, as in h264_plus_lossless_overlays. The default list built
     * in the constructor holds three of these constants in the order H264_PLUS_LOSSLESS_OVERLAYS,
     * H264, CONVENTIONAL. NONE and MODERN are selected only when the configuration names them.
     */
    public enum TwMode
    {
        NONE,
        CONVENTIONAL,
        H264,
        H264_PLUS_LOSSLESS_OVERLAYS,
        MODERN
    }
    
    /**
     * Single-valued vocabulary for the TryAgainBehavior key, whose Settings2 default is RETRY.
     * onConfigLoaded compares the text returned by getString with each constant name using
     * equalsIgnoreCase and does not trim it first. "allow_buffer" therefore selects ALLOW_BUFFER,
     * while "allow-buffer" or "allowbuffer" matches nothing and keeps RETRY.
     */
    public enum TryAgainBehavior
    {
        RETRY,
        RETURN,
        ALLOW_BUFFER,
    }
    
    /**
     * Shared vocabulary for four keys: DoubleBufferTw (default TRY), RenderWithOpenGL (default
     * ALWAYS), SmallFrameSize (default TRY) and TextTracking (default NEVER). Each key is looked
     * up on its own, so "never" for one of them leaves the other three at their own values.
     * Matching ignores letter case but not spelling.
     */
    public enum UseFeature
    {
        ALWAYS,
        NEVER,
        TRY,
    }
    
    
    /**
     * Vocabulary for the TwBitmaps key, default SHOW. The outline colour and outline width are
     * separate keys, TwBitmapsOutlineColorArgb (default 0xFFFF0000) and TwBitmapsOutlineWidth
     * (default 3). onConfigLoaded reads and stores them whatever value TwBitmaps has.
     */
    public enum TwBitmapsBehavior
    {
        SHOW,
        DROP,
        OUTLINE,
        TEST,
    }
    
    
    /**
     * Vocabulary for the MediaCodecDecoderChoice key, default DEFAULT_ONLY. The companion
     * MediaCodecDecoderName string is a separate key with a null default. onConfigLoaded stores
     * the two independently and never checks one against the other, so a name can be present while
     * the choice is ANY, or absent while it is BY_NAME.
     */
    public enum MediaCodecDecoderChoice
    {
        DEFAULT_ONLY,
        ANY,
        BY_NAME,
    }
    
    
    /**
     * Used by two keys: MediaCodecBehaviorBuffering (default FALSE) and
     * MediaCodecBehaviorStretching (default PROBE_ONCE). TRUE and FALSE here are enum constants
     * reached through the string lookup, so "true" matches TRUE by name. This is a different path
     * from the boolean keys read with getBoolean.
     */
    public enum MediaCodecBehavior
    {
        TRUE,
        FALSE,
        PROBE_ONCE,
        PROBE_ALWAYS,
    }
    
    
    /**
     * Used by NonGlDirtyRects and GlH264DirtyRects (both default ORDERED_RECTS) and by
     * GlOverlayDirtyRects (default VERTICAL_SPANS). Each of the three keys comes with its own
     * HorizontalResolution and VerticalResolution integer keys, defaulting to 32 and 32, 32 and
     * 32, and 1 and 1. Its NONE is a different constant from TwMode.NONE even though the text is
     * the same.
     */
    public enum DirtyRectsBehavior
    {
        NONE,
        IGNORE,
        GRID,
        ORDERED_RECTS,
        BOUNDING,
        VERTICAL_SPANS,
    }
    
    
    /**
     * Vocabulary for the HardwareAcceleration key. The Settings2 default is DEFAULT, which is kept
     * when the configured text matches none of the four names ignoring case.
     */
    public enum HardwareAcceleration
    {
        ON,
        OFF,
        DEFAULT,
        VERSION,
    }
    
    
    /**
     * Used by StatsDisplayTw (default TEMPORARY) and StatsDisplayOpenGl (default OFF). The related
     * period keys StatsDisplayUpdatePeriodMilliseconds and StatsDisplayRatePeriodMilliseconds are
     * plain integers that both default to 1000.
     */
    public enum StatsDisplay
    {
        OFF,
        TEMPORARY,
        PERMANENT,
    }
    
    
    /**
     * Vocabulary for the key spelled "OpenGlDebugging", default OFF. The neighbouring keys are
     * spelled "RenderWithOpenGL" and "OpenGLContinuousRendering" with a capital L. The key strings
     * passed to the base getters are written exactly as they appear in onConfigLoaded.
     */
    public enum OpenGlDebugging
    {
        OFF,
        ON_NO_TRACING,
        ON_PARTIAL_TRACING,
        ON_FULL_TRACING,
    }
    
    
    /**
     * Current snapshot. It is written once in the constructor and once as the last step of each
     * onConfigLoaded. Because it is volatile, a thread that reads the new reference also sees
     * every field set on that object before the write. Two calls to getSettings around a reload
     * can return two different objects.
     */
    private volatile Settings2 settings;
    
    
    // Parses "<width>x<height>" (either 'x' or 'X'); both parts must be positive.
    private boolean parseResolution(String text, ObjectHolder widthHolder, ObjectHolder heightHolder)
    {
        int width;
        int height;
        
        // Both holders are zeroed before any validation, so every false return leaves 0 in each
        // non-null holder and nothing from an earlier call. onConfigLoaded copies the holders only
        // after a true return, so a failed parse keeps the 0 by 0 Settings2 default.
        if (widthHolder != null)
        {
            widthHolder.setValue((Integer) 0);
        }
        
        if (heightHolder != null)
        {
            heightHolder.setValue((Integer) 0);
        }
        
        // A null text or a missing holder stops the parse here, because there is nowhere to
        // deliver the result. Any holder that was passed already holds 0 from the steps above.
        if (text == null || widthHolder == null || heightHolder == null)
        {
            return false;
        }
        
        text = text.trim();
        // Folding 'X' into 'x' lets one split handle both separators. " 1280 X 720 " trims to
        // "1280 X 720", becomes "1280 x 720" and splits into "1280 " and " 720". The per-field
        // trims below then leave "1280" and "720".
        text = text.replace('X', 'x');
        text = text.trim();
        
        // String.split drops trailing empty strings but keeps leading ones. "1280x" gives one
        // field and fails the count test. "x720" gives two fields with an empty first one and
        // fails in parseInt. "1280x720x2" gives three fields and is rejected, as is text with no x
        // at all, such as "1280*720".
        String [] fields = text.split("x");
        
        if (fields.length != 2)
        {
            return false;
        }
        
        // parseInt turns empty text, bare signs, non-digits and values beyond the int range such
        // as "99999999999" into NumberFormatException, which the catch converts to false. Signed
        // numbers do parse, so "-1280x720" reaches the positivity test and fails there, as does
        // "0x720".
        try
        {
            width  = Integer.parseInt(fields[0].trim());
            height = Integer.parseInt(fields[1].trim());
            
            if (width <= 0 || height <= 0)
            {
                return false;
            }
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        
        // The holders are written only once both numbers have passed, so a true return always
        // carries two positive values. For "1920x1080" the holders get 1920 and 1080, boxed as
        // Integer, which is what the casts in onConfigLoaded expect.
        widthHolder.setValue(width);
        heightHolder.setValue(height);
        
        return true;
    }
    
    
    /**
     * Shared fallback for the ThinwireMode list. It starts empty and the constructor fills it.
     * Settings2 instances and parseTwModes hand out this same list object rather than a copy, so
     * any change to it changes the default for every snapshot that refers to it.
     */
    private static List defaultTwModes = new LinkedList();
    
    
    /**
     * Package-level access used by the Settings2 constructor. It returns the live static list
     * itself.
     */
    static List getDefaultTwModes()
    {
        return defaultTwModes;
    }
    
    
    /**
     * Fallback for H264ThinwireColorSpaceConverters. The constructor fills it with
     * H264Csc.CORE_AVC, and it is shared by reference in the same way as the ThinwireMode default.
     */
    private static List defaultColorSpaceConverters = new LinkedList();
    
    
    static List getDefaultColorSpaceConverters()
    {
        return defaultColorSpaceConverters;
    }
    
    
    /**
     * Turns a comma-separated list of H264Csc names into a list in the order written, dropping
     * blanks, unknown names and repeats. Each entry is trimmed and compared ignoring case with
     * every constant's toString, and the first equal constant is taken. When nothing survives, the
     * shared default list is returned instead of an empty one, so this path never stores an empty
     * list. The argument must be non-null; onConfigLoaded checks that before calling.
     */
    private static List parseColorSpaceConverters(String value)
    {
        String [] names = value.split(",");
        
        if (names == null)
        {
            return defaultColorSpaceConverters;
        }

        // A new list is built on each call, so a successful parse never returns the shared default
        // object. Repeats are refused, so its length never exceeds the number of H264Csc
        // constants.
        List csc = new LinkedList();
        
        for (String name : names)
        {
            name = name.trim();
            
            H264ToArgbDecoder.H264Csc match = null;
            
            for (H264ToArgbDecoder.H264Csc csc2 : H264ToArgbDecoder.H264Csc.values())
            {
                if (name.equalsIgnoreCase(csc2.toString()))
                {
                    match = csc2;
                    break;
                }
            }

            // A name that matched nothing leaves match null and is skipped without any report. If
            // two entries name the same constant, only the first is kept, and it keeps its earlier
            // position.
            if (match != null && !csc.contains(match))
            {
                csc.add(match);
            }
        }

        // Covers values such as "" or ",,". The first splits into one blank entry and the second
        // into no entries, so neither yields a match and the default list comes back.
        if (csc.size() <= 0)
        {
            return defaultColorSpaceConverters;
        }
        
        return csc;
    }

    
    /**
     * Fallback decoder list. The constructor fills it with
     * H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE, and every snapshot that falls back to it shares
     * the same object.
     */
    private static List defaultDecoders = new LinkedList();
    
    
    static List getDefaultDecoders()
    {
        return defaultDecoders;
    }

    
    /**
     * Same algorithm as the converter parser, applied to H264DecoderType for the
     * H264ThinwireDecoders key. Entries are trimmed and matched ignoring case against each
     * constant's toString, unknown ones are skipped, and repeats keep their first position. An
     * input with no recognised names returns defaultDecoders itself.
     */
    private static List parseDecoders(String value)
    {
        String [] names = value.split(",");
        
        if (names == null)
        {
            return defaultDecoders;
        }

        List decoders = new LinkedList();
        
        for (String name : names)
        {
            name = name.trim();
            
            H264ToArgbDecoder.H264DecoderType match = null;
            
            for (H264ToArgbDecoder.H264DecoderType decoder : H264ToArgbDecoder.H264DecoderType.values())
            {
                if (name.equalsIgnoreCase(decoder.toString()))
                {
                    match = decoder;
                    break;
                }
            }

            // The contains check keeps the list free of repeats. For entries naming constants A,
            // unknown, A, B, the result is A then B.
            if (match != null && !decoders.contains(match))
            {
                decoders.add(match);
            }
        }

        if (decoders.size() <= 0)
        {
            return defaultDecoders;
        }
        
        return decoders;
    }

    
    /**
     * Parses the ThinwireMode value. For "h264, bogus, H264, conventional": "h264" matches H264,
     * "bogus" matches nothing, the second "H264" is already present, and "conventional" matches
     * CONVENTIONAL. The result is H264 then CONVENTIONAL. Order is kept exactly as written, with
     * no reordering toward the default sequence.
     */
    private static List parseTwModes(String twModes)
    {
        String [] names = twModes.split(",");
        
        if (names == null)
        {
            return defaultTwModes;
        }

        List modes = new LinkedList();
        
        for (String name : names)
        {
            name = name.trim();
            
            TwMode match = null;
            
            // TwMode does not override toString, so each comparison is against the constant's
            // declared name.
            for (TwMode mode : TwMode.values())
            {
                if (name.equalsIgnoreCase(mode.toString()))
                {
                    match = mode;
                    break;
                }
            }

            if (match != null && !modes.contains(match))
            {
                modes.add(match);
            }
        }

        // Returning defaultTwModes rather than an empty list means a ThinwireMode value made only
        // of unknown names ends up with the same list as leaving the key out.
        if (modes.size() <= 0)
        {
            return defaultTwModes;
        }
        
        return modes;
    }

    
    /**
     * The base class gets the context, resource id and file flag unchanged. The static lists are
     * then filled and a default Settings2 installed, so getSettings returns a complete object
     * before any configuration has been applied.
     */
    public ReceiverConfigFile(Context context,
                              String  resourceId,
                              boolean hasFile)
    {
        super(context, resourceId, hasFile);
        
        // These calls append to the static lists shared by all instances. The Settings2 created
        // below, and every later one that falls back to the defaults, refers to these same list
        // objects. The ThinwireMode entries are appended in the order shown, which is the order
        // describe prints.
        defaultDecoders.add        (H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE);
        defaultColorSpaceConverters.add(H264ToArgbDecoder.H264Csc.CORE_AVC);
        defaultTwModes             .add(ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS);
        defaultTwModes             .add(ReceiverConfigFile.TwMode.H264);
        defaultTwModes             .add(ReceiverConfigFile.TwMode.CONVENTIONAL);

        // Installs the defaults. onConfigLoaded later replaces this object instead of editing it.
        settings = new Settings2();
    }
    
    
    /**
     * Rebuilds the whole snapshot from scratch. A key missing from the newest configuration
     * reverts to its Settings2 default instead of keeping a value from an earlier load, because
     * nothing is copied from the old object. Keys are read in a fixed order, each guarded by the
     * getter's boolean result, and nothing becomes visible until the last key has been handled.
     */
    @Override
    protected void onConfigLoaded()
    {
        Settings2 newSettings = new Settings2();
        
        // Four holders are reused for all keys. Each holder's content is read only inside the
        // branch where the getter that just filled it returned true, so a value left over from an
        // earlier key is never stored under a later one. The casts assume the typed getters put a
        // String, Boolean, Integer or Long into the holder.
        ObjectHolder valueHolder   = new ObjectHolder();
        ObjectHolder booleanHolder = new ObjectHolder();
        ObjectHolder intHolder     = new ObjectHolder();
        ObjectHolder longHolder    = new ObjectHolder();
        
        // Plain string keys such as TraceFile and the Dump entries are stored without a null
        // check. A null here matches the null default those fields already have.
        if (getString("TraceFile", valueHolder))
        {
            Settings2.setTraceFile(newSettings, (String) valueHolder.getValue());
        }
        
        if (getBoolean("WaitForDebugger", booleanHolder))
        {
            Settings2.setWaitForDebugger(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        if (getBoolean("HideInSessionMenu", booleanHolder))
        {
            Settings2.setHideInSessionMenu(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        if (getBoolean("HideAndroidNotifyBar", booleanHolder))
        {
            Settings2.setHideAndroidNotifyBar(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        // Read as a long through getNonNegativeLong. describe prints it as sixteen hex digits, so
        // 255 shows as 0x00000000000000ff.
        if (getNonNegativeLong("ClassesToLog", longHolder))
        {
            Settings2.setClassesToLog(newSettings, (Long) longHolder.getValue());
        }
        
        // The word is matched ignoring case against seven names. Each branch sets both the numeric
        // level and a lowercase name, so "WARN" stores Log.WARN, which is 5, together with "warn".
        // A word outside the list, such as "trace", leaves both the level and the name at their
        // Settings2 defaults.
        if (getString("LoggingLevel", valueHolder) && valueHolder.getValue() != null)
        {
            if (((String) valueHolder.getValue()).equalsIgnoreCase("silent"))
            {
                Settings2.setLoggingLevel(newSettings, 8); // one above Log.ASSERT
                Settings2.setLoggingLevelName(newSettings, "silent");
            }
            else if (((String) valueHolder.getValue()).equalsIgnoreCase("assert"))
            {
                Settings2.setLoggingLevel(newSettings, Log.ASSERT);
                Settings2.setLoggingLevelName(newSettings, "assert");
            }
            else if (((String) valueHolder.getValue()).equalsIgnoreCase("error"))
            {
                Settings2.setLoggingLevel(newSettings, Log.ERROR);
                Settings2.setLoggingLevelName(newSettings, "error");
            }
            else if (((String) valueHolder.getValue()).equalsIgnoreCase("warn"))
            {
                Settings2.setLoggingLevel(newSettings, Log.WARN);
                Settings2.setLoggingLevelName(newSettings, "warn");
            }
            else if (((String) valueHolder.getValue()).equalsIgnoreCase("info"))
            {
                Settings2.setLoggingLevel(newSettings, Log.INFO);
                Settings2.setLoggingLevelName(newSettings, "info");
            }
            else if (((String) valueHolder.getValue()).equalsIgnoreCase("debug"))
            {
                Settings2.setLoggingLevel(newSettings, Log.DEBUG);
                Settings2.setLoggingLevelName(newSettings, "debug");
            }
            else if (((String) valueHolder.getValue()).equalsIgnoreCase("verbose"))
            {
                Settings2.setLoggingLevel(newSettings, Log.VERBOSE);
                Settings2.setLoggingLevelName(newSettings, "verbose");
            }
        }
        
        // The three list keys go through the parse helpers, which never return an empty list. A
        // value made only of unknown names still stores the shared default rather than leaving the
        // field alone, and the visible result is the same.
        if (getString("ThinwireMode", valueHolder) && valueHolder.getValue() != null)
        {
            Settings2.setThinwireModes(newSettings, parseTwModes((String) valueHolder.getValue()));
        }
        
        if (getString("H264ThinwireDecoders", valueHolder) && valueHolder.getValue() != null)
        {
            Settings2.setH264Decoders(newSettings, parseDecoders((String) valueHolder.getValue()));
        }
        
        if (getString("H264ThinwireColorSpaceConverters", valueHolder) && valueHolder.getValue() != null)
        {
            Settings2.setColorSpaceConverters(newSettings, parseColorSpaceConverters((String) valueHolder.getValue()));
        }
        
        if (getString("DumpH264Nalus", valueHolder))
        {
            Settings2.setDumpH264Nalus(newSettings, (String) valueHolder.getValue());
        }
        
        if (getString("DumpH264Yuv", valueHolder))
        {
            Settings2.setDumpH264Yuv(newSettings, (String) valueHolder.getValue());
        }
        
        if (getString("DumpH264Bgra", valueHolder))
        {
            Settings2.setDumpH264Bgra(newSettings, (String) valueHolder.getValue());
        }
        
        if (getString("DumpLvb", valueHolder))
        {
            Settings2.setDumpLvb(newSettings, (String) valueHolder.getValue());
        }
        
        if (getString("DumpTwBitmaps", valueHolder))
        {
            Settings2.setDumpTwBitmaps(newSettings, (String) valueHolder.getValue());
        }
        
        if (getString("DumpTwBitmapsCompressed", valueHolder))
        {
            Settings2.setDumpTwBitmapsCompressed(newSettings, (String) valueHolder.getValue());
        }
        
        if (getString("DumpCurrentSessionImage", valueHolder))
        {
            Settings2.setDumpCurrentSessionImage(newSettings, (String) valueHolder.getValue());
        }
        
        // Stored through the boxed Boolean setter into a Boolean field. describe prints it as true
        // or false.
        if (getBoolean("DumpImagesAtSessionLaunch", booleanHolder))
        {
            Settings2.setDumpImagesAtSessionLaunch(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        // Enum-valued keys all use this pattern: a linear scan over values(), comparing the raw
        // string with equalsIgnoreCase and stopping at the first hit. If no constant matches, the
        // loop ends without a call and the default set by the Settings2 constructor stays.
        if (getString("TryAgainBehavior", valueHolder) && valueHolder.getValue() != null)
        {
            for (TryAgainBehavior behavior : TryAgainBehavior.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(behavior.toString()))
                {
                    Settings2.setTryAgainBehavior(newSettings, behavior);
                    break;
                }
            }
        }
        
        // The three render timeouts are read with getNonNegativeInt. The Settings2 default for
        // RenderTimeoutInitial is -1 and the other two default to 0; a key that is present
        // replaces the matching default.
        if (getNonNegativeInt("RenderTimeoutInitial", intHolder))
        {
            Settings2.setRenderTimeoutInitial(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("RenderTimeoutSubsequent", intHolder))
        {
            Settings2.setRenderTimeoutSubsequent(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("RenderTimeoutDrain", intHolder))
        {
            Settings2.setRenderTimeoutDrain(newSettings, (Integer) intHolder.getValue());
        }
        
        // Webcam settings default to 250000 for bit rate, 20 for frame rate, 640 for width and 480
        // for height. Each key overrides one field by itself, so a width given without a height
        // keeps 480 as the height.
        if (getNonNegativeInt("WebcamBitRate", intHolder))
        {
            Settings2.setWebcamBitRate(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("WebcamFrameRate", intHolder))
        {
            Settings2.setWebcamFrameRate(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("WebcamWidth", intHolder))
        {
            Settings2.setWebcamWidth(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("WebcamHeight", intHolder))
        {
            Settings2.setWebcamHeight(newSettings, (Integer) intHolder.getValue());
        }
        
        // DoubleBufferTw uses the UseFeature scan, default TRY. "Always", "never" and "try" are
        // the accepted spellings in any letter case.
        if (getString("DoubleBufferTw", valueHolder) && valueHolder.getValue() != null)
        {
            for (UseFeature use : UseFeature.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(use.toString()))
                {
                    Settings2.setDoubleBufferTw(newSettings, use);
                    break;
                }
            }
        }
        
        if (getString("TwBitmaps", valueHolder) && valueHolder.getValue() != null)
        {
            for (TwBitmapsBehavior behavior : TwBitmapsBehavior.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(behavior.toString()))
                {
                    Settings2.setTwBitmaps(newSettings, behavior);
                    break;
                }
            }
        }
        
        // Colour keys are read with getHexInt and stored as a raw ARGB int. describe prints them
        // with %08x, so the default 0xFFFF0000, which is negative as an int, appears as 0xffff0000
        // rather than with a minus sign.
        if (getHexInt("TwBitmapsOutlineColorArgb", intHolder))
        {
            Settings2.setTwBitmapsOutlineColorArgb(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("TwBitmapsOutlineWidth", intHolder))
        {
            Settings2.setTwBitmapsOutlineWidth(newSettings, (Integer) intHolder.getValue());
        }
        
        // Stored as read. The default is 0 when the key is absent.
        if (getNonNegativeInt("HangeulKeyScanCode", intHolder))
        {
            Settings2.setHangeulKeyScanCode(newSettings, (Integer) intHolder.getValue());
        }
        
        // The decoder choice and the decoder name below are separate keys. The name is stored even
        // when the choice is not BY_NAME, and neither one is validated against the other.
        if (getString("MediaCodecDecoderChoice", valueHolder) && valueHolder.getValue() != null)
        {
            for (MediaCodecDecoderChoice choice : MediaCodecDecoderChoice.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(choice.toString()))
                {
                    Settings2.setMediaCodecDecoderChoice(newSettings, choice);
                    break;
                }
            }
        }
        
        if (getString("MediaCodecDecoderName", valueHolder))
        {
            Settings2.setMediaCodecDecoderName(newSettings, (String) valueHolder.getValue());
        }
        
        // Buffering and stretching run separate scans over the same enum, so "probe_always" under
        // one key does not affect the other. Each keeps its own default, FALSE and PROBE_ONCE
        // respectively, when its text matches nothing.
        if (getString("MediaCodecBehaviorBuffering", valueHolder) && valueHolder.getValue() != null)
        {
            for (MediaCodecBehavior behavior : MediaCodecBehavior.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(behavior.toString()))
                {
                    Settings2.setMediaCodecBehaviorBuffering(newSettings, behavior);
                    break;
                }
            }
        }
        
        if (getString("MediaCodecBehaviorStretching", valueHolder) && valueHolder.getValue() != null)
        {
            for (MediaCodecBehavior behavior : MediaCodecBehavior.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(behavior.toString()))
                {
                    Settings2.setMediaCodecBehaviorStretching(newSettings, behavior);
                    break;
                }
            }
        }
        
        // Read with getNonNegativeInt and stored as is. The Settings2 defaults are 1 for
        // DrawTopDenominator and 0 for ForceServerToClientBandwidthEstimate.
        if (getNonNegativeInt("DrawTopDenominator", intHolder))
        {
            Settings2.setDrawTopDenominator(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("ForceServerToClientBandwidthEstimate", intHolder))
        {
            Settings2.setForceServerToClientBandwidthEstimate(newSettings, (Integer) intHolder.getValue());
        }
        
        // Each of the three dirty-rect areas has its own behavior key and its own pair of
        // resolution keys, read one at a time. Setting only NonGlDirtyRectsHorizontalResolution to
        // 64 gives a 64 by 32 pair, the vertical value keeping its default.
        if (getString("NonGlDirtyRects", valueHolder) && valueHolder.getValue() != null)
        {
            for (DirtyRectsBehavior behavior : DirtyRectsBehavior.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(behavior.toString()))
                {
                    Settings2.setNonGlDirtyRects(newSettings, behavior);
                    break;
                }
            }
        }
        
        if (getNonNegativeInt("NonGlDirtyRectsHorizontalResolution", intHolder))
        {
            Settings2.setNonGlDirtyRectsHorizontalResolution(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("NonGlDirtyRectsVerticalResolution", intHolder))
        {
            Settings2.setNonGlDirtyRectsVerticalResolution(newSettings, (Integer) intHolder.getValue());
        }
        
        // Same scan for the GL H264 area, default ORDERED_RECTS. Its resolution keys below default
        // to 32 each.
        if (getString("GlH264DirtyRects", valueHolder) && valueHolder.getValue() != null)
        {
            for (DirtyRectsBehavior behavior : DirtyRectsBehavior.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(behavior.toString()))
                {
                    Settings2.setGlH264DirtyRects(newSettings, behavior);
                    break;
                }
            }
        }
        
        if (getNonNegativeInt("GlH264DirtyRectsHorizontalResolution", intHolder))
        {
            Settings2.setGlH264DirtyRectsHorizontalResolution(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("GlH264DirtyRectsVerticalResolution", intHolder))
        {
            Settings2.setGlH264DirtyRectsVerticalResolution(newSettings, (Integer) intHolder.getValue());
        }
        
        // Same scan for the GL overlay area, whose default is VERTICAL_SPANS with resolutions of 1
        // and 1.
        if (getString("GlOverlayDirtyRects", valueHolder) && valueHolder.getValue() != null)
        {
            for (DirtyRectsBehavior behavior : DirtyRectsBehavior.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(behavior.toString()))
                {
                    Settings2.setGlOverlayDirtyRects(newSettings, behavior);
                    break;
                }
            }
        }
        
        if (getNonNegativeInt("GlOverlayDirtyRectsHorizontalResolution", intHolder))
        {
            Settings2.setGlOverlayDirtyRectsHorizontalResolution(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("GlOverlayDirtyRectsVerticalResolution", intHolder))
        {
            Settings2.setGlOverlayDirtyRectsVerticalResolution(newSettings, (Integer) intHolder.getValue());
        }
        
        // Stored as read. The default is 1000 when the key is absent.
        if (getNonNegativeInt("FullRepaintPeriodInMilliseconds", intHolder))
        {
            Settings2.setFullRepaintPeriodInMilliseconds(newSettings, (Integer) intHolder.getValue());
        }
        
        // HardwareAcceleration keeps DEFAULT unless the text equals ON, OFF, DEFAULT or VERSION
        // ignoring case.
        if (getString("HardwareAcceleration", valueHolder) && valueHolder.getValue() != null)
        {
            for (HardwareAcceleration acceleration : HardwareAcceleration.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(acceleration.toString()))
                {
                    Settings2.setHardwareAcceleration(newSettings, acceleration);
                    break;
                }
            }
        }
        
        // Outline flag, colour and thickness are three independent keys with defaults false,
        // 0xFF00FF00 and 3. Giving a colour does not switch the flag on.
        if (getBoolean("OutlineDirtyRects", booleanHolder))
        {
            Settings2.setOutlineDirtyRects(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        if (getHexInt("OutlineDirtyRectsColorArgb", intHolder))
        {
            Settings2.setOutlineDirtyRectsColorArgb(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("OutlineDirtyRectsThickness", intHolder))
        {
            Settings2.setOutlineDirtyRectsThickness(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getBoolean("KeepLvbCurrent", booleanHolder))
        {
            Settings2.setKeepLvbCurrent(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        // The two stats display keys scan StatsDisplay separately, with defaults TEMPORARY for
        // StatsDisplayTw and OFF for StatsDisplayOpenGl.
        if (getString("StatsDisplayTw", valueHolder) && valueHolder.getValue() != null)
        {
            for (StatsDisplay display : StatsDisplay.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(display.toString()))
                {
                    Settings2.setStatsDisplayTw(newSettings, display);
                    break;
                }
            }
        }
        
        if (getString("StatsDisplayOpenGl", valueHolder) && valueHolder.getValue() != null)
        {
            for (StatsDisplay display : StatsDisplay.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(display.toString()))
                {
                    Settings2.setStatsDisplayOpenGl(newSettings, display);
                    break;
                }
            }
        }
        
        if (getNonNegativeInt("StatsDisplayUpdatePeriodMilliseconds", intHolder))
        {
            Settings2.setStatsDisplayUpdatePeriodMilliseconds(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getNonNegativeInt("StatsDisplayRatePeriodMilliseconds", intHolder))
        {
            Settings2.setStatsDisplayRatePeriodMilliseconds(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getBoolean("ShowOnlyMostRecentFrame", booleanHolder))
        {
            Settings2.setShowOnlyMostRecentFrame(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        // The resolution is copied only when parseResolution returns true, so a malformed value
        // keeps the 0 by 0 default. Fresh holders are used so the shared valueHolder, which still
        // carries the raw text, is not disturbed during parsing.
        if (getString("SessionResolution", valueHolder) && valueHolder.getValue() != null)
        {
            ObjectHolder widthHolder  = new ObjectHolder();
            ObjectHolder heightHolder = new ObjectHolder();
            
            if (parseResolution((String) valueHolder.getValue(), widthHolder, heightHolder))
            {
                Settings2.setSessionResolutionWidth(newSettings, (Integer) widthHolder.getValue());
                Settings2.setSessionResolutionHeight(newSettings, (Integer) heightHolder.getValue());
            }
        }

        // ScreenLayout and MaxTextureSize both default to 0 and take any value that
        // getNonNegativeInt accepts.
        if (getNonNegativeInt("ScreenLayout", intHolder))
        {
            Settings2.setScreenLayout(newSettings, (Integer) intHolder.getValue());
        }

        if (getNonNegativeInt("MaxTextureSize", intHolder))
        {
            Settings2.setMaxTextureSize(newSettings, (Integer) intHolder.getValue());
        }

        if (getBoolean("PanicOnNonFatalError", booleanHolder))
        {
            Settings2.setPanicOnNonFatalError(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("ShowCaptureButton", booleanHolder))
        {
            Settings2.setShowCaptureButton(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        if (getBoolean("ShowPauseAndStepButtons", booleanHolder))
        {
            Settings2.setShowPauseAndStepButtons(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        if (getBoolean("ShowRgbAndYuvButtons", booleanHolder))
        {
            Settings2.setShowRgbAndYuvButtons(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        // Stored as read. The default is 2 when the key is absent.
        if (getNonNegativeInt("H264MinimumCores", intHolder))
        {
            Settings2.setH264MinimumCores(newSettings, (Integer) intHolder.getValue());
        }
        
        // The key text is "RenderWithOpenGL" while the stored field and its setter use the OpenGl
        // spelling. The default is ALWAYS.
        if (getString("RenderWithOpenGL", valueHolder) && valueHolder.getValue() != null)
        {
            for (UseFeature use : UseFeature.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(use.toString()))
                {
                    Settings2.setRenderWithOpenGl(newSettings, use);
                    break;
                }
            }
        }

        if (getBoolean("EnableAudioDetailLog", booleanHolder))
        {
            Settings2.setEnableAudioDetailLog(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("OpenGLContinuousRendering", booleanHolder))
        {
            Settings2.setOpenGlContinuousRendering(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        // OpenGlDebugging keeps OFF unless one of its four names matches ignoring case, such as
        // "on_full_tracing".
        if (getString("OpenGlDebugging", valueHolder) && valueHolder.getValue() != null)
        {
            for (OpenGlDebugging debugging : OpenGlDebugging.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(debugging.toString()))
                {
                    Settings2.setOpenGlDebugging(newSettings, debugging);
                    break;
                }
            }
        }
        
        if (getBoolean("OpenGlFinish", booleanHolder))
        {
            Settings2.setOpenGlFinish(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        // The clear colour default is 0. describe shows that as 0x00000000.
        if (getHexInt("OpenGlClearColorArgb", intHolder))
        {
            Settings2.setOpenGlClearColorArgb(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getBoolean("LingerOnDisconnect", booleanHolder))
        {
            Settings2.setLingerOnDisconnect(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        if (getBoolean("ReducerEnabled", booleanHolder))
        {
            Settings2.setReducerEnabled(newSettings, (Boolean) booleanHolder.getValue());
        }
        
        // SmallFrameSize (default TRY) and TextTracking (default NEVER) use separate UseFeature
        // scans.
        if (getString("SmallFrameSize", valueHolder) && valueHolder.getValue() != null)
        {
            for (UseFeature use : UseFeature.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(use.toString()))
                {
                    Settings2.setSmallFrameSize(newSettings, use);
                    break;
                }
            }
        }
        
        if (getString("TextTracking", valueHolder) && valueHolder.getValue() != null)
        {
            for (UseFeature use : UseFeature.values())
            {
                if (((String) valueHolder.getValue()).equalsIgnoreCase(use.toString()))
                {
                    Settings2.setTextTracking(newSettings, use);
                    break;
                }
            }
        }
        
        if (getBoolean("AlwaysShowMousePointerButton", booleanHolder))
        {
            Settings2.setAlwaysShowMousePointerButton(newSettings, (Boolean) booleanHolder.getValue());
        }

        // The two click-count keys, their two period keys, SslSdkProtocolNumber and TokenLifeSpan
        // are read with getInt rather than getNonNegativeInt. The defaults are 4 and 2000 for the
        // stats button clicks and -1 and 2000 for the crash-test clicks.
        if (getInt("StatsDisplayTwPointerButtonClickCount", intHolder))
        {
            Settings2.setStatsDisplayTwPointerButtonClickCount(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getInt("StatsDisplayTwPointerButtonClickPeriodMilliseconds", intHolder))
        {
            Settings2.setStatsDisplayTwPointerButtonClickPeriodMilliseconds(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getInt("CrashTestClickCount", intHolder))
        {
            Settings2.setCrashTestClickCount(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getInt("CrashTestClickPeriodMilliseconds", intHolder))
        {
            Settings2.setCrashTestClickPeriodMilliseconds(newSettings, (Integer) intHolder.getValue());
        }
        
        if (getBoolean("StatsDisplayAtLaunch", booleanHolder))
        {
            Settings2.setStatsDisplayAtLaunch(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("AllowDeviceManagement", booleanHolder))
        {
            Settings2.setAllowDeviceManagement(newSettings, (Boolean) booleanHolder.getValue());
        }

        // SslSdkProtocolNumber defaults to 0 and has a public reader,
        // getSslSdkProtocolNumberValue. describe does not print it.
        if (getInt("SslSdkProtocolNumber", intHolder))
        {
            Settings2.setSslSdkProtocolNumber(newSettings, (Integer) intHolder.getValue());
        }

        if (getBoolean("MultiDomain", booleanHolder))
        {
            Settings2.setMultiDomain(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("SeamlessDisplaySize", booleanHolder))
        {
            Settings2.setSeamlessDisplaySize(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("SslSdkDebug", booleanHolder))
        {
            Settings2.setSslSdkDebug(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("NativeStack", booleanHolder))
        {
            Settings2.setNativeStack(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("UseSystemPointers", booleanHolder))
        {
            Settings2.setUseSystemPointers(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("UseLegacyExpanderReducer", booleanHolder))
        {
            Settings2.setUseLegacyExpanderReducer(newSettings, (Boolean) booleanHolder.getValue());
        }

        // fileLogger, wipeToken and tokenLifeSpan receive no value in the Settings2 constructor,
        // so without these keys they hold the Java defaults false, false and 0.
        if (getBoolean("FileLogger", booleanHolder))
        {
            Settings2.setFileLogger(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getBoolean("WipeToken", booleanHolder))
        {
            Settings2.setWipeToken(newSettings, (Boolean) booleanHolder.getValue());
        }

        if (getInt("TokenLifeSpan", intHolder))
        {
            Settings2.setTokenLifeSpan(newSettings, (Integer) intHolder.getValue());
        }

        // This single volatile write is the publication point. Every setter call above
        // happens-before it, so a thread that reads the new reference sees all of its fields. An
        // exception thrown before this line leaves the previous snapshot in place.
        settings = newSettings;
    }
    
    
    /**
     * Builds a newline-separated "Key: value" report of the current snapshot, starting with
     * TraceFile without a leading newline. Numbers, booleans and enums are joined by string
     * concatenation, so a null string or enum appears as the text null.
     */
    public String describe()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("TraceFile: " + Settings2.getTraceFile(settings));
        buffer.append("\nWaitForDebugger: " + Settings2.getWaitForDebugger(settings));
        buffer.append("\nHideInSessionMenu: " + Settings2.getHideInSessionMenu(settings));
        buffer.append("\nHideAndroidNotifyBar: " + Settings2.getHideAndroidNotifyBar(settings));
        buffer.append("\nHangeulKeyScanCode: " + Settings2.getHangeulKeyScanCode(settings));
        buffer.append("\nClassesToLog: 0x" + String.format("%016x", Settings2.getClassesToLog(settings)));
        // Prints the numeric level, for example 6 for the default Log.ERROR or 8 after "silent".
        // The stored loggingLevelName is not part of this report.
        buffer.append("\nLoggingLevel: " + Settings2.getLoggingLevel(settings));

        // commaNeeded becomes true after the first item, so separators go only between items. The
        // defaults render as "H264_PLUS_LOSSLESS_OVERLAYS, H264, CONVENTIONAL". A null or empty
        // list prints " (empty)" right after the label's own trailing space.
        buffer.append("\nThinwireMode: ");
        
        boolean commaNeeded = false;
        
        if (Settings2.getThinwireModes(settings) == null || Settings2.getThinwireModes(settings).size() < 1)
        {
            buffer.append(" (empty)");
        }
        else
        {
            for (int i = 0; i < Settings2.getThinwireModes(settings).size(); i++)
            {
                if (commaNeeded)
                {
                    buffer.append(", ");
                }
                
                commaNeeded = true;
                
                buffer.append(Settings2.getThinwireModes(settings).get(i));
            }
        }

        buffer.append("\nH264ThinwireDecoders: ");
        
        // commaNeeded is reset before each list so that the first entry of the new list gets no
        // leading separator.
        commaNeeded = false;
        
        if (Settings2.getH264Decoders(settings) == null || Settings2.getH264Decoders(settings).size() < 1)
        {
            buffer.append(" (empty)");
        }
        else
        {
            for (int i = 0; i < Settings2.getH264Decoders(settings).size(); i++)
            {
                if (commaNeeded)
                {
                    buffer.append(", ");
                }
                
                commaNeeded = true;
                
                buffer.append(Settings2.getH264Decoders(settings).get(i));
            }
        }

        buffer.append("\nH264ThinwireColorSpaceConverters: ");
        
        // The converter list is printed the same way, with entries shown by their toString.
        commaNeeded = false;
        
        if (Settings2.getColorSpaceConverters(settings) == null || Settings2.getColorSpaceConverters(settings).size() < 1)
        {
            buffer.append(" (empty)");
        }
        else
        {
            for (int i = 0; i < Settings2.getColorSpaceConverters(settings).size(); i++)
            {
                if (commaNeeded)
                {
                    buffer.append(", ");
                }
                
                commaNeeded = true;
                
                buffer.append(Settings2.getColorSpaceConverters(settings).get(i));
            }
        }

        buffer.append("\nDumpH264Nalus: " + Settings2.getDumpH264Nalus(settings));
        buffer.append("\nDumpH264Yuv: " + Settings2.getDumpH264Yuv(settings));
        buffer.append("\nDumpH264Bgra: " + Settings2.getDumpH264Bgra(settings));
        buffer.append("\nDumpLvb: " + Settings2.getDumpLvb(settings));
        buffer.append("\nDumpTwBitmaps: " + Settings2.getDumpTwBitmaps(settings));
        buffer.append("\nDumpTwBitmapsCompressed: " + Settings2.getDumpTwBitmapsCompressed(settings));
        buffer.append("\nDumpCurrentSessionImage: " + Settings2.getDumpCurrentSessionImage(settings));
        buffer.append("\nDumpImagesAtSessionLaunch: " + Settings2.getDumpImagesAtSessionLaunch(settings));
        buffer.append("\nTryAgainBehavior: " + Settings2.getTryAgainBehavior(settings));
        buffer.append("\nRenderTimeoutInitial: " + Settings2.getRenderTimeoutInitial(settings));
        buffer.append("\nRenderTimeoutSubsequent: " + Settings2.getRenderTimeoutSubsequent(settings));
        buffer.append("\nRenderTimeoutDrain: " + Settings2.getRenderTimeoutDrain(settings));
        buffer.append("\nDoubleBufferTw: " + Settings2.getDoubleBufferTw(settings));
        buffer.append("\nTwBitmaps: " + Settings2.getTwBitmaps(settings));
        // %08x pads to eight hex digits and prints negative ints in two's complement. A colour of
        // 0xFF00FF00 therefore shows as 0xff00ff00.
        buffer.append("\nTwBitmapsOutlineColorArgb: 0x" + String.format("%08x", Settings2.getTwBitmapsOutlineColorArgb(settings)));
        buffer.append("\nTwBitmapsOutlineWidth: " + Settings2.getTwBitmapsOutlineWidth(settings));
        buffer.append("\nMediaCodecDecoderChoice: " + Settings2.getMediaCodecDecoderChoice(settings));
        buffer.append("\nMediaCodecDecoderName: " + Settings2.getMediaCodecDecoderName(settings));
        buffer.append("\nMediaCodecBehaviorBuffering: " + Settings2.getMediaCodecBehaviorBuffering(settings));
        buffer.append("\nMediaCodecBehaviorStretching: " + Settings2.getMediaCodecBehaviorStretching(settings));
        buffer.append("\nDrawTopDenominator: " + Settings2.getDrawTopDenominator(settings));
        buffer.append("\nForceServerToClientBandwidthEstimate: " + Settings2.getForceServerToClientBandwidthEstimate(settings));
        buffer.append("\nNonGlDirtyRects: " + Settings2.getNonGlDirtyRects(settings));
        buffer.append("\nNonGlDirtyRectsHorizontalResolution: " + Settings2.getNonGlDirtyRectsHorizontalResolution(settings));
        buffer.append("\nNonGlDirtyRectsVerticalResolution: " + Settings2.getNonGlDirtyRectsVerticalResolution(settings));
        buffer.append("\nGlH264DirtyRects: " + Settings2.getGlH264DirtyRects(settings));
        buffer.append("\nGlH264DirtyRectsHorizontalResolution: " + Settings2.getGlH264DirtyRectsHorizontalResolution(settings));
        buffer.append("\nGlH264DirtyRectsVerticalResolution: " + Settings2.getGlH264DirtyRectsVerticalResolution(settings));
        buffer.append("\nGlOverlayDirtyRects: " + Settings2.getGlOverlayDirtyRects(settings));
        buffer.append("\nGlOverlayDirtyRectsHorizontalResolution: " + Settings2.getGlOverlayDirtyRectsHorizontalResolution(settings));
        buffer.append("\nGlOverlayDirtyRectsVerticalResolution: " + Settings2.getGlOverlayDirtyRectsVerticalResolution(settings));
        buffer.append("\nFullRepaintPeriodInMilliseconds: " + Settings2.getFullRepaintPeriodInMilliseconds(settings));
        buffer.append("\nHardwareAcceleration: " + Settings2.getHardwareAcceleration(settings));
        buffer.append("\nOutlineDirtyRects: " + Settings2.getOutlineDirtyRects(settings));
        buffer.append("\nOutlineDirtyRectsColorArgb: 0x" + String.format("%08x", Settings2.getOutlineDirtyRectsColorArgb(settings)));
        buffer.append("\nOutlineDirtyRectsThickness: " + Settings2.getOutlineDirtyRectsThickness(settings));
        buffer.append("\nKeepLvbCurrent: " + Settings2.getKeepLvbCurrent(settings));
        buffer.append("\nStatsDisplayTw: " + Settings2.getStatsDisplayTw(settings));
        buffer.append("\nStatsDisplayOpenGl: " + Settings2.getStatsDisplayOpenGl(settings));
        buffer.append("\nStatsDisplayUpdatePeriodMilliseconds: " + Settings2.getStatsDisplayUpdatePeriodMilliseconds(settings));
        buffer.append("\nStatsDisplayRatePeriodMilliseconds: " + Settings2.getStatsDisplayRatePeriodMilliseconds(settings));
        buffer.append("\nShowOnlyMostRecentFrame: " + Settings2.getShowOnlyMostRecentFrame(settings));
        // Printed as width,height with a comma, for example "1920,1080", while the key itself is
        // parsed in the 1920x1080 form. The default prints "0,0".
        buffer.append("\nSessionResolution: " + Settings2.getSessionResolutionWidth(settings) + "," + Settings2.getSessionResolutionHeight(settings));
        buffer.append("\nMaxTextureSize: " + Settings2.getMaxTextureSize(settings));
        buffer.append("\nPanicOnNonFatalError: " + Settings2.getPanicOnNonFatalError(settings));
        buffer.append("\nShowCaptureButton: " + Settings2.getShowCaptureButton(settings));
        buffer.append("\nShowPauseAndStepButtons: " + Settings2.getShowPauseAndStepButtons(settings));
        buffer.append("\nShowRgbAndYuvButtons: " + Settings2.getShowRgbAndYuvButtons(settings));
        buffer.append("\nH264MinimumCores: " + Settings2.getH264MinimumCores(settings));
        buffer.append("\nRenderWithOpenGL: " + Settings2.getRenderWithOpenGl(settings));
        buffer.append("\nEnableAudioDetailLog: " + Settings2.getEnableAudioDetailLog(settings));
        buffer.append("\nOpenGLContinuousRendering: " + Settings2.getOpenGlContinuousRendering(settings));
        buffer.append("\nOpenGlDebugging: " + Settings2.getOpenGlDebugging(settings));
        buffer.append("\nOpenGlFinish: " + Settings2.getOpenGlFinish(settings));
        buffer.append("\nOpenGlClearColorArgb: 0x" + String.format("%08x", Settings2.getOpenGlClearColorArgb(settings)));
        buffer.append("\nLingerOnDisconnect: " + Settings2.getLingerOnDisconnect(settings));
        buffer.append("\nReducerEnabled: " + Settings2.getReducerEnabled(settings));
        buffer.append("\nSmallFrameSize: " + Settings2.getSmallFrameSize(settings));
        buffer.append("\nTextTracking: " + Settings2.getTextTracking(settings));
        buffer.append("\nStatsDisplayTwPointerButtonClickCount: " + Settings2.getStatsDisplayTwPointerButtonClickCount(settings));
        buffer.append("\nStatsDisplayTwPointerButtonClickPeriodMilliseconds: " + Settings2.getStatsDisplayTwPointerButtonClickPeriodMilliseconds(settings));
        buffer.append("\nStatsDisplayAtLaunch: " + Settings2.getStatsDisplayAtLaunch(settings));
        buffer.append("\nAlwaysShowMousePointerButton: " + Settings2.getAlwaysShowMousePointerButton(settings));
        buffer.append("\nAllowDeviceManagement: " + Settings2.getAllowDeviceManagement(settings));
        buffer.append("\nUseLegacyExpanderReducer: " + Settings2.getUseLegacyExpanderReducer(settings));
        buffer.append("\nFileLogger: " + Settings2.getFileLogger(settings));
        buffer.append("\nScreenLayout: " + Settings2.getScreenLayout(settings));

        return buffer.toString();
    }
    
    
    /**
     * Returns the snapshot object itself. A caller can read many fields from one object without
     * seeing a reload part-way through, and calls again to pick up a newer configuration.
     */
    public Settings2 getSettings()
    {
        return settings;
    }

    
    /**
     * Holder of every configurable value. Outside code reads it through the public getters whose
     * names end in Value. The outer class writes through the static package-level setters and
     * reads through static getters that take the instance as an argument. onConfigLoaded fills
     * each instance before publishing it and never modifies one that getSettings can already
     * return.
     */
    public static class Settings2
    {
        private String traceFile;
        private boolean waitForDebugger;
        /**
         * hideInSessionMenu, hideAndroidNotifyBar and dumpImagesAtSessionLaunch are boxed
         * Booleans. The public getters of the first two unbox them to boolean, which needs a
         * non-null value such as the false the constructor sets.
         */
        private Boolean hideInSessionMenu;
        private Boolean hideAndroidNotifyBar;
        private int hangeulKeyScanCode;
        /**
         * Long that describe prints in hexadecimal. It is read with getNonNegativeLong.
         */
        private long classesToLog;
        /**
         * Android Log priority, or 8 after "silent". loggingLevelName holds the matching lowercase
         * word once a LoggingLevel key has been recognised.
         */
        private int loggingLevel;
        private String loggingLevelName;
        /**
         * TwMode values in configured order without repeats, or the shared default list. The two
         * list fields below follow the same rule for H264DecoderType and H264Csc.
         */
        private List thinwireModes;
        private List h264Decoders;
        private List colorSpaceConverters;
        private String dumpH264Nalus;
        private String dumpH264Yuv;
        private String dumpH264Bgra;
        private String dumpLvb;
        private String dumpTwBitmaps;
        private String dumpTwBitmapsCompressed;
        private String dumpCurrentSessionImage;
        private Boolean dumpImagesAtSessionLaunch;
        private TryAgainBehavior tryAgainBehavior;
        /**
         * The initial render timeout defaults to -1, while the subsequent and drain timeouts
         * default to 0.
         */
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
        /**
         * Both stay 0 unless SessionResolution parses. A successful parse always sets both to
         * positive values together.
         */
        private int sessionResolutionWidth;
        private int sessionResolutionHeight;
        private int screenLayout;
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
        /**
         * The stats button click values default to 4 and 2000 and the crash-test values to -1 and
         * 2000. All four are read with getInt.
         */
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
        private int webcamBitRate;
        private int webcamWidth;
        private int webcamHeight;
        private boolean enableAudioDetailLog;
        private int webcamFrameRate;
        private boolean fileLogger;
        private boolean wipeToken;
        private int tokenLifeSpan;

        /**
         * Public read accessors for the rest of the client. Each returns the field exactly as
         * stored, with no defaulting or copying, so the list getters hand back the stored list
         * itself.
         */
        public long getClassesToLogValue()
        {
            return classesToLog;
        }

        public String getDumpCurrentSessionImageValue()
        {
            return dumpCurrentSessionImage;
        }

        public String getDumpH264NalusValue()
        {
            return dumpH264Nalus;
        }

        public String getDumpH264YuvValue()
        {
            return dumpH264Yuv;
        }

        public String getDumpH264BgraValue()
        {
            return dumpH264Bgra;
        }

        public String getDumpLvbValue()
        {
            return dumpLvb;
        }

        public String getDumpTwBitmapsValue()
        {
            return dumpTwBitmaps;
        }

        public String getDumpTwBitmapsCompressedValue()
        {
            return dumpTwBitmapsCompressed;
        }

        public boolean getEnableAudioDetailLogValue()
        {
            return enableAudioDetailLog;
        }

        public boolean getFileLoggerValue()
        {
            return fileLogger;
        }

        public int getGlH264DirtyRectsHorizontalResolutionValue()
        {
            return glH264DirtyRectsHorizontalResolution;
        }

        public DirtyRectsBehavior getGlH264DirtyRectsValue()
        {
            return glH264DirtyRects;
        }

        public int getGlH264DirtyRectsVerticalResolutionValue()
        {
            return glH264DirtyRectsVerticalResolution;
        }

        public DirtyRectsBehavior getGlOverlayDirtyRectsValue()
        {
            return glOverlayDirtyRects;
        }

        public int getGlOverlayDirtyRectsHorizontalResolutionValue()
        {
            return glOverlayDirtyRectsHorizontalResolution;
        }

        public int getGlOverlayDirtyRectsVerticalResolutionValue()
        {
            return glOverlayDirtyRectsVerticalResolution;
        }

        /**
         * Returns the boxed Boolean unchanged. Unlike the two hide-flag getters, no unboxing
         * happens here.
         */
        public Boolean getDumpImagesAtSessionLaunchValue()
        {
            return dumpImagesAtSessionLaunch;
        }

        public int getScreenLayoutValue()
        {
            return screenLayout;
        }

        public boolean getKeepLvbCurrentValue()
        {
            return keepLvbCurrent;
        }

        public HardwareAcceleration getHardwareAccelerationValue()
        {
            return hardwareAcceleration;
        }

        public boolean getLingerOnDisconnectValue()
        {
            return lingerOnDisconnect;
        }

        /**
         * Unboxes the Boolean field. The constructor's false keeps this non-null unless a setter
         * has stored null.
         */
        public boolean getHideAndroidNotifyBarValue()
        {
            return hideAndroidNotifyBar;
        }

        /**
         * Same unboxing as the notify-bar getter, with the same non-null requirement.
         */
        public boolean getHideInSessionMenuValue()
        {
            return hideInSessionMenu;
        }

        public int getHangeulKeyScanCodeValue()
        {
            return hangeulKeyScanCode;
        }

        public int getLoggingLevelValue()
        {
            return loggingLevel;
        }

        public boolean getSslSdkDebugValue()
        {
            return sslSdkDebug;
        }

        public String getLoggingLevelNameValue()
        {
            return loggingLevelName;
        }

        public int getMaxTextureSizeValue()
        {
            return maxTextureSize;
        }

        public MediaCodecBehavior getMediaCodecBehaviorBufferingValue()
        {
            return mediaCodecBehaviorBuffering;
        }

        public MediaCodecBehavior getMediaCodecBehaviorStretchingValue()
        {
            return mediaCodecBehaviorStretching;
        }

        public MediaCodecDecoderChoice getMediaCodecDecoderChoiceValue()
        {
            return mediaCodecDecoderChoice;
        }

        public String getMediaCodecDecoderNameValue()
        {
            return mediaCodecDecoderName;
        }

        public boolean getNativeStackValue()
        {
            return nativeStack;
        }

        public DirtyRectsBehavior getNonGlDirtyRectsValue()
        {
            return nonGlDirtyRects;
        }

        public int getNonGlDirtyRectsHorizontalResolutionValue()
        {
            return nonGlDirtyRectsHorizontalResolution;
        }

        public int getNonGlDirtyRectsVerticalResolutionValue()
        {
            return nonGlDirtyRectsVerticalResolution;
        }

        public boolean getOpenGlContinuousRenderingValue()
        {
            return openGlContinuousRendering;
        }

        public int getOpenGlClearColorArgbValue()
        {
            return openGlClearColorArgb;
        }

        public OpenGlDebugging getOpenGlDebuggingValue()
        {
            return openGlDebugging;
        }

        public boolean getOutlineDirtyRectsValue()
        {
            return outlineDirtyRects;
        }

        public int getOutlineDirtyRectsColorArgbValue()
        {
            return outlineDirtyRectsColorArgb;
        }

        public int getOutlineDirtyRectsThicknessValue()
        {
            return outlineDirtyRectsThickness;
        }

        public boolean getPanicOnNonFatalErrorValue()
        {
            return panicOnNonFatalError;
        }

        public boolean getReducerEnabledValue()
        {
            return reducerEnabled;
        }

        public UseFeature getRenderWithOpenGlValue()
        {
            return renderWithOpenGl;
        }

        public int getSessionResolutionHeightValue()
        {
            return sessionResolutionHeight;
        }

        public int getSessionResolutionWidthValue()
        {
            return sessionResolutionWidth;
        }

        public boolean getShowCaptureButtonValue()
        {
            return showCaptureButton;
        }

        public int getFullRepaintPeriodInMillisecondsValue()
        {
            return fullRepaintPeriodInMilliseconds;
        }

        public int getForceServerToClientBandwidthEstimateValue()
        {
            return forceServerToClientBandwidthEstimate;
        }

        public boolean getShowOnlyMostRecentFrameValue()
        {
            return showOnlyMostRecentFrame;
        }

        public int getCrashTestClickCountValue()
        {
            return crashTestClickCount;
        }

        public boolean getShowPauseAndStepButtonsValue()
        {
            return showPauseAndStepButtons;
        }

        public int getCrashTestClickPeriodMillisecondsValue()
        {
            return crashTestClickPeriodMilliseconds;
        }

        public boolean getShowRgbAndYuvButtonsValue()
        {
            return showRgbAndYuvButtons;
        }

        public int getH264MinimumCoresValue()
        {
            return h264MinimumCores;
        }

        /**
         * Returns the stored list, which may be the static default shared by every snapshot and by
         * the outer class.
         */
        public List getThinwireModesValue()
        {
            return thinwireModes;
        }

        public List getH264DecodersValue()
        {
            return h264Decoders;
        }

        public List getColorSpaceConvertersValue()
        {
            return colorSpaceConverters;
        }

        public UseFeature getDoubleBufferTwValue()
        {
            return doubleBufferTw;
        }

        public boolean getWaitForDebuggerValue()
        {
            return waitForDebugger;
        }

        public boolean getWipeTokenValue()
        {
            return wipeToken;
        }

        public int getWebcamBitRateValue()
        {
            return webcamBitRate;
        }

        public int getWebcamFrameRateValue()
        {
            return webcamFrameRate;
        }

        public int getWebcamWidthValue()
        {
            return webcamWidth;
        }

        public int getWebcamHeightValue()
        {
            return webcamHeight;
        }

        public UseFeature getSmallFrameSizeValue()
        {
            return smallFrameSize;
        }

        public UseFeature getTextTrackingValue()
        {
            return textTracking;
        }

        public int getSslSdkProtocolNumberValue()
        {
            return sslSdkProtocolNumber;
        }

        public boolean getUseLegacyExpanderReducerValue()
        {
            return useLegacyExpanderReducer;
        }

        public int getRenderTimeoutSubsequent()
        {
            return renderTimeoutSubsequent;
        }

        public boolean getStatsDisplayAtLaunchValue()
        {
            return statsDisplayAtLaunch;
        }

        public StatsDisplay getStatsDisplayOpenGlValue()
        {
            return statsDisplayOpenGl;
        }

        public int getStatsDisplayRatePeriodMillisecondsValue()
        {
            return statsDisplayRatePeriodMilliseconds;
        }

        public StatsDisplay getStatsDisplayTwValue()
        {
            return statsDisplayTw;
        }

        public int getStatsDisplayTwPointerButtonClickCountValue()
        {
            return statsDisplayTwPointerButtonClickCount;
        }

        public int getStatsDisplayTwPointerButtonClickPeriodMillisecondsValue()
        {
            return statsDisplayTwPointerButtonClickPeriodMilliseconds;
        }

        public int getStatsDisplayUpdatePeriodMillisecondsValue()
        {
            return statsDisplayUpdatePeriodMilliseconds;
        }

        public boolean getUseSystemPointersValue()
        {
            return useSystemPointers;
        }
        
        public TwBitmapsBehavior getTwBitmapsValue()
        {
            return twBitmaps;
        }
        
        public int getTwBitmapsOutlineColorArgbValue()
        {
            return twBitmapsOutlineColorArgb;
        }
        
        public int getTwBitmapsOutlineWidthValue()
        {
            return twBitmapsOutlineWidth;
        }

        /**
         * Static package-level writers that onConfigLoaded applies to a Settings2 not yet
         * published. Each assigns the value as given with no validation, so any range or format
         * checking happens before the call.
         */
        static void setTraceFile(Settings2 settings, String value)
        {
            settings.traceFile = value;
        }

        static void setWaitForDebugger(Settings2 settings, boolean value)
        {
            settings.waitForDebugger = value;
        }

        static void setHideInSessionMenu(Settings2 settings, Boolean value)
        {
            settings.hideInSessionMenu = value;
        }

        static void setHideAndroidNotifyBar(Settings2 settings, Boolean value)
        {
            settings.hideAndroidNotifyBar = value;
        }

        static void setHangeulKeyScanCode(Settings2 settings, int value)
        {
            settings.hangeulKeyScanCode = value;
        }

        static void setClassesToLog(Settings2 settings, long value)
        {
            settings.classesToLog = value;
        }

        static void setLoggingLevel(Settings2 settings, int value)
        {
            settings.loggingLevel = value;
        }

        static void setLoggingLevelName(Settings2 settings, String value)
        {
            settings.loggingLevelName = value;
        }

        /**
         * Stores the list reference as given. A list from parseTwModes is either newly built or
         * the shared default, never an empty list.
         */
        static void setThinwireModes(Settings2 settings, List value)
        {
            settings.thinwireModes = value;
        }

        static void setH264Decoders(Settings2 settings, List value)
        {
            settings.h264Decoders = value;
        }

        static void setColorSpaceConverters(Settings2 settings, List value)
        {
            settings.colorSpaceConverters = value;
        }

        static void setDumpH264Nalus(Settings2 settings, String value)
        {
            settings.dumpH264Nalus = value;
        }

        static void setDumpH264Yuv(Settings2 settings, String value)
        {
            settings.dumpH264Yuv = value;
        }

        static void setDumpH264Bgra(Settings2 settings, String value)
        {
            settings.dumpH264Bgra = value;
        }

        static void setDumpLvb(Settings2 settings, String value)
        {
            settings.dumpLvb = value;
        }

        static void setDumpTwBitmaps(Settings2 settings, String value)
        {
            settings.dumpTwBitmaps = value;
        }

        static void setDumpTwBitmapsCompressed(Settings2 settings, String value)
        {
            settings.dumpTwBitmapsCompressed = value;
        }

        static void setDumpCurrentSessionImage(Settings2 settings, String value)
        {
            settings.dumpCurrentSessionImage = value;
        }

        static void setDumpImagesAtSessionLaunch(Settings2 settings, Boolean value)
        {
            settings.dumpImagesAtSessionLaunch = value;
        }

        static void setTryAgainBehavior(Settings2 settings, TryAgainBehavior value)
        {
            settings.tryAgainBehavior = value;
        }

        static void setRenderTimeoutInitial(Settings2 settings, int value)
        {
            settings.renderTimeoutInitial = value;
        }

        static void setRenderTimeoutSubsequent(Settings2 settings, int value)
        {
            settings.renderTimeoutSubsequent = value;
        }

        static void setRenderTimeoutDrain(Settings2 settings, int value)
        {
            settings.renderTimeoutDrain = value;
        }

        static void setDoubleBufferTw(Settings2 settings, UseFeature value)
        {
            settings.doubleBufferTw = value;
        }

        static void setTwBitmaps(Settings2 settings, TwBitmapsBehavior value)
        {
            settings.twBitmaps = value;
        }

        static void setTwBitmapsOutlineColorArgb(Settings2 settings, int value)
        {
            settings.twBitmapsOutlineColorArgb = value;
        }

        static void setTwBitmapsOutlineWidth(Settings2 settings, int value)
        {
            settings.twBitmapsOutlineWidth = value;
        }

        static void setMediaCodecDecoderChoice(Settings2 settings, MediaCodecDecoderChoice value)
        {
            settings.mediaCodecDecoderChoice = value;
        }

        static void setMediaCodecDecoderName(Settings2 settings, String value)
        {
            settings.mediaCodecDecoderName = value;
        }

        static void setMediaCodecBehaviorBuffering(Settings2 settings, MediaCodecBehavior value)
        {
            settings.mediaCodecBehaviorBuffering = value;
        }

        static void setMediaCodecBehaviorStretching(Settings2 settings, MediaCodecBehavior value)
        {
            settings.mediaCodecBehaviorStretching = value;
        }

        static void setDrawTopDenominator(Settings2 settings, int value)
        {
            settings.drawTopDenominator = value;
        }

        static void setForceServerToClientBandwidthEstimate(Settings2 settings, int value)
        {
            settings.forceServerToClientBandwidthEstimate = value;
        }

        static void setNonGlDirtyRects(Settings2 settings, DirtyRectsBehavior value)
        {
            settings.nonGlDirtyRects = value;
        }

        static void setNonGlDirtyRectsHorizontalResolution(Settings2 settings, int value)
        {
            settings.nonGlDirtyRectsHorizontalResolution = value;
        }

        static void setNonGlDirtyRectsVerticalResolution(Settings2 settings, int value)
        {
            settings.nonGlDirtyRectsVerticalResolution = value;
        }

        static void setGlH264DirtyRects(Settings2 settings, DirtyRectsBehavior value)
        {
            settings.glH264DirtyRects = value;
        }

        static void setGlH264DirtyRectsHorizontalResolution(Settings2 settings, int value)
        {
            settings.glH264DirtyRectsHorizontalResolution = value;
        }

        static void setGlH264DirtyRectsVerticalResolution(Settings2 settings, int value)
        {
            settings.glH264DirtyRectsVerticalResolution = value;
        }

        static void setGlOverlayDirtyRects(Settings2 settings, DirtyRectsBehavior value)
        {
            settings.glOverlayDirtyRects = value;
        }

        static void setGlOverlayDirtyRectsHorizontalResolution(Settings2 settings, int value)
        {
            settings.glOverlayDirtyRectsHorizontalResolution = value;
        }

        static void setGlOverlayDirtyRectsVerticalResolution(Settings2 settings, int value)
        {
            settings.glOverlayDirtyRectsVerticalResolution = value;
        }

        static void setFullRepaintPeriodInMilliseconds(Settings2 settings, int value)
        {
            settings.fullRepaintPeriodInMilliseconds = value;
        }

        static void setHardwareAcceleration(Settings2 settings, HardwareAcceleration value)
        {
            settings.hardwareAcceleration = value;
        }

        static void setOutlineDirtyRects(Settings2 settings, boolean value)
        {
            settings.outlineDirtyRects = value;
        }

        static void setOutlineDirtyRectsColorArgb(Settings2 settings, int value)
        {
            settings.outlineDirtyRectsColorArgb = value;
        }

        static void setOutlineDirtyRectsThickness(Settings2 settings, int value)
        {
            settings.outlineDirtyRectsThickness = value;
        }

        static void setKeepLvbCurrent(Settings2 settings, boolean value)
        {
            settings.keepLvbCurrent = value;
        }

        static void setStatsDisplayTw(Settings2 settings, StatsDisplay value)
        {
            settings.statsDisplayTw = value;
        }

        static void setStatsDisplayOpenGl(Settings2 settings, StatsDisplay value)
        {
            settings.statsDisplayOpenGl = value;
        }

        static void setStatsDisplayUpdatePeriodMilliseconds(Settings2 settings, int value)
        {
            settings.statsDisplayUpdatePeriodMilliseconds = value;
        }

        static void setStatsDisplayRatePeriodMilliseconds(Settings2 settings, int value)
        {
            settings.statsDisplayRatePeriodMilliseconds = value;
        }

        static void setShowOnlyMostRecentFrame(Settings2 settings, boolean value)
        {
            settings.showOnlyMostRecentFrame = value;
        }

        static void setSessionResolutionWidth(Settings2 settings, int value)
        {
            settings.sessionResolutionWidth = value;
        }

        static void setSessionResolutionHeight(Settings2 settings, int value)
        {
            settings.sessionResolutionHeight = value;
        }

        static void setScreenLayout(Settings2 settings, int value)
        {
            settings.screenLayout = value;
        }

        static void setMaxTextureSize(Settings2 settings, int value)
        {
            settings.maxTextureSize = value;
        }

        static void setPanicOnNonFatalError(Settings2 settings, boolean value)
        {
            settings.panicOnNonFatalError = value;
        }

        static void setShowCaptureButton(Settings2 settings, boolean value)
        {
            settings.showCaptureButton = value;
        }
        
        static void setShowPauseAndStepButtons(Settings2 settings, boolean value)
        {
            settings.showPauseAndStepButtons = value;
        }
        
        static void setShowRgbAndYuvButtons(Settings2 settings, boolean value)
        {
            settings.showRgbAndYuvButtons = value;
        }
        
        static void setH264MinimumCores(Settings2 settings, int value)
        {
            settings.h264MinimumCores = value;
        }
        
        static void setRenderWithOpenGl(Settings2 settings, UseFeature value)
        {
            settings.renderWithOpenGl = value;
        }

        static void setEnableAudioDetailLog(Settings2 settings, boolean value)
        {
            settings.enableAudioDetailLog = value;
        }

        static void setOpenGlContinuousRendering(Settings2 settings, boolean value)
        {
            settings.openGlContinuousRendering = value;
        }

        static void setOpenGlDebugging(Settings2 settings, OpenGlDebugging value)
        {
            settings.openGlDebugging = value;
        }

        static void setOpenGlFinish(Settings2 settings, boolean value)
        {
            settings.openGlFinish = value;
        }

        static void setOpenGlClearColorArgb(Settings2 settings, int value)
        {
            settings.openGlClearColorArgb = value;
        }

        static void setLingerOnDisconnect(Settings2 settings, boolean value)
        {
            settings.lingerOnDisconnect = value;
        }

        static void setReducerEnabled(Settings2 settings, boolean value)
        {
            settings.reducerEnabled = value;
        }

        static void setSmallFrameSize(Settings2 settings, UseFeature value)
        {
            settings.smallFrameSize = value;
        }
        
        static void setTextTracking(Settings2 settings, UseFeature value)
        {
            settings.textTracking = value;
        }

        static void setStatsDisplayTwPointerButtonClickCount(Settings2 settings, int value)
        {
            settings.statsDisplayTwPointerButtonClickCount = value;
        }

        static void setStatsDisplayTwPointerButtonClickPeriodMilliseconds(Settings2 settings, int value)
        {
            settings.statsDisplayTwPointerButtonClickPeriodMilliseconds = value;
        }

        static void setCrashTestClickCount(Settings2 settings, int value)
        {
            settings.crashTestClickCount = value;
        }

        static void setCrashTestClickPeriodMilliseconds(Settings2 settings, int value)
        {
            settings.crashTestClickPeriodMilliseconds = value;
        }

        static void setStatsDisplayAtLaunch(Settings2 settings, boolean value)
        {
            settings.statsDisplayAtLaunch = value;
        }

        static void setAlwaysShowMousePointerButton(Settings2 settings, boolean value)
        {
            settings.alwaysShowMousePointerButton = value;
        }

        static void setAllowDeviceManagement(Settings2 settings, boolean value)
        {
            settings.allowDeviceManagement = value;
        }

        static void setSslSdkProtocolNumber(Settings2 settings, int value)
        {
            settings.sslSdkProtocolNumber = value;
        }

        static void setMultiDomain(Settings2 settings, boolean value)
        {
            settings.multiDomain = value;
        }

        static void setSeamlessDisplaySize(Settings2 settings, boolean value)
        {
            settings.seamlessDisplaySize = value;
        }

        static void setSslSdkDebug(Settings2 settings, boolean value)
        {
            settings.sslSdkDebug = value;
        }

        static void setNativeStack(Settings2 settings, boolean value)
        {
            settings.nativeStack = value;
        }

        static void setUseSystemPointers(Settings2 settings, boolean value)
        {
            settings.useSystemPointers = value;
        }

        static void setUseLegacyExpanderReducer(Settings2 settings, boolean value)
        {
            settings.useLegacyExpanderReducer = value;
        }

        static void setWebcamBitRate(Settings2 settings, int value)
        {
            settings.webcamBitRate = value;
        }

        static void setWebcamWidth(Settings2 settings, int value)
        {
            settings.webcamWidth = value;
        }

        static void setWebcamHeight(Settings2 settings, int value)
        {
            settings.webcamHeight = value;
        }

        static void setWebcamFrameRate(Settings2 settings, int value)
        {
            settings.webcamFrameRate = value;
        }

        static void setFileLogger(Settings2 settings, boolean value)
        {
            settings.fileLogger = value;
        }
        
        static void setWipeToken(Settings2 settings, boolean value)
        {
            settings.wipeToken = value;
        }
        
        static void setTokenLifeSpan(Settings2 settings, int value)
        {
            settings.tokenLifeSpan = value;
        }

        /**
         * Static readers used by describe, taking the snapshot explicitly. They mirror the public
         * getters and also cover fields such as traceFile and tryAgainBehavior that have no public
         * reader.
         */
        static String getTraceFile(Settings2 settings)
        {
            return settings.traceFile;
        }

        static boolean getWaitForDebugger(Settings2 settings)
        {
            return settings.waitForDebugger;
        }

        /**
         * Returns the boxed value. describe concatenates it, so it prints as true or false.
         */
        static Boolean getHideInSessionMenu(Settings2 settings)
        {
            return settings.hideInSessionMenu;
        }

        static Boolean getHideAndroidNotifyBar(Settings2 settings)
        {
            return settings.hideAndroidNotifyBar;
        }

        static int getHangeulKeyScanCode(Settings2 settings)
        {
            return settings.hangeulKeyScanCode;
        }

        static long getClassesToLog(Settings2 settings)
        {
            return settings.classesToLog;
        }

        static int getLoggingLevel(Settings2 settings)
        {
            return settings.loggingLevel;
        }

        static List getThinwireModes(Settings2 settings)
        {
            return settings.thinwireModes;
        }

        static List getH264Decoders(Settings2 settings)
        {
            return settings.h264Decoders;
        }

        static List getColorSpaceConverters(Settings2 settings)
        {
            return settings.colorSpaceConverters;
        }

        static String getDumpH264Nalus(Settings2 settings)
        {
            return settings.dumpH264Nalus;
        }

        static String getDumpH264Yuv(Settings2 settings)
        {
            return settings.dumpH264Yuv;
        }

        static String getDumpH264Bgra(Settings2 settings)
        {
            return settings.dumpH264Bgra;
        }

        static String getDumpLvb(Settings2 settings)
        {
            return settings.dumpLvb;
        }

        static String getDumpTwBitmaps(Settings2 settings)
        {
            return settings.dumpTwBitmaps;
        }

        static String getDumpTwBitmapsCompressed(Settings2 settings)
        {
            return settings.dumpTwBitmapsCompressed;
        }

        static String getDumpCurrentSessionImage(Settings2 settings)
        {
            return settings.dumpCurrentSessionImage;
        }

        static Boolean getDumpImagesAtSessionLaunch(Settings2 settings)
        {
            return settings.dumpImagesAtSessionLaunch;
        }

        static TryAgainBehavior getTryAgainBehavior(Settings2 settings)
        {
            return settings.tryAgainBehavior;
        }

        static int getRenderTimeoutInitial(Settings2 settings)
        {
            return settings.renderTimeoutInitial;
        }

        static int getRenderTimeoutSubsequent(Settings2 settings)
        {
            return settings.renderTimeoutSubsequent;
        }

        static int getRenderTimeoutDrain(Settings2 settings)
        {
            return settings.renderTimeoutDrain;
        }

        static UseFeature getDoubleBufferTw(Settings2 settings)
        {
            return settings.doubleBufferTw;
        }

        static TwBitmapsBehavior getTwBitmaps(Settings2 settings)
        {
            return settings.twBitmaps;
        }

        static int getTwBitmapsOutlineColorArgb(Settings2 settings)
        {
            return settings.twBitmapsOutlineColorArgb;
        }

        static int getTwBitmapsOutlineWidth(Settings2 settings)
        {
            return settings.twBitmapsOutlineWidth;
        }

        static MediaCodecDecoderChoice getMediaCodecDecoderChoice(Settings2 settings)
        {
            return settings.mediaCodecDecoderChoice;
        }

        static String getMediaCodecDecoderName(Settings2 settings)
        {
            return settings.mediaCodecDecoderName;
        }

        static MediaCodecBehavior getMediaCodecBehaviorBuffering(Settings2 settings)
        {
            return settings.mediaCodecBehaviorBuffering;
        }

        static MediaCodecBehavior getMediaCodecBehaviorStretching(Settings2 settings)
        {
            return settings.mediaCodecBehaviorStretching;
        }

        static int getDrawTopDenominator(Settings2 settings)
        {
            return settings.drawTopDenominator;
        }

        static int getForceServerToClientBandwidthEstimate(Settings2 settings)
        {
            return settings.forceServerToClientBandwidthEstimate;
        }

        static DirtyRectsBehavior getNonGlDirtyRects(Settings2 settings)
        {
            return settings.nonGlDirtyRects;
        }

        static int getNonGlDirtyRectsHorizontalResolution(Settings2 settings)
        {
            return settings.nonGlDirtyRectsHorizontalResolution;
        }

        static int getNonGlDirtyRectsVerticalResolution(Settings2 settings)
        {
            return settings.nonGlDirtyRectsVerticalResolution;
        }

        static DirtyRectsBehavior getGlH264DirtyRects(Settings2 settings)
        {
            return settings.glH264DirtyRects;
        }

        static int getGlH264DirtyRectsHorizontalResolution(Settings2 settings)
        {
            return settings.glH264DirtyRectsHorizontalResolution;
        }

        static int getGlH264DirtyRectsVerticalResolution(Settings2 settings)
        {
            return settings.glH264DirtyRectsVerticalResolution;
        }

        static DirtyRectsBehavior getGlOverlayDirtyRects(Settings2 settings)
        {
            return settings.glOverlayDirtyRects;
        }

        static int getGlOverlayDirtyRectsHorizontalResolution(Settings2 settings)
        {
            return settings.glOverlayDirtyRectsHorizontalResolution;
        }

        static int getGlOverlayDirtyRectsVerticalResolution(Settings2 settings)
        {
            return settings.glOverlayDirtyRectsVerticalResolution;
        }

        static int getFullRepaintPeriodInMilliseconds(Settings2 settings)
        {
            return settings.fullRepaintPeriodInMilliseconds;
        }

        static HardwareAcceleration getHardwareAcceleration(Settings2 settings)
        {
            return settings.hardwareAcceleration;
        }

        static boolean getOutlineDirtyRects(Settings2 settings)
        {
            return settings.outlineDirtyRects;
        }

        static int getOutlineDirtyRectsColorArgb(Settings2 settings)
        {
            return settings.outlineDirtyRectsColorArgb;
        }

        static int getOutlineDirtyRectsThickness(Settings2 settings)
        {
            return settings.outlineDirtyRectsThickness;
        }

        static boolean getKeepLvbCurrent(Settings2 settings)
        {
            return settings.keepLvbCurrent;
        }

        static StatsDisplay getStatsDisplayTw(Settings2 settings)
        {
            return settings.statsDisplayTw;
        }

        static StatsDisplay getStatsDisplayOpenGl(Settings2 settings)
        {
            return settings.statsDisplayOpenGl;
        }

        static int getStatsDisplayUpdatePeriodMilliseconds(Settings2 settings)
        {
            return settings.statsDisplayUpdatePeriodMilliseconds;
        }

        static int getStatsDisplayRatePeriodMilliseconds(Settings2 settings)
        {
            return settings.statsDisplayRatePeriodMilliseconds;
        }

        static boolean getShowOnlyMostRecentFrame(Settings2 settings)
        {
            return settings.showOnlyMostRecentFrame;
        }

        static int getSessionResolutionWidth(Settings2 settings)
        {
            return settings.sessionResolutionWidth;
        }

        static int getSessionResolutionHeight(Settings2 settings)
        {
            return settings.sessionResolutionHeight;
        }

        static int getScreenLayout(Settings2 settings)
        {
            return settings.screenLayout;
        }

        static int getMaxTextureSize(Settings2 settings)
        {
            return settings.maxTextureSize;
        }

        static boolean getPanicOnNonFatalError(Settings2 settings)
        {
            return settings.panicOnNonFatalError;
        }

        static boolean getShowCaptureButton(Settings2 settings)
        {
            return settings.showCaptureButton;
        }

        static boolean getShowPauseAndStepButtons(Settings2 settings)
        {
            return settings.showPauseAndStepButtons;
        }

        static boolean getShowRgbAndYuvButtons(Settings2 settings)
        {
            return settings.showRgbAndYuvButtons;
        }

        static int getH264MinimumCores(Settings2 settings)
        {
            return settings.h264MinimumCores;
        }

        static UseFeature getRenderWithOpenGl(Settings2 settings)
        {
            return settings.renderWithOpenGl;
        }

        static boolean getEnableAudioDetailLog(Settings2 settings)
        {
            return settings.enableAudioDetailLog;
        }

        static boolean getOpenGlContinuousRendering(Settings2 settings)
        {
            return settings.openGlContinuousRendering;
        }

        static OpenGlDebugging getOpenGlDebugging(Settings2 settings)
        {
            return settings.openGlDebugging;
        }

        static boolean getOpenGlFinish(Settings2 settings)
        {
            return settings.openGlFinish;
        }

        static int getOpenGlClearColorArgb(Settings2 settings)
        {
            return settings.openGlClearColorArgb;
        }

        static boolean getLingerOnDisconnect(Settings2 settings)
        {
            return settings.lingerOnDisconnect;
        }

        static boolean getReducerEnabled(Settings2 settings)
        {
            return settings.reducerEnabled;
        }

        static UseFeature getSmallFrameSize(Settings2 settings)
        {
            return settings.smallFrameSize;
        }

        static UseFeature getTextTracking(Settings2 settings)
        {
            return settings.textTracking;
        }

        static int getStatsDisplayTwPointerButtonClickCount(Settings2 settings)
        {
            return settings.statsDisplayTwPointerButtonClickCount;
        }

        static int getStatsDisplayTwPointerButtonClickPeriodMilliseconds(Settings2 settings)
        {
            return settings.statsDisplayTwPointerButtonClickPeriodMilliseconds;
        }

        static boolean getStatsDisplayAtLaunch(Settings2 settings)
        {
            return settings.statsDisplayAtLaunch;
        }

        static boolean getAlwaysShowMousePointerButton(Settings2 settings)
        {
            return settings.alwaysShowMousePointerButton;
        }

        static boolean getAllowDeviceManagement(Settings2 settings)
        {
            return settings.allowDeviceManagement;
        }

        static boolean getUseLegacyExpanderReducer(Settings2 settings)
        {
            return settings.useLegacyExpanderReducer;
        }

        static boolean getFileLogger(Settings2 settings)
        {
            return settings.fileLogger;
        }

        
        public Settings2()
        {
            // note: values set here can be overridden by ReceiverConfigFile.onConfigLoaded
            //
            traceFile                       = null;
            waitForDebugger                 = false;
            hideInSessionMenu               = false;
            hideAndroidNotifyBar            = false;
            hangeulKeyScanCode              = 0;
            classesToLog                    = 0;
            // The level starts as Log.ERROR with the name "Silent". onConfigLoaded replaces both
            // together when LoggingLevel holds one of its seven recognised words.
            loggingLevel                    = Log.ERROR;
            loggingLevelName                = "Silent";
            // The three list fields take the shared default lists by reference, so they show
            // whatever the outer constructor has appended to those lists.
            thinwireModes                   = getDefaultTwModes();
            h264Decoders                    = getDefaultDecoders();
            colorSpaceConverters            = getDefaultColorSpaceConverters();
            dumpH264Nalus                   = null;
            dumpH264Yuv                     = null;
            dumpH264Bgra                    = null;
            dumpLvb                         = null;
            dumpTwBitmaps                   = null;
            dumpTwBitmapsCompressed         = null;
            dumpCurrentSessionImage         = null;
            dumpImagesAtSessionLaunch       = false;
            tryAgainBehavior                = TryAgainBehavior.RETRY;
            // A configured value from getNonNegativeInt replaces these three timeout defaults one
            // at a time.
            renderTimeoutInitial            = -1;
            renderTimeoutSubsequent         = 0;
            renderTimeoutDrain              = 0;
            doubleBufferTw                  = UseFeature.TRY;
            twBitmaps                       = TwBitmapsBehavior.SHOW;
            twBitmapsOutlineColorArgb       = 0xFFFF0000; // red (alpha=FF)
            twBitmapsOutlineWidth           = 3;
            mediaCodecDecoderChoice         = MediaCodecDecoderChoice.DEFAULT_ONLY;
            mediaCodecDecoderName           = null;
            mediaCodecBehaviorBuffering     = MediaCodecBehavior.FALSE;
            mediaCodecBehaviorStretching    = MediaCodecBehavior.PROBE_ONCE;
            drawTopDenominator              = 1;
            forceServerToClientBandwidthEstimate = 0;
            // Each dirty-rect area starts with a behavior and a resolution pair: 32 by 32 for the
            // two ORDERED_RECTS areas.
            nonGlDirtyRects                 = DirtyRectsBehavior.ORDERED_RECTS;
            nonGlDirtyRectsHorizontalResolution = 32;
            nonGlDirtyRectsVerticalResolution   = 32;
            glH264DirtyRects                = DirtyRectsBehavior.ORDERED_RECTS;
            glH264DirtyRectsHorizontalResolution = 32;
            glH264DirtyRectsVerticalResolution   = 32;
            // The overlay area starts at VERTICAL_SPANS with a 1 by 1 resolution.
            glOverlayDirtyRects             = DirtyRectsBehavior.VERTICAL_SPANS;
            glOverlayDirtyRectsHorizontalResolution = 1;
            glOverlayDirtyRectsVerticalResolution   = 1;
            fullRepaintPeriodInMilliseconds = 1000;
            hardwareAcceleration            = HardwareAcceleration.DEFAULT;
            outlineDirtyRects               = false;
            outlineDirtyRectsColorArgb      = 0xFF00FF00; // green (alpha=FF)
            outlineDirtyRectsThickness      = 3;
            keepLvbCurrent                  = true;
            statsDisplayTw                  = StatsDisplay.TEMPORARY;
            statsDisplayOpenGl              = StatsDisplay.OFF;
            statsDisplayUpdatePeriodMilliseconds = 1000;
            statsDisplayRatePeriodMilliseconds   = 1000;
            showOnlyMostRecentFrame         = true;

            // A 0 by 0 resolution is the state left when SessionResolution is absent or fails to
            // parse, since parseResolution never produces 0.
            sessionResolutionWidth          = 0;
            sessionResolutionHeight         = 0;
            screenLayout                    = 0;
            maxTextureSize                  = 0;
            panicOnNonFatalError            = false;
            showCaptureButton               = false;
            showPauseAndStepButtons         = false;
            showRgbAndYuvButtons            = false;
            // The default is 2 unless H264MinimumCores is configured.
            h264MinimumCores                = 2;
            renderWithOpenGl                = UseFeature.ALWAYS;
            openGlContinuousRendering       = false;
            openGlDebugging                 = OpenGlDebugging.OFF;
            openGlFinish                    = false;
            openGlClearColorArgb            = 0;
            lingerOnDisconnect              = false;
            reducerEnabled                  = true;
            smallFrameSize                  = UseFeature.TRY;
            textTracking                    = UseFeature.NEVER;
            statsDisplayTwPointerButtonClickCount = 4;
            statsDisplayTwPointerButtonClickPeriodMilliseconds = 2000;
            // The only negative default among the click settings. The keys that can change it are
            // read with getInt.
            crashTestClickCount             = -1;
            crashTestClickPeriodMilliseconds = 2000;
            statsDisplayAtLaunch            = false;
            alwaysShowMousePointerButton    = false;
            allowDeviceManagement           = false;
            sslSdkProtocolNumber            = 0;
            multiDomain                     = false;
            seamlessDisplaySize             = true;
            sslSdkDebug                     = false;
            nativeStack                     = false;
            useSystemPointers               = false;
            useLegacyExpanderReducer        = false;
            // Webcam defaults are 250000 for bit rate, 640 by 480 for size and 20 for frame rate.
            // fileLogger, wipeToken and tokenLifeSpan are left at the Java field defaults.
            webcamBitRate                   = 250000;
            webcamWidth                     = 640;
            webcamHeight                    = 480;
            enableAudioDetailLog            = false;
            webcamFrameRate                 = 20;
        }
    }
}
