/*
 * Logs error reports through LogHelper.e, with trace class 512 when none is given. NonFatal only
 * logs unless panic mode is on. Fatal logs and returns the AssertionError for the caller to throw.
 */
package com.pelvaro.client;

public class ErrorCondition
{
	private static boolean ms_bPanic = false;
	
    public static void SetPanicOnNonFatal(boolean bPanic)
    {
    	ms_bPanic = bPanic;
    }
	
	public static void NonFatal(String strMessage)
	{
	    NonFatal(strMessage, 512L);
	}
	
	public static void NonFatal(String strMessage, long lTraceClass)
	{
	    // Trace the message, if enabled
        LogHelper.e(lTraceClass, strMessage);
        // Panic mode turns every non-fatal report into an AssertionError after it has been logged.
        if (ms_bPanic) throw new AssertionError(strMessage);
	}
	
	public static AssertionError Fatal(String strMessage)
	{
	    return Fatal(strMessage, 512L);
	}
	
    public static AssertionError Fatal(String strMessage, long lTraceClass)
    {
        // Trace the message
        LogHelper.e(lTraceClass, strMessage);

        // Create the assertion
        AssertionError assertionError = new AssertionError(strMessage);
        return assertionError;
    }
}
