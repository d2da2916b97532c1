package com.pelvaro.client.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvaro.Receiver_Classic.R;

public class DataDialogBuilder
{

    /**
     * Each dialog type carries a fixed int id. dismissAllDialogs passes these ids to
     * Activity.dismissDialog, so they must stay unique and must match the ids the activity uses
     * when showing the dialogs.
     */
    public static enum DialogType
    {
        FOLDER_NAME_PROMPT(1),
        FOLDER_EXPLORE_PROMPT(2),
        USER_CREDENTIAL_PROMPT(3),
        FILE_AND_FOLDER_SEND_PROMPT(4),
        XEN_APP_ERROR(5),
        CDM_ACCESS_PROMPT(6),
        USER_VERIFICATION_FAILURE(7),
        OVERWRITE_FILE_ON_UPLOAD_PROMPT(8),
        DOWNLOAD_QUEUE(9),
        UPLOAD_QUEUE(10),
        FOLDER_SHARE_PROMPT(11),
        UPLOAD_DOWNLOAD_QUEUE(12);
        /**
         * The activity-level dialog id for this type. It is separate from the enum ordinal, so the
         * numbering starts at 1, not 0.
         */
        private final int id;

        DialogType(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    };

    private DataDialogBuilder()
    {
    }

    /***
     * Gets a dialog builder object, on which the caller can set different
     * properties of the dialog.
     * 
     * @param dialogType
     *            : type of the required dialog.
     */
    public static AlertDialog.Builder getDialogBuilder(Context activityContext, DialogType dialogType)
    {
        // Stays null only if no case below matches, and then null is returned. Every current enum
        // value has a case, so a new value needs a case added here.
        AlertDialog.Builder builder = null;
        switch (dialogType)
        {
        case FOLDER_NAME_PROMPT:
            builder = getBuilderFolderNamePrompt(activityContext);
            break;
        case FOLDER_EXPLORE_PROMPT:
            builder = getBuilderFolderExplorePrompt(activityContext);
            break;
        case USER_CREDENTIAL_PROMPT:
            builder = getBuilderUserCredentialPrompt(activityContext);
            break;
        case FILE_AND_FOLDER_SEND_PROMPT:
            builder = getBuilderFileOrFolderSendPrompt(activityContext);
            break;
        case FOLDER_SHARE_PROMPT:
            builder = getBuilderFolderSharePrompt(activityContext);
            break;
        case XEN_APP_ERROR:
            builder = getBuilderXenAppErrorPrompt(activityContext);
            break;
        case CDM_ACCESS_PROMPT:
            builder = getBuilderCDMAccessPrompt(activityContext);
            break;
        case USER_VERIFICATION_FAILURE:
            builder = getBuilderUserVerificationErrorPrompt(activityContext);
            break;
        case OVERWRITE_FILE_ON_UPLOAD_PROMPT:
            builder = getOverwriteFileOnUploadPrompt(activityContext);
            break;
        case DOWNLOAD_QUEUE:
            builder = getDownloadQueuePrompt(activityContext);
            break;
        case UPLOAD_QUEUE:
            builder = getUplaodQueuePrompt(activityContext);
            break;
        case UPLOAD_DOWNLOAD_QUEUE:
            builder = getUplaodAndDownloadQueuePrompt(activityContext);
            break;
        default:
            break;
        }
        return builder;
    }

    /***
     * Gets a dialog builder object for the given error message
     * 
     * @param activityContext
     *            - context of the activity in which the dialog is to be shown.
     * @param msg
     *            - error message
     * @param title
     *            - title of the dialog
     */
    private static AlertDialog.Builder getBuilderErr(Context activityContext, String msg, String title)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        // Cancelable, with a single OK button that only dismisses. Callers may add more buttons or
        // listeners to the returned builder.
        builder.setMessage(msg).setTitle(title).setCancelable(true)
                .setPositiveButton(activityContext.getResources().getString(R.string.strOk), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        return builder;
    }

    /***
     * Gets a dialog that asks for the folder name when user tries to create new
     * folder.
     * 
     * @param activityContext
     *            - context of the activity in which the dialog is to be shown.
     */
    private static AlertDialog.Builder getBuilderFolderNamePrompt(Context activityContext)
    {
        // Only the title and message are set here. The caller supplies the input view and the
        // buttons.
        AlertDialog.Builder fetchFolderNameDailog = new AlertDialog.Builder(activityContext)
                .setTitle(com.pelvaro.Receiver.R.string.dataShareFileTitle).setMessage(com.pelvaro.Receiver.R.string.dataFolderNamePromptMsg);
        return fetchFolderNameDailog;

    }

    private static AlertDialog.Builder getBuilderFolderExplorePrompt(Context activityContext)
    {
        AlertDialog.Builder fetchFolderExploreDailog = new AlertDialog.Builder(activityContext).setTitle(com.pelvaro.Receiver.R.string.strFmdFileBrowser);
        return fetchFolderExploreDailog;
    }

    /***
     * Gets a dialog builder object that fetches User credentials from user.
     * 
     * @param activityContext
     *            - context of the activity in which the dialog is to be shown.
     */
    private static AlertDialog.Builder getBuilderUserCredentialPrompt(Context activityContext)
    {
        AlertDialog.Builder fetchUserCredentialDailog = new AlertDialog.Builder(activityContext).setTitle(R.string.app_name);
        return fetchUserCredentialDailog;
    }

    /***
     * Gets a dialog builder object used when sending files or folders.
     * 
     * @param activityContext
     *            - context of the activity in which the dialog is to be shown.
     */
    private static AlertDialog.Builder getBuilderFileOrFolderSendPrompt(Context activityContext)
    {
        // Same title-only builder as the credential prompt. The caller adds the content and the
        // buttons.
        AlertDialog.Builder fetchUserCredentialDailog = new AlertDialog.Builder(activityContext).setTitle(R.string.app_name);
        return fetchUserCredentialDailog;
    }

    /***
     * Gets a dialog builder object asking users whether they want to share a
     * shared folder or a file (uploaded from mail attachment).
     * 
     * @param activityContext
     *            - context of the activity in which the dialog is to be shown.
     */
    private static AlertDialog.Builder getBuilderFolderSharePrompt(Context activityContext)
    {
        AlertDialog.Builder fetchUserCredentialDailog = new AlertDialog.Builder(activityContext).setTitle(R.string.app_name);
        return fetchUserCredentialDailog;
    }

    /***
     * Gets a dialog builder object prompting user that file upload/download is
     * not supported for XenApp.
     * 
     * @param activityContext
     *            - context of the activity in which the dialog is to be shown.
     */
    private static AlertDialog.Builder getBuilderXenAppErrorPrompt(Context activityContext)
    {
        return getBuilderErr(activityContext, activityContext.getResources().getString(com.pelvaro.Receiver.R.string.strXenAppErrorMsg), activityContext
                .getResources().getString(R.string.app_name));
    }

    /***
     * Gets a dialog builder object asking users whether they want to allow Data
     * access to the Desktop or not.
     * 
     * @param activityContext
     *            - context of the activity in which the dialog is to be shown.
     */
    private static AlertDialog.Builder getBuilderCDMAccessPrompt(Context activityContext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        String title = activityContext.getString(com.pelvaro.Receiver.R.string.strCDMAccessPromptTitle);
        String msg = activityContext.getString(com.pelvaro.Receiver.R.string.strCDMAccessPromptMsg);
        // Only a "no" button is set here, and it just dismisses. The caller adds the accepting
        // button.
        builder.setMessage(msg).setTitle(title).setCancelable(true)
                .setNegativeButton(activityContext.getString(com.pelvaro.Receiver.R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        return builder;
    }

    /***
     * Gets a dialog builder prompting the user that their domain is not allowed
     * to access Data through Receiver.
     * 
     * @param activityContext
     *            - context of the activity in which the dialog is to be shown.
     */
    private static AlertDialog.Builder getBuilderUserVerificationErrorPrompt(Context activityContext)
    {
        // The message is left null here, so the caller is expected to set the text on the returned
        // builder.
        return getBuilderErr(activityContext, null, activityContext.getResources().getString(R.string.app_name));
    }

    private static AlertDialog.Builder getOverwriteFileOnUploadPrompt(Context activityContext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        String title = activityContext.getString(R.string.app_name);
        String msg = activityContext.getString(com.pelvaro.Receiver.R.string.strOverwriteFileOnUploadPromptMsg);
        // Not made cancelable and given no buttons here. The caller decides the overwrite and
        // cancel actions.
        builder.setMessage(msg).setTitle(title);
        return builder;
    }

    private static AlertDialog.Builder getDownloadQueuePrompt(Context activityContext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        String title = activityContext.getString(com.pelvaro.Receiver.R.string.strFmdDownloadQueueMsg);
        builder.setTitle(title);
        return builder;
    }

    private static AlertDialog.Builder getUplaodQueuePrompt(Context activityContext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        String title = activityContext.getString(com.pelvaro.Receiver.R.string.strFmdUploadQueueMsg);
        builder.setTitle(title);
        return builder;
    }

    private static AlertDialog.Builder getUplaodAndDownloadQueuePrompt(Context activityContext)
    {
        // Returns a builder with no title or message at all. Everything is configured by the
        // caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        return builder;
    }

    public static void dismissAllDialogs(Activity activity)
    {
        try
        {
            // The ids passed here are the DialogType ids, so the activity must have shown these
            // dialogs under the same ids. dismissDialog throws IllegalArgumentException for an id
            // that was never shown, so each call is wrapped on its own. That way one missing
            // dialog does not stop the rest from being dismissed.
            activity.dismissDialog(DialogType.CDM_ACCESS_PROMPT.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.DOWNLOAD_QUEUE.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.FILE_AND_FOLDER_SEND_PROMPT.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.FOLDER_EXPLORE_PROMPT.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.FOLDER_NAME_PROMPT.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.FOLDER_SHARE_PROMPT.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.OVERWRITE_FILE_ON_UPLOAD_PROMPT.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.UPLOAD_DOWNLOAD_QUEUE.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.UPLOAD_QUEUE.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.USER_CREDENTIAL_PROMPT.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.USER_VERIFICATION_FAILURE.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            activity.dismissDialog(DialogType.XEN_APP_ERROR.getId());
        }
        catch (IllegalArgumentException e)
        {
        }
    }
}
