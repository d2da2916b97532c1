/*
 * A settings entry that asks the user to confirm and then deletes the installed RSA soft token.
 * Both constructors attach the same click handler, which builds a confirmation dialog from string
 * resources. The dialog's two buttons share one listener, and only the positive button leads to
 * deleteToken. deleteToken reports a missing token or a library failure through an OK dialog.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import app.receiver.AlertDialogs;

import strings.ResourceIds;

import com.pelvaro.client.softtoken.RSATokenManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.rsa.securidlib.exceptions.SecurIDLibException;

public class DeleteTokenDialogPreference extends Preference
{
    private Preference.OnPreferenceClickListener clickListener;
    public DeleteTokenDialogPreference(final Context context, final AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        clickListener = (Preference preference) -> onDeleteClicked(preference);
        DeleteTokenDialogPreference me = this;
        me.setOnPreferenceClickListener(clickListener);
    }

    public DeleteTokenDialogPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        clickListener = (Preference preference) -> onDeleteClicked(preference);
        this.setOnPreferenceClickListener(clickListener);
    }

    /**
     * Returns true so the click counts as handled. An exception while reading resources or showing
     * the dialog is logged instead of being passed on.
     */
    private boolean onDeleteClicked(final Preference preference)
    {
        try
        {
            Resources resources = this.getContext().getResources();
            String title = resources.getString(ResourceIds.deleteTokenTitle);
            String message = resources.getString(ResourceIds.deleteTokenMessage);
            showConfirmDialog(title, message);
        }
        catch(final Exception e)
        {
            AppLogger.info("DeleteTokenDialogPref", "Failed to start the delete flow: " + e);
        }

        return true;
    }

    /**
     * Cancel reports BUTTON_NEGATIVE, so it falls through with no action.
     */
    private void onConfirmClicked(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            deleteToken();
        }
    }

    /**
     * Creates a fresh RSATokenManager on each call. With no token installed, the user gets the
     * no-token message. A SecurIDLibException from the check or from the delete shows the
     * delete-failed message instead.
     */
    void deleteToken()
    {
        try
        {
            RSATokenManager tokenManager = new RSATokenManager(this.getContext());
            if (tokenManager.isTokenInstalled())
            {
                tokenManager.deleteToken();
                // The token screens are told to refresh only after a successful deletion, so none
                // goes on showing a deleted token.
                RSATokenFileBroadcastReceiver.sendRSATokenFileRefreshBroadcast(this.getContext());
            }
            else
            {
                AlertDialogs.showOkDialogRes(this.getContext(), ResourceIds.deleteTokenErrorTitle, ResourceIds.noTokenMessage);
            }
        }
        catch (final SecurIDLibException e)
        {
            AlertDialogs.showOkDialogRes(this.getContext(), ResourceIds.deleteTokenErrorTitle, ResourceIds.deleteTokenFailedMessage);
        }
    }

    /**
     * Takes the title and message from the caller, with button labels from common resources. Both
     * buttons go through onConfirmClicked, which checks which one was pressed. Dismissing the
     * dialog any other way calls neither.
     */
    public void showConfirmDialog(final String title, final String message)
    {
        DeleteTokenDialogPreference me = this;
        DialogInterface.OnClickListener listener = (DialogInterface dialog, int which) -> me.onConfirmClicked(dialog, which);

        final Resources resources = this.getContext().getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(resources.getString(common.ResourceIds.confirmLabel), listener);
        builder.setNegativeButton(resources.getString(common.ResourceIds.cancelLabel), listener);
        builder.show();
    }
}
