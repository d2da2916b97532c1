/*
 * Receives an intent carrying an ICA file and forwards it to an HDX launcher activity. onCreate
 * first chooses the engine or RVA launcher from a debug setting and platform support. It then
 * accepts the intent only if its masked flags or a file or content scheme qualify; otherwise it
 * shows an error dialog. handleLaunchIntent loads the file in the background with FileLoadTask,
 * from either the data URI or an ICA string extra. The task's callback either reports an
 * unsupported type or starts the chosen launcher with the original extras plus the loaded ICA
 * file, then finishes this activity.
 */
package com.pelvaro.client.MimeHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import app.res.ids.Drawables;
import app.res.ids.Strings;

import com.pelvaro.client.ActivityHelper;
import com.pelvaro.client.CasUtils;
import com.pelvaro.client.MimeHandler.asynctasks.FileLoadRequest;
import com.pelvaro.client.MimeHandler.asynctasks.FileLoadResult;
import com.pelvaro.client.MimeHandler.asynctasks.FileLoadTask;
import com.pelvaro.client.MimeHandler.asynctasks.FileType;
import com.pelvaro.client.gui.DialogHelper;
import com.pelvaro.client.gui.SplashScreenHelper;
import com.pelvaro.client.gui.launcherActivity.HDXEngineLauncherActivity;
import com.pelvaro.client.gui.launcherActivity.HDXRVALauncherActivity;
import com.pelvaro.util.Log;


/**
 * This activity handles a received ICA file and displays an error to the user
 * if the file is unsupported, invalid or cannot be read.
 */
public class IcaFileHandler extends Activity {
    /**
     * Static so that the FileLoadTask callback, which runs after onCreate returns, can read the
     * choice made there. Each onCreate overwrites it, and all instances share the one value.
     */
    private static boolean useEngineLauncher = true;

    /**
     * The dialog's listener finishes the activity, so dismissing the error also closes this
     * handler.
     */
    private static void showInvalidFileDialog(final Activity activity) {
        DialogHelper.show(activity,
            "Cannot launch session", "Invalid ICA File",
            (dialog, which) -> activity.finish(),
            Strings.strOk, null, 0,
            null, 0);
    }

    /**
     * Shown when the intent has neither the accepted flags nor a file or content scheme, and when
     * neither a URI nor an ICA extra can be used.
     */
    private static void showInvalidLaunchParamsDialog(final Activity activity) {
        DialogHelper.show(activity,
            "Cannot launch session", "Invalid launch Intent parameters.  Please ensure that you're launching in a supported manner",
            (dialog, which) -> activity.finish(),
            Strings.strOk, null, 0,
            null, 0);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine launcher is chosen only when both the debug setting and
        // CasUtils.isSupported() are true; in every other case the callback starts the RVA
        // launcher.
        final boolean debugEngineSetting = ActivityHelper.isEngineEnabled(this);
        useEngineLauncher = debugEngineSetting && CasUtils.isSupported();
        Intent intent = getIntent();
        if (intent == null) {
            showInvalidFileDialog(this);
            finish();
            return;
        }

        String scheme = intent.getScheme();
        int maskedFlags = getMaskedFlags(intent);
        // Accepts the intent when FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK survives the
        // mask, or when the scheme is file or content, compared without regard to case. An http
        // intent without those flags goes to the invalid-parameters dialog.
        if ((maskedFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (maskedFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ||
            (scheme != null && scheme.equalsIgnoreCase("file")) ||
            (scheme != null && scheme.equalsIgnoreCase("content"))) {
            handleLaunchIntent(this, intent);
        } else {
            showInvalidLaunchParamsDialog(this);
            finish();
        }
    }

    private int getMaskedFlags(final Intent intent) {
        int flags = intent.getFlags();
        // Keeps only the bits in this fixed mask, so any flag outside it cannot affect the check
        // in onCreate.
        return flags & 0x14500000;
    }

    /**
     * Builds the title and message from the FileType reported by the loader and the intent's MIME
     * type, using "Unknown" when no type is set. FileTypeInvalid gets the malformed-ICA wording
     * only when the MIME type is exactly application/x-ica. A security exception uses localized
     * permission strings. Any other value, such as FileTypeInvalidXml or
     * FileAccessPendingMediaException, falls through to the generic default message.
     */
    private static void showUnsupportedFileDialog(final Activity activity, final Intent intent, final FileType fileType) {
        String title = "Unsupported file type";
        String message;
        final String mimetype = intent.getType();
        switch (fileType) {
            case FileTypeUnknown:
            case FileTypeServiceRecord:
            case FileTypeRSA:
                message = "The provided file is of type " +
                    ((mimetype == null) ? "Unknown" : mimetype) +
                    ", which is not supported by HDX.  Please ensure that you are using a supported product for launching.";
                break;
            case FileTypeInvalid:
                if ("application/x-ica".equals(mimetype))
                    message = "The provided ICA file is malformed or otherwise invalid.  Please ensure that the product you are " +
                        "using for launching is correct.  Contact your administrator for assistance.";
                else
                    message = "The provided file is of type " +
                        ((mimetype == null) ? "Unknown" : mimetype) +
                        ", which is not supported by HDX.  Please ensure that you are using a supported product for launching.";
                break;
            case FileAccessSecurityException:
                title = activity.getResources().getString(Strings.permissionErrorTitle);
                message = activity.getResources().getString(Strings.permissionErrorDesc);
                break;
            default:
                message = "The provided file is not supported by HDX.  Please ensure that you are using a supported product for launching.";
                break;
        }
        DialogHelper.show(activity,
            title,
            message,
            (dialog, which) -> activity.finish(),
            Strings.strOk, null, 0,
            null, 0);
    }

    @SuppressWarnings("deprecation")
    private static void handleLaunchIntent(final Activity activity, final Intent intent) {
        final Uri inputUri = intent.getData();
        // The intent needs either a data URI or the IntentKeyIcaFile extra; with neither, the
        // invalid-file dialog is shown and no load task is created.
        if (inputUri == null && !intent.hasExtra("IntentKeyIcaFile")) {
            Log.e("IcaFileHandler", "No Intent Data found - bailing");
            showInvalidFileDialog(activity);
            return;
        }

        ActivityHelper.setScreenLock(activity, false);

        SplashScreenHelper.show(activity, Drawables.hdx_receiver_logo);

        // The callback receives the FileLoadResult. Any type other than FileTypeICA, including
        // invalid-file and permission failures, logs the extras and flags and then shows the
        // unsupported-file dialog instead of launching.
        AsyncTask<FileLoadRequest, Void, FileLoadResult> loadTask = new FileLoadTask((result) -> {
            if (result.getType() != FileType.FileTypeICA) {
                Log.i("IcaFileHandler", "Bundle data : ");
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    for(String key: bundle.keySet())
                    {
                        Log.i("IcaFileHandler", key + " : " + bundle.get(key));
                    }
                }
                final int flagValue = intent.getFlags();
                Log.i("IcaFileHandler", "Flags value : " + flagValue);
                // This masked value is nonzero only when the sender granted read access to the
                // URI.
                Log.i("IcaFileHandler", "Value of FLAG_GRANT_READ_URI_PERMISSION: "
                        + (flagValue & Intent.FLAG_GRANT_READ_URI_PERMISSION));

                showUnsupportedFileDialog(activity, intent, result.getType());
                return;
            }

            //Copy the bundle contents (extras) if any.
            final Bundle allIntentExtras = intent.getExtras();

            Intent hdxLauncherIntent;
            if (useEngineLauncher) {
                hdxLauncherIntent = new Intent(activity, HDXEngineLauncherActivity.class);
            }
            else {
                hdxLauncherIntent = new Intent(activity, HDXRVALauncherActivity.class);
            }

            // The original extras are copied first, so the IntentKeyIcaFile value put afterwards
            // replaces any raw ICA string the caller sent with the loaded result.
            if(allIntentExtras != null)
                hdxLauncherIntent.putExtras(allIntentExtras);

            hdxLauncherIntent.putExtra("IntentKeyIcaFile", result.getIcaFile());
            hdxLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //Verify the activity context before launching the activity
            if(!activity.isFinishing() && !activity.isDestroyed()) {
                activity.startActivity(hdxLauncherIntent);
                activity.finish();
            }
        });

        FileLoadRequest request = new FileLoadRequest();
        // The content resolver lets the task open the URI. When the URI is null, the ICA text is
        // taken from the extra instead.
        request.setContentResolver(activity.getContentResolver());
        request.setUri(inputUri);
        if (request.getUri() == null) {
            //No URI: take the ICA content from the intent extra
            final String icaData = intent.getStringExtra("IntentKeyIcaFile");
            if (icaData != null) {
                request.setIcaFileContent(icaData);
            } else {
                showInvalidLaunchParamsDialog(activity);
            }
        }
        // Passes the ScServiceDetected extra on to the loader, defaulting to false when it is
        // absent.
        boolean scServiceDetected = intent.getBooleanExtra("ScServiceDetected", false);
        request.setScServiceDetected(scServiceDetected);
        loadTask.execute(request);
    }
}
