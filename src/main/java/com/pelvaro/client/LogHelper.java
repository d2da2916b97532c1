/*
 * Routes Android log output through two filters: a minimum level and a 64-bit mask of trace
 * classes, where each bit position maps to a class name used as the tag suffix. The app calls
 * InitializeLogging once; it registers names for bits 0–31 through InitializeApp and then applies
 * the level and mask through SetLogging, which refuses to run before InitializeApp. Libraries
 * register names for bits 32–63 through InitializeLib. The e/w/i/d/v wrappers, getLogger and
 * LogByteBuffer all test the shared static level and mask before calling Log, which picks the tag
 * from the lowest set bit and can prefix elapsed-time stamps.
 */
package com.pelvaro.client;

import android.util.Log;

import com.pelvaro.client.gui.ReceiverConfigManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class LogHelper {
    public final static boolean Enabled = true;

    // android.util.Log uses ints for log levels.
    // ASSERT = 7, DEBUG = 3, ERROR = 6, INFO = 4, VERBOSE = 2, WARN = 5

    public final static long LOG_H264 = 1;
    public final static long LOG_DRAW = 2;
    public final static long LOG_REFRESH = 4;
    public final static long LOG_TW = 8;
    public final static long LOG_FPS = 16;
    public final static long LOG_FLIPBUFFERS = 32;
    public final static long LOG_NETWORK = 64;
    public final static long LOG_UI = 128;
    public final static long LOG_CONFIG = 256;
    public final static long LOG_PANIC = 512;
    public final static long LOG_OPENGL = 1024;
    public final static long LOG_OPENGLAPIS = 2048;
    public final static long LOG_DOUBLEBUFFER = 4096;
    public final static long LOG_PLAYBACK = 8192;
    public final static long LOG_LVBMANAGER = 16384;
    public final static long LOG_GEOMETRY = 32768;
    public final static long LOG_BOTTLENECK = 65536;
    public final static long LOG_MEDIACODEC = 131072;
    public final static long LOG_KBDDISPLAY = 262144;
    public final static long LOG_HIDEVENTS = 524288;
    public final static long LOG_ASYNCTASKS = 1048576;
    public final static long LOG_HTTP = 2097152;
    public final static long LOG_NPS = 4194304;
    public final static long LOG_VCSDK = 8388608;
    public final static long LOG_MRVC = 16777216;

    /**
     * Set once by InitializeApp and used as the zero point for the first timestamp in Log.
     */
    private static long m_lFirstTick = -1;
    /**
     * Updated by every Log call so the next call can print the time since the previous one.
     */
    private static long m_lLastTick = -1;
    private static String m_strBaseTag;
    /**
     * Indexed by bit position: slots 0–31 are filled by InitializeApp, and slots 32–63 by
     * InitializeLib.
     */
    private static String[] m_traceClasses = new String[64];
    // Above every android log level, so nothing is traced until SetLogging is called.
    private static int m_iLevelToTrace = 8;
    private static long m_lClassesToTrace = 0;
    private static boolean m_bShowTimes;
    private static boolean m_bAppInitialized = false;

    /**
     * Counts set bits by testing all 64 positions; for example, 0x300000000L gives 2.
     */
    private static int CountBits(long l)
    {
        int iBits = 0;
        for (int i = 0; i < 64; ++i)
        {
            if ((l & ((long)1 << i)) != 0)
            {
                iBits++;
            }
        }

        return iBits;
    }

    /**
     * The level and class check runs once, when the logger is created, so a later SetLogging call
     * does not turn an existing logger on or off. Returns null when tracing is off.
     */
    public static ILogger getLogger(final int level, final long logClass, final String prefix) {

        if (TraceEnabled(level, logClass)) {
            ILogger logger = new ILogger() {

                private final String m_logClassName;
                {
                    // Finds the lowest set bit to pick the tag; for example, LOG_NETWORK (64)
                    // shifts 6 times, so the tag uses m_traceClasses[6], "Network". A zero
                    // logClass never reaches here because TraceEnabled is false for it.
                    int classNum = 0;
                    long workClass = logClass;
                    while ((workClass & 1) == 0) {
                        workClass >>= 1;
                        classNum++;
                    }
                    m_logClassName = m_traceClasses[classNum];
                }

                @Override
                public void log(String msg) {
                    // Only the first line carries the thread id and prefix.
                    String strPrefix = "(" + Thread.currentThread().getId() + ") " + prefix;
                    // Each line of a multi-line message becomes a separate println call, because
                    // the anonymous block above sends later lines without the prefix.
                    for (String s : msg.split("\n")) {
                        Log.println(level, m_strBaseTag + m_logClassName, strPrefix + s);
                        strPrefix = "";
                    }
                }

            };
            return logger;
        } else {
            return null;
        }
    }

    // Returns a logger that does nothing instead of null when tracing is disabled.
    public static ILogger getLoggerOrNullLogger(final int level, final long logClass, final String prefix) {
        ILogger logger = getLogger(level, logClass, prefix);
        logger = (logger != null) ? logger : new ILogger() {

            @Override
            public void log(String msg) {
            }
        };
        return logger;
    }

    // Required once per app.

    public static void InitializeLogging(String baseTag, String tag, ReceiverConfigFile.Settings o) {

        // Level and mask are read before LogHelper is set up, so they are logged with
        // android.util.Log directly.
        long nClasses = o.getClassesToLog();
        int nLevel = o.getLoggingLevel();

        // log these directly, since LogHelper is not set up yet
        Log.i(tag, String.format("Logging classes 0x%016x", nClasses));
        Log.i(tag, "Logging level " + nLevel + " (" + o.getLoggingLevelName() + ").");

        try {
            // The array order must match the LOG_ constant bit positions: index i names bit 1<<i,
            // so "H264" is bit 0 and "MrVc" is bit 24.
            InitializeApp(baseTag,
                    new String[] { "H264", "Draw", "Refresh", "TW", "FPS", "FlipBuffers", "Network", "Ui", "Config",
                            "Panic", "OpenGl", "OpenGlApi", "DoubleBuffer",
                            "Playback", "Lvb", "Geometry", "Bottleneck", "MediaCodec",
                            "KeyboardDisplay", "HidEvents", "AsyncTask", "Http",
                            "NPS", "vcsdk", "MrVc" });
            SetLogging(nLevel, nClasses, false);
        } catch (Throwable e) {
            // If either call throws, the level and mask keep their previous values (level 8 and
            // mask 0 on a first call), so later trace calls are silently filtered out.
            Log.e(tag, "Caught an exception initializing LogHelper", e);
        }

        // The configuration XML is dumped only when INFO-level Config tracing is on.
        if (TraceEnabled(Log.INFO, LOG_CONFIG)) {
            String xml = ReceiverConfigManager.getInstance().GetConfigAsString();
            i(LOG_CONFIG, baseTag + " configuration: " + xml);
        }
    }

    private static void InitializeApp(String baseTag, String[] traceClasses) {
        // Only the first call has any effect; later calls, even with a different baseTag, are
        // ignored.
        if (!m_bAppInitialized) {
            if (traceClasses != null && traceClasses.length > 32) {
                throw new IllegalArgumentException(
                        "LogHelper.InitializeApp - traceClasses can contain a maximum of 32 classes.");
            }

            if (traceClasses != null) {
                for (int i = 0; i < traceClasses.length; ++i) {
                    m_traceClasses[i] = traceClasses[i];
                }
            }

            // The trailing dot makes tags such as "App.Network" when baseTag is "App".
            m_strBaseTag = baseTag + ".";

            m_lFirstTick = System.nanoTime();
            m_bAppInitialized = true;
        }
    }

    private static void SetLogging(int levelToTrace, long classesToTrace, boolean showTimes) {
        if (!m_bAppInitialized) {
            throw new IllegalStateException("LogHelper.InitializeApp - InitializeApp must be called first");
        }

        // Only bits 0–31 are checked against registered names; bits 32–63 are not checked here.
        for (int i = 0; i < 32; ++i) {
            if ((((classesToTrace >> i) & 1) == 1) && (m_traceClasses[i] == null))
                throw new IllegalArgumentException("LogHelper.SetTracing - there is no trace class for bit " + i);
        }

        m_iLevelToTrace = levelToTrace;
        m_lClassesToTrace = classesToTrace;
        m_bShowTimes = showTimes;
    }

    // Required by each library.
    public static void InitializeLib(String traceClassString, long classBit) {
        InitializeLib(new String[] { traceClassString }, classBit);
    }

    public static void InitializeLib(String[] traceClassStrings, long classBits) {
        if (traceClassStrings == null)
            throw new IllegalArgumentException("LogHelper.InitializeLib - traceClassStrings is null");

        // Libraries own only the upper 32 bits, so the scan below starts at bit 32.
        int minLibBit = 32;

        if ((classBits & (0xffffffffL)) != 0) {
            throw new IllegalArgumentException(
                    "LogHelper.InitializeLib - classBits must not contain any bits below 0x100000000 for libraries");
        }

        // The i-th set bit, counted upward, takes the i-th string; for example, bits 32 and 34
        // with {"A","B"} map bit 32 to "A" and bit 34 to "B".
        if (CountBits(classBits) != traceClassStrings.length) {
            throw new IllegalArgumentException(
                    "LogHelper.InitializeLib - traceClassStrings.length does not match app bits in classBits");
        }

        int iString = 0;
        for (int i = minLibBit; i < 64; ++i) {
            if ((classBits & ((long)1 << i)) != 0) {
                if (m_traceClasses[i] == null) {
                    m_traceClasses[i] = traceClassStrings[iString];
                } else {
                    // Registering the same name again for a bit is allowed, so a library may
                    // initialize twice; a different name for a bit that is already taken throws.
                    if (m_traceClasses[i].compareTo(traceClassStrings[iString]) != 0) {
                        throw new IllegalArgumentException(
                                "LogHelper.InitializeLib - bit " + String.format("0x%08x", ((long)1 << i))
                                        + " is already taken.");
                    }
                }
                iString++;
            }
        }
    }

    public static int GetLoggingLevel() {
        return m_iLevelToTrace;
    }

    public static boolean IsClassTraced(long lClass) {
        return (m_lClassesToTrace & lClass) != 0;
    }

    /**
     * A message passes if its level is at or above the threshold and it shares at least one bit
     * with the mask; with threshold 4 (INFO), INFO, WARN and ERROR pass but DEBUG does not.
     */
    public static boolean TraceEnabled(int level, long classes) {
        return ((level >= m_iLevelToTrace) && ((m_lClassesToTrace & (classes)) != 0));
    }

    /**
     * Each level wrapper repeats the TraceEnabled test inline before calling Log, so filtered
     * calls do no formatting work.
     */
    public static void e(long classes, String msg) {
        if ((Log.ERROR >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.ERROR, classes, msg, null);
        }
    }

    public static void e(long classes, String msg, Throwable t) {
        if ((Log.ERROR >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.ERROR, classes, msg, t);
        }
    }

    public static void w(long classes, String msg) {
        if ((Log.WARN >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.WARN, classes, msg, null);
        }
    }

    public static void w(long classes, String msg, Throwable t) {
        if ((Log.WARN >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.WARN, classes, msg, t);
        }
    }

    public static void i(long classes, String msg) {
        if ((Log.INFO >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.INFO, classes, msg, null);
        }
    }

    public static void i(long classes, String msg, Throwable t) {
        if ((Log.INFO >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.INFO, classes, msg, t);
        }
    }

    public static void d(long classes, String msg) {
        if ((Log.DEBUG >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.DEBUG, classes, msg, null);
        }
    }

    public static void d(long classes, String msg, Throwable t) {
        if ((Log.DEBUG >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.DEBUG, classes, msg, t);
        }
    }

    public static void v(long classes, String msg) {
        if ((Log.VERBOSE >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.VERBOSE, classes, msg, null);
        }
    }

    public static void v(long classes, String msg, Throwable t) {
        if ((Log.VERBOSE >= m_iLevelToTrace) && (((m_lClassesToTrace) & (classes)) != 0)) {
            Log(Log.VERBOSE, classes, msg, t);
        }
    }

    /**
     * Writes a header line, then the bytes as two-digit hex, 16 per line, separated by ", ".
     */
    public static void LogByteBuffer(int level, long classes, String strMessage, ByteBuffer sample, int iMaxBytesToLog) {
        if ((level < m_iLevelToTrace) || (((m_lClassesToTrace) & (classes)) == 0)) {
            return;
        }

        if (sample == null) {
            Log(level, classes, strMessage + ": (ByteBuffer is null)", null);
            return;
        }

        int iPosOrig = sample.position();
        Log(level, classes, strMessage + ": ", null);

        String strBytes = "";
        // Indexes are absolute from 0, not from position(). A limit of -1 means no cap: the loop
        // ends when get throws past the buffer's limit.
        for (int i = 0; (iMaxBytesToLog == -1) || i < iMaxBytesToLog; i++) {
            if ((i % 16) != 0) {
                strBytes += ", ";
            }

            try {
                strBytes += String.format("%1$02x", sample.get(i));
            } catch (Throwable e) {
                break;
            }

            // Index 15, 31, and so on completes a row of 16, which is flushed as its own log line.
            if ((i % 16) == 15) {
                Log(level, classes, strBytes, null);
                strBytes = "";
            }
        }

        if (strBytes.length() > 0) {
            Log(level, classes, strBytes, null);
        }

        ((Buffer) sample).position(iPosOrig);
    }

    /**
     * Splits a nanosecond count into zero-padded seconds, milliseconds, microseconds and
     * nanoseconds; for example, 1234567890 gives "001:234:567:890".
     */
    public static String FormatNanoseconds(long lNanos) {
        long lSeconds = lNanos / 1000000000;
        lNanos = lNanos % 1000000000;

        long lMilliseconds = lNanos / 1000000;
        lNanos = lNanos % 1000000;

        long lMicroseconds = lNanos / 1000;
        lNanos = lNanos % 1000;

        long lNanoseconds = lNanos;

        return String.format("%03d", lSeconds) + ":" + String.format("%03d", lMilliseconds) + ":"
                + String.format("%03d", lMicroseconds) + ":" + String.format("%03d", lNanoseconds);
    }

    public static void Log(int iLevel, long lClasses, String msg) {
        Log(iLevel, lClasses, msg, null);
    }

    /**
     * Callers pass a nonzero class mask; the tag comes from its lowest set bit, so
     * LOG_DRAW|LOG_FPS (2|16) is tagged "Draw".
     */
    public static void Log(int iLevel, long lClasses, String msg, Throwable t) {
        int iFirstClass = 0;
        while ((lClasses & 1) == 0) {
            lClasses >>= 1;
            iFirstClass++;
        }

        long lNowTick = -1;
        String strFullMessage;
        if (m_bShowTimes) {
            lNowTick = System.nanoTime();
            // The first stamp is the time since InitializeApp; the second is the time since the
            // previous Log call.
            strFullMessage = "[" + FormatNanoseconds(lNowTick - m_lFirstTick) + "] ["
                    + FormatNanoseconds(lNowTick - m_lLastTick) + "] " + msg;
        } else {
            strFullMessage = msg;
        }

        if (t != null) {
            // Only the throwable's class and message are appended, not its stack trace.
            strFullMessage +=
                    " (" + t.getClass() + " " + (t.getMessage() == null ? "" : t.getMessage()) + ")";
        }

        Log.println(iLevel, m_strBaseTag + m_traceClasses[iFirstClass], strFullMessage);

        // When times are off this stores -1, so the next timed call measures its delta from -1.
        m_lLastTick = lNowTick;
    }

    public static interface ILogger {

        public void log(String msg);

    }

}
