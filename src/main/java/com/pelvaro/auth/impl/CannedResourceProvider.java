/*
 * Maps each ResourceProvider.Id value to an Android string resource through a fixed switch and
 * resolves the text through the Resources object given to the constructor. Nothing is cached, so
 * every call goes back to Resources. An Id with no matching case yields null instead of throwing.
 */
package com.pelvaro.auth.impl;

import android.content.res.Resources;

import com.pelvaro.auth.R;
import com.pelvaro.auth.ResourceProvider;

/**
 * This class implements a ResourceProvider by returning strings from an
 * android application's strings.xml file.  This is a simple resource provider, which
 * assumes that the required strings exist with the names in ResourceProvider.Id, prefixed with AUTHMAN_
 */
public final class CannedResourceProvider implements ResourceProvider
{
    /**
     * Android resources
     */
    private Resources m_resources;

    /**
     * Creates a new CannedResourceProvider, taking the resources from the android application context
     * @param resources to be used
     */
    public CannedResourceProvider( Resources resources )
    {
        // The reference is stored as given. A null here only fails later, at the first getString
        // call whose Id matches a case.
        m_resources = resources;
    }

    /**
     * Callers must pass a non-null Id, because switching on a null enum value throws
     * NullPointerException before any case is tried.
     */
    @Override public String getString(Id resourceId)
    {
        // Stays null when the Id has no case, since the switch has no default branch, and that
        // null is what the caller receives.
        String text = null;
        switch( resourceId )
        {
            // Each case pairs an Id with the R.string field of the same name. A newly added Id
            // needs its own case here, or this method quietly returns null for it.
            case IDS_INVALID_USERNAME_OR_PASSWORD_WARNING:
                text = m_resources.getString( R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_WARNING );
                break;

            case IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING:
                text = m_resources.getString( R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING );
                break;

            case IDS_INVALID_USERNAME_OR_PASSCODE_WARNING:
                text = m_resources.getString( R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSCODE_WARNING );
                break;

            case IDS_LOGON_BUTTON_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL );
                break;

            case IDS_OK_BUTTON_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_OK_BUTTON_LABEL );
                break;

            case IDS_PASSWORD1_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_PASSWORD1_LABEL );
                break;

            case IDS_PASSWORD2_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_PASSWORD2_LABEL );
                break;

            case IDS_PASSWORD_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_PASSWORD_LABEL );
                break;

            case IDS_PASSCODE_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_PASSCODE_LABEL );
                break;

            case IDS_USERNAME_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_USERNAME_LABEL );
                break;

            case IDS_CHALLENGE_HEADING:
                text = m_resources.getString( R.string.AUTHMAN_IDS_CHALLENGE_HEADING );
                break;

            case IDS_CANCEL_BUTTON_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_CANCEL_BUTTON_LABEL );
                break;

            case IDS_TRANSFER_SESSION_HEADING:
                text = m_resources.getString( R.string.AUTHMAN_IDS_TRANSFER_SESSION_HEADING );
                break;

            case IDS_TRANSFER_SINGLE_SESSION:
                text = m_resources.getString( R.string.AUTHMAN_IDS_TRANSFER_SINGLE_SESSION );
                break;

            case IDS_TRANSFER_MULTIPLE_SESSIONS:
                text = m_resources.getString( R.string.AUTHMAN_IDS_TRANSFER_MULTIPLE_SESSIONS );
                break;

            case IDS_TRANSFER_BUTTON_LABEL:
                text = m_resources.getString( R.string.AUTHMAN_IDS_TRANSFER_BUTTON_LABEL );
                break;
        }
        // For example, IDS_OK_BUTTON_LABEL returns the text of AUTHMAN_IDS_OK_BUTTON_LABEL, while
        // an Id lacking a case returns null.
        return text;
    }
}
