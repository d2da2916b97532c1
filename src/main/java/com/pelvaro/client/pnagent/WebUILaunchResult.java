/*
 * Carries the outcome of a web UI launch: a status code from the constants below plus optional
 * response data.
 */
package com.pelvaro.client.pnagent;

import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class WebUILaunchResult
{
	public static final int SUCCESS = 0;
	public static final int FAILED = 10;
	public static final int PENDINGRESULT = 1;				
	public static final int EXCEPTION = 20;
	
	public static final int DSEXCEPTION = 1001;
	public static final int URISYNTAXECEPTION = 1002;
	
	public static final int MISSINGPRIMARYTOKEN = 3001;
	public static final int AUTHENTICATIONFAILED = 3002;
	
	public static final int INVALIDRESPONSETOKEN = 2001;
	public static final int INVALIDREQUESTTOKEN = 2002;
	public static final int INVALIDTOKEN = 2003;
	
	/**
	 * Fields start at Java defaults, so status is 0, which equals SUCCESS, and the references are
	 * null until assigned.
	 */
	public int rowId, status;
	public HttpResponse response;
	public ArrayList<String> cookiePairs;
	public Throwable exception;
}
