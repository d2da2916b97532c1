/*
 * Imports a soft token named by the URI in the launching intent. onCreate checks the data string
 * and chooses the token source by scheme: for http the token data is pulled out with UriParser,
 * and for content and file the whole string is kept. startImport records an analytics event and
 * asks for a password. passwordListener turns that password into an import request run by
 * RSATokenImportTask on the use-case handler. importCallback then either opens the success screen
 * or shows an error dialog. The dialog's button either finishes the activity or, for error code 2,
 * calls startImport again with the same tokenData and tokenSource.
 */
package com.pelvaro.client.Receiver.ui.activities.softtoken;

import app.analytics.AnalyticsTracker;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import responsehandlers.ResponseHandler2;
import app.factory.ServiceLocator;
import importing.ImportResult;
import app.parse.UriParser;
import app.receiver.AlertDialogs;
import resources.ResourceIds;
import settings.Defaults;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.Receiver.repository.softtoken.RSAUIAdapter;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportTask;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.params.RSATokenImportTaskParams;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.URI;
import java.net.URISyntaxException;

public class RSATokenFileHandler extends AppCompatActivity {
    Resources resources;
    Context activityContext;
    /**
     * Set once in onCreate and read on every password attempt, so a retry reuses the same source
     * and data.
     */
    RSATokenImportTask.TokenSource tokenSource;
    String tokenData;
    private final UseCaseHandler tokenUseCase = ServiceLocator.getUseCaseRunner();


    RSAUIAdapter.RsaPasscodeCallback passwordListener = new RSAUIAdapter.RsaPasscodeCallback() {

        @Override
        public void onPositiveButton(char[] passwordMaskd) {
            String password = new String(passwordMaskd);
            RSATokenImportTaskParams.Request importRequest = new RSATokenImportTaskParams.Request(activityContext, tokenData, password, tokenSource);
            RSATokenImportTask importTask = new RSATokenImportTask(activityContext);
            // importCallback is wrapped in a CallbackAdapter, and the outcome arrives in its
            // handleResponse or reportError.
            tokenUseCase.execute(importTask, importRequest, new CallbackAdapter(importCallback));
        }

        @Override
        public void onCancel() {
            // Cancelling the password prompt ends the activity without importing.
            finish();
        }

    };

    private ResponseHandler2 importCallback = new ResponseCallback() {

        @Override
        public void handleResponse(ImportResult response) {
            Intent mIntent = new Intent(RSATokenFileHandler.this, RSATokenImportSuccessActivity.class);
            startActivity(mIntent);
            // Finishing after starting the success screen keeps this handler off the back stack.
            finish();
        }

        @Override
        public void reportError(ImportResult response) {
            // The generic text is the default, so a code with no case, such as 0 or 12, keeps it.
            // Code 10 selects the same string explicitly.
            String errorDescription = resources.getString(ResourceIds.rsaGenericError);
            switch (response.errorCode) {
                case 1:

                    errorDescription = resources.getString(ResourceIds.rsaTokenMissing);
                    break;

                case 2:

                    errorDescription = resources.getString(ResourceIds.rsaWrongPassword);
                    break;

                case 3:

                    errorDescription = resources.getString(ResourceIds.rsaNoFile);
                    break;

                case 4:

                    errorDescription = resources.getString(ResourceIds.rsaWrongDevice);
                    break;

                case 5:

                    errorDescription = resources.getString(ResourceIds.rsaUnknownFormat);
                    break;

                case 6:

                    errorDescription = resources.getString(ResourceIds.rsaFormatInternalError);
                    break;

                case 7:

                    errorDescription = resources.getString(ResourceIds.rsaUnsupportedToken);
                    break;

                case 8:

                    errorDescription = resources.getString(ResourceIds.rsaMalformedData);
                    break;

                case 9:

                    errorDescription = resources.getString(ResourceIds.rsaUnsupportedEncoding);
                    break;

                case 10:

                    errorDescription = resources.getString(ResourceIds.rsaGenericError);
                    break;

                case 11:

                    errorDescription = resources.getString(ResourceIds.rsaLibraryUpdated);
                    break;
            }

            // error code 2 asks for the password again, all others close the screen
            PostErrorAction postErrorAction = PostErrorAction.Finish;
            if (response.errorCode == 2)
                postErrorAction = PostErrorAction.RestartCredentialsPrompt;

            // A null title is passed here, unlike the onCreate dialogs, which use rsaInvalidImport
            // as both title and message.
            showErrorDialog(null, errorDescription, postErrorAction);
        }
    };

    private void showErrorDialog(String title, String message, final PostErrorAction postErrorAction) {
        // The lambda captures postErrorAction, so each dialog carries its own follow-up into
        // onErrorDialogClick when its Defaults.okLabel button is pressed.
        AlertDialogs.showDialog(this, title, message, (dialog, which) -> RSATokenFileHandler.this.onErrorDialogClick(postErrorAction, dialog, which), Defaults.okLabel, null,0, null, 0);
    }

    private void startImport() {
        // The event is sent each time an import starts, including every retry after a wrong
        // password.
        AnalyticsTracker.getInstance().trackEvent("RSA_Feature", "RSA_Token_Generation", "RSA_Token_Import");
        RSAUIAdapter.collectTokenImportPassword(activityContext, passwordListener);
    }

    /**
     * RSA - To post error action
     */
    private enum PostErrorAction {
        Finish,
        RestartCredentialsPrompt
    }

    /**
     * Finish closes the screen, and RestartCredentialsPrompt reopens the password prompt with the
     * stored token fields.
     */
    private void onErrorDialogClick(PostErrorAction postErrorAction, DialogInterface dialog, int id) {
        if (postErrorAction == PostErrorAction.Finish)
            finish();
        else if (postErrorAction == PostErrorAction.RestartCredentialsPrompt) {
            startImport();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        resources = getResources();
        // Only used to build the log line for an unhandled scheme.
        String schemFound = "No Schema found";
        try {
            final Intent intent = getIntent();
            // Without data there is nothing to import, so an invalid-import dialog is shown and
            // its button finishes the activity.
            if (null == intent || TextUtils.isEmpty(intent.getDataString())) {
                AppLogger.info("RSATokenFileHandler", "Null intent or empty/null data string");
                showErrorDialog(resources.getString(ResourceIds.rsaInvalidImport), resources.getString(ResourceIds.rsaInvalidImport), PostErrorAction.Finish);
                return;
            }
            // URI.create reports bad syntax as IllegalArgumentException, which is caught below, so
            // the URISyntaxException catch serves the UriParser path.
            final URI uri = URI.create(intent.getDataString());
            String scheme = uri.getScheme();
            // The match is exact and case-sensitive, so "https" or "HTTP" falls through to the
            // rejecting else branch. A URI without a scheme gives null, which also lands there.
            if ("http".equals(scheme)) {
                tokenData = (new UriParser(uri.toString())).getCtfData();
                tokenSource = RSATokenImportTask.TokenSource.TokenSourceHttpUri;
                startImport();
            } else if ("content".equals(scheme) || "file".equals(scheme)) {
                tokenSource = RSATokenImportTask.TokenSource.TokenSourceContentUri;
                tokenData = intent.getDataString();
                startImport();
            } else {
                // For example, an ftp URI logs "Unable to process scheme of ftp".
                schemFound = (scheme != null) ? "Unable to process scheme of " + scheme : "No Schema found";
                AppLogger.info("RSATokenFileHandler", schemFound);
                showErrorDialog(resources.getString(ResourceIds.rsaInvalidImport), resources.getString(ResourceIds.rsaInvalidImport), PostErrorAction.Finish);
            }
        } catch (IllegalArgumentException ex) {
            AppLogger.info("RSATokenFileHandler", AppLogger.stackTraceOf(ex));
            showErrorDialog(resources.getString(ResourceIds.rsaInvalidImport), resources.getString(ResourceIds.rsaInvalidImport), PostErrorAction.Finish);
        } catch (URISyntaxException ex) {
            AppLogger.info("RSATokenFileHandler", AppLogger.stackTraceOf(ex));
            showErrorDialog(resources.getString(ResourceIds.rsaInvalidImport), resources.getString(ResourceIds.rsaInvalidImport), PostErrorAction.Finish);
        }
    }
}
