/*
 * Builds loggers that carry their name as a tag and route every logging call through one private
 * write method. write joins the optional class name to the message and offers the entry to
 * CachedLogEntry first. Only when the cache declines does it go on: to android.util.Log if Logger
 * reports a native-library failure, otherwise to the CtxLog method of the matching level. The
 * Android-style log overloads first turn an Android priority into an SDK level. The trace methods
 * put the trace id in brackets before the message.
 */
package com.pelvaro.sdk.logging.factory;

import android.util.Log;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.logging.cache.CachedLogEntry;
import com.pelvaro.worx.sdk.CtxLog;

/**
 * Creates the SDK's loggers. A message is kept in {@link CachedLogEntry} until CoreSdk has tried to load the
 * native logging and flushed the cache; after that it goes to CtxLog, or to Android's log when the native
 * libraries failed to load ({@link Logger#isNativeLibFailure()}).
 */
public final class LoggerFactory {

    /**
     * Private constructor: the class only serves the static factory method.
     */
    private LoggerFactory() {
    }

    /**
     * Each call makes a new logger. The name goes to setTag, and write passes the inherited tag
     * field on as the tag of every entry.
     */
    public static Logger createLogger(String name) {
        TaggedLogger logger = new TaggedLogger();
        logger.setTag(name);
        return logger;
    }

    /**
     * Every public method fixes a level and hands its arguments to write, so a change in routing
     * or formatting belongs in write alone.
     */
    private static final class TaggedLogger extends Logger {

        /**
         * The order matters: cache, then the Android fallback, then CtxLog. Each branch that
         * writes returns, so an entry is written to only one place.
         */
        private void write(LoggerLevel level, String className, String msg, Throwable t) {
            // With no class name the message stands alone. A null message becomes the text "null"
            // both ways, so error("Foo", t) logs "Foo: null" together with the throwable.
            String text = className == null ? String.valueOf(msg) : className + ": " + msg;
            // A true result means the cache took the entry, and nothing else is written.
            if (CachedLogEntry.enqueue(level, tag, text, t)) {
                return;
            }
            // In this fallback CtxLog is never called.
            if (Logger.isNativeLibFailure()) {
                // CRITICAL and any level declared before it map to ASSERT, ERROR to ERROR, WARNING
                // to WARN, INFO to INFO and DETAIL to DEBUG. Every other level, such as DEBUG1 to
                // DEBUG10, maps to VERBOSE. This relies on the declaration order of LoggerLevel.
                int priority = level.ordinal() <= LoggerLevel.CRITICAL.ordinal() ? Log.ASSERT
                        : level == LoggerLevel.ERROR ? Log.ERROR : level == LoggerLevel.WARNING ? Log.WARN
                        : level == LoggerLevel.INFO ? Log.INFO : level == LoggerLevel.DETAIL ? Log.DEBUG : Log.VERBOSE;
                // Log.println takes no throwable, so the stack trace text follows the message
                // after a newline.
                Log.println(priority, tag, t == null ? text : text + '\n' + Log.getStackTraceString(t));
                return;
            }
            // The default branch sends CRITICAL, and any level not listed, to CtxLog.Critical.
            switch (level) {
                case ERROR: CtxLog.Error(tag, text, t); break;
                case WARNING: CtxLog.Warning(tag, text, t); break;
                case INFO: CtxLog.Info(tag, text, t); break;
                case DETAIL: CtxLog.Detail(tag, text, t); break;
                case DEBUG1: CtxLog.Debug1(tag, text, t); break;
                case DEBUG2: CtxLog.Debug2(tag, text, t); break;
                case DEBUG3: CtxLog.Debug3(tag, text, t); break;
                case DEBUG4: CtxLog.Debug4(tag, text, t); break;
                case DEBUG5: CtxLog.Debug5(tag, text, t); break;
                case DEBUG6: CtxLog.Debug6(tag, text, t); break;
                case DEBUG7: CtxLog.Debug7(tag, text, t); break;
                case DEBUG8: CtxLog.Debug8(tag, text, t); break;
                case DEBUG9: CtxLog.Debug9(tag, text, t); break;
                case DEBUG10: CtxLog.Debug10(tag, text, t); break;
                default: CtxLog.Critical(tag, text, t); break;
            }
        }

        /** Android's priorities (2 VERBOSE .. 7 ASSERT) as the SDK's levels. */
        private static LoggerLevel toLevel(int priority) {
            // Only five priorities get their own level, and VERBOSE (2) or any unknown value
            // becomes DEBUG1. For example, Log.DEBUG gives DETAIL, which write sends to
            // CtxLog.Detail, or back to Log.DEBUG in the fallback. VERBOSE gives DEBUG1, which
            // comes back out as VERBOSE in the fallback.
            switch (priority) {
                case Log.ASSERT: return LoggerLevel.CRITICAL;
                case Log.ERROR: return LoggerLevel.ERROR;
                case Log.WARN: return LoggerLevel.WARNING;
                case Log.INFO: return LoggerLevel.INFO;
                case Log.DEBUG: return LoggerLevel.DETAIL;
                default: return LoggerLevel.DEBUG1;
            }
        }

        /**
         * Each level has four overloads: message only; class name and message; class name, message
         * and throwable; and class name with throwable only, where the message is null.
         */
        @Override public void critical(String msg) { write(LoggerLevel.CRITICAL, null, msg, null); }
        @Override public void critical(String className, String msg) { write(LoggerLevel.CRITICAL, className, msg, null); }
        @Override public void critical(String className, String msg, Throwable t) { write(LoggerLevel.CRITICAL, className, msg, t); }
        @Override public void critical(String className, Throwable t) { write(LoggerLevel.CRITICAL, className, null, t); }
        @Override public void debug1(String msg) { write(LoggerLevel.DEBUG1, null, msg, null); }
        @Override public void debug1(String className, String msg) { write(LoggerLevel.DEBUG1, className, msg, null); }
        @Override public void debug1(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG1, className, msg, t); }
        @Override public void debug1(String className, Throwable t) { write(LoggerLevel.DEBUG1, className, null, t); }
        @Override public void debug10(String msg) { write(LoggerLevel.DEBUG10, null, msg, null); }
        @Override public void debug10(String className, String msg) { write(LoggerLevel.DEBUG10, className, msg, null); }
        @Override public void debug10(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG10, className, msg, t); }
        @Override public void debug10(String className, Throwable t) { write(LoggerLevel.DEBUG10, className, null, t); }
        @Override public void debug2(String msg) { write(LoggerLevel.DEBUG2, null, msg, null); }
        @Override public void debug2(String className, String msg) { write(LoggerLevel.DEBUG2, className, msg, null); }
        @Override public void debug2(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG2, className, msg, t); }
        @Override public void debug2(String className, Throwable t) { write(LoggerLevel.DEBUG2, className, null, t); }
        @Override public void debug3(String msg) { write(LoggerLevel.DEBUG3, null, msg, null); }
        @Override public void debug3(String className, String msg) { write(LoggerLevel.DEBUG3, className, msg, null); }
        @Override public void debug3(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG3, className, msg, t); }
        @Override public void debug3(String className, Throwable t) { write(LoggerLevel.DEBUG3, className, null, t); }
        @Override public void debug4(String msg) { write(LoggerLevel.DEBUG4, null, msg, null); }
        @Override public void debug4(String className, String msg) { write(LoggerLevel.DEBUG4, className, msg, null); }
        @Override public void debug4(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG4, className, msg, t); }
        @Override public void debug4(String className, Throwable t) { write(LoggerLevel.DEBUG4, className, null, t); }
        @Override public void debug5(String msg) { write(LoggerLevel.DEBUG5, null, msg, null); }
        @Override public void debug5(String className, String msg) { write(LoggerLevel.DEBUG5, className, msg, null); }
        @Override public void debug5(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG5, className, msg, t); }
        @Override public void debug5(String className, Throwable t) { write(LoggerLevel.DEBUG5, className, null, t); }
        @Override public void debug6(String msg) { write(LoggerLevel.DEBUG6, null, msg, null); }
        @Override public void debug6(String className, String msg) { write(LoggerLevel.DEBUG6, className, msg, null); }
        @Override public void debug6(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG6, className, msg, t); }
        @Override public void debug6(String className, Throwable t) { write(LoggerLevel.DEBUG6, className, null, t); }
        @Override public void debug7(String msg) { write(LoggerLevel.DEBUG7, null, msg, null); }
        @Override public void debug7(String className, String msg) { write(LoggerLevel.DEBUG7, className, msg, null); }
        @Override public void debug7(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG7, className, msg, t); }
        @Override public void debug7(String className, Throwable t) { write(LoggerLevel.DEBUG7, className, null, t); }
        @Override public void debug8(String msg) { write(LoggerLevel.DEBUG8, null, msg, null); }
        @Override public void debug8(String className, String msg) { write(LoggerLevel.DEBUG8, className, msg, null); }
        @Override public void debug8(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG8, className, msg, t); }
        @Override public void debug8(String className, Throwable t) { write(LoggerLevel.DEBUG8, className, null, t); }
        @Override public void debug9(String msg) { write(LoggerLevel.DEBUG9, null, msg, null); }
        @Override public void debug9(String className, String msg) { write(LoggerLevel.DEBUG9, className, msg, null); }
        @Override public void debug9(String className, String msg, Throwable t) { write(LoggerLevel.DEBUG9, className, msg, t); }
        @Override public void debug9(String className, Throwable t) { write(LoggerLevel.DEBUG9, className, null, t); }
        @Override public void detail(String msg) { write(LoggerLevel.DETAIL, null, msg, null); }
        @Override public void detail(String className, String msg) { write(LoggerLevel.DETAIL, className, msg, null); }
        @Override public void detail(String className, String msg, Throwable t) { write(LoggerLevel.DETAIL, className, msg, t); }
        @Override public void detail(String className, Throwable t) { write(LoggerLevel.DETAIL, className, null, t); }
        @Override public void error(String msg) { write(LoggerLevel.ERROR, null, msg, null); }
        @Override public void error(String className, String msg) { write(LoggerLevel.ERROR, className, msg, null); }
        @Override public void error(String className, String msg, Throwable t) { write(LoggerLevel.ERROR, className, msg, t); }
        @Override public void error(String className, Throwable t) { write(LoggerLevel.ERROR, className, null, t); }
        @Override public void info(String msg) { write(LoggerLevel.INFO, null, msg, null); }
        @Override public void info(String className, String msg) { write(LoggerLevel.INFO, className, msg, null); }
        @Override public void info(String className, String msg, Throwable t) { write(LoggerLevel.INFO, className, msg, t); }
        @Override public void info(String className, Throwable t) { write(LoggerLevel.INFO, className, null, t); }
        @Override public void warning(String msg) { write(LoggerLevel.WARNING, null, msg, null); }
        @Override public void warning(String className, String msg) { write(LoggerLevel.WARNING, className, msg, null); }
        @Override public void warning(String className, String msg, Throwable t) { write(LoggerLevel.WARNING, className, msg, t); }
        @Override public void warning(String className, Throwable t) { write(LoggerLevel.WARNING, className, null, t); }

        /**
         * In these Android-style overloads the tag argument becomes the class-name prefix of the
         * text, not the entry's tag, which stays the logger's own.
         */
        @Override public void log(int priority, String tag, String msg) { write(toLevel(priority), tag, msg, null); }
        @Override public void log(int priority, String tag, String msg, Throwable throwable) { write(toLevel(priority), tag, msg, throwable); }
        /**
         * The message is formatted before write, so a format string that doesn't fit its arguments
         * throws from String.format in this call.
         */
        @Override public void log(int priority, String tag, String msg, Object... args) { write(toLevel(priority), tag, String.format(msg, args), null); }
        @Override public void log(int priority, String tag, Throwable tr) { write(toLevel(priority), tag, null, tr); }
        /**
         * Only the arguments are logged, as Arrays.toString renders them: "a" and 1 give [a, 1].
         */
        @Override public void log(int priority, String tag, Object... args) { write(toLevel(priority), tag, java.util.Arrays.toString(args), null); }
        /**
         * No tag is given here, so the text has no prefix.
         */
        @Override public void log(int priority, String msg) { write(toLevel(priority), null, msg, null); }

        /**
         * The trace id "42" and the message "done" become "[42] done", and then "Cls: [42] done"
         * once write adds the class name.
         */
        @Override public void traceCritical(String className, String uniqueTraceId, String msg) { write(LoggerLevel.CRITICAL, className, "[" + uniqueTraceId + "] " + msg, null); }
        @Override public void traceError(String className, String uniqueTraceId, String msg) { write(LoggerLevel.ERROR, className, "[" + uniqueTraceId + "] " + msg, null); }
        @Override public void traceInfo(String className, String uniqueTraceId, String msg) { write(LoggerLevel.INFO, className, "[" + uniqueTraceId + "] " + msg, null); }
        @Override public void traceWarning(String className, String uniqueTraceId, String msg) { write(LoggerLevel.WARNING, className, "[" + uniqueTraceId + "] " + msg, null); }
    }
}
