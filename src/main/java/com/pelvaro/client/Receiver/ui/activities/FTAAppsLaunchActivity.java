/*
 * Handles a file opened from another app. It turns the intent's URI into a local file path, works
 * out the MIME type, looks up a registered application for that type and launches a session with
 * the file. Each failure logs or shows an error and finishes the activity. The error-view
 * callbacks show a non-cancelable dialog, toggle the progress indicator, or pass error details on
 * and finish.
 */
package com.pelvaro.client.Receiver.ui.activities;

import resources.ResourceIds;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import app.analytics.AnalyticsTracker;
import app.factory.ComponentFactory;
import app.factory.ServiceLocator;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ErrorReportingView;
import com.pelvaro.client.Receiver.contracts.LaunchCallback;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.storage.ResourceStore;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Platform;

import java.util.List;

public class FTAAppsLaunchActivity extends BaseActivity implements ErrorReportingView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.warn("FTAAppLaunchActivity", "onCreate()");

        // The presenter is created first so the deferred launch lambda can capture it.
        LaunchCallback launchCallback = ComponentFactory.createLaunchPresenter(this);
        try {
            Intent intent = getIntent();
            String mimeType = intent.getType();
            String filePath;
            Uri uri = intent.getData();

            if (uri != null) {
                // A null scheme makes equals throw, and the catch below turns that into a log
                // entry and finish.
                if (uri.getScheme().equals("content")) {
                    // Content URIs go through resolveFilePath, which may return null; file URIs
                    // use their path directly.
                    filePath = resolveFilePath(uri);
                } else if (uri.getScheme().equals("file")) {
                    filePath = uri.getPath();
                } else {
                    AppLogger.warn("FTAAppLaunchActivity", "URI could not be resolved to File or Content URI, can't proceed.");
                    finishActivity();
                    // These two early returns skip the analytics event at the end, while every
                    // other path, including the catch, records it.
                    return;
                }

                if (filePath == null || filePath.isEmpty()) {
                    AppLogger.warn("FTAAppLaunchActivity", "Content URI failed to resolve to File URI, can't proceed.");
                    finishActivity();
                    return;
                }

                // A missing or wildcard type is replaced by one derived from the URI, which may
                // still be null.
                if (mimeType == null || mimeType.equalsIgnoreCase("*/*")) {
                    mimeType = getMimeType(uri);
                }

                if (mimeType != null) {
                    // Both lists are looked up by MIME type and only their first entries are used,
                    // so index 0 wins when several applications match.
                    List<String> storeIDs = ResourceStore.getInstance().listApplications(mimeType);
                    List<String> resURIs = ResourceStore.getInstance().listEntries(mimeType);

                    if (!storeIDs.isEmpty() && !resURIs.isEmpty()) {
                        String appURI = resURIs.get(0);
                        String storeID = storeIDs.get(0);
                        AppLogger.warn("FTAAppLaunchActivity", "the stored ID and app is" + storeID + appURI);
                        if (appURI != null && storeID != null) {
                            showLoading();
                            // Shows progress, then hands the launch to the base activity's
                            // setPendingAndRun instead of calling the presenter directly.
                            super.setPendingAndRun(() -> invokeLaunch(launchCallback, storeID, appURI, filePath));
                        } else {
                            showError(ErrorType.ERROR_SF_ICA_UNKNOWN_ERROR);
                            finishActivity();
                        }
                    } else {
                        AppLogger.warn("FTAAppLaunchActivity", "the list storeIDs and resURIs are empty");
                        finishActivity();
                    }
                } else {
                    AppLogger.warn("FTAAppLaunchActivity", "The intent returned mimetype is null");
                    finishActivity();
                }
            } else {
                showErrorType(ErrorType.ERROR_FILE_URI_NULL);
                finishActivity();
            }
        } catch (Exception e) {
            AppLogger.info("FTAAppLaunchActivity", "Exception thrown while getting file URI. Exception:" + e.toString());
            finishActivity();
        }

        AnalyticsTracker.getInstance().trackEvent("Source_of_Session_launch", "Source_of_Session_Launch", "FTA_Source");
    }

    /**
     * Returns a filesystem path for a content URI, or null when no rule applies. On
     * Platform.isChromebook devices whose authority contains the checked marker, the decoded URI
     * path is used as is. Otherwise a probe query must return at least one column and one row, and
     * that probe cursor is closed before the real lookups.
     */
    private String resolveFilePath(Uri uri) {
        String filePath = null;
        if (Platform.isChromebook(this) && uri.getAuthority().contains("org.chromium.arc")) {
            filePath = Uri.decode(uri.getPath());
        } else {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getColumnCount() != 0 && cursor.getCount() != 0) {
                cursor.close();
                if (DocumentsContract.isDocumentUri(getApplicationContext(), uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    if (docId != null) {
                        String[] split = docId.split(":");
                        // Document IDs have the form type:rest. "primary:Download/a.pdf" becomes
                        // the app's external files directory plus "/Download/a.pdf",
                        // "raw:/storage/a.pdf" becomes "/storage/a.pdf", and any other type leaves
                        // the path null.
                        if (split.length >= 2) {
                            String type = split[0];

                            if ("primary".equalsIgnoreCase(type)) {
                                filePath = getExternalFilesDir(null) + "/" + split[1];
                            }

                            if ("raw".equalsIgnoreCase(type)) {
                                filePath = split[1];
                            }
                        }
                    }
                } else if ("com.android.providers.downloads.documents".equalsIgnoreCase(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // A numeric ID such as "42" is appended to the public downloads URI, ending in
                    // /42, before the _data column is read; a non-numeric ID queries the original
                    // URI.
                    if (docId.matches("-?\\d+")) {
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                        filePath = queryDataColumn(contentUri, null, null);
                    } else {
                        filePath = queryDataColumn(uri, null, null);
                    }
                } else {
                    filePath = queryDataColumn(uri, null, null);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Reads the _data column of the first row. It returns null when there is no row, the column is
     * missing or the query throws, and the finally block closes the cursor in every case.
     */
    private String queryDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String filePath = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(column);
                if (columnIndex != -1) {
                    filePath = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            AppLogger.info("FTAAppLaunchActivity", "Exception thrown while getting cursor column index. Exception:" + e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return filePath;
    }


    private static void invokeLaunch(LaunchCallback launchCallback, String storeID, String appURI, String filePath) {
        launchCallback.launchIcaSession(storeID, appURI, filePath);
    }

    public String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            mimeType = getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    @Override
    public void showError(ErrorType errorType) {
        // The message carries only the error code. The dialog cannot be cancelled, so its OK
        // button, which finishes the activity, is the only way out. If showing it fails, the
        // failure is logged and the activity stays open.
        String message = String.format(getString(ResourceIds.errorMessageFormat), errorType.getErrorCode());
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message).setCancelable(false).setPositiveButton(
                String.format(getString(ResourceIds.okButton)),
                (dialog, id) -> onErrorDialogOk(dialog, id));

        AlertDialog alertDialog = alertBuilder.create();
        try {
            alertDialog.show();
        } catch (Exception e) {
            AppLogger.info("FTAAppLaunchActivity", "No base to show error dialog");
        }
    }

    public void showLoading() {
        setProgressVisible(true);
    }

    private void onErrorDialogOk(DialogInterface dialog, int id) {
        finishActivity();
    }


    @Override
    public void dismissError() {
        setProgressVisible(false);
    }

    @Override
    public void logErrorDetails(String errorHeader, String errorDetails, String errorCode, long errorReceivedTimeMs) {
        // Hides progress, passes the error details to the preference store's launchWithCommandLine
        // as an application resource, then finishes.
        dismissError();
        ServiceLocator.getPreferenceStore().launchWithCommandLine(this, errorHeader, errorDetails, errorCode, Resource.ResourceType.APPLICATION, errorReceivedTimeMs);
        finishActivity();
    }

    public void finishActivity() {
        finish();
    }
}
