package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.util.Log;

import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * Util class for RSA SDK
 */
public class RSAUtil {

    /**
     * function to perform pin-to-passcode conversion.
     *
     * @param passcodeGenerator passcode generator class
     * @param pin               pin string
     * @param errTitle          Error title if an error dialog pops-up
     * @param errMessage        Error message if an error dialog pops-up
     * @param context           application activity context
     * <p>
     * returns  the passcode, an empty passcode for an invalid pin, or the pin itself if no generator is given
     */
    public static char[] handlePinToPasscodeConversion(RSAPasscodeGenerator passcodeGenerator, char[] pin, String errTitle, String errMessage, Context context) {
        // Without a generator the PIN is returned unchanged, as the passcode itself.
        char[] retRSAPasscode = pin;

        if (passcodeGenerator != null)
        {
            try
            {
                retRSAPasscode = passcodeGenerator.getPasscode(pin);

                // Some tokens need the PIN in front of the code, e.g. PIN "1234" and code "567890"
                // give "1234567890".
                if(passcodeGenerator.requiresPrefixPINtoPasscode())
                {
                    final String localPinText = new String(pin);
                    final String localGeneratedPasscode = new String(retRSAPasscode);
                    retRSAPasscode  = (localPinText + localGeneratedPasscode).toCharArray();
                }

            } catch (InvalidPinException | InvalidPinLengthException e)
            {
                // An empty result tells the caller the PIN was rejected; no dialog is shown for
                // this case.
                retRSAPasscode = "".toCharArray();
            } catch (InvalidParameterException | ExpiredTokenException e)
            {
                // After an error dialog the returned value is still the PIN, because the
                // assignment inside the try never completed.
                ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(context, errTitle, errMessage);
            } catch (SecurIDLibException e)
            {
                ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(context, errTitle, errMessage);

            }
        }
        return retRSAPasscode;
    }

    /**
     * create passcode generator object
     *
     * @param context application activity context
     * <p>
     * returns  RSA Passcode generator, or null if no token is installed or creation failed
     */
    public static RSAPasscodeGenerator createPasscodeGenerator(Context context)
    {
        RSAPasscodeGenerator passcodeGenerator = null;

        try
        {
            passcodeGenerator = new RSAPasscodeGenerator(context);
            // A generator with no installed token is dropped, so a non-null result always means a
            // token is present.
            if(!passcodeGenerator.isTokenInstalled())
            {
                passcodeGenerator = null;
            }

        }
        catch(InvalidParameterException e)
        {
            passcodeGenerator = null;
            Log.e("RSAPasscodeGenerator", "InvalidParameterException while creating RSATokenManager");
        }
        catch(SecurIDLibException e)
        {
            passcodeGenerator = null;
            Log.e("RSAPasscodeGenerator", "Unknown error while creating RSATokenManager");
        }

        return passcodeGenerator;
    }
}
