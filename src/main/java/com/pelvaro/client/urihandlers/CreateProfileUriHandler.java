/*
 * Builds or updates a connection profile from a URI given as the launching intent's data. onCreate
 * parses the URI, and createAccountFromUri derives the profile type and fields. It then either
 * writes them at once or first prompts for a username, looping through an error dialog until a
 * non-empty name is entered or the prompt is cancelled. insertAccountIntoDatabase updates the
 * profile with the same name or creates a new one, adding or updating its default gateway row when
 * the type and gateway fields call for it. Each path ends by finishing the activity, either right
 * after a toast or when an error dialog is dismissed.
 */
package com.pelvaro.client.urihandlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.UriParsers.CreateProfileUriParser;
import com.pelvaro.client.Util;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.net.URISyntaxException;

public class CreateProfileUriHandler extends Activity
{

    private static final String TAG = "CreateProfileUriHandler";
    /**
     * Obtained in onCreate only when the intent carries data, and released in onDestroy; all
     * database work goes through it.
     */
    private ProfileDatabase m_db;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A missing intent or an empty data string cannot be parsed, so the error dialog is shown,
        // and the activity finishes when it is dismissed.
        if (intent == null || TextUtils.isEmpty(intent.getDataString()))
        {
            Log.e(TAG, "Null intent or empty/null data string");
            UriHandlerCommon.displayUriError(CreateProfileUriHandler.this, R.string.createAccountUriErrorMessage);
        }
        else
        {
            String intentUri = intent.getDataString();
            m_db = ProfileDatabase.obtainProfileDatabase(this);

            try
            {
                // The parser throws URISyntaxException on a malformed URI, which leads to the same
                // error dialog.
                CreateProfileUriParser configUri = new CreateProfileUriParser(intentUri);
                createAccountFromUri(configUri);
            }
            catch (URISyntaxException e)
            {
                UriHandlerCommon.displayUriError(CreateProfileUriHandler.this, R.string.createAccountUriErrorMessage);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        ProfileDatabase.releaseProfileDatabase(m_db);
    }

    private void createAccountFromUri(CreateProfileUriParser createProfileUri)
    {
        // Create the profile
        String profileName = createProfileUri.getProfileName();
        // A web interface profile uses only the name and host address; every other field keeps its
        // default below.
        boolean bUseWI = createProfileUri.isWebInterface();
        String address = createProfileUri.getHostAddress();

        // Defaults for fields that are not read: -1 for the numeric gateway settings and an empty
        // gateway name.
        boolean bUseDS = false;
        String domain = null;
        String userName = null;
        boolean bUseAG = false;
        int agType = -1;
        int agAuthMode = -1;
        String password = null;
        boolean bUseRSASoftToken = false;
        String defaultGatewayAddress = null;
        int rewrite = -1;
        String gatewayName = "";

        if (!bUseWI)
        {
            domain = createProfileUri.getDomain();
            userName = createProfileUri.getUserName();
            bUseAG = createProfileUri.getUseAccessGateway();
            agType = createProfileUri.getAccessGatewayType();
            agAuthMode = createProfileUri.getAccessGatewayAuthentication();
            password = createProfileUri.getPassword();
            bUseDS = createProfileUri.isUsingDeliveryServices();
            if (bUseAG)
            {
                // The soft-token flag is read only when an access gateway is used and its
                // authentication mode is not 1; otherwise it stays false.
                if (1 != agAuthMode)
                {
                    bUseRSASoftToken = createProfileUri.getUseRSASoftToken();
                }
            }

            defaultGatewayAddress = createProfileUri.getDefaultGatewayAddress();
            rewrite = createProfileUri.getRewriteMode();
            gatewayName = createProfileUri.getGatewayName();
            // A missing gateway name is stored as an empty string, not null.
            if (null == gatewayName)
            {
                gatewayName = "";
            }
        }

        // The type comes from the two flags: both give 4, access gateway alone gives 3, delivery
        // services alone gives 2, and neither gives 0. For example, delivery services without a
        // gateway gives 2. Web interface profiles are stored as type 1 below instead.
        int accountType = 0;
        if (bUseDS && bUseAG)
        {
            accountType = 4;
        }
        else if (bUseAG)
        {
            accountType = 3;
        }
        else if (bUseDS)
        {
            accountType = 2;
        }

        // A name and an address are always required, and a domain is also required unless the
        // profile is a web interface one.
        if (profileName == null || (!bUseWI && domain == null) || address == null)
        {
            UriHandlerCommon.displayUriError(CreateProfileUriHandler.this, R.string.createAccountUriErrorMessage);
            return;
        }

        if (bUseWI)
        {
            // Web interface profiles carry no user, domain, password or gateway data.
            insertAccountIntoDatabase(profileName, 1, null, null, address, null, false, -1, -1, -1, "", "");
            return;
        }

        if (userName == null)
        {
            // Without a username in the URI the user is prompted, and the insert runs from the
            // prompt's callback.
            gatherUsernameAndCreateAccount(profileName, accountType, domain, address, password, bUseRSASoftToken, agType, agAuthMode, rewrite,
                    gatewayName, defaultGatewayAddress);
        }
        else
        {
            // For types without an access gateway, the gateway settings read from the URI are
            // reset to -1 before storing.
            if (3 != accountType && 4 != accountType)
            {
                agType = -1;
                agAuthMode = -1;
            }
            insertAccountIntoDatabase(profileName, accountType, userName, domain, address, password, bUseRSASoftToken, agType, agAuthMode, rewrite,
                gatewayName, defaultGatewayAddress);
        }
    }

    private void gatherUsernameAndCreateAccount(final String profileName,
                                                final int accountType,
                                                final String domain,
                                                final String address,
                                                final String password,
                                                final boolean bUseRSASoftToken,
                                                final int agType,
                                                final int agAuthMode,
                                                final int rewrite,
                                                final String gatewayName,
                                                final String defaultGateway)
    {
        // The parameters are final so the callback can pass them on to the insert or back into the
        // error dialog.
        CredentialsGathererInterface.UsernameCallback usernameCb = new CredentialsGathererInterface.UsernameCallback()
        {
            @Override
            public void onCancel()
            {
                // Cancelling the prompt finishes the activity without creating anything.
                CreateProfileUriHandler.this.finish();
            }

            @Override
            public void onPositiveButton(String username)
            {
                // An empty username shows an error dialog whose OK button reopens this prompt with
                // the same arguments.
                if("".equals(username))
                {
                    displayNoUsernameError(profileName, accountType, domain, address, password, bUseRSASoftToken,
                                                    agType, agAuthMode, rewrite, gatewayName, defaultGateway);
                }
                else
                {
                    insertAccountIntoDatabase(profileName, accountType, username, domain, address, password, bUseRSASoftToken,
                                                                        agType, agAuthMode, rewrite, gatewayName, defaultGateway);
                }
            }
        };

        Resources r = this.getResources();
        CredentialsGatherer.collectUsername(r.getString(R.string.enterUsernameTitle),
                this,
                r.getString(com.pelvaro.Receiver_Classic.R.string.strOk),
                r.getString(com.pelvaro.Receiver_Classic.R.string.strCancel),
                usernameCb);
    }

    private void displayNoUsernameError(final String profileName,
                                        final int accountType,
                                        final String domain,
                                        final String address,
                                        final String password,
                                        final boolean bUseRSASoftToken,
                                        final int agType,
                                        final int agAuthMode,
                                        final int rewrite,
                                        final String gatewayName,
                                        final String defaultGateway)
    {
        // Only the OK handler is supplied, and it reopens the username prompt; no cancel listener
        // is passed.
        ReceiverAlertHandler.showDialog(CreateProfileUriHandler.this, R.string.usernameMustBeProvidedTitle, R.string.usernameMustBeProvidedCaption,
                                        new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            gatherUsernameAndCreateAccount(profileName, accountType, domain, address, password, bUseRSASoftToken,
                                                                            agType, agAuthMode, rewrite, gatewayName, defaultGateway);
                                        }
                                    }, com.pelvaro.Receiver_Classic.R.string.strOk, null, 0, null, android.R.drawable.ic_dialog_alert);
    }

    private void insertAccountIntoDatabase(String profileName,
                                           int profileType,
                                           String username,
                                           String domain,
                                           String address,
                                           String password,
                                           boolean bUseRSASoftToken,
                                           int agtype,
                                           int agauth,
                                           int rewriteMode,
                                           String gatewayName,
                                           String defaultGateway)
    {
        // Looks up the profile by name. Exactly one match is treated as the profile to overwrite,
        // and any other count leads to creating a new profile.
        Cursor cursor = m_db.getProfileByName(profileName);

        // If the profile exists, overwrite the existing settings with the new settings.
        if (cursor.getCount() == 1)
        {
            cursor.moveToFirst();
            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            int defaultGatewayId = -1;
            // The stored gateway id is reused only when the new settings are complete for a
            // gateway. Type 4 needs an auth mode, a gateway type, a non-empty default gateway and
            // a rewrite mode; type 3 needs only the auth mode and gateway type. Otherwise the id
            // stays -1 and no gateway row is touched.
            if ((4 == profileType && (-1 != agauth) && (-1 != agtype) && (!Util.isNullOrEmptyString(defaultGateway)) && (-1 != rewriteMode))
                || (3 == profileType && (-1 != agauth) && (-1 != agtype)))
            {
                defaultGatewayId = cursor.getInt(cursor.getColumnIndex("DefaultGatewayId"));
            }

            try
            {
                if (-1 != defaultGatewayId)
                {
                    if (4 == profileType)
                    {
                        // Type 4 stores the named gateway with its rewrite mode and default
                        // gateway address.
                        m_db.updateGatewayEntry(
                            defaultGatewayId, rowId, gatewayName, agauth, agtype, rewriteMode, true, defaultGateway);
                    }
                    else if (3 == profileType)
                    {
                        // Type 3 stores an unnamed gateway with rewrite -1 and uses the profile's
                        // own address as the gateway address.
                        m_db.updateGatewayEntry(defaultGatewayId, rowId, "", agauth, agtype, -1, true, address);
                    }
                }

                // The profile row is updated with defaultGatewayId, which is -1 when the gateway
                // conditions above were not met.
                boolean bUpdated = m_db.updateProfileEntry(rowId, profileType, profileName, username, null, 0, domain, address,  defaultGatewayId,
                                                                bUseRSASoftToken, false, false);
                if (bUpdated)
                {
                    displayAccountUpdatedToast();
                    finish();
                }
                else
                {
                    // A false result from the update shows the error dialog, which finishes the
                    // activity when dismissed.
                    UriHandlerCommon.displayUriError(CreateProfileUriHandler.this, R.string.createAccountUriErrorMessage);
                }
            }
            catch (SQLiteException e)
            {
                // A database error from either update call leads to the same error dialog.
                e.printStackTrace();
                UriHandlerCommon.displayUriError(CreateProfileUriHandler.this, R.string.createAccountUriErrorMessage);
            }
        }
        else
        {
            int defaultGatewayId = -1;
            // The profile is created first without a gateway because the gateway row needs the new
            // profile's row id; a row id of -1 means the insert failed.
            int rowId = (int) m_db.createProfileEntry(profileName, profileType, username, null, 0,
                                                                        domain, address, defaultGatewayId,
                                                                        bUseRSASoftToken, null, false, false);
            if (-1 != rowId)
            {
                // The gateway conditions match the update branch: type 3 needs the auth mode and
                // gateway type, and type 4 also needs a default gateway and a rewrite mode.
                if ((3 == profileType && (-1 != agauth) && (-1 != agtype)))
                {
                    defaultGatewayId = (int) m_db.insertGatewayEntry(rowId, "", agauth, agtype, -1, address,
                                                               StoreFrontUtilities.StoreInformationSource.SourceServiceRecord);

                    // Links the new gateway row back to the profile as its default gateway.
                    m_db.setProfileDefaultGatewayId(rowId, defaultGatewayId);
                }
                else if (4 == profileType && (-1 != agauth) && (-1 != agtype) && (!Util.isNullOrEmptyString(defaultGateway)) && (-1 != rewriteMode))
                {
                    defaultGatewayId = (int) m_db.insertGatewayEntry(rowId, gatewayName, agauth, agtype, rewriteMode, defaultGateway,
                            StoreFrontUtilities.StoreInformationSource.SourceServiceRecord);

                    m_db.setProfileDefaultGatewayId(rowId, defaultGatewayId);
                }
                displayAccountCreatedToast();
                // finish does not leave this method, so execution still reaches cursor.close
                // below.
                finish();
            }
            else
            {
                UriHandlerCommon.displayUriError(CreateProfileUriHandler.this, R.string.createAccountUriErrorMessage);
            }
        }
        // Closed after either branch, including after finish has been called and after a caught
        // SQLiteException.
        cursor.close();

    }

    private void displayAccountUpdatedToast()
    {
        // Shown just before the update path finishes the activity.
        Toast t = Toast.makeText(this, R.string.profileUpdatedToast, Toast.LENGTH_SHORT);
        t.show();
    }

    private void displayAccountCreatedToast()
    {
        // Shown just before the create path finishes the activity.
        Toast t = Toast.makeText(this, R.string.profileCreatedToast, Toast.LENGTH_SHORT);
        t.show();
    }

}
