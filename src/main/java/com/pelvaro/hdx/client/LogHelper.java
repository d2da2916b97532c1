/*
 * Static, process-wide trace logging keyed by bit flags. A 64-slot table maps each bit position to
 * a trace class name: slots 0 to 31 come from initializeApp and slots 32 to 63 from initializeLib.
 * setTracing sets the minimum level, the enabled class mask and timestamps, and it throws unless
 * initializeApp ran first. initializeLogging performs both steps from settings. Each message
 * passes two gates, a level at or above the minimum and a bit overlap with the mask. logInternal
 * then tags it with the name of the lowest set bit.
 */
package com.pelvaro.hdx.client;

import app.receiver.ReceiverConfigHolder;

import com.pelvaro.util.LogFacade;

public class LogHelper
{
  /**
   * The index equals the bit position. Slots 0 to 31 belong to the app and slots 32 to 63 to
   * libraries.
   */
  private static final String[] traceClassNames = new String[64];
  private static long classBits = 0L;
  /**
   * Minimum level, with 2 verbose, 3 debug, 4 info, 5 warn and 6 error. The default of 8 is above
   * error, so nothing is logged until setTracing lowers it.
   */
  private static int level = 8;
  private static String prefix = null;
  private static long startNanos = -1L;
  /**
   * Updated after every message, to -1 when timestamps are off, and used for the
   * since-last-message delta.
   */
  private static long lastLogNanos = -1L;
  private static boolean initialized = false;
  private static boolean timestampsEnabled;

  static String getPrefix()
  {
    return prefix;
  }

  static String[] getTraceClassNames()
  {
    return traceClassNames;
  }

  private static int countBits(long x)
  {
    int count = 0;
    for (int i = 0; i < 64; ++i)
    {
      if ((x & 1L << i) != 0L)
      {
        ++count;
      }
    }
    return count;
  }

  /**
   * Splits nanoseconds into zero-padded groups. For example 1234567890 gives "001:234:567:890": 1
   * s, 234 ms, 567 µs and 890 ns.
   */
  private static String formatNanos(long nanos)
  {
    long s = nanos / 1000000000L;
    long rem_s = nanos % 1000000000L;
    long ms = rem_s / 1000000L;
    long rem_ms = rem_s % 1000000L;
    long us = rem_ms / 1000L;
    long ns = rem_ms % 1000L;

    return String.format("%03d", new Object[] { Long.valueOf(s) }) + ":" + String.format("%03d", new Object[] { Long.valueOf(ms) }) + ":" + String.format("%03d", new Object[] { Long.valueOf(us) }) + ":" + String.format("%03d", new Object[] { Long.valueOf(ns) });
  }

  public static int getLevel()
  {
    return level;
  }

  /**
   * Only the first call has any effect. Up to 32 names fill slots from 0 upward, and prefix
   * becomes the name plus ".".
   */
  private static void initializeApp(String name, String[] traceClassStrings)
  {
    if (initialized)
      return;
    if ((traceClassStrings != null) && (traceClassStrings.length > 32))
    {
      throw new IllegalArgumentException("LogHelper.InitializeApp - traceClasses can contain a maximum of 32 classes.");
    }

    if (traceClassStrings != null)
    {
      for (int i = 0; i < traceClassStrings.length; ++i) {
        traceClassNames[i] = traceClassStrings[i];
      }
    }
    prefix = name + ".";
    startNanos = System.nanoTime();

    initialized = true;
  }

  public static void initializeLib(String traceClassString, long classBits)
  {
    initializeLibClasses(new String[] { traceClassString }, classBits);
  }

  /**
   * Names fill the set upper bits in ascending order. For example bits 32 and 34 with {"A","B"}
   * give slot 32 "A" and slot 34 "B". Registering the same name again is allowed, while a
   * different name on a taken bit throws. Bits handled before the throw stay registered.
   */
  private static void initializeLibClasses(String[] traceClassStrings, long classBits)
  {
    if (traceClassStrings == null)
      throw new IllegalArgumentException("LogHelper.InitializeLib - traceClassStrings is null");
    if ((classBits & 0xFFFFFFFFL) != 0L)
    {
      throw new IllegalArgumentException("LogHelper.InitializeLib - classBits must not contain any bits below 0x100000000 for libraries");
    }

    if (countBits(classBits) != traceClassStrings.length)
    {
      throw new IllegalArgumentException("LogHelper.InitializeLib - traceClassStrings.length does not match app bits in classBits");
    }

    int i = 0;
    for (int bit = 32; bit < 64; ++bit)
    {
      long bitMask = 1L << bit;
      if ((classBits & bitMask) != 0L)
      {
        if (traceClassNames[bit] == null)
        {
          traceClassNames[bit] = traceClassStrings[i];
        }
        else if (traceClassNames[bit].compareTo(traceClassStrings[i]) != 0)
        {
          throw new IllegalArgumentException("LogHelper.InitializeLib - bit " + String.format("0x%08x", new Object[] { Long.valueOf(bitMask) }) + " is already taken.");
        }

        ++i;
      }
    }
  }

  /**
   * Registers 25 app names, so bits 0 to 24 are valid, then enables tracing with timestamps off.
   * Failures are logged, not thrown. 256L is bit 8, the "Config" slot, so the configuration is
   * described only when Config is traced at info level or lower.
   */
  public static void initializeLogging(String logFileName, String logTag, ReceiverConfigFile.Settings2 settings)
  {
    long traceClassBits = settings.getClassesToLogValue();
    int loggingLevel = settings.getLoggingLevelValue();
    LogFacade.logInfo(logTag, String.format("Logging initialized with classes 0x%016x and level %d (%s)", new Object[]{Long.valueOf(traceClassBits), Integer.valueOf(loggingLevel), settings.getLoggingLevelNameValue()}));
    try
    {
      initializeApp(logFileName, new String[] { "H264", "Draw", "Refresh", "TW", "FPS", "FlipBuffers", "Network", "Ui", "Config", "Panic", "OpenGl", "OpenGlApi", "DoubleBuffer", "Playback", "Lvb", "Geometry", "Bottleneck", "MediaCodec", "KeyboardDisplay", "HidEvents", "AsyncTask", "Http", "NPS", "vcsdk", "MrVc" });

      setTracing(loggingLevel, traceClassBits, false);
    }
    catch (Throwable e) {
      LogFacade.logError(logTag, "Caught an exception initializing LogHelperError message : " + LogFacade.describeThrowable(e));
    }
    if (shouldLog(4, 256L)) {
      info(256L, logFileName + " configuration: " + ReceiverConfigHolder.getConfigFile().describe());
    }
  }

  /**
   * Checks only the class mask and ignores the level.
   */
  public static boolean isTraceEnabled(long traceFlags)
  {
    return (traceFlags & classBits) != 0L;
  }

  public static void log2(int level, long bits, String text)
  {
    logInternal(level, bits, text, null);
  }

  /**
   * bits must have at least one set bit, or the scan never ends. The level methods ensure this by
   * returning when no bit overlaps the mask, but log2 does not check. For example bits 0x50 gives
   * index 4, "FPS". The tag comes from the caller's lowest bit, not from the overlap with
   * classBits.
   */
  private static void logInternal(int level, long bits, String text, Throwable t)
  {
    long nanos = -1L;
    int index = 0;
    while ((bits & 1L) == 0L)
    {
      bits >>= 1;
      ++index;
    }

    if (timestampsEnabled)
    {
      nanos = System.nanoTime();
      // Prepends the time since initializeApp and the time since the previous message.
      text = "[" + formatNanos(nanos - startNanos) + "] [" + formatNanos(nanos - lastLogNanos) + "] " + text;
    }

    if (t != null)
    {
      text = text + " (" + t.getClass() + " " + (t.getMessage() == null ? "" : t.getMessage()) + ")";
    }

    LogFacade.logCode(prefix + traceClassNames[index], text, level);
    lastLogNanos = nanos;
  }

  /**
   * Rejects any low bit that has no registered name. Bits 32 to 63 are not checked here.
   */
  private static void setTracing(int newLevel, long newClassBits, boolean newTimestamps)
  {
    if (!(initialized)) {
      throw new IllegalStateException("LogHelper.InitializeApp - InitializeApp must be called first");
    }
    for (int i = 0; i < 32; ++i)
    {
      if (((newClassBits >> i & 1L) == 1L) && (traceClassNames[i] == null))
      {
        throw new IllegalArgumentException("LogHelper.SetTracing - there is no trace class for bit " + i);
      }
    }

    level = newLevel;
    classBits = newClassBits;
    timestampsEnabled = newTimestamps;
  }

  /**
   * Logs when the level is at or above the minimum and at least one bit overlaps the enabled mask.
   */
  public static boolean shouldLog(int newLevel, long newClassBits)
  {
    if (newLevel < level)
      return false;
    return (newClassBits & classBits) != 0L;
  }

  /**
   * Each level method applies the same two gates as shouldLog inline, with a fixed level of 3
   * here, 6 for error, 4 for info, 2 for verbose and 5 for warn.
   */
  public static void debug(long bits, String text)
  {
    if (3 < level)
      return;
    if ((classBits & bits) == 0L)
      return;
    logInternal(3, bits, text, null);
  }

  public static void error(long bits, String text)
  {
    if (6 < level)
      return;
    if ((classBits & bits) == 0L)
      return;
    logInternal(6, bits, text, null);
  }

  public static void errorWithThrowable(long bits, String message, Throwable t)
  {
    if (6 < level)
      return;
    if ((classBits & bits) == 0L)
      return;
    logInternal(6, bits, message, t);
  }

  /**
   * Returns null when the gates fail, so a sink is only built while tracing is on. The tag is
   * fixed at creation. Each call splits text on newlines and puts the thread id and linePrefix
   * only on the first line. For example "a\nb" with prefix "p: " on thread 12 gives "(12) p: a"
   * and then "b".
   */
  public static LogSink createLogger(final int level, final long bits, final String linePrefix)
  {
    if (!(shouldLog(level, bits)))
    {
      return null;
    }
    return new LogSink()
    {
      private final String traceClass;

      {
        long remaining = bits;
        int index = 0;
        while ((remaining & 1L) == 0L)
        {
          remaining >>= 1;
          ++index;
        }
        traceClass = LogHelper.getTraceClassNames()[index];
      }

      @Override
      public void log(String text)
      {
        String prefix = "(" + Thread.currentThread().getId() + ") " + linePrefix;
        for (String s : text.split("\n"))
        {
          LogFacade.logCode(LogHelper.getPrefix() + this.traceClass, prefix + s, level);
          prefix = "";
        }
      }
    };
  }

  /**
   * Never returns null. When tracing is off, the returned sink discards every message.
   */
  public static LogSink createLoggerOrNoop(int level, long bits, String linePrefix)
  {
    LogSink sink = createLogger(level, bits, linePrefix);
    if (sink == null)
      return new LogSink()
      {
        @Override
        public void log(String text)
        {
          LogHelper.noop(text);
        }
      };
    return sink;
  }

  public static void info(long bits, String text)
  {
    if (4 < level)
      return;
    if ((classBits & bits) == 0L)
      return;
    logInternal(4, bits, text, null);
  }

  public static void infoWithThrowable(long bits, String message, Throwable t)
  {
    if (4 < level)
      return;
    if ((classBits & bits) == 0L)
      return;
    logInternal(4, bits, message, t);
  }

  private static void noop(String s)
  {
  }

  public static void verbose(long bits, String text)
  {
    if (2 < level)
      return;
    if ((classBits & bits) == 0L)
      return;
    logInternal(2, bits, text, null);
  }

  public static void warn(long bits, String text)
  {
    if (5 < level)
      return;
    if ((classBits & bits) == 0L)
      return;
    logInternal(5, bits, text, null);
  }

  public static void warnWithThrowable(long bits, String message, Throwable t)
  {
    if (5 < level)
      return;
    if ((classBits & bits) == 0L)
      return;
    logInternal(5, bits, message, t);
  }

  public static abstract interface LogSink
  {
    public abstract void log(String paramString);
  }
}
