package com.pelvaro.client.accessgateway;

import android.content.Context;
import android.content.res.Resources;

import com.pelvaro.Receiver.R;

/**
 * Constants and helpers shared by the gateway editions. The *_SUBMIT strings are URL-encoded form
 * fragments ("%24" is "$"), and most of them carry their own leading "&". The *_NAME strings are
 * the matching unencoded field names as they appear in the HTML.
 */
public class AccessGatewaySupport {
	// Access Gateway (AG) Editions
	public static final int GATEWAY_TYPE_STANDARD            = 0;
	public static final int GATEWAY_TYPE_ADVANCED            = 1;
	public static final int GATEWAY_TYPE_ENTERPRISE          = 2;

	// Access Gateway (AG) Authentication types
	public static final int GATEWAY_AUTH_TYPE_DOMAIN         = 1;
	public static final int GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY = 2;
	public static final int GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID = 3;

	/* Access Gateway Variables */
	//Enterprise Edition Static/Fixed Variable Names 
	public static final String EE_LOGIN = "login=";
	public static final String EE_PASSWD = "&passwd=";
	public static final String EE_PASSWD1 = "&passwd1=";

	// Standard and Advanced Edition Submitted Variable Names 
	public static final String AE_VAR_EVENTVALIDATION_SUBMIT =
			"&__EVENTVALIDATION=";
	public static final String AE_VAR_VIEWSTATE_SUBMIT =
			"&__VIEWSTATE=";
	/**
	 * Unlike its neighbours, this fragment has no leading "&", so it can only start a form body.
	 */
	public static final String AE_VAR_CTXMAC_SUBMIT = "_CTXMAC=";
	public static final String AE_VAR_CTXVS0_SUBMIT = "&_CTXVS0=";
	public static final String AE_VAR_CTXVSC_SUBMIT = "&_CTXVSC=";
	public static final String AE_INPUT_NEW_PIN_SUBMIT =	"&ctl07%24inputNewPin=";
	public static final String AE_INPUT_NEW_PIN_AGAIN_SUBMIT = "&ctl07%24inputNewPinAgain=";
	public static final String AE_INPUT_NEXT_TOKEN_SUBMIT = "&ctl07%24inputNextToken=";

	// Standard and Advanced Edition input variable names in html:
	public static final String AE_VAR_CTXMAC_NAME = "_CTXMAC";
	public static final String AE_VAR_CTXVS0_NAME = "_CTXVS0";
	public static final String AE_VAR_CTXVSC_NAME = "_CTXVSC";
	public static final String AE_VAR_EVENTVALIDATION_NAME = "__EVENTVALIDATION";
	public static final String AE_VAR_VIEWSTATE_NAME = "__VIEWSTATE";

	public static final String AE_INPUT_NEW_PIN = "ctl07$inputNewPin";
	public static final String AE_INPUT_NEW_PIN_AGAIN = "ctl07$inputNewPinAgain";
	public static final String AE_INPUT_NEXT_TOKEN = "ctl07$inputNextToken";
	
	//  Standard Edition specific variable names and values.
	public static final String SE_LOGIN_STRING_PRE = "LoginType=Explicit&username=";
	public static final String SE_LOGIN_STRING_POST = "&bgLogin=Log+On";
	public static final String SE_LOGIN_STR_PASSWORD = "&password=";
	public static final String SE_LOGIN_STR_SECONDARY_PASSWORD = "&secondary_password=";

	public static final String SE_VAR_NEW_PIN = "pin";
	public static final String SE_VAR_VERIFY_NEW_PIN = "verify_pin";

	public static final String SE_VAR_NEXT_TOKENCODE = "next_token";
	public static final String SE_VAR_VERIFY_NEXT_TOKENCODE = "verify_next_token";

	/**
	 * The two %s slots take the new PIN and its confirmation, in that order, for String.format.
	 * Values should be URL-encoded before formatting.
	 */
	public static final String SE_NEW_PIN_STRING_UNFORMATTED = "LoginType=Explicit&" +
			"partial_authentication_cookie=&" +
			"pin=" + "%s" + "&" +
			"verify_pin=" + "%s" + "&" +
			"bgLogin=Log+On";

	/**
	 * The two %s slots take the next token code and its confirmation, in that order.
	 */
	public static final String SE_NEXT_TOKENCODE_STRING_UNFORMATTED = "LoginType=Explicit&" +
			"partial_authentication_cookie=&" +
			"next_token=%s&" +
			"verify_next_token=%s&" +
			"bgLogin=Log+On";

	// Advanced Edition Form Variable name of RADIUS challenge response.
	public static final String AE_PRIM_UNAME         = "&ctl07%24PRIMARY_USERNAME=";
	public static final String AE_PRIM_PASSWD  		 = "&ctl07%24PRIMARY_PASSWORD=";
	public static final String AE_PRIM_DOMAIN        = "&ctl07%24PRIMARY_DOMAIN=";
	public static final String AE_RADIUS2            = "&ctl07%24RADIUS_2=";

	// RSA SecurId specific variable names.
	public static final String AE_SECURID_STRING       = "ctl07$SECURID_PASSCODE";
	public static final String AE_SECURID_PASSCODE   = "&ctl07%24SECURID_PASSCODE=";
	/**
	 * Maps a string to its respective gateway type.
	 * @param s - e.g., "Standard Edition" 
	 * @param context context used to look up the edition names
	 * @return the static type integer value e.g.,  GATEWAY_TYPE_STANDARD.
	 */
	public static int mapStringToGatewayType(String s, Context context)
			throws IllegalArgumentException {
		// The edition names come from localized resources, so the input must match the display
		// string of the current locale exactly. Anything else throws IllegalArgumentException.
		int gatewayType = 0;
		Resources res = context.getResources();
		if (s.equals(res.getString(R.string.agStdEdition))) {
			gatewayType = GATEWAY_TYPE_STANDARD;
		} else if (s.equals(res.getString(R.string.agAdvEdition))) {
			gatewayType = GATEWAY_TYPE_ADVANCED;
		} else if (s.equals(res.getString(R.string.agEntEdition))) {
			gatewayType = GATEWAY_TYPE_ENTERPRISE;
		} else {
            throw new IllegalArgumentException(
                    "Invalid type " + s +
                            " provided for access gateway name");
        }
		return gatewayType;
	}

	/**
	 * Same matching as mapStringToGatewayType. Both SecurID choices map to their own constants,
	 * and unknown text throws IllegalArgumentException.
	 */
	public static int mapStringToGatewayAuth(String s, Context context) {
		int gatewayAuth = 0;
		Resources res = context.getResources();
		if (s.equals(res.getString(R.string.agAuthDomainOnly))) {
			gatewayAuth = GATEWAY_AUTH_TYPE_DOMAIN;
		} else if (s.equals(res.getString(R.string.agRSASecurIdDomain))) {
			gatewayAuth = GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
		} else if (s.equals(res.getString(R.string.agRSASecurIdOnly))) {
			gatewayAuth = GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY;
		} else {
            throw new IllegalArgumentException(
                    "Invalid auth " + s +
                            " provided for access gateway authn");
        }
		return gatewayAuth;
	}

	/**
	 * Copies src into dest starting at index and returns
	 * the index just past the copied characters.
	 */
	public static int strCopy(char[] dest, char[] src, int index) {
		// dest must have room for src.length characters from index on. Otherwise System.arraycopy
		// throws IndexOutOfBoundsException and dest is left unchanged. The return value lets calls
		// be chained, for example copying "login=" at 0 returns 6.
		int numCharCopied = src.length;
		System.arraycopy(src, 0, dest, index, numCharCopied);
		return (index + numCharCopied);
	}

	/**
	 * Copies src into dest starting at index and returns
	 * the index just past the copied characters.
	 */
	public static int strCopy(char[] dest, String src, int index) {
        // Goes through a char array so callers can build request bodies in char[] buffers, as
        // httpsPost takes char[] data.
        char[] carray = src.toCharArray();
        return strCopy(dest, carray, index);
	}
}
