/*
 * A preference entry whose click opens the RSATokenManager PIN dialog. Both constructors register
 * the same method reference as the click listener, so the behavior is the same whichever
 * constructor the preference framework uses.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import com.pelvaro.client.softtoken.RSATokenManager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.pelvaro.client.Receiver.util.AppLogger;

/* Preference that starts the RSA soft token passcode display when clicked. */
public class ShowPasscodePreference extends Preference {

    /**
     * Kept in a field as well as registered, holding the same method reference that
     * setOnPreferenceClickListener receives.
     */
    private OnPreferenceClickListener clickListener;

    public ShowPasscodePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clickListener = this::showPasscode;
        setOnPreferenceClickListener(clickListener);
    }
    
    public ShowPasscodePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        clickListener = this::showPasscode;
        setOnPreferenceClickListener(clickListener);
    }

    /**
     * A new RSATokenManager is built on each click from the preference's context, and any
     * exception it throws is only logged. The method returns true in every case, which tells the
     * framework the click was handled.
     */
    private boolean showPasscode(Preference preference) {
        try {
            RSATokenManager rsaTokenManager = new RSATokenManager(getContext());
            rsaTokenManager.displayGetPinDialog();
        }
        catch (Exception e)
        {
            AppLogger.info("ShowPasscodePreference", "Failed to create RSATokenManager or start passcode display flow: " + e);
        }
        return true;
    }


}
