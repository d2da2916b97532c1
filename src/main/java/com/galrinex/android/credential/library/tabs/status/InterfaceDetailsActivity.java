/*
 * Shows details of one card-reader interface and lists the tokens and certificates on its
 * credential, refreshing as PC/SC events arrive. onCredentialAvailability tracks insertions via an
 * insertion counter and credentialWasAbsent. When a credential becomes usable, it starts
 * GetSlotInformation, which finds the PKCS#11 slot through baiSDKSC, shows the store type and, if
 * a token is present, hands off to GetTokenCertificates. That task publishes InfoToken and
 * InfoCertificate objects, which the UI thread turns into rows; tapping a certificate row opens
 * CertificateDetailsActivity. Both tasks share one baiSDKSC, created before the first and
 * deinitialized when the chain ends.
 */
package com.galrinex.android.credential.library.tabs.status;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galrinex.android.credential.library.R;
import com.galrinex.android.middleware.FipsOpenSSL;
import com.galrinex.android.middleware.JniMiddleware;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class InterfaceDetailsActivity extends PcscActivity implements View.OnClickListener {
    public static final String EXTRA_INTERFACE_INFO = "INTERFACE_INFO";

    private static final String TAG = "galriNex";
    private static final String ObjName = "InterfaceDetailsActivity::";

    /**
     * These are PKCS#11 slot flag bits, tested against the flags read from baiSDKSC in
     * GetSlotInformation.
     */
    private static final int CKF_TOKEN_PRESENT = (1 << 0);
    private static final int CKF_REMOVABLE_DEVICE = (1 << 1);
    private static final int CKF_HW_SLOT = (1 << 2);

    /**
     * Static copies of localized state strings. They are filled in onCreate and compared by
     * equality with the state strings passed to the availability callbacks.
     */
    private static String resStringDetached;
    private static String resStringAbsent;
    private static String resStringAvailable;
    private static String resStringInUse;
    private static String resStringUnknown;

    /**
     * True for wireless or embedded interfaces. It decides whether the menu item is shown whenever
     * no task is hiding it.
     */
    private boolean needsOptionsMenu;
    /**
     * First item of the options menu. It stays null until onCreateOptionsMenu runs, hence the null
     * checks before each visibility change.
     */
    private MenuItem menuItem;

    private ProgressBar progress;

    private InterfaceDescription interfaceInfo;

    /**
     * The friendly name with its last six characters dropped. It is used for the header and for
     * the name check in onOptionalAction.
     */
    private String simplePcscFriendlyName;

    private TextView interfaceNameView;
    private TextView interfaceTypeView;
    private TextView certStoreStatusView;
    private TextView certStoreTypeView;
    private TextView interfaceManufacturerView;
    private TextView interfaceModelView;
    private TextView interfaceSerialNumberView;
    private TableLayout tokensTableLayout;

    /**
     * True when the last reported state was not-present. It starts true so that the first
     * available or in-use report triggers a slot read.
     */
    private boolean credentialWasAbsent;
    /**
     * The last insertion counter seen. A change means a new insertion even if no not-present state
     * was reported in between.
     */
    private int lastInsertionCounter;

    /**
     * Each field is non-null while its task runs and is cleared by that task on completion;
     * onBackPressed and onStop check them.
     */
    protected GetSlotInformation slotThread;
    protected GetTokenCertificates tokenThread;
    /**
     * Shared by both tasks. It is created and initialized in startThreadToGetSlotInformation, then
     * deinitialized and nulled when the slot task finds no usable token or the token task ends.
     */
    protected baiSDKSC baisdksc;

    protected ArrayList<InfoCertificate> certs;

    private void clearTokenCertificateInfo() {
        // Removes every token row, and with it the certificate rows nested inside each token row.
        tokensTableLayout.removeAllViews();
    }

    private void startThreadToGetSlotInformation() {
        // Only one slot task runs at a time; a usable-state report that arrives during a scan is
        // dropped with a warning.
        if (slotThread == null) {
            baisdksc = new baiSDKSC();

            // The menu is hidden and the task started only when PKCS#11 initializes. On failure
            // the instance is deinitialized and nulled at once, so the next attempt creates a
            // fresh one.
            if (baisdksc.initialize()) {
                if (menuItem != null) {
                    // The item stays hidden until a task's completion handler restores it from
                    // needsOptionsMenu.
                    menuItem.setVisible(false);
                }
            progress.setVisibility(View.VISIBLE);
            slotThread = new GetSlotInformation();
            slotThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            Log.e(TAG, ObjName+"startThreadToGetSlotInformation PKCS#11 failed to initialize !!!");
            baisdksc.deinitialize();
            baisdksc = null;
        }
        } else {
            Log.w(TAG, ObjName+"startThreadToGetSlotInformation Slot thread already running");
        }
    }

    private void startThreadToGetTokenCertificates() {
        // Called only from the slot task's onPostExecute on the UI thread, after slotThread has
        // been cleared. It reuses the already initialized baisdksc.
        tokenThread = new GetTokenCertificates();
        tokenThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while either task runs, so the activity is not left while baisdksc is in
        // use.
        if (slotThread == null && tokenThread == null) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Certificate rows are tagged with their parsed text in onProgressUpdate, so this tag is
        // the detail text to show.
        String certDetails = (String)v.getTag();

        Intent intent = new Intent(this, CertificateDetailsActivity.class);
        intent.putExtra(CertificateDetailsActivity.EXTRA_CERTIFICATE_INFO, certDetails);
        // The interface description is passed on so the details screen can close itself when this
        // credential is reported not present.
        intent.putExtra(CertificateDetailsActivity.EXTRA_INTERFACE_INFO, interfaceInfo);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting as absent makes the first available or in-use report start a slot read.
        credentialWasAbsent = true;

        // These strings are cached before any callback can compare states against them.
        resStringDetached = getResources().getText(R.string.credential_interface_state_detached).toString();
        resStringAbsent = getResources().getText(R.string.credential_state_not_present).toString();
        resStringAvailable = getResources().getText(R.string.credential_state_available).toString();
        resStringInUse = getResources().getText(R.string.credential_state_in_use).toString();
        resStringUnknown = getResources().getText(R.string.interface_details_field_unknown).toString();

        setContentView(R.layout.interface_details);

        progress = (ProgressBar) findViewById(R.id.progressBar);

        interfaceNameView = (TextView) findViewById(R.id.textViewInterfaceName);
        interfaceModelView = (TextView) findViewById(R.id.textViewInterfaceModelField);
        interfaceTypeView = (TextView) findViewById(R.id.textViewInterfaceTypeField);
        interfaceManufacturerView = (TextView) findViewById(R.id.textViewInterfaceFromField);
        interfaceSerialNumberView = (TextView) findViewById(R.id.textViewInterfaceSerialNumberField);
        certStoreTypeView = (TextView) findViewById(R.id.textViewCertStoreTypeField);
        certStoreStatusView = (TextView) findViewById(R.id.textViewCertStoreStatusField);
        tokensTableLayout = (TableLayout) findViewById(R.id.tableLayoutTokens);
        certStoreStatusView.setTextColor(0xff0000);

        Intent intent = getIntent();
        interfaceInfo = intent.getParcelableExtra(EXTRA_INTERFACE_INFO);
        // The parcelable extra is required; without it, this dereference throws.
        needsOptionsMenu = interfaceInfo.isWireless || interfaceInfo.isEmbedded;

        // The last six characters are dropped, so a 12-character name keeps its first 6. A name
        // shorter than six is kept whole, and one of exactly six becomes empty.
        if (interfaceInfo.friendlyName.length() >= 6) {
            simplePcscFriendlyName = interfaceInfo.friendlyName.substring(0, interfaceInfo.friendlyName.length() - 6);
        }
        else {
            simplePcscFriendlyName = interfaceInfo.friendlyName;
        }

        interfaceNameView.setText(simplePcscFriendlyName);
        interfaceTypeView.setText(interfaceInfo.interfaceName);
        interfaceManufacturerView.setText(resStringUnknown);
        interfaceModelView.setText(resStringUnknown);
        interfaceSerialNumberView.setText(resStringUnknown);
        certStoreTypeView.setText(resStringUnknown);
        certStoreStatusView.setText("");

        // The middleware is constructed around an OpenSSL helper for this context before the
        // PKCS#11 JNI library is loaded.
        FipsOpenSSL fipsOpenSSL = new FipsOpenSSL(this);
        new JniMiddleware(fipsOpenSSL);

        // Loads the native library by its short name; if it is not among the app's native
        // libraries, this throws UnsatisfiedLinkError.
        System.loadLibrary("pkcs11-jni");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.interface_details_options_menu, menu);
        // The first item is kept so the tasks can hide and restore it; its initial visibility
        // follows needsOptionsMenu.
        menuItem = menu.getItem(0);
        menuItem.setVisible(needsOptionsMenu);

        return true;
    }

    @Override
    protected void onCredentialAvailability(InterfaceDescription interfaceDescription, String state, int insertionCounter) {
        // Only events whose friendly name and interface name both match this screen's interface
        // are handled.
        if (interfaceInfo.friendlyName.equals(interfaceDescription.friendlyName) &&
                interfaceInfo.interfaceName.equals(interfaceDescription.interfaceName)) {

            certStoreStatusView.setText(state);

            // A changed counter means the card was reinserted, so old rows are cleared and the
            // flag is reset. For example, a counter going from 3 to 4 while the state stays
            // available clears the table and starts a new slot scan below.
            if( insertionCounter != lastInsertionCounter )
            {
                credentialWasAbsent = true;
                clearTokenCertificateInfo();
            }

            boolean credentialAvailable = state.equals(resStringAvailable);
            boolean credentialInUse = state.equals(resStringInUse);
            boolean credentialAbsent = state.equals(resStringAbsent);
            // Both available and in-use count as usable for reading.
            boolean credentialHealthy = credentialAvailable || credentialInUse;

            // A read starts only on the change from absent to usable, so repeated usable reports
            // do nothing. Rows are cleared only on the change from present to absent.
            if( credentialWasAbsent && credentialHealthy )
            {
                startThreadToGetSlotInformation();
            }
            else if( ! credentialWasAbsent && credentialAbsent )
            {
                // card removed, clean up
                clearTokenCertificateInfo();
            }

            // Any state other than not-present, including unrecognized ones, counts as present for
            // the next event.
            credentialWasAbsent = credentialAbsent;
            lastInsertionCounter = insertionCounter;
        }
    }

    @Override
    protected void onInterfaceAvailability(InterfaceDescription interfaceDescription, VendorDescription vendorDescription, String state) {
        if (interfaceInfo.friendlyName.equals(interfaceDescription.friendlyName) &&
                interfaceInfo.interfaceName.equals(interfaceDescription.interfaceName)) {
            // Only the detached state is written to the status field; other interface states leave
            // the last credential state showing.
            if (state.equals(resStringDetached)) {
                certStoreStatusView.setText(resStringDetached);
            }

            // A null vendor description blanks the three vendor fields rather than keeping the
            // "unknown" text set in onCreate.
            String modelName = vendorDescription == null ? "" : vendorDescription.modelName;
            String manufacturerName = vendorDescription == null ? "" : vendorDescription.manufacturer;
            String uniqueIdentifier = vendorDescription == null ? "" : vendorDescription.uniqueID;

            interfaceModelView.setText(modelName);
            interfaceManufacturerView.setText(manufacturerName);
            interfaceSerialNumberView.setText(uniqueIdentifier);

            // On detach, only readers that are neither embedded nor wireless close this screen.
            if (state.equals(resStringDetached) && !interfaceDescription.isEmbedded && !interfaceDescription.isWireless) {
                finish();
            }
        }
    }

    /**
     * Opens WirelessControlsActivity only for wireless interfaces, passing the interface and a
     * bonding hint. It returns true in every case.
     */
    public boolean onOptionalAction(MenuItem item) {
        if (interfaceInfo.isWireless) {
            String forceBondWith = "";

            // The hint is set only for a Bluetooth interface whose trimmed name equals this exact
            // string; otherwise an empty hint is sent.
            if (interfaceInfo.interfaceName.equals("Bluetooth") && simplePcscFriendlyName.equals("galriNex Bluetooth Smartcard Reader")) {
                forceBondWith = "bai2ndGen";
            }

            Intent intent = new Intent(this, WirelessControlsActivity.class);
            intent.putExtra("INTERFACE_INFO", interfaceInfo);
            intent.putExtra("BLUETOOTH_FRIENDLY_NAME", forceBondWith);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPcscBound(JniPcscLite boundProxy) {
        super.onPcscBound(boundProxy);
    }

    @Override
    public void onPcscRefused(JniPcscLite boundProxy, String friendlyName, int status) {
        super.onPcscRefused(boundProxy, friendlyName, status);
        Log.i("galriNex", "onPcscRefused: TRIGGERED");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Waits on the UI thread for running tasks, up to 10 s for the slot task and 15 s for the
        // token task. A timeout or failure is logged and onStop still returns.
        if (slotThread != null) {
            try {
                slotThread.get(10000, TimeUnit.MILLISECONDS);
            }
            catch(Exception e) {
                Log.e(TAG, "Exception while waiting for slotThread to signalled as terminated: "+e.toString());
            }
        }

        if (tokenThread != null) {
            try {
                tokenThread.get(15000, TimeUnit.MILLISECONDS);
            }
            catch(Exception e) {
                Log.e(TAG, "Exception while waiting for tokenThread to signalled as terminated: "+e.toString());
            }
        }
    }

    private class GetSlotInformation extends AsyncTask<Void, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            // Names the pool thread so it can be told apart while this task runs.
            Thread.currentThread().setName("Getting Slot Info");
            // The slot is looked up by the full, untrimmed friendly name; if no slot is found, the
            // result is false and the chain stops.
            if (baisdksc.findSlot(interfaceInfo.friendlyName)) {
                int slotFlags = baisdksc.getSlotFlags();
                // The slot flags are ANDed with isVirtualSlot's value before publishing, so only
                // bits set in both reach onProgressUpdate.
                publishProgress(baisdksc.isVirtualSlot() & slotFlags);
                // The result is whether the token-present bit is set: flags 0b101 give true, 0b110
                // give false.
                return (slotFlags & CKF_TOKEN_PRESENT) != 0;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared first so a later usable-state report can start a new scan.
            slotThread = null;
            // Token reading starts only if a token is present and the credential was not reported
            // absent meanwhile; otherwise the shared instance is released here.
            if (result && !credentialWasAbsent) {
                startThreadToGetTokenCertificates();
            } else {
                progress.setVisibility(View.INVISIBLE);

                baisdksc.deinitialize();
                baisdksc = null;

                if (menuItem != null) {
                    menuItem.setVisible(needsOptionsMenu);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
                int flags = (Integer) values[0];

                // For example, flags 0b110 show "Hardware - Removable" and 0 shows "Software -
                // Internal".
                String certStoreType = (flags & CKF_HW_SLOT) != 0 ? "Hardware" : "Software";

                String certStoreLocation = (flags & CKF_REMOVABLE_DEVICE) != 0 ? "Removable" : "Internal";

                certStoreTypeView.setText(certStoreType + " - " + certStoreLocation);
        }
    }

    private class GetTokenCertificates extends AsyncTask<Void, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Void... v) {
            String tokenLabel;
            Thread.currentThread().setName("Reading Certs");
            // Tokens are read in order. An empty label, a failed open or read, or cancellation
            // ends the whole read with false, leaving already published rows in place.
            long tokenIDs[] = baisdksc.findTokenIDs();
            if (tokenIDs.length != 0 && !isCancelled()) {
                for (long tokenID : tokenIDs) {
                    tokenLabel = baisdksc.getTokenLabel(tokenID);
                    if (tokenLabel.isEmpty() || isCancelled()) {
                        return false;
                    }

                    // The token row is published before its certificates, so onProgressUpdate can
                    // find it by tag.
                    if (baisdksc.openToken(tokenID) && !isCancelled()) {
                        InfoToken infoToken = new InfoToken(tokenLabel, tokenID);
                        publishProgress(infoToken);
                        if (baisdksc.readTokenCerts() && !isCancelled()) {
                            String[] certUsages = baisdksc.getTokenCertsUsages();
                            String[] certParsedText = baisdksc.getTokenCertsParsed();
                            String[] certParsedCommonName = baisdksc.getTokenCertsCommonName();
                            String[] certParsedLabels = baisdksc.getTokenCertsLabels();

                            // The four arrays are indexed together by i, bounded by the
                            // parsed-text array's length; entries with empty usages or empty text
                            // are skipped.
                            for (int i = 0; i < certParsedText.length; i++) {
                                if (certUsages[i].length() > 0 && certParsedText[i].length() > 0) {
                                    publishProgress(new InfoCertificate(infoToken, certParsedCommonName[i], certUsages[i], certParsedText[i], certParsedLabels[i]));
                                }
                            }
                            // Each opened token is closed before the next is opened, and also
                            // before returning when its certificates cannot be read.
                            baisdksc.closeToken();
                        } else {
                            baisdksc.closeToken();
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onCancelled(Boolean result) {
            progress.setVisibility(View.INVISIBLE);
            tokenThread = null;

            baisdksc.deinitialize();
            baisdksc = null;

            if (menuItem != null) {
                menuItem.setVisible(needsOptionsMenu);
            }

            Log.i(TAG, "GetTokenCertificates thread terminated (cancelled)");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Releases the shared instance and restores the menu whatever the result, ending the
            // slot-to-token chain.
            progress.setVisibility(View.INVISIBLE);
            tokenThread = null;

            baisdksc.deinitialize();
            baisdksc = null;

            if (menuItem != null) {
                menuItem.setVisible(needsOptionsMenu);
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Updates arriving after a not-present report are dropped, so rows are not rebuilt for
            // a card that was removed.
            if( credentialWasAbsent )
            {
                return;
            }

            Object o = values[0];
            if( o instanceof InfoToken )
            {
                InfoToken infoToken = (InfoToken) o;

                // Token not yet created.
                LinearLayout tokenListItemLayout = (LinearLayout) LayoutInflater.from(InterfaceDetailsActivity.this).inflate(R.layout.interface_details_token, null);
                TextView tokenLabelView = (TextView) tokenListItemLayout.findViewById(R.id.textViewTokenLabel);
                tokenLabelView.setText(infoToken.name);
                // The tag is the boxed long tokenID; findViewWithTag compares tags with equals, so
                // an equal Long finds this row.
                tokenListItemLayout.setTag(infoToken.tokenID);
                tokensTableLayout.addView(tokenListItemLayout);
            }
            else
            {
                InfoCertificate infoCertificate = (InfoCertificate) o;
                // This relies on the token row published earlier by the same task for this token.
                LinearLayout tokenLayout = (LinearLayout)tokensTableLayout.findViewWithTag(infoCertificate.token.tokenID);
                TableLayout certificatesTableLayout = (TableLayout) tokenLayout.findViewById(R.id.tableLayoutCertificates);

                LinearLayout certListItemLayout = (LinearLayout) LayoutInflater.from(InterfaceDetailsActivity.this).inflate(R.layout.interface_details_cert, null);
                TextView certCommonNameTextview = (TextView) certListItemLayout.findViewById(R.id.textViewCertCommonName);
                certCommonNameTextview.setText(infoCertificate.parsedCommonName);

                TableLayout certUsagesTableLayout = (TableLayout) certListItemLayout.findViewById(R.id.tableLayoutUsages);

                // Usages are split on LF or CRLF into one row per line, so "Sign\r\nEncrypt" gives
                // two rows.
                String[] lines = infoCertificate.parsedUsages.split("\\r?\\n");
                for (String line : lines) {
                    LinearLayout certUsageListItemLayout = (LinearLayout) LayoutInflater.from(InterfaceDetailsActivity.this).inflate(R.layout.interface_detail_usage, null);
                    TextView certUsageTextView = (TextView) certUsageListItemLayout.findViewById(R.id.textViewUsage);
                    certUsageTextView.setText(line);
                    certUsagesTableLayout.addView(certUsageListItemLayout);
                }

                // This parsed-text tag is what onClick forwards to CertificateDetailsActivity.
                certListItemLayout.setTag(infoCertificate.parsedText);
                certListItemLayout.setOnClickListener(InterfaceDetailsActivity.this);

                certificatesTableLayout.addView(certListItemLayout);
            }
        }
    }
}
