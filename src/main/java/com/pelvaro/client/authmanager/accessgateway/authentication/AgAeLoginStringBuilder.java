/*
 * Builds URL-encoded form bodies for successive login-page posts. All four methods first encode
 * the same five hidden state values (_CTXMAC, _CTXVSC, _CTXVS0, __VIEWSTATE, __EVENTVALIDATION) as
 * UTF-8, then add fields for the step: credentials, PIN-type choice, new PIN or next tokencode.
 * URLEncoder turns a space into '+' and other reserved characters into %XX, so "a b/c" becomes
 * "a+b%2Fc". Field names containing '$' are written pre-encoded as %24 because those literals
 * bypass URLEncoder. If UTF-8 encoding fails, each method returns an empty char array. A null
 * hidden value makes URLEncoder throw NullPointerException, which is not caught.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AgAeLoginStringBuilder
{
	public static char[] buildAgAeLoginString(String ctxMacValue, String ctxVscValue, String CtxVs0Value, String viewStateValue, String eventValidationValue, AgAuthnData agAuthData)
	{        
        String httpLoginString = "";
        
		try
		{
			httpLoginString += "_CTXMAC="+URLEncoder.encode(ctxMacValue, "UTF-8");
	        httpLoginString += "&_CTXVSC="+URLEncoder.encode(ctxVscValue, "UTF-8");
	        httpLoginString += "&_CTXVS0="+URLEncoder.encode(CtxVs0Value, "UTF-8");
	        httpLoginString += "&__VIEWSTATE="+URLEncoder.encode(viewStateValue, "UTF-8");
	        httpLoginString += "&__EVENTVALIDATION="+URLEncoder.encode(eventValidationValue, "UTF-8");
	        // The credential fields come from the authentication data's type 1 string; for the
	        // domain-only data that string begins with '&', which joins it to the hidden fields.
	        httpLoginString += new String(agAuthData.getHttpLoginString(1));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			httpLoginString = "";
		}
        
        return httpLoginString.toCharArray();
	}
	
	public static char[] buildAgAeChoosePinTypeRequest(String ctxMacValue, String ctxVscValue, String CtxVs0Value, String viewStateValue, String eventValidationValue)
	{
		 String httpLoginString = "";
		 
		 try
		 {
		    // The event target and argument are sent empty, and the fixed radio value below
		    // selects user-chosen PIN.
		    httpLoginString  = "__EVENTTARGET=";
		    httpLoginString += "&__EVENTARGUMENT=";
		    httpLoginString += "&_CTXMAC="+URLEncoder.encode(ctxMacValue, "UTF-8");
		    httpLoginString += "&_CTXVSC="+URLEncoder.encode(ctxVscValue, "UTF-8");
		    httpLoginString += "&_CTXVS0="+URLEncoder.encode(CtxVs0Value, "UTF-8");
		    httpLoginString += "&__VIEWSTATE="+URLEncoder.encode(viewStateValue, "UTF-8");
		    httpLoginString += "&__EVENTVALIDATION="+URLEncoder.encode(eventValidationValue, "UTF-8");
		    httpLoginString += "&ctl07%24radioPinMethod=radioUserChoosesPin";
		    httpLoginString += "&ctl07%24changePinButton=OK";   
		 }
		 catch (UnsupportedEncodingException e)
		 {
			 e.printStackTrace();
			 httpLoginString = "";
		 }
		 
		 return httpLoginString.toCharArray();
	}
	
	public static char[] buildAgAeNewPinString(String ctxMacValue, String ctxVscValue, String CtxVs0Value, String viewStateValue, String eventValidationValue, char[] newPin)
	{
		String httpLoginString = "";
		// Converted before the try block, so a null newPin throws NullPointerException instead of
		// returning an empty array.
		String newPinString = new String(newPin);
		
		try
		{
			httpLoginString  = "_CTXMAC="+ URLEncoder.encode(ctxMacValue, "UTF-8");
			httpLoginString += "&_CTXVSC="+ URLEncoder.encode(ctxVscValue, "UTF-8");
			httpLoginString += "&_CTXVS0="+ URLEncoder.encode(CtxVs0Value, "UTF-8");
			httpLoginString += "&__VIEWSTATE="+ URLEncoder.encode(viewStateValue, "UTF-8");
			httpLoginString += "&__EVENTVALIDATION="+ URLEncoder.encode(eventValidationValue, "UTF-8");
			// The same encoded PIN fills both the new-PIN and confirmation fields, so the two
			// always match.
			httpLoginString += "&ctl07%24inputNewPin="+ URLEncoder.encode(newPinString, "UTF-8");
			httpLoginString += "&ctl07%24inputNewPinAgain="+ URLEncoder.encode(newPinString, "UTF-8");
			httpLoginString += "&ctl07%24buttonChangePin=OK";
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			httpLoginString = "";
		}
	
		return httpLoginString.toCharArray();
	}
	
	public static char[] buildAgAeNextTokencodeString(String ctxMacValue, String ctxVscValue, String CtxVs0Value, String viewStateValue, String eventValidationValue, String newTokencode)
	{
		String httpLoginString = "";
		
		try
		{
			// Names the login button as the event target; "Log+On" below is the form-encoded
			// button caption.
			httpLoginString  = "__EVENTTARGET=ctl07%24buttonLogin";
			httpLoginString += "&_CTXMAC="+ URLEncoder.encode(ctxMacValue, "UTF-8");
	        httpLoginString += "&_CTXVSC="+ URLEncoder.encode(ctxVscValue, "UTF-8");
	        httpLoginString += "&_CTXVS0="+ URLEncoder.encode(CtxVs0Value, "UTF-8");
	        httpLoginString += "&__VIEWSTATE="+ URLEncoder.encode(viewStateValue, "UTF-8");
	        httpLoginString += "&__EVENTVALIDATION="+ URLEncoder.encode(eventValidationValue, "UTF-8");
	        httpLoginString += "&ctl07%24inputNextToken="+ URLEncoder.encode(newTokencode, "UTF-8");
	        httpLoginString += "&ctl07%24buttonLogin=Log+On";   
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			httpLoginString = "";
		}
	    
		return httpLoginString.toCharArray();
	}
}
