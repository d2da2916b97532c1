/*
 * Holds three logging switches and a set of debug helpers, all of them inert: every logging,
 * assertion and stack-trace method has an empty body, and every formatting method returns an empty
 * string whatever its arguments. Callers can guard diagnostic code with the boolean constants, and
 * because these are compile-time constants javac inlines them into the callers, so changing one
 * takes effect only after those callers are recompiled. No method keeps or shares state, so the
 * calls may come in any order.
 */
package com.pelvaro.sdk.cgp;

/**
 * Final, with only static members, so it is used through the class name and cannot be subclassed
 * to add output.
 */
public final class Debug
	{

	// ------------------------------------------------
	// Public Constants
	// ------------------------------------------------


	public static final boolean verbose                = false;
	/**
	 * False as a compile-time constant, so a block guarded by if (Debug.trace) is skipped and the
	 * compiler may leave it out of the class file.
	 */
	public static final boolean trace                  = false;
	/**
	 * The same guard idiom applies to warning output; no method in this class reads any of the
	 * three flags.
	 */
	public static final boolean warning                = false;

	
	// ------------------------------------------------
	// assertion
	// ------------------------------------------------
	

	public static void assertion(boolean condition)
		{}
	

	/**
	 * Never throws or logs, even when condition is false; the caller still evaluates both
	 * arguments first, so their side effects happen.
	 */
	public static void assertion(boolean condition, Object msg)
		{}

	
	// ------------------------------------------------
	// getConstantName
	// ------------------------------------------------
	

	public static String getConstantName(Class container, String constPrefix, int value)
		{
		// No reflection is done on container, so a null class or an unmatched prefix still yields
		// the empty string and no exception.
		return "";
		}


	// ------------------------------------------------
	// getConstantName
	// ------------------------------------------------
	

	public static String getConstantName(Class container, String constPrefix, int value, String fallback)
		{
		// The fallback is not returned either, so a caller testing for its own fallback text will
		// never see it.
		return "";
		}


	// ------------------------------------------------
	// getConstantName
	// ------------------------------------------------
	

	public static String getConstantName(Class container, String constPrefix, String[] names, int value)
		{
		// The names array is never indexed, so a null array or an out-of-range value gives the
		// empty string and no exception.
		return "";
		}


	// ------------------------------------------------
	// intToHexString
	// ------------------------------------------------


	public static String intToHexString(int value, char fillChar, int length)
		{
		// The result has length 0 whatever is asked: value 255 with fill '0' and length 4 gives
		// "", so columns built from it collapse.
		return "";
		}
	
	// ------------------------------------------------
	// toHexString
	// ------------------------------------------------


	public static String toHexString(int value, int width)
		{
		// Width is not applied; every value and width give the empty string.
		return "";
		}


	// ------------------------------------------------
	// toHexString
	// ------------------------------------------------


	public static String toHexString(long value, int width)
		{
		// As with the int overload, the long value is not formatted.
		return "";
		}


	// ------------------------------------------------
	// toString
	// ------------------------------------------------


	public static String toString(int value, int radix, String prefix, char fillChar, int width)
		{
		// Radix, prefix, fill and width are all ignored, so a radix such as 99 raises nothing and
		// the prefix never appears.
		return "";
		}


	// ------------------------------------------------
	// toString
	// ------------------------------------------------


	public static String toString(long value, int radix, String prefix, char fillChar, int width)
		{
		// The long overload also returns the empty string.
		return "";
		}


	// ------------------------------------------------
	// verbose
	// ------------------------------------------------


	public static void verbose(Object src, Object msg1)
		{}


	// ------------------------------------------------
	// verbose
	// ------------------------------------------------


	public static void verbose(Object src, Object msg1, Object msg2)
		{}


	// ------------------------------------------------
	// verbose
	// ------------------------------------------------


	public static void verbose(Object src, Object msg1, Object msg2, Object msg3)
		{}


	// ------------------------------------------------
	// verbose
	// ------------------------------------------------


	public static void verbose(Object src, Object msg1, Object msg2, Object msg3, Object msg4)
		{}


	// ------------------------------------------------
	// verboseBuf
	// ------------------------------------------------


	public static final void verboseBuf(Object src, byte[] buf, int offset, int len, int indent)
		{}


	// ------------------------------------------------
	// verboseStackTrace
	// ------------------------------------------------


	public static final void verboseStackTrace(Object src, Throwable e)
		{}


	// ------------------------------------------------
	// Public Methods
	// ------------------------------------------------


	// ------------------------------------------------
	// trace
	// ------------------------------------------------


	public static void trace(Object src, Object msg)
		{}


	// ------------------------------------------------
	// traceBuf
	// ------------------------------------------------


	public static final void traceBuf(Object src,
												 byte[]   buf,
												 int      offset,
												 int      len,
												 int      indent)
		{}


	// ------------------------------------------------
	// traceBuf
	// ------------------------------------------------


	public static final void traceBuf(Object src,
												 byte[]   buf,
												 int      offset,
												 int      len)
		{}


	// ------------------------------------------------
	// traceBuf
	// ------------------------------------------------


	public static final void traceBuf(Object src,
												 byte[]   buf,
												 int      len)
		{}


	// ------------------------------------------------
	// traceBuf
	// ------------------------------------------------


	public static final void traceBuf(Object src,
												 byte[]   buf)
		{}


	// ------------------------------------------------
	// printStackTrace
	// ------------------------------------------------


	public static final void printStackTrace(Object src)
		{}


	// ------------------------------------------------
	// printStackTrace
	// ------------------------------------------------


	public static final void printStackTrace(Object src, Throwable e)
		{}


	// ------------------------------------------------
	// twoHexChars
	// ------------------------------------------------


	public static final String twoHexChars(byte value)
		{
		// Gives the empty string rather than two characters, so joining results for an n-byte
		// buffer yields "", not 2n characters.
		return "";
		}

	}
