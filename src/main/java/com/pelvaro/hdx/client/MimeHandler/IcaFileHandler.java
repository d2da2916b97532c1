/*
 * Entry activity that receives a launch intent for a session file and either forwards it to a
 * launcher activity or shows an error dialog. onCreate selects one of two launcher activities,
 * stores the choice in a static flag and, if a compliance dialog is required, defers handling
 * until the user responds. handleIntent enforces the personal-profile policy and accepts the
 * intent only by its masked flags or its file or content scheme. launchFromIntent reads the file
 * through an IcaFileLoadingAsyncTask. onIcaLaunchResult then starts the selected launcher with the
 * loaded contents, or shows an unsupported-type dialog. Every error dialog finishes the activity
 * when dismissed, so no error path leaves it open.
 */
package com.pelvaro.hdx.client.MimeHandler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pelvaro.client.MimeHandler.asynctasks.FileType;
import com.pelvaro.client.MimeHandler.asynctasks.IcaFileLoadParams;
import com.pelvaro.client.MimeHandler.asynctasks.IcaFileLoadResult;
import com.pelvaro.client.MimeHandler.asynctasks.IcaFileLoadingAsyncTask;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.client.baidu.BaiduHelper;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.CommandFormatter;
import com.pelvaro.hdx.client.gui.LaunchScreenHelper;
import com.pelvaro.hdx.client.gui.launcherActivity.HDXEngineLauncherActivity;
import com.pelvaro.hdx.client.gui.launcherActivity.HDXRVALauncherActivity;

import app.analytics.AnalyticsTracker;

import settings.ClientSettings;

import kotlin.Unit;

import resources.StringResources;
import resources.ThemeResources;

public class IcaFileHandler extends FragmentActivity {
    //Selects the engine launcher or the RVA launcher; set in onCreate.
    private static boolean useEngineLauncher = true;

    /**
     * Shows an error dialog informing that we weren't able to recognize the provided file as an
     * ICA file.
     * @param context the running context.
     */
    private static void showInvalidIcaFileError(final Activity context) {
        // The title and message are fixed English text rather than string resources.
        String title = "Cannot launch session";
        String message = "Invalid ICA File";
        ReceiverAlertHandler.showDialog(
                context,
                title,
                message,
                (dialog, which) -> onInvalidIcaDismissed(context, dialog, which),
                StringResources.dialogButtonLabel,
                null, 0, null, 0
        );
    }

    /**
     * Shows an error informing that the file is not an ICA file, we will not be able to launch
     * the Session with the provided resource.
     * @param context the running Context.
     * @param intent the intent file containing the data in question.
     * @param fileType the File type to be checked.
     */
    private static void showUnsupportedFileType(final Activity context, Intent intent, FileType fileType) {
        String title;
        String message;
        //This may be null, and in that case "Unknown" is shown in its place in the error.
        String fileTypeDescription = intent.getType();

        // Chooses the title and message from the loaded file type; only the access-denied case
        // reads localized resources.
        switch(fileType) {
            case FileAccessSecurityException:
                title = context.getResources().getString(StringResources.fileAccessDeniedTitle);
                message = context.getResources().getString(StringResources.fileAccessDeniedMessage);
                break;
            case FileAccessPendingMediaException:
                title = "Unsupported file type";
                message = "The ICA file that you provided is in pending state. Ensure that the file is saved and retry. Contact your system administrator for further assistance.";
                break;
            case FileTypeRSA:
            case FileTypeServiceRecord:
            // For these types the intent's MIME type is quoted in the message; an intent typed
            // application/pdf yields "The provided file is of type application/pdf, which is not
            // supported".
            case FileTypeUnknown:
                title = "Unsupported file type";
                if (fileTypeDescription == null) {
                    fileTypeDescription = "Unknown";
                }
                message = "The provided file is of type " + fileTypeDescription + ", which is not " +
                        "supported by HDX.  Please ensure that you are using a supported product " +
                        "for launching.";
                break;
            case FileTypeInvalid:
                title = "Unsupported file type";

                //An invalid file declared as application/x-ica is reported as a malformed ICA file;
                //any other type is reported as unsupported.

                if ("application/x-ica".equals(fileTypeDescription)) {
                    message = "The provided ICA file is malformed or otherwise invalid.  Please " +
                            "ensure that the product you are using for launching is correct.  " +
                            "Contact your administrator for assistance.";
                } else {
                    if (fileTypeDescription == null) {
                        fileTypeDescription = "Unknown";
                    }
                    message = "The provided file is of type " + fileTypeDescription + ", which is not " +
                            "supported by HDX.  Please ensure that you are using a supported product " +
                            "for launching.";
                }
                break;
            // Covers any file type not listed above, with a message that names no MIME type.
            default:
                title = "Unsupported file type";
                message = "The provided file is not supported by HDX.  Please ensure that you are " +
                        "using a supported product for launching.";
        }

        // Dismissing the dialog finishes the activity through onUnsupportedDismissed.
        ReceiverAlertHandler.showDialog(
                context,
                title,
                message,
                (dialog, which) -> onUnsupportedDismissed(context, dialog, which),
                StringResources.dialogButtonLabel,
                null, 0, null, 0
        );
    }

    /**
     * Shows an error informing that the launch Intent was delivered using invalid parameters to
     * the running Activity.
     * @param context the running Context.
     */
    private static void showInvalidIntentError(final Activity context) {
        String intent = "Invalid launch Intent parameters.  Please ensure that you're launching in" +
                " a supported manner";

        ReceiverAlertHandler.showDialog(
                context,
                "Cannot launch session",
                intent,
                (dialog, which) -> onInvalidIntentDismissed(context, dialog, which),
                StringResources.dialogButtonLabel,
                null, 0, null, 0
        );
    }

    /**
     * Used only by handleIntent, whose tests see only the bits that survive this mask.
     */
    private int getLaunchFlagsMasked(Intent launchIntent){
        //Keeps only the launch flags that are checked when handling the intent.
        return launchIntent.getFlags() & 0x14500000;
    }

    /**
     * Try to continue launching into the Session Display Activity, presuming that we've got a real
     * ICA file to launch into.
     * @param context the Context running in.
     * @param launchIntent the Intent which should be holding the Session data.
     */
    private static void launchFromIntent(final Activity context, Intent launchIntent) {
        Uri data = launchIntent.getData();

        // Either a data URI or the IntentKeyIcaFile extra is required; with neither, the
        // invalid-file dialog is shown and no loading starts.
        if(data == null && !launchIntent.hasExtra("IntentKeyIcaFile")) {
            AppLogger.error("IcaFileHandler", "No Intent Data found - bailing");
            showInvalidIcaFileError(context);
            return;
        }
        // The override flag and launch screen are set before the asynchronous load begins.
        ClientSettings.setOverrideFlag(context, false);
        LaunchScreenHelper.applyLaunchScreen(context, ThemeResources.launchScreenStyle);

        AsyncTask<IcaFileLoadParams, Void, IcaFileLoadResult> asyncTask = new IcaFileLoadingAsyncTask(
            (result) -> onIcaLaunchResult(launchIntent, context, result)
        );
        IcaFileLoadParams request = new IcaFileLoadParams();
        request.contentResolver = context.getContentResolver();
        // A data URI takes precedence, and the IntentKeyIcaFile extra is read only when there is
        // no URI.
        request.contentString = launchIntent.getData();
        if(request.contentString == null) {
            Object icaContents = launchIntent.getSerializableExtra("IntentKeyIcaFile");
            // The extra is used only when it holds a String; any other serialized value shows the
            // invalid-intent dialog.
            if (icaContents instanceof String) {
                request.icaFile = (String) icaContents;
            } else {
                showInvalidIntentError(context);
            }
        }
        // Defaults to false when the launcher did not report a smartcard service.
        request.smartcardServiceDetected = launchIntent.getBooleanExtra("ScServiceDetected", false);
        asyncTask.execute(request);
    }

    /**
     * Each of the three dismissal handlers ignores the dialog and button and finishes the activity
     * that showed the dialog.
     */
    private static void onInvalidIcaDismissed(Activity activity, DialogInterface dialog, int which){
        activity.finish();
    }

    private static void onUnsupportedDismissed(Activity activity, DialogInterface dialog, int which){
        activity.finish();
    }

    private static void onInvalidIntentDismissed(Activity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    private static void onIcaLaunchResult(Intent launchIntent, Activity activity, IcaFileLoadResult result) {
        // Any result other than FileTypeICA first logs every extra and the flags, including the
        // read-URI-permission bit, and then shows the unsupported-type dialog.
        if (result.fileType != FileType.FileTypeICA) {
            AppLogger.info("IcaFileHandler", "Bundle data : ");
            Bundle bundle =  launchIntent.getExtras();
            if (bundle != null) {
                for( String key: bundle.keySet()){
                    AppLogger.info("IcaFileHandler", key + " : " + bundle.get(key));
                }
            }
            int flags = launchIntent.getFlags();
            AppLogger.info("IcaFileHandler", "Flags value : " +flags);
            AppLogger.info("IcaFileHandler", "Value of FLAG_GRANT_READ_URI_PERMISSION: " + (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION));
            showUnsupportedFileType(activity, launchIntent, result.fileType);
        } else {
            Intent launcherActivity;
            // Reads the static flag set in onCreate, so both launch paths honor the setting
            // computed when this activity was created.
            if (useEngineLauncher) {
                launcherActivity = new Intent(activity, HDXEngineLauncherActivity.class);
            } else {
                launcherActivity = new Intent(activity, HDXRVALauncherActivity.class);
            }
            Bundle extras = launchIntent.getExtras();
            if(extras != null) {
                // All original extras are copied first, so the IntentKeyIcaFile put below
                // overwrites any earlier value with the loaded contents.
                launcherActivity.putExtras(extras);
            }
            launcherActivity.putExtra("IntentKeyIcaFile", result.icaFile);
            // Required because the target activity is started from a context that finishes
            // immediately afterwards.
            launcherActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The load finishes asynchronously, so if the activity is already finishing or
            // destroyed by then the launcher is not started.
            if (!(activity.isFinishing() || activity.isDestroyed())){
                activity.startActivity(launcherActivity);
                activity.finish();
            }
        }
    }

    /**
     * Callback for the compliance dialog; it runs the same handling as a direct launch and returns
     * null as its Unit result.
     */
    private Unit handleFromBaidu(Intent intent){
        handleIntent(intent);
        return null;
    }

    private void handleIntent(Intent intent){
        // When the personal profile is disabled a policy dialog is built and the activity finishes
        // without launching or tracking analytics.
        if (ClientUtil.isPersonalProfileDisabled(getApplicationContext())) {
            AppLogger.debug("IcaFileHandler", "CWA disabled");
            AndroidUtil.buildPersonalProfileDialog(AppPreferences2.getInstance(), this);
            finish();
            return;
        } else {
            AppLogger.debug("IcaFileHandler", "CWA not disabled");
        }

        String scheme = intent.getScheme();
        int flags = getLaunchFlagsMasked(intent);
        // Accepts the intent if the masked flags contain CLEAR_TOP or NEW_TASK, or the scheme is
        // file or content in any letter case; an https intent without those flags gets the
        // invalid-intent dialog instead.
        if((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ||
                (scheme != null && scheme.equalsIgnoreCase("file")) ||
                (scheme != null && scheme.equalsIgnoreCase("content"))) {
            launchFromIntent(this, intent);
        } else{
            showInvalidIntentError(this);
            finish();
        }
        // Tracked whether the intent was accepted or rejected, but only once the profile check has
        // passed.
        AnalyticsTracker.getInstance().trackEvent("Source_of_Session_launch", "Source_of_Session_Launch", "Web_Launch_Source");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the client setting and command support must allow the engine launcher; otherwise
        // the RVA launcher is used.
        useEngineLauncher = ClientSettings.isEngineLauncherEnabled(this) && CommandFormatter.isEngineLauncherSupported();
        Intent intent = getIntent();
        // With no intent there is nothing to load, so the invalid-file dialog is shown and the
        // activity finishes.
        if (intent == null) {
            showInvalidIcaFileError(this);
            finish();
            return;
        }

        // When the compliance dialog is required, handling waits for its callback; otherwise the
        // intent is handled at once.
        if(BaiduHelper.shouldShowComplianceDialog(this)){
            BaiduHelper.showComplianceDialog(this, getSupportFragmentManager(), () -> handleFromBaidu(intent));
        }else{
            handleIntent(intent);
        }
    }

}
