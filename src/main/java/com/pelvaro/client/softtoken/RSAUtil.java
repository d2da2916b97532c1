/*
 * Helpers that turn a typed PIN into an RSA passcode when a soft token is installed.
 * createPasscodeGenerator returns a generator or null, and handlePinToPasscodeConversion treats
 * null as "no token" and returns the PIN unchanged. Callers can therefore run both steps without
 * checking for a token first.
 */
package com.pelvaro.client.softtoken;

import android.content.Context;
import android.util.Log;

import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

public class RSAUtil {
	public static char[] handlePinToPasscodeConversion( RSAPasscodeGenerator passcodeGenerator,
																   char[] pin,
																   String errTitle,
																   String errMessage,
																   Context context)
	{
		// Starts as the PIN, so with a null generator, or when getPasscode throws a library error,
		// the PIN itself is returned.
		char[] retRSAPasscode = pin;
		if (passcodeGenerator != null)
		{
			try {
				retRSAPasscode = passcodeGenerator.getPasscode(pin);
				if (passcodeGenerator.requiresPrefixPINtoPasscode())
				{
					// Some tokens expect the PIN in front of the generated code: PIN 1234 and code
					// 567890 give 1234567890.
					retRSAPasscode = (new String(pin) + new String(retRSAPasscode)).toCharArray();
				}
			} 
			catch (InvalidPinException e) {
				// A rejected PIN or PIN length yields an empty array and shows no dialog.
				retRSAPasscode = new String("").toCharArray();
			}
			catch (InvalidPinLengthException e) {
				retRSAPasscode = new String("").toCharArray();
			}
			catch (InvalidParameterException e) {
				// Other library failures show the caller's error title and message; the returned
				// value is whatever was assigned before the throw.
				ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(context, errTitle, errMessage);
			}
			catch (ExpiredTokenException e) {
				ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(context, errTitle, errMessage);
			}
			catch (SecurIDLibException e) {
				ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(context, errTitle, errMessage);
			}
		}
		return retRSAPasscode;
	}	
	
	// Creates a passcode generator for the context passed in. 
	// Checks to see if there are a valid RSA tokens available. 
	// If not, we get null returned back to allow fall-through to existing code.

	public static RSAPasscodeGenerator createPasscodeGenerator(Context context)
	{
		RSAPasscodeGenerator passcodeGenerator = null;
		try
		{
			passcodeGenerator = new RSAPasscodeGenerator(context);
			// A generator with no installed token is discarded, so callers see null, the same
			// result as a construction failure.
			if (!passcodeGenerator.isTokenInstalled())
			{
				passcodeGenerator = null;
			}
		}
		catch (InvalidParameterException e)
		{
			passcodeGenerator = null;
			Log.e("RSAPasscodeGenerator", "InvalidParameterException while creating RSATokenManager");
		}
		catch (SecurIDLibException e)
		{
			passcodeGenerator = null;
			Log.e("RSAPasscodeGenerator", "Unknown error while creating RSATokenManager");
		}

		return passcodeGenerator;
	}
}
