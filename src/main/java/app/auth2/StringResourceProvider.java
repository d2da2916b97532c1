/*
 * Maps AuthMan UI string ids to localized Android string resources, using the Resources captured
 * from the context at construction. The switch covers the logon form labels, invalid-credential
 * warnings, buttons, the challenge heading and transfer-session texts. An id without a case yields
 * null rather than an exception, so an unmapped label shows up as a null string.
 */
package app.auth2;

import android.content.Context;
import android.content.res.Resources;

import com.pelvaro.auth.ResourceProvider;

import resources.ResourceIds;

public class StringResourceProvider implements ResourceProvider {

    private final Resources resources;

    StringResourceProvider(final Context context) {
        // Keeps only the Resources, not the Context, so later lookups go through this object.
        this.resources = context.getResources();
    }

    @Override
    public String getString(final Id id) {

        // Switching on a null enum id throws NullPointerException before any case is tested.
        switch (id) {
            case IDS_INVALID_USERNAME_OR_PASSWORD_WARNING:
                return resources.getString(ResourceIds.invalidUsernameOrPasswordWarning);
            case IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING:
                return resources.getString(ResourceIds.invalidUsernameOrPasswordOrPasscodeWarning);
            case IDS_INVALID_USERNAME_OR_PASSCODE_WARNING:
                return resources.getString(ResourceIds.invalidUsernameOrPasscodeWarning);
            case IDS_LOGON_BUTTON_LABEL:
                return resources.getString(ResourceIds.logonButtonLabel);
            case IDS_OK_BUTTON_LABEL:
                return resources.getString(ResourceIds.okButtonLabel);
            case IDS_PASSWORD1_LABEL:
                return resources.getString(ResourceIds.password1Label);
            case IDS_PASSWORD2_LABEL:
                return resources.getString(ResourceIds.password2Label);
            case IDS_PASSWORD_LABEL:
                return resources.getString(ResourceIds.passwordLabel);
            case IDS_PASSCODE_LABEL:
                return resources.getString(ResourceIds.passcodeLabel);
            case IDS_USERNAME_LABEL:
                return resources.getString(ResourceIds.usernameLabel);
            case IDS_CHALLENGE_HEADING:
                return resources.getString(ResourceIds.challengeHeading);
            case IDS_CANCEL_BUTTON_LABEL:
                return resources.getString(ResourceIds.cancelButtonLabel);

            /**
             * Transfer Session
             */
            case IDS_TRANSFER_SESSION_HEADING:
                // Transfer-session texts are mapped the same way as the logon labels.
                return resources.getString(ResourceIds.transferSessionHeading);
            case IDS_TRANSFER_SINGLE_SESSION:
                return resources.getString(ResourceIds.transferSingleSession);
            case IDS_TRANSFER_MULTIPLE_SESSIONS:
                return resources.getString(ResourceIds.transferMultipleSessions);
            case IDS_TRANSFER_BUTTON_LABEL:
                return resources.getString(ResourceIds.transferButtonLabel);
        }
        // Reached for any id without a case, returning null instead of throwing.
        return null;
    }
}
