/*
 * Hosts a profile's web-based app store in a WebView, keyed by the profile database row id passed
 * in the DatabaseRowIdKey intent extra. onCreate and onNewIntent load the profile into the
 * in-memory handler and call initialiseAndSetupWebview, which reads the profile row, sets any
 * cookies passed in the intent and loads the host address. Resources whose URL looks like an ICA
 * launch file are downloaded by a background task and handed on as an application/x-ica view
 * intent. The options menu drives profile switching, settings, feedback, log-off and an RSA
 * passcode that is derived from a PIN and copied to the clipboard. The profile database handle and
 * the RSA token receiver are set up in onCreate and released in onDestroy, while a backplane
 * refresh listener is added in onResume and removed in onPause.
 */
package com.pelvaro.client.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.LogHelper;
import com.pelvaro.client.ReviewSystem.RatingDialogController;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.clipboardmanager.ClipboardManagerFactory;
import com.pelvaro.client.clipboardmanager.ICitrixClipboardManager;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.pnagent.PNAgent;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.PNAgentCallbacks;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.PNAgentTablet;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.pnagent.activities.PreferencesActivity;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.IProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.AccountsActivity;
import com.pelvaro.client.profilemanager.ProfileAdapter;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.DatabaseBackedProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxyKeyValueArray;
import com.pelvaro.client.Receiver.repository.softtoken.IRefreshRSASoftoken;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.Receiver.repository.softtoken.RSATokenFileBroadcastReceiver;
import com.pelvaro.client.wistore.asynctasks.DownloadIcaFileAndLaunchEngineTask;
import com.pelvaro.client.wistore.asynctasks.params.DownloadIcaFileParams;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Most methods assume m_db is set, which happens only in onCreate when an intent is present; an
 * m_databaseRowId of -1 means no profile is shown.
 */
public class WIAppStoreActivity extends WebViewBaseActivity {
    /**
     * Cookie strings from the webUiCookies intent extra, read in onCreate; when null, loadAppStore
     * sets no cookies.
     */
    private ArrayList<String> m_cookies;
    /**
     * Profile switch dialog built in onCreateDialog and kept here so the item click handler and
     * onPause can dismiss it.
     */
    public AlertDialog m_profilesListAlertDlg;
    public static final String INTENT_KEY_WI_STORE_TYPE = "wiStoreType";
    /**
     * Result code set on phones when the user picks Exit, so the caller can tell an exit apart
     * from the RESULT_OK that Switch accounts returns.
     */
    public static final int WISTOREACTIVITY_EXIT_RESULT_CODE = 300;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    public static final int DIALOG_ID_SWITCH_PROFILES = 100;
    public static final int DIALOG_ID_SEND_FEEDBACK = 101;

    /**
     * Null unless a token is installed; onPrepareOptionsMenu shows the Get RSA passcode item only
     * when this is set, and the token file receiver replaces it.
     */
    private RSAPasscodeGenerator m_rsaPasscodeGenerator = null;
    /**
     * Set only by createRSAPasscodeGenerator when a token is installed, which is the same
     * condition under which the passcode menu item can be chosen.
     */
    private ICitrixClipboardManager m_clipboardManager = null;

    private static final String TAG = "WIAppStoreActivity";
    private RSATokenFileBroadcastReceiver m_rsaTokenFileBroadcastReceiver = null;
    /**
     * Profile row cursor, open only while initialiseAndSetupWebview runs; loadAppStore reads the
     * host name from it.
     */
    private Cursor m_accountCursor;
    /**
     * Row id of the displayed profile; -1 means none.
     */
    private int m_databaseRowId;
    private ProfileDatabase m_db;

    /**
     * Assigned in onResume on Honeycomb and later; onPause uses it to remove the listener.
     */
    private PNAgentBackplane m_pnAgentBackplane;
    // Listener that reloads the web view when a refresh is requested
    private PNAgentCallbacks.RefreshListener m_refreshListener;

    /**
     * Adds a profile to the in-memory handler only when it is not already there, so repeated calls
     * for the same row id keep the data loaded first.
     */
    private void loadProfile(int profileId) {
        IProfileDataHandler m_profileDataHandler = InMemoryProfileDataHandler.getInstance();

        if (!m_profileDataHandler.containsProfile(profileId)) {

            // An invalid profile is only logged, and no profile data is held for it.
            try {
                ProfileProxy profileProxy = new DatabaseBackedProfileProxy(profileId, m_db);
                ProfileData profileData = ProfileData.loadProfileFromDb(m_activity, m_db, profileId, profileProxy);
                m_profileDataHandler.addProfile(profileData);
            } catch (InvalidProfileException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses between a light reload and a full rebuild. Example: while row 5 is shown, a new
     * intent for row 5 with the cached-data flag set only reloads the profile and page; row 5 with
     * the flag clear, or another row such as 7, resets m_databaseRowId and rebuilds the web view;
     * a missing intent or a row of -1 finishes the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int databaseRowId = -1;
        if (null != intent) {
            databaseRowId = intent.getIntExtra("DatabaseRowIdKey", -1);
        }

        if (databaseRowId == -1) {
            finish();
        } else {
            if (m_databaseRowId == databaseRowId) {
                // The flag is set to true by initialiseAndSetupWebview on tablets only, so on
                // phones this check depends on what the database already holds.
                if (m_db.getSafeToReadCachedAppData(databaseRowId)) {
                    loadProfile(databaseRowId);
                    m_webView.reload();
                } else {
                    // we need to re-initialize for this activity to have new data
                    m_databaseRowId = databaseRowId;
                    loadProfile(databaseRowId);
                    initialiseAndSetupWebview();
                }
            } else {
                // we need to re-initialize for this activity to have new data
                m_databaseRowId = databaseRowId;
                loadProfile(databaseRowId);
                initialiseAndSetupWebview();
            }
        }
    }

    /**
     * Used by onPrepareOptionsMenu; a null menu or a menu without the item is ignored.
     */
    private void setRSAPasscodeMenuVisiblity(Menu menu, boolean bVisible) {
        if (menu != null) {
            MenuItem menuGetRSAPasscode = menu.findItem(R.id.menuItemGetRSAPasscode);
            if (menuGetRSAPasscode != null) {
                menuGetRSAPasscode.setVisible(bVisible);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.wistoreactivitymenu, menu);
        return true;
    }

    /**
     * Reads the generator field each time the platform prepares the menu, so the item follows
     * token changes made by the broadcast receiver.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If there is no token installed then disable the Get RSA passcode option
        if (null != m_rsaPasscodeGenerator)
            setRSAPasscodeMenuVisiblity(menu, true);
        else
            setRSAPasscodeMenuVisiblity(menu, false);
        return true;
    }

    /**
     * Long toast used both for the passcode confirmation and for every RSA error.
     */
    private void displayToast(String message) {
        Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * Precondition: m_clipboardManager is set, which createRSAPasscodeGenerator ensures whenever
     * m_rsaPasscodeGenerator is non-null. The toast fills the strRSAPasscodeCopied format with the
     * passcode's remaining time from the token.
     */
    private void CopyPasscodeToClipboard(Otp otp) {
        m_clipboardManager.setText(otp.getOtp());
        // Display message indicated authentication code is copied to clipboard.
        displayToast(String.format(
                getResources().getString(com.pelvaro.Receiver.R.string.strRSAPasscodeCopied),
                otp.getTimeRemaining()));
    }

    /**
     * Asks for the token PIN and, on OK, derives the passcode from it. Each of the listed library
     * exceptions ends in the same generic error toast, so the user is not told which check failed;
     * cancelling does nothing.
     */
    private void displayGetPinDialog() {
        CredentialsGathererInterface.CollectGenericSingleLineCallback callback = new CredentialsGathererInterface.CollectGenericSingleLineCallback() {
            @Override
            public void onPositiveButton(String userInput) {
                try {
                    // The generator field is read when OK is pressed, so a token refreshed by the
                    // receiver while the dialog is open is the one used.
                    Otp otp = m_rsaPasscodeGenerator.getOtp(userInput);
                    CopyPasscodeToClipboard(otp);
                } catch (InvalidPinException e) {
                    displayToast(getResources().getString(
                            com.pelvaro.Receiver.R.string.strRSAErrorMessage));
                } catch (InvalidPinLengthException e) {
                    displayToast(getResources().getString(
                            com.pelvaro.Receiver.R.string.strRSAErrorMessage));
                } catch (InvalidParameterException e) {
                    displayToast(getResources().getString(
                            com.pelvaro.Receiver.R.string.strRSAErrorMessage));
                } catch (ExpiredTokenException e) {
                    displayToast(getResources().getString(
                            com.pelvaro.Receiver.R.string.strRSAErrorMessage));
                } catch (SecurIDLibException e) {
                    displayToast(getResources().getString(
                            com.pelvaro.Receiver.R.string.strRSAErrorMessage));
                }
            }

            @Override
            public void onCancel() {
            }
        };

        CredentialsGatherer.collectSingleLineInput(
                m_activity.getResources().getString(com.pelvaro.Receiver.R.string.strRsaSecurId),
                m_activity.getResources().getString(com.pelvaro.Receiver.R.string.strEnterPinMessage), true,
                    m_activity, callback, 9);
    }


    /**
     * Records the profile as the last successful login, then relaunches this activity with its own
     * intent carrying the new row id; with CLEAR_TOP and SINGLE_TOP the running instance receives
     * onNewIntent, which sees the changed row id and rebuilds the web view. finish is called only
     * when there is no intent.
     */
    private void startWIStoreActivityAndFinish(int profileId) {
        Context context = getApplicationContext();
        PNAgentUtil.setLastSuccessfulProfileLogin(context, profileId);
        Intent wiAppStoreActivityIntent = getIntent();
        if (wiAppStoreActivityIntent != null) {
            wiAppStoreActivityIntent.putExtra("DatabaseRowIdKey", profileId);
            wiAppStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(wiAppStoreActivityIntent);
        }
        else {
            finish();
        }
    }

    /**
     * Web-based UI accounts take the same path as other web store accounts.
     */
    private void startWebUIStoreActivityAndFinish(int profileId) {
        startWIStoreActivityAndFinish(profileId);
    }

    /**
     * All other accounts go to the tablet or phone agent activity with the row id, and this
     * activity finishes.
     */
    private void startPNAgentActivityAndFinish(int profileId) {
        Context context = getApplicationContext();
        PNAgentUtil.setLastSuccessfulProfileLogin(context, profileId);
        Intent pnagentIntent = new Intent();
        if (m_isTabletDevice)
            pnagentIntent.setClass(context, PNAgentTablet.class);
        else
            pnagentIntent.setClass(context, PNAgent.class);

        pnagentIntent.putExtra("DatabaseRowIdKey", profileId);
        pnagentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(pnagentIntent);
        finish();
    }

    /**
     * Builds the two dialogs requested through showDialog. For the profile switch id, the dialog
     * is created, stored in m_profilesListAlertDlg and shown here, and it is only built when the
     * database has at least one profile row.
     */
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        Dialog dialog = null;
        if (id == DIALOG_ID_SWITCH_PROFILES) {
            Cursor profilesCursor = m_db.getAllProfileEntries();
            if (profilesCursor != null && profilesCursor.moveToFirst()
                    && profilesCursor.getCount() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.pelvaro.Receiver.R.string.strSwitchAccounts);
                ListView profilesListView = new ListView(this);
                // The adapter receives the current row id along with the profile cursor.
                profilesListView.setAdapter(new ProfileAdapter(this, this,
                        m_databaseRowId, profilesCursor));
                profilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, final
                    long id) {
                        // Dismissed first so the dialog does not stay on screen across the
                        // activity change that follows.
                        m_profilesListAlertDlg.dismiss();

                        // The item id is used as a profile row id; picking the profile already
                        // shown only closes the dialog. Otherwise the account type stored in the
                        // database picks the target: web store and Web-based UI accounts reuse
                        // this activity, and anything else goes to the agent.
                        if (m_databaseRowId != (int) id) {

                            if(m_db.isWiAccount((int)id))
                                startWIStoreActivityAndFinish((int)id);
                            else if(m_db.isWebUiAccount((int) id))
                                startWebUIStoreActivityAndFinish((int)id);
                            else
                                startPNAgentActivityAndFinish((int)id);
                        }
                    }
                });
                builder.setView(profilesListView);
                builder.setPositiveButton(com.pelvaro.Receiver.R.string.strCreateProfile,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the accounts screen in create mode; this activity stays
                                // where it is.
                                Intent accountsIntent = new Intent(WIAppStoreActivity.this,
                                        AccountsActivity.class);
                                accountsIntent.putExtra("createNewAccountActivity", true);
                                startActivity(accountsIntent);
                            }
                        });
                builder.setNegativeButton(com.pelvaro.Receiver.R.string.strLogOff, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoffAll();
                    }
                });
                m_profilesListAlertDlg = builder.create();

                // The Log off button is disabled when no profile is logged in, checked at the
                // moment the dialog is shown rather than when it is built.
                m_profilesListAlertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (isAnyProfileLoggedIn() == false) {
                            Button negativeButton = ((AlertDialog) dialog)
                                    .getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setEnabled(false);
                        }
                    }
                });
                m_profilesListAlertDlg.show();
            }
        } else if (id == DIALOG_ID_SEND_FEEDBACK) {
            // Feedback dialog with two buttons, one that sends logs and one that opens a feedback
            // email; each removes the dialog so the next showDialog builds it again through this
            // method.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(com.pelvaro.Receiver.R.string.sendFeedback);
            builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View view = inflater.inflate(R.layout.send_feedback_dialog,null);

            final Activity activity = this;
            view.findViewById(R.id.buttonRequestSupportHelp).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PNAgentUtil.showSendLog(activity,  "WIAppStoreActivity.LogCollector.");
                    removeDialog(DIALOG_ID_SEND_FEEDBACK);
                }
            });

            view.findViewById(R.id.buttonSendIdeas).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PNAgentUtil.sendFeedbackEmail(activity);
                    removeDialog(DIALOG_ID_SEND_FEEDBACK);
                }
            });
            builder.setView(view);
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * With no PNAgentCore instance this answers true, so the Log off button stays enabled.
     */
    private boolean isAnyProfileLoggedIn() {
        boolean result = true;
        PNAgentCore pnagentCore = PNAgentCore.getInstance();
        if (pnagentCore != null)
            result = pnagentCore.isAnyProfileLoggedIn();

        return result;
    }

    /**
     * Logs off every profile, clears the last successful login by storing -1, and returns to the
     * agent activity with row id -1 before finishing.
     */
    private void logoffAll() {
        invalidateOptionsMenu();

        PNAgentCore pnagentCore = PNAgentCore.getInstance();
        if (pnagentCore != null) {
            pnagentCore.logoffAllProfiles();
        }
        PNAgentUtil.setLastSuccessfulProfileLogin(getApplicationContext(), -1L);
        Intent pnagentIntent = new Intent();
        if (m_isTabletDevice)
            pnagentIntent.setClass(getApplicationContext(), PNAgentTablet.class);
        else
            pnagentIntent.setClass(getApplicationContext(), PNAgent.class);

        pnagentIntent.putExtra("DatabaseRowIdKey", -1);
        pnagentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(pnagentIntent);
        finish();
    }

    /**
     * Returns false only for items not listed here, reporting them as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuItemReviewReceiver:
                RatingDialogController.triggerRatingDialog(this,
                        true,  VERSION.getVersionString(),
                        LogHelper.getLoggerOrNullLogger(
                                4, 4194304L, "WIAppStoreActivity.triggerRatingDialog."));
                break;
            case R.id.menuItemTabletSwitchAccounts:
                // On tablets show the profile switch dialog, otherwise hand the active profile back to the caller
                if (m_isTabletDevice) {
                    showDialog(DIALOG_ID_SWITCH_PROFILES);
                } else {
                    // Phones hand the current row id back to the caller under ActiveProfileId with
                    // RESULT_OK and finish.
                    Intent resultIntent = new Intent();
                    //indicates the databaserowid for the selected account
                    resultIntent.putExtra("ActiveProfileId", m_databaseRowId);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                break;
            case R.id.menuItemSettings:
                // Settings open for the current profile, with launchedWIAppStoreKey set to 1.
                Intent intent = new Intent(this, PreferencesActivity.class);
                intent.putExtra("ProfileId", m_databaseRowId);
                intent.putExtra("launchedWIAppStoreKey", 1);
                startActivity(intent);
                break;
            case R.id.menuItemGetRSAPasscode:
                // Only reachable when a token is installed, since onPrepareOptionsMenu hides the
                // item otherwise.
                displayGetPinDialog();
                break;
            case R.id.menuItemSendFeedback:
                showDialog(DIALOG_ID_SEND_FEEDBACK);
                break;
            case R.id.menuItemExit:
                // On phones, tell the calling activity that the user chose to exit
                if (m_isTabletDevice == false)
                    setResult(WISTOREACTIVITY_EXIT_RESULT_CODE);
                finish();
                break;
            default:
                bResult = false;
                break;
        }
        return bResult;
    }

    /**
     * Web view client that inspects each resource load and, for launch files, runs a background
     * download task whose outcome arrives in the three callbacks below; each outcome dismisses the
     * event handler's UI.
     */
    private class wiWebViewClient extends WebViewClientBase implements
            AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks {

        private AsyncTaskEventHandler m_asyncTaskHandler;

        public wiWebViewClient(Activity activity) {
            super(activity);
            // One handler per client, passed to each task and dismissed by each callback.
            m_asyncTaskHandler = new AsyncTaskEventHandler(activity);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(TAG, "onLoadResource with url=" + url);

            // Matches URLs containing launch.ica or start.ica anywhere, or any .ica URL under a
            // /LaunchIca/ path; for example .../LaunchIca/app.ica starts a launch while
            // .../files/app.ica does not. A new task is started on each matching load.
            if (url.contains("launch.ica") || url.contains("start.ica") || (url.contains(".ica") && url.contains("/LaunchIca/"))) {
                Log.d(TAG, "Starting download of ICA file and launch of engine");
                // The task gets the page's user agent string and a Handler created on the calling
                // thread.
                DownloadIcaFileParams params = new DownloadIcaFileParams(m_activity, new Handler(), url, view.getSettings().getUserAgentString());

                DelegatingAsyncTask.create(
                        new DownloadIcaFileAndLaunchEngineTask(m_asyncTaskHandler, this, null),
                        IAsyncTask.Impl.getTaskLogger("WIAppStoreActivity.DownloadIcaFileAndLaunchEngine.")).execute(params);
            }
        }

        @Override
        public void onDownloadIcaFileAndLaunchEngineTaskSuccess(String icaFile, ProfileData profileData) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setType("application/x-ica");
            intent.setFlags(67108864); //  Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("IntentKeyIcaFile", icaFile);

            // Add the data
            try {
                ProfileProxy profileProxy = new DatabaseBackedProfileProxy(m_databaseRowId, m_db);

                // Only the first application row supplies the running app name; an empty cursor
                // leaves the name unchanged.
                Cursor c = m_db.getApplicationCursor(m_databaseRowId);
                if (c.moveToFirst()) {
                    String appName = c.getString(c.getColumnIndex("fName"));
                    Log.d(TAG, "appName=" + appName);
                    PNAgentUtil.setRunningAppName(appName);
                }
                c.close();

                String[] profileProxyKeyValueArray = ProfileProxyKeyValueArray.getKeyValueStringArray(profileProxy);
                intent.putExtra("profileFlat", profileProxyKeyValueArray);
            } catch (InvalidProfileException e) {
                // If the profile proxy cannot be built, the app name and profileFlat steps are
                // skipped but the intent is still started.
                e.printStackTrace();
            }

            m_activity.startActivity(intent);
            m_asyncTaskHandler.dismiss();
        }

        @Override
        public void onDownloadIcaFileAndLaunchEngineTaskFailure(AsyncTaskStatus taskResult, ProfileData profileData) {
            // Dismiss the progress dialog
            m_asyncTaskHandler.dismiss();
        }

        @Override
        public void onDownloadIcaFileAndLaunchEngineTaskCancelled(ProfileData profileData) {
                m_asyncTaskHandler.dismiss();
        }
    }

    /**
     * Rebuilds the web view for m_databaseRowId. The cursor must stay open across setupWebView and
     * loadAppStore, because loadAppStore reads the host name from it, and is closed afterwards. A
     * row id with no profile row still gets its action bar title drawn but no page loaded.
     */
    private void initialiseAndSetupWebview() {
        // If there is a valid profile, initialize and load the web UI
        if (-1 != m_databaseRowId) {

            m_accountCursor = m_db.getProfile(m_databaseRowId);
            if ((null != m_accountCursor) && (m_accountCursor.moveToFirst())) {
                setupWebView();
                loadAppStore();
            }
            if (m_accountCursor != null) {
                m_accountCursor.close();
            }

            // On tablets, marks the cached app data as safe to read, which lets a later
            // onNewIntent for the same row only reload instead of rebuilding.
            if(m_isTabletDevice) {
                m_db.setSafeToReadCachedAppData(m_databaseRowId, true);
            }

            WebViewCommon.drawActionBarTitle(this, m_db.getProfileName(m_databaseRowId));
        }
    }

    /**
     * Precondition: m_accountCursor is positioned on the profile row. Cookies are set before the
     * address is loaded, and the return value is loadAddress's.
     */
    private boolean loadAppStore() {
        String address = m_accountCursor.getString(m_accountCursor
                .getColumnIndex("hostName"));

        if (m_cookies != null) {
            try {
                URL url = new URL(address);
                String host = url.getProtocol() + "://" + url.getHost();
                for (String cookie : m_cookies) {

                    // Only cookies with a single '=' are set
                    int equalPos = cookie.indexOf('=');
                    // Example: a=b is set, while a=b=c and a cookie with no '=' are skipped.
                    if ((equalPos != -1) && (equalPos == cookie.lastIndexOf('=') )) {

                        CookieManager.getInstance().setCookie(host, cookie);
                        Log.d(TAG, "Cookie for URL: " + host + " = "
                                + CookieManager.getInstance().getCookie(host));

                        // The cookie store is synced after each cookie that is set.
                        CookieSyncManager.getInstance().sync();
                    }
                }
            } catch (MalformedURLException e) {
                // A malformed address only skips the cookies; loadAddress still receives it.
                Log.e(TAG, "Invalid address for Web-based UI: " + address);
            }
        }

        return loadAddress(address);
    }

    private void setupWebView() {
        // Installs the launch-watching client; the two flags are passed through to the base class
        // setup.
        setupWebView(new wiWebViewClient(m_activity), true, false);
        m_webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Page progress of 0 to 100 is scaled to the window progress range of 0 to 10000,
                // so 45 becomes 4500.
                WIAppStoreActivity.this.setProgress(progress * 100);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture, Message resultMsg) {
                // Requests for a new window are answered with a fresh WebView handed back through
                // the transport in the message, and returning true tells the WebView a window was
                // supplied.
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the database handle obtained in onCreate and unregisters the token receiver
        // registered there.
        ProfileDatabase.releaseProfileDatabase(m_db);

        RSATokenFileBroadcastReceiver.unregisterBroadcastReciever(m_rsaTokenFileBroadcastReceiver, m_activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A new listener is added on each resume and removed in onPause, so only a resumed
            // activity reloads on a backplane refresh request.
            m_pnAgentBackplane = PNAgentBackplane.getInstance();
            m_refreshListener = new PNAgentCallbacks.RefreshListener() {
                @Override
                public void onRefreshRequested() {
                    m_webView.reload();
                }
            };

            m_pnAgentBackplane.addRefreshListener(m_refreshListener);
        }

        if (m_isTabletDevice) {
            // It is possible that all profiles are deleted in pnagent,
            // in that case finish this activity (wihtout showing active profile)
            // appropriate screen will be shown
            if (m_db.getAllProfilesCount() == 0) {
                finish();
            } else if ((false == m_db.isWiAccount(m_databaseRowId))
                    && (false == m_db.isWebUiAccount(m_databaseRowId))) {
                // If the profile account is neither Web-based UI nor WebView-based, we finish.
                finish();
            }
        }

        // Each resume lets the rating controller decide whether to show its dialog; the menu item
        // calls it with true instead of false.
        RatingDialogController.triggerRatingDialog(this,
                false, VERSION.getVersionString(),
                LogHelper.getLoggerOrNullLogger(
                        4, 4194304L, "WIStore.triggerRatingDialog."));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the profile switch dialog so it is not left showing while paused.
        if ((null != m_profilesListAlertDlg) && (true == m_profilesListAlertDlg.isShowing())) {
            m_profilesListAlertDlg.dismiss();
        }
        // Same API check as onResume, plus a null check for a pause that arrives before any
        // listener was added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && m_refreshListener != null) {
            m_pnAgentBackplane.removeRefreshListener(m_refreshListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VERSION.initialize(this);

        //register this activity
        ActivitiesManager.getInstance().registerActivity(WIAppStoreActivity.this);

        Intent intent = getIntent();
        if (null != intent) {
            // The generator is created before the receiver so the menu can use it at once; the
            // receiver replaces it each time it fires, with null if no token is installed by then.
            m_rsaPasscodeGenerator = createRSAPasscodeGenerator();
            m_rsaTokenFileBroadcastReceiver = new RSATokenFileBroadcastReceiver(new IRefreshRSASoftoken() {
                @Override
                public void refreshRSASoftoken() {
                    m_rsaPasscodeGenerator = createRSAPasscodeGenerator();
                }
            });
            RSATokenFileBroadcastReceiver.registerBroadcastReciever(m_rsaTokenFileBroadcastReceiver, m_activity);

            // Obtained before loadProfile and initialiseAndSetupWebview, both of which read it;
            // released in onDestroy.
            m_db = ProfileDatabase.obtainProfileDatabase(this);
            m_databaseRowId = (intent == null) ? -1
                    : (int) intent.getIntExtra("DatabaseRowIdKey", -1);

            if (m_databaseRowId != -1) {
                loadProfile(m_databaseRowId);
            }

            // Cookies for the Web-based UI may be passed in the intent
            if (intent.hasExtra("webUiCookies")) {
                // Read before initialiseAndSetupWebview because loadAppStore sets these cookies.
                m_cookies = intent.getStringArrayListExtra("webUiCookies");

                if (m_cookies != null) {
                    for (String cook : m_cookies) {
                        Log.d(TAG, "Cookie: " + cook);
                    }
                }
            }

            initialiseAndSetupWebview();
        } else {
            // Without an intent there is no profile to show.
            finish();
        }
    }

    /**
     * Returns a generator only when a token is installed; it returns null when none is installed
     * or when the library throws while creating it, and those exceptions are only logged.
     */
    private RSAPasscodeGenerator createRSAPasscodeGenerator()
    {
        RSAPasscodeGenerator rsaPasscodeGenerator = null;
        try {
            rsaPasscodeGenerator = new RSAPasscodeGenerator(m_activity);
            if (rsaPasscodeGenerator.isTokenInstalled()) {
                // The clipboard manager is fetched only here, in the same branch that keeps the
                // generator.
                m_clipboardManager = ClipboardManagerFactory.getInstance(m_activity);
            } else {
                rsaPasscodeGenerator = null;
            }
        } catch (InvalidParameterException e) {
            Log.e(TAG, "onCreate: InvalidParameterException creating rsaToken");
        } catch (SecurIDLibException e) {
            Log.e(TAG, "onCreate: SecurIDLibException creating rsaToken");
        }

        return rsaPasscodeGenerator;
    }

    /**
     * Opens the accounts screen for the given profile row id.
     */
    public void startAccountsActivity(int profileId) {
        Intent accountsIntent = new Intent(this, AccountsActivity.class);
        accountsIntent.putExtra("DatabaseRowIdKey", profileId);
        startActivity(accountsIntent);
    }

}
