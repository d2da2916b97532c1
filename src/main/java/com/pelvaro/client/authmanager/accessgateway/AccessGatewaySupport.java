/*
 * Shared constants and lookups for the gateway code. It holds integer codes for gateway editions
 * and authentication modes, and the pieces of form-urlencoded login bodies for each edition. Its
 * helpers map localized setting strings to those codes and build the default request headers. The
 * edition codes are the values AccessGateway.createInstance switches on, and getBasicHeaders uses
 * the authentication target to decide whether the gateway address is sent as a header.
 */
package com.pelvaro.client.authmanager.accessgateway;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.httputilities.UserAgentHelper;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class AccessGatewaySupport {	

	/**
	 * -1 marks that no gateway is in use and is the default in AccessGatewayInformation;
	 * createInstance has no case for it and returns null.
	 */
	public static final int GATEWAY_TYPE_UNUSED = -1;
	public static final int GATEWAY_TYPE_STANDARD = 0;
	public static final int GATEWAY_TYPE_ADVANCED = 1;
	public static final int GATEWAY_TYPE_ENTERPRISE = 2;

	public static final int GATEWAY_AUTH_TYPE_UNKNOWN = -1;
	public static final int GATEWAY_AUTH_TYPE_DOMAIN = 1; // Domain auth
	public static final int GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY = 2; // RSA alone
	public static final int GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID = 3; // RSA and Domain

	public static final String DefaultConfigXmlPath = "/citrix/pnagent/config.xml";
	
	//Standard Edition Variables 
	//The template for the request
	public static final String SE_LOGIN_STRING_PRE="LoginType=Explicit&username=";
	/**
	 * These login fragments carry their own '&' and '=' so they can be concatenated directly;
	 * nothing here URL-encodes the values placed between them.
	 */
	public static final String SE_LOGIN_STRING_POST="&bgLogin=Log+On";
	public static final String SE_LOGIN_STR_PASSWORD = "&password=";
	public static final String SE_LOGIN_STR_SECONDARY_PASSWORD = "&secondary_password=";
	/**
	 * String.format template with two %s slots for a value and its confirmation; format(s, "1234",
	 * "1234") fills both pin and verify_pin.
	 */
	public static final String SE_NEW_PIN_STRING_UNFORMATTED = "LoginType=Explicit&partial_authentication_cookie=&pin=%s&verify_pin=%s&bgLogin=Log+On";
	public static final String SE_NEXT_TOKENCODE_STRING_UNFORMATTED = "LoginType=Explicit&partial_authentication_cookie=&next_token=%s&verify_next_token=%s&bgLogin=Log+On";
	/**
	 * Bare field names, without the '&' or '=' that the body fragments above carry.
	 */
	public static final String SE_VAR_NEXT_TOKENCODE = "next_token";
	public static final String SE_VAR_NEW_PIN = "pin";
	public static final String SE_VAR_VERIFY_NEW_PIN = "verify_pin";
	public static final String SE_VAR_VERIFY_NEXT_TOKENCODE = "verify_next_token";
	
//Advance Edition AND Enterprise Edition Variables 

public static final String AE_VAR_USERCHOOSESPIN_HEAD = 
    "__EVENTTARGET=&__EVENTARGUMENT=&";
/**
 * HEAD and TAIL bracket the body that picks the user-chosen PIN method, with an empty event target
 * and argument at the front.
 */
public static final String AE_VAR_USERCHOOSESPIN_TAIL = 
    "&ctl07%24radioPinMethod=radioUserChoosesPin&ctl07%24changePinButton=OK";
public static final String AE_VAR_EVENTTARTGET=
    "__EVENTTARGET=ctl07%24buttonLogin&";
/**
 * The *_NAME constants and the plain ctl07$ names are raw field names, while the *_SUBMIT and
 * other fragments are URL-encoded for the body. "%24" encodes '$', so "ctl07$inputNewPin" is sent
 * as "&ctl07%24inputNewPin=". Most fragments start with '&' so they can be appended after a
 * preceding field.
 */
public static final String AE_VAR_VIEWSTATE_NAME=
    "__VIEWSTATE";
public static final String AE_VAR_VIEWSTATE_SUBMIT =
    "&__VIEWSTATE=";
public static final String AE_VAR_CTXVS0_NAME =
    "_CTXVS0";
public static final String AE_VAR_CTXVS0_SUBMIT =
    "&_CTXVS0=";
public static final String AE_VAR_EVENTVALIDATION_NAME =
    "__EVENTVALIDATION";
public static final String AE_VAR_EVENTVALIDATION_SUBMIT =
    "&__EVENTVALIDATION=";
public static final String AE_VAR_CTXMAC_NAME =
    "_CTXMAC";
public static final String AE_VAR_CTXMAC_SUBMIT =
    "_CTXMAC=";
public static final String AE_VAR_CTXVSC_NAME =
    "_CTXVSC";
public static final String AE_VAR_CTXVSC_SUBMIT =
    "&_CTXVSC=";
public static final String AE_PRIM_UNAME =
    "&ctl07%24PRIMARY_USERNAME=";
public static final String AE_PRIM_PASSWD =
    "&ctl07%24PRIMARY_PASSWORD=";
public static final String AE_PRIM_DOMAIN =
    "&ctl07%24PRIMARY_DOMAIN=";
public static final String AE_RADIUS2 =
    "&ctl07%24RADIUS_2=";
public static final String AE_SECURID_PASSCODE =
    "&ctl07%24SECURID_PASSCODE=";
public static final String AE_VAR_LOGON =
    "&ctl07%24buttonLogin=Log+On";
public static final String AE_VAR_CHANGEPINOK =
    "&ctl07%24buttonChangePin=OK";
public static final String AE_INPUT_NEXT_TOKEN =
    "ctl07$inputNextToken";
public static final String AE_INPUT_NEXT_TOKEN_SUBMIT =
    "&ctl07%24inputNextToken=";
public static final String AE_INPUT_NEW_PIN =
    "ctl07$inputNewPin";
public static final String AE_INPUT_NEW_PIN_SUBMIT =
    "&ctl07%24inputNewPin=";
public static final String AE_INPUT_NEW_PIN_AGAIN =
    "ctl07$inputNewPinAgain";
public static final String AE_INPUT_NEW_PIN_AGAIN_SUBMIT =
    "&ctl07%24inputNewPinAgain=";

public static final String AE_SECURID_STRING = 
    "ctl07$SECURID_PASSCODE";

//Enterprise Edition Variables 
public static final String EE_LOGIN = "login=";

/**
 * EE_LOGIN has no leading '&' and starts a body; the password fragments append after it.
 */
public static final String EE_PASSWD = "&passwd=";

public static final String EE_PASSWD1 = "&passwd1=";


	/**
	 * Initial list capacity equal to the most headers getBasicHeaders adds.
	 */
	private static final int MAX_BASIC_HEADERS_COUNT = 2;	

	
	/**
	 * Matches strAgType exactly and case-sensitively against the localized edition names in
	 * resources, so it must be the string as shown to the user. A null strAgType throws
	 * NullPointerException, and any other unmatched text throws IllegalArgumentException.
	 */
	public static int mapStringToGatewayType(String strAgType, Context context) throws IllegalArgumentException  {
		int agType;
		Resources resources = context.getResources();
		if (strAgType.equals(resources.getString(R.string.agStdEdition))) {
			agType = GATEWAY_TYPE_STANDARD;
		} else if (strAgType.equals(resources.getString(R.string.agAdvEdition))){
			agType = GATEWAY_TYPE_ADVANCED;
		} else if (strAgType.equals(resources.getString(R.string.agEntEdition))){
			agType = GATEWAY_TYPE_ENTERPRISE;
		}else{
			throw new IllegalArgumentException("Invalid type " + strAgType + " provided for access gateway name");
		}
		return agType;
	}
	
	/**
	 * Uses the same exact matching against the localized auth names; the domain-plus-token label
	 * maps to code 3. An unmatched string throws, so GATEWAY_AUTH_TYPE_UNKNOWN is never returned.
	 */
	public static int mapStringToGatewayAuth(String strAgAuth, Context context) {
		int agAuth;
		Resources resources = context.getResources();
		if (strAgAuth.equals(resources.getString(R.string.agAuthDomainOnly))) {
			agAuth = GATEWAY_AUTH_TYPE_DOMAIN;
		} else if (strAgAuth.equals(resources.getString(R.string.agRSASecurIdDomain))){
			agAuth = GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
		} else if (strAgAuth.equals(resources.getString(R.string.agRSASecurIdOnly))){
			agAuth = GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY;
		}else{
			throw new IllegalArgumentException("Invalid auth " + strAgAuth + " provided for access gateway authn");
		}
		return agAuth;
	}

	/**
	 * User-Agent is always added first. The gateway-address header is added for every target
	 * except GetConfigXml, so GetCookiesAndUrlRewriteMode yields two headers and GetConfigXml
	 * yields one.
	 */
	public static ArrayList<BasicNameValuePair> getBasicHeaders(
			AccessGateway.AuthenticationTarget stopPoint, String gatewayAddress) {		
		ArrayList<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(MAX_BASIC_HEADERS_COUNT);
		headers.add(new BasicNameValuePair("User-Agent", UserAgentHelper.instance().getUserAgentString()));
		if (stopPoint != AccessGateway.AuthenticationTarget.GetConfigXml) {
			Log.d("getBasicHeaders", "Adding X-Citrix-Gateway header");
			headers.add(new BasicNameValuePair("X-Citrix-Gateway", gatewayAddress));
		}
		return headers;
	}
}
