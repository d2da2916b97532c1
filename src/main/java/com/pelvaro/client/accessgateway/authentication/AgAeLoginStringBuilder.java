package com.pelvaro.client.accessgateway.authentication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Utility class to build HTTP Strings 
 * for Access Gateway Advanced Edition
 */
public class AgAeLoginStringBuilder 
{
	/**
	 * Form the HTTP POST Login string for Advanced Edition (AE) AG
	 * @param ctxMacValue _CTXMAC hidden field
	 * @param ctxVscValue _CTXVSC hidden field
	 * @param CtxVs0Value _CTXVS0 hidden field
	 * @param viewStateValue hidden field
	 * @param eventValidationValue hidden field
	 * @param agAuthData User authentication data
	 * @return char[]; char array containing HTTP POST string to send to AG
	 */
	public static char[] buildAgAeLoginString(
				  String ctxMacValue
				, String ctxVscValue
				, String CtxVs0Value
				, String viewStateValue
				, String eventValidationValue
				, AgAuthnData agAuthData
				)
	{
		// Stays empty if UTF-8 encoding throws, so the caller then gets a zero-length array rather
		// than null.
		String httpLoginString="";
		try{
		// Field order is fixed: the five hidden fields first, then the credentials from agAuthData
		// for Advanced AG type 1. That string already begins with "&", so no separator is added
		// here. Any null hidden field makes URLEncoder.encode throw NullPointerException, which is
		// not caught.
		httpLoginString = 
				"_CTXMAC=" + URLEncoder.encode(ctxMacValue, "UTF-8") +
				"&_CTXVSC=" + URLEncoder.encode(ctxVscValue, "UTF-8") +
				"&_CTXVS0=" + URLEncoder.encode(CtxVs0Value, "UTF-8") +
				"&__VIEWSTATE=" + URLEncoder.encode(viewStateValue, "UTF-8") +
				"&__EVENTVALIDATION="  + URLEncoder.encode(eventValidationValue, "UTF-8") +
				new String(agAuthData.getHttpLoginString(1));
		}
		catch (UnsupportedEncodingException e) {
			// ShouldNeverHappen
			httpLoginString = "";
			e.printStackTrace();
		}
		// The result is built as an immutable String first, so the credentials also live in String
		// objects that cannot be wiped.
		return httpLoginString.toCharArray();
	}
	
	/**
	 * Form the HTTP POST NewPin string for Advanced Edition (AE) AG
	 * @param ctxMacValue _CTXMAC hidden field
	 * @param ctxVscValue _CTXVSC hidden field
	 * @param CtxVs0Value _CTXVS0 hidden field
	 * @param viewStateValue hidden field
	 * @param eventValidationValue hidden field
	 * @param newPin
	 * @return char[]; char array containing HTTP POST string to send to AG
	 */
	public static char[] buildAgAeNewPinString(
			  String ctxMacValue
			, String ctxVscValue
			, String CtxVs0Value
			, String viewStateValue
			, String eventValidationValue
			, char[] newPin
			)
	{
		// A null newPin throws NullPointerException here, before any encoding starts.
		String newPinString = new String(newPin);
		String httpLoginString = "";
		try{
		// The same encoded PIN goes into both the new-PIN and confirm-PIN fields, so the two
		// always match. "%24" is the form-encoded "$" in the field names.
		httpLoginString = 
				"_CTXMAC=" + URLEncoder.encode(ctxMacValue, "UTF-8") +
				"&_CTXVSC=" + URLEncoder.encode(ctxVscValue, "UTF-8") +
				"&_CTXVS0=" + URLEncoder.encode(CtxVs0Value, "UTF-8") +
				"&__VIEWSTATE=" + URLEncoder.encode(viewStateValue, "UTF-8") +
				"&__EVENTVALIDATION="  + URLEncoder.encode(eventValidationValue, "UTF-8") +
				
				"&ctl07%24inputNewPin=" + URLEncoder.encode(newPinString, "UTF-8") + 
				"&ctl07%24inputNewPinAgain=" + URLEncoder.encode(newPinString, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// ShouldNeverHappen
			httpLoginString = "";
			e.printStackTrace();
		}
		// Returns a zero-length array, never null, when encoding fails.
		return httpLoginString.toCharArray();
	}
	
	
	/**
	 * Form HTTP post string to POST NextToken authentication data to AG (Advanced Edition)
	 * AG will prompt for nextTokenCode in order to complete the login with a new PIN
	 * @param ctxMacValue _CTXMAC hidden field
	 * @param ctxVscValue _CTXVSC hidden field
	 * @param CtxVs0Value _CTXVS0 hidden field
	 * @param viewStateValue hidden field
	 * @param eventValidationValue hidden field
	 * @param newTokencode
	 * @return char[]; char array containing HTTP POST string to send to AG
	 */
	public static char[] buildAgAeNextTokencodeString(
			  String ctxMacValue
			, String ctxVscValue
			, String CtxVs0Value
			, String viewStateValue
			, String eventValidationValue
			, String newTokencode
			)
	{
		String httpLoginString = "";
		try{
		// The token code is encoded like the hidden fields. A null token code throws
		// NullPointerException.
		httpLoginString = 
				"_CTXMAC=" + URLEncoder.encode(ctxMacValue, "UTF-8") +
				"&_CTXVSC=" + URLEncoder.encode(ctxVscValue, "UTF-8") +
				"&_CTXVS0=" + URLEncoder.encode(CtxVs0Value, "UTF-8") +
				"&__VIEWSTATE=" + URLEncoder.encode(viewStateValue, "UTF-8") +
				"&__EVENTVALIDATION="  + URLEncoder.encode(eventValidationValue, "UTF-8") +
				"&ctl07%24inputNextToken="  + URLEncoder.encode(newTokencode, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// ShouldNeverHappen
			httpLoginString = "";
			e.printStackTrace();
		}
		return httpLoginString.toCharArray();
	}

}
