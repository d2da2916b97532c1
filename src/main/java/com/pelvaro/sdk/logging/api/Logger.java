package com.pelvaro.sdk.logging.api;

import com.pelvaro.sdk.logging.cache.CachedLogEntry;
import com.pelvaro.sdk.logging.factory.LoggerFactory;
import com.pelvaro.sdk.logging.exception.LoggingException;

public abstract class Logger {

    /**
     * Enumeration of possible logger levels that can be used to set the trace setting.
     */
    public enum LoggerLevel {
        /**
         * The order counts: getLoggerLevel and setLoggerLevel use ordinals, so OFF is 0 and
         * DEBUG10 is 15, and inserting or reordering values changes the meaning of stored numbers.
         */
        OFF, CRITICAL, ERROR, WARNING, INFO, DETAIL, DEBUG1, DEBUG2, DEBUG3, DEBUG4, DEBUG5, DEBUG6, DEBUG7, DEBUG8, DEBUG9, DEBUG10
    }

    /**
     * Static flags, so they apply to every Logger instance at once and are read without
     * synchronization.
     */
    private static boolean nativeLibFailure;
    private static boolean debugMethodTracing;
    private static boolean debugMethodTracingWithArgs;

    /**
     * Used as the class name by the enter and exit shorthands.
     */
    protected String tag = "Logger";
    protected boolean featureUseSecureLogging = false;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isFeatureUseSecureLogging() {
        return featureUseSecureLogging;
    }

    public void setFeatureUseSecureLogging(boolean featureUseSecureLogging) {
        this.featureUseSecureLogging = featureUseSecureLogging;
    }

    /** Traces entry into the given method under this logger's tag. */
    public void enter(String tag) {
        // The argument is the method name despite its name; this logger's tag is passed as the
        // class name.
        entering(this.tag, tag);
    }

    public void entering(String className, String methodName) {
        if (debugMethodTracing) {
            debug7(className, "ENTER: " + methodName);
        }
    }

    /** Traces exit from the given method under this logger's tag. */
    public void exit(String tag) {
        exiting(this.tag, tag);
    }

    public void exiting(String className, String methodName) {
        if (debugMethodTracing) {
            debug7(className, "EXIT: " + methodName);
        }
    }

    public void enter(String tag, Object... params) {
        entering(this.tag, tag, params);
    }

    /** The arguments are only written when tracing with arguments is on. */
    public void entering(String className, String methodName, Object... params) {
        // Turning on tracing with arguments alone, without plain tracing, still writes entry lines
        // here, but exiting with params needs plain tracing.
        if (debugMethodTracing || debugMethodTracingWithArgs) {
            StringBuilder sb = new StringBuilder();
            sb.append("ENTER: ");
            sb.append(methodName);
            if (debugMethodTracingWithArgs) {
                sb.append('(');
                // A null varargs array still prints the empty parentheses, for example "ENTER:
                // run()".
                if (params != null) {
                    String separator = "";
                    for(Object param : params) {
                        sb.append(separator);
                        // Arrays of bytes print only their length, so raw buffer contents never
                        // reach the log.
                        sb.append(Logger.toLogString(param));
                        separator = ", ";
                    }
                }
                sb.append(')');
            }
            debug7(className, sb.toString());
        }
    }

    public void exit(String tag, Object result) {
        exiting(this.tag, tag, result);
    }

    public void exiting(String className, String methodName, Object result) {
        if (debugMethodTracingWithArgs) {
            // Uses the one-argument debug7, so the class name is dropped from this line, unlike
            // the plain tracing branch below.
            debug7("EXIT: " + methodName + ", result = " + Logger.toLogString(result));
        }
        else if (debugMethodTracing) {
            debug7(className, "EXIT: " + methodName);
        }
    }

    /**
     * The first params are the arguments of the traced method and the last one is
     * taken as its return value.
     */
    public void exit(String tag, Object... params) {
        exiting(this.tag, tag, params);
    }

    /**
     * The first params are the arguments of the traced method and the last one is
     * taken as its return value.
     */
    public void exiting(String className, String methodName, Object... params) {
        if (debugMethodTracing) {
            StringBuilder sb = new StringBuilder();
            sb.append("EXIT: ");
            sb.append(methodName);

            // With one param, the loop is skipped and only the return value is printed, for
            // example "EXIT: run () , return = 5".
            if (debugMethodTracingWithArgs && params != null && params.length > 0) {
                sb.append(" (");
                // Index of the last param, which holds the return value; params before it are the
                // method arguments.
                final int indexPreLast = params.length - 1;
                String separator = "";
                for (int i=0; i < indexPreLast; i++) {
                    sb.append(separator);
                    sb.append(Logger.toLogString(params[i]));
                    separator = ", ";
                }
                sb.append(") ");
                sb.append(", return = ");
                sb.append(Logger.toLogString(params[indexPreLast]));
            }

            debug7(className, sb.toString());
        }
    }

    /**
     * Null prints as "null"; a byte array prints as "{16 bytes}" for a 16-byte array, not its
     * contents.
     */
    private static String toLogString(Object result) {
        String logString = "null";
        if (result instanceof String) {
            logString = (String) result;
        }
        else if (result instanceof byte[]) {
            logString = "{" + ((byte[])result).length + " bytes}";
        }
        else if (result != null) {
            logString = result.toString();
        }
        return logString;
    }

    /** Flush the cached logs to the logging system.  */
    public static void flushCache() {
        // After this, cached entries are written and no new message is queued again.
        CachedLogEntry.flush();
    }

    /**
     * Create a logger for the specified feature.
     * 
     * @param featureName name of the feature to log for.
     * @return a logger for the specified feature.
     */
    public static Logger getLogger(String featureName) throws LoggingException {
        // Every feature name gets the "CEM-" prefix, so "Log" becomes the logger "CEM-Log".
        return LoggerFactory.createLogger("CEM-" + featureName);
    }

    /**
     * Retrieves the enum-level given the enum-level's underlying integer value.
     * Falls back to INFO for values out of range.
     * 
     * @param enumLevel  The ordinal of the Logger level
     */
    public static LoggerLevel getLoggerLevel(int enumLevel) {
        // For example, 4 gives INFO and 16 or -1 also give INFO, since the enum has 16 values, 0
        // to 15.
        return enumLevel >= 0 && enumLevel < LoggerLevel.values().length ? Logger.LoggerLevel.values()[enumLevel] : LoggerLevel.INFO;
    }

    public static boolean isDebugMethodTracing() {
        return debugMethodTracing;
    }

    public static boolean isDebugMethodTracingWithArgs() {
        return debugMethodTracingWithArgs;
    }

    public static boolean isNativeLibFailure() {
        return nativeLibFailure;
    }

    public static void setDebugMethodTracing(boolean debugMethodTracing) {
        Logger.debugMethodTracing = debugMethodTracing;
    }

    public static void setDebugMethodTracingWithArgs(boolean debugMethodTracingWithArgs) {
        Logger.debugMethodTracingWithArgs = debugMethodTracingWithArgs;
    }

    /**
     * Turns method tracing on or off according to the given level.
     * 
     * @param enumLevel  The ordinal of the Logger level
     */
    public static void setLoggerLevel(int enumLevel) {
        // 14 (DEBUG9) or more turns on tracing with arguments; 12 or 13 (DEBUG7, DEBUG8) turns on
        // plain tracing only; any lower value turns both off.
        if (enumLevel >= LoggerLevel.DEBUG9.ordinal()) {
            setDebugMethodTracing(true);
            setDebugMethodTracingWithArgs(true);
        }
        else if (enumLevel >= LoggerLevel.DEBUG7.ordinal()) {
            // The arguments flag is left as it was here, so moving down from DEBUG9 to DEBUG7
            // keeps argument tracing on.
            setDebugMethodTracing(true);
        }
        else {
            setDebugMethodTracing(false);
            setDebugMethodTracingWithArgs(false);
        }
    }

    /**
     * When set, flushing the cache writes to Android logging instead of CtxLog.
     */
    public static void setNativeLibFailure(boolean nativeLibFailure) {
        Logger.nativeLibFailure = nativeLibFailure;
    }

    /** 
     * Logs a CRITICAL-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void critical(String msg);
    
    /** 
     * Logs a CRITICAL-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void critical(String className, String msg);
    
    /** 
     * Logs a CRITICAL-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void critical(String className, String msg, Throwable t);

    /** 
     * Logs a CRITICAL-level stack trace. 
     */
    public abstract void critical(String className, Throwable t);

    /** 
     * Logs a DEBUG1-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug1(String msg);
    
    /** 
     * Logs a DEBUG1-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug1(String className, String msg);
    
    /** 
     * Logs a DEBUG1-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug1(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG1-level stack trace. 
     */
    public abstract void debug1(String className, Throwable t);

    /** 
     * Logs a DEBUG10-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug10(String msg);
    
    /** 
     * Logs a DEBUG10-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug10(String className, String msg);
    
    /** 
     * Logs a DEBUG10-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug10(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG10-level stack trace. 
     */
    public abstract void debug10(String className, Throwable t);

    /** 
     * Logs a DEBUG2-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug2(String msg);
    
    /** 
     * Logs a DEBUG2-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug2(String className, String msg);
    
    /** 
     * Logs a DEBUG2-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug2(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG2-level stack trace. 
     */
    public abstract void debug2(String className, Throwable t);

    /** 
     * Logs a DEBUG3-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug3(String msg);
    
    /** 
     * Logs a DEBUG3-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug3(String className, String msg);
    
    /** 
     * Logs a DEBUG3-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug3(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG3-level stack trace. 
     */
    public abstract void debug3(String className, Throwable t);

    /** 
     * Logs a DEBUG4-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug4(String msg);
    
    /** 
     * Logs a DEBUG4-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug4(String className, String msg);
    
    /** 
     * Logs a DEBUG4-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug4(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG4-level stack trace. 
     */
    public abstract void debug4(String className, Throwable t);

    /** 
     * Logs a DEBUG5-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug5(String msg);
    
    /** 
     * Logs a DEBUG5-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug5(String className, String msg);
    
    /** 
     * Logs a DEBUG5-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug5(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG5-level stack trace. 
     */
    public abstract void debug5(String className, Throwable t);

    /** 
     * Logs a DEBUG6-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug6(String msg);
    
    /** 
     * Logs a DEBUG6-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug6(String className, String msg);
    
    /** 
     * Logs a DEBUG6-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug6(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG6-level stack trace. 
     */
    public abstract void debug6(String className, Throwable t);

    /** 
     * Logs a DEBUG7-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug7(String msg);
    
    /** 
     * Logs a DEBUG7-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug7(String className, String msg);
    
    /** 
     * Logs a DEBUG7-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug7(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG7-level stack trace. 
     */
    public abstract void debug7(String className, Throwable t);

    /** 
     * Logs a DEBUG8-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug8(String msg);
    
    /** 
     * Logs a DEBUG8-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug8(String className, String msg);
    
    /** 
     * Logs a DEBUG8-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug8(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG8-level stack trace. 
     */
    public abstract void debug8(String className, Throwable t);

    /** 
     * Logs a DEBUG9-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug9(String msg);
    
    /** 
     * Logs a DEBUG9-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug9(String className, String msg);
    
    /** 
     * Logs a DEBUG9-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void debug9(String className, String msg, Throwable t);

    /** 
     * Logs a DEBUG9-level stack trace. 
     */
    public abstract void debug9(String className, Throwable t);

    /** 
     * Logs a DETAIL-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void detail(String msg);
    
    /** 
     * Logs a DETAIL-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void detail(String className, String msg);
    
    /** 
     * Logs a DETAIL-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void detail(String className, String msg, Throwable t);

    /** 
     * Logs a DETAIL-level stack trace. 
     */
    public abstract void detail(String className, Throwable t);

    /** 
     * Logs an ERROR-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void error(String msg);
    
    /** 
     * Logs an ERROR-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void error(String className, String msg);
    
    /** 
     * Logs an ERROR-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void error(String className, String msg, Throwable t);

    /** 
     * Logs an ERROR-level stack trace. 
     */
    public abstract void error(String className, Throwable t);

    /** 
     * Logs an INFO-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void info(String msg);
    
    /** 
     * Logs an INFO-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void info(String className, String msg);
    
    /** 
     * Logs an INFO-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void info(String className, String msg, Throwable t);

    /** 
     * Logs an INFO-level stack trace. 
     */
    public abstract void info(String className, Throwable t);

    /**
     * Log a message at the specified level.
     * 
     * @param priority  log priority.
     * @param tag       tag of the log.
     * @param msg       message to be logged.
     */
    public abstract void log(int priority, String tag, String msg);
    
    public abstract void log(int priority, String tag, String msg, Throwable throwable);

    /**
     * Log a message at the specified level with the specified arguments.
     * 
     * @param priority  log priority.
     * @param tag       tag of the log.
     * @param msg       message to be logged.
     */
    public abstract void log(int priority, String tag, String msg, Object... args);

    /**
     * Log a throwable at the specified level.
     * 
     * @param priority  log priority.
     * @param tag       tag of the log.
     * @param tr        Throwable to be logged as message.
     */
    public abstract void log(int priority, String tag, Throwable tr);

    /**
     * Log the specified arguments at the specified level.
     * 
     * @param priority  log priority.
     * @param tag       tag of the log.
     * @param args      args to be logged.
     */
    public abstract void log(int priority, String tag, Object... args);

    /**
     * Log a message at the specified level.
     * 
     * @param priority  log priority.
     * @param msg       message to be logged.
     */
    public abstract void log(int priority, String msg);

    /**
     * Logs a critical trace message. 
     * 
     * @param className The class name for the log message.
     * @param uniqueTraceId The unique tracing Id for the log message.
     * @param msg The message to be logged.
     */
    public abstract void traceCritical(String className, String uniqueTraceId, String msg);

    /**
     * Logs an error trace message. 
     * 
     * @param className The class name for the log message.
     * @param uniqueTraceId The unique tracing Id for the log message.
     * @param msg The message to be logged.
     */
    public abstract void traceError(String className, String uniqueTraceId, String msg);

    /**
     * Logs an info trace message. 
     * 
     * @param className The class name for the log message.
     * @param uniqueTraceId The unique tracing Id for the log message.
     * @param msg The message to be logged.
     */
    public abstract void traceInfo(String className, String uniqueTraceId, String msg);

    /**
     * Logs a warning trace message. 
     * 
     * @param className The class name for the log message.
     * @param uniqueTraceId The unique tracing Id for the log message.
     * @param msg The message to be logged.
     */
    public abstract void traceWarning(String className, String uniqueTraceId, String msg);

    /** 
     * Logs a WARNING-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void warning(String msg);
    
    /** 
     * Logs a WARNING-level message. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void warning(String className, String msg);
    
    /** 
     * Logs a WARNING-level message with a stack trace. 
     * 
     * @param msg The message to be logged.
     */
    public abstract void warning(String className, String msg, Throwable t);

    /** 
     * Logs a WARNING-level stack trace. 
     */
    public abstract void warning(String className, Throwable t);
}
