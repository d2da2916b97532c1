package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;
import android.content.res.Resources;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.auth.ResourceProvider;

/**
 * The localized Android Resources provider for AuthManager.
 * Using this class AuthManager can access localized strings from
 * the shell application's resources.
 */
public class AMResources implements ResourceProvider {


    // - Members
    //////////////////////////////////////////////////////////////////////////////
    private final Resources mRes;

    // - Constructor
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     *
     * @param context The application Context which is used to access the
     *                application's resources.
     */
    AMResources (Context context)
    {
        // Only the Resources object is kept, not the context. Strings are therefore resolved when
        // requested, in the current locale.
        mRes = context.getResources();
    }

    // - ResourceProvider overrides
    //////////////////////////////////////////////////////////////////////////////

    /**
     * See ResourceProvider.getString contract.
     *
     * @param id The string ID which AuthManager needs to retrieve localized
     *           text.
     * @return the localized string, or null for an unknown id
     */
    @Override
    public String getString(Id id)
    {
        // Each AuthManager string id maps to an AUTHMAN_-prefixed string resource of the same
        // suffix. A new id must be added here, or it falls through to null.
        switch(id)
        {
            case IDS_INVALID_USERNAME_OR_PASSWORD_WARNING:
                return mRes.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_WARNING);
            case IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING:
                return mRes.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING);
            case IDS_INVALID_USERNAME_OR_PASSCODE_WARNING:
                return mRes.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSCODE_WARNING);
            case IDS_LOGON_BUTTON_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL);
            case IDS_OK_BUTTON_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_OK_BUTTON_LABEL);
            case IDS_PASSWORD1_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_PASSWORD1_LABEL);
            case IDS_PASSWORD2_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_PASSWORD2_LABEL);
            case IDS_PASSWORD_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_PASSWORD_LABEL);
            case IDS_PASSCODE_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_PASSCODE_LABEL);
            case IDS_USERNAME_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_USERNAME_LABEL);
            case IDS_CHALLENGE_HEADING:
                return mRes.getString(R.string.AUTHMAN_IDS_CHALLENGE_HEADING);
            case IDS_CANCEL_BUTTON_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_CANCEL_BUTTON_LABEL);
            case IDS_TRANSFER_SESSION_HEADING:
                return mRes.getString(R.string.AUTHMAN_IDS_TRANSFER_SESSION_HEADING);
            case IDS_TRANSFER_SINGLE_SESSION:
                return mRes.getString(R.string.AUTHMAN_IDS_TRANSFER_SINGLE_SESSION);
            case IDS_TRANSFER_MULTIPLE_SESSIONS:
                return mRes.getString(R.string.AUTHMAN_IDS_TRANSFER_MULTIPLE_SESSIONS);
            case IDS_TRANSFER_BUTTON_LABEL:
                return mRes.getString(R.string.AUTHMAN_IDS_TRANSFER_BUTTON_LABEL);
        }
        // Any id without a case, including one added to the enum later, yields null rather than an
        // exception.
        return null;
    }
}
