/*
 * Debug helpers that, as shown, do almost nothing. Every flag is false, each logging, assertion
 * and buffer-trace method has an empty body, and each formatting or query method returns an empty
 * string or false. The only method with an effect is verbose2, which forwards its string to
 * Log.print. Callers can keep debug calls in place with no output and no cost beyond evaluating
 * their arguments.
 */
package com.pelvaro.client;

import com.pelvaro.util.Log;

///////////////////////////////////////////////////////////////////////////////
// Debug
///////////////////////////////////////////////////////////////////////////////
public final class Debug {


    /**
     * These are compile-time constant false values, so the Java compiler can drop code guarded by
     * them.
     */
    public static final boolean verbose        = false;
    public static final boolean trace            = false;
    public static final boolean warning        = false;
    public static final boolean enableTestAutomation = false;

    //-----------------------------------------------------
    // Logger
    //-----------------------------------------------------

    public static void verbose2(Object object, String str) {
        // The object argument is ignored, and the message is printed with an empty tag and the
        // fixed level value 2.
        String tag = "";
        Log.print(tag, str, 2);
    }
    public static void verbose(Object object, Object format) {
    }
    public static void verbose(Object object, Object format, Object arg1) {
    }
    public static void verbose(Object object, Object format, Object arg1, Object arg2) {
    }
    public static void verbose(Object object, Object format, Object arg1, Object arg2, Object arg3) {
    }

    public static void trace(Object object, Object format) {
    }

    /**
     * The assertions never check the condition, so a false cond does not stop execution.
     */
    public static void assertion(boolean cond, Object message) {
    }
    public static void assertion(boolean cond) {
    }

    //-----------------------------------------------------
    // Util
    //-----------------------------------------------------

    public static final boolean isTraced(Object object) {
        // Both tracing queries always return false, so any branch guarded by them is skipped.
        return false;
    }
    public static final boolean isVerboselyTraced(Object object) {
        return false;
    }

    public static final void traceBuf(Object object, byte [] buf) {
    }
    public static final void traceBuf(Object object, byte [] buf, int len) {
    }
    public static final void traceBuf(Object object, byte [] buf, int base, int len) {
    }
    public static final void traceBuf(Object object, byte [] buf, int base, int len, int stride) {
    }
    public static final void verboseBuf(Object object, byte [] buf, int base, int len, int stride) {
    }


    public static final String twoHexChars(byte b) {
        // Returns an empty string for every byte, so hex dumps built from it come out empty.
        return "";
    }

    public static final void printStackTrace(Object object) {
    }
    public static final void verboseStackTrace(Object object, Throwable throwable) {
    }

    public static final void printStackTrace(Object object, Throwable throwable) {
    }

    public static String getConstantName(Class clazz, String prefix, String [] names, int value) {
    	// None of the constant-name lookups look at the class, prefix or value, and each returns
    	// an empty string.
    	return "";
    }
    public static String getConstantName(Class clazz, String prefix, int value) {
    	return "";
    }
    public static String getConstantName(Class clazz, String prefix, int value, String suffix) {
    	return "";
    }

    public static String intToHexString(int value, char paddingChar, int minimumStringLength) {
        // The hex and radix formatters ignore their arguments and always return an empty string.
        return "";
    }

    public static String toHexString(int i, int radix) {
        return "";
    }

    public static String toHexString(long l, int radix) {
        return "";
    }

    public static String toString(int value, int radix, String prefix, char paddingChar, int minimumStringLength) {
        return "";
    }

    public static String toString(long value, int radix, String prefix, char paddingChar, int minimumStringLength) {
        return "";
    }
};
