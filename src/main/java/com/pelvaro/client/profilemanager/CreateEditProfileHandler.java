/*
 * Drives an account create or edit form inside a host Activity by keeping a current state in
 * m_state and showing, hiding, enabling and relabelling form rows to match that state. A caller
 * must first call handle or showAutoDetectedStoreFrontAddAccount, which run
 * setUpCreateEditProfileHandler to bind the widgets and attach listeners, and should call destroy
 * when done to release the database handle. Button presses and keyboard actions dispatch on
 * m_state to one of three kinds of work: detecting the server from a typed address, downloading
 * account records from an account service for an email address, or writing ProfileDatabase rows
 * from the field values. Results go back either through the tablet callback or through
 * Activity.setResult followed by finish. m_dbRowId decides whether a save inserts a new profile
 * row or updates an existing one, and edits that change credentials or addresses also clear cached
 * application data for that profile.
 */
package com.pelvaro.client.profilemanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.EmailUtils;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Receiver.ui.activities.WelcomeActivity;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.authmanager.accessgateway.AccessGatewaySupport;
import com.pelvaro.client.authmanager.accessgateway.AgHttpclientMap;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.authmanager.networklocation.Beacon;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.deliveryservices.accountservices.DSAccountServicesHandler;
import com.pelvaro.client.deliveryservices.accountservices.DSAccountServicesHandlerCallback;
import com.pelvaro.client.deliveryservices.accountservices.DisplayAccountsListCallback;
import com.pelvaro.client.deliveryservices.accountservices.DisplayAccountsListHandler;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSDownloadAccountRecordResult;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountDetails;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountInfo;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountRecordParser;
import com.pelvaro.client.deliveryservices.accountservices.parser.ServiceInfo;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementEndpoints;
import com.pelvaro.client.deliveryservices.servicerecord.parser.GatewayInfo;
import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.deliveryservices.servicerecord.parser.StoreInfo;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.deliveryservices.utilities.StoreInformation;
import com.pelvaro.client.feedbackproviders.FeedbackProvider;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.httputilities.AuthManHttpClient;
import com.pelvaro.client.httputilities.AutoRedirectingHttpClient;
import com.pelvaro.client.httputilities.DefaultAuthMan;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.httputilities.HttpClientIOExceptionFilter;
import com.pelvaro.client.logcollector.LogCollectorTask;
import com.pelvaro.client.logcollector.LogCollectorTaskResult;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.contenthandlers.PatternMatcher;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.security.SecretKeyDecryptor;
import com.pelvaro.client.security.SecretKeyEncryptor;
import com.pelvaro.client.smartcard.SmartcardUtility;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.softtoken.RSATokenManager;
import com.pelvaro.client.softtoken.RSAUtil;
import com.pelvaro.client.validator.ValidationResult;
import com.pelvaro.client.validator.ValidatorAsyncTask;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.HttpClient;

/**
 * One form session. m_state chooses the layout and what each button does. m_dbRowId chooses
 * between insert and update. Newly created profiles are reported to m_callback when running on a
 * tablet that was not launched from the welcome screen; in every other case they are reported
 * through setResult and finish. Successful updates go to m_callback on any tablet.
 */
public class CreateEditProfileHandler
{
    /**
     * Profile row being edited, or -1 when no row exists yet. createWebBasedProfile and
     * createProfileFromAllFields insert a row when the value is -1 and update the row otherwise.
     * Each successful insert replaces the value with the new row id, so pressing the save button a
     * second time goes down the update path.
     */
    private int m_dbRowId;
    /**
     * Always one of the STATE_ constants, starting as STATE_SERVER_DETECTION because an int field
     * defaults to 0. The button listeners, the editor-action listeners and
     * adjustControlVisibilityToMatchCurrentState all switch on this value, so callers assign it
     * before calling adjustControlVisibilityToMatchCurrentState.
     */
    private int m_state;
    private Activity m_activity;
    private View m_editAccountView;
    private ProfileDatabase m_db;
    private SecretKeyEncryptor m_encryptor;
    /**
     * When true, new profiles and cancels go through setResult and finish even on a tablet,
     * instead of going to m_callback.
     */
    private boolean m_bLaunchedFromWelcomeScreen = false;
    /**
     * One-shot flag set by onDomainRsaAccountDetected. Outside the PNAgent and StoreFront create
     * states, the next layout pass gives the domain field IME_ACTION_NEXT instead of
     * IME_ACTION_DONE and clears the flag.
     */
    private boolean m_domainRsaFlag = false;
    /**
     * On a tablet this changes the create-state label of the middle button to Log On and keeps the
     * right button visible. getAccountServiceHandler also passes it to DSAccountServicesHandler.
     */
    private boolean m_isAddFromWelcomeScreen = false;
    /**
     * Tablet callback that receives completed, cancelled, delete and log-on events. It stays null
     * when the object is built with the (Activity, boolean) constructor, so that constructor suits
     * only paths that never reach the tablet branches.
     */
    private ProfileListHandler.ProfileListHandlerCallBackForTablet m_callback;
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * While true, each change to the address text is copied into the description field.
     * setAddressHint turns it on or off. Typing a description that differs from the address turns
     * it off, so once the user has chosen a name it is never overwritten.
     */
    private boolean m_bDoAutoUpdateOfDescription;
    private Resources m_resources;
    /**
     * Null when RSATokenManager creation threw in the constructor. Every use tests it for null
     * before calling isTokenInstalled.
     */
    private RSATokenManager m_rsaTokenManager = null;
    /**
     * Null on the same constructor failure. It is used only after checks that a soft token is
     * installed.
     */
    private RSAPasscodeGenerator m_rsaPasscodeGenerator = null;
    /**
     * Gateway information from the last successful account record download, or from the gateway
     * discovery fallback in createAccountFromAGAccountService. getResultIntentWithAuthData copies
     * its auth mode and result into the result intent.
     */
    private AccessGatewayInformation m_agInfo = null;
    /**
     * StoreFront authentication data from the same results. On a tablet it makes
     * getResultIntentWithAuthData add token and gateway extras for an immediate log on.
     */
    private StorefrontInformation m_dsInfo = null;
    /**
     * Whether the gateway login of the download used a smart card. It forces smart card use on a
     * StoreFront-behind-gateway profile and causes the authenticated HTTP client to be registered
     * in AgHttpclientMap.
     */
    private boolean m_bAGUsingSmartcard = false;
    /**
     * Set from the checkbox just before an account record download, or set to true by the TLS
     * handshake failure path. When true, startAccountRecordDownload skips the credential checks
     * and sends empty credentials.
     */
    private boolean m_bUseSmartcard = false;
    /**
     * Handler passed in by the domain-only or domain-plus-RSA detection callback. A later press of
     * the middle button in a collect-credentials state reuses it to start the real download.
     */
    private DSAccountServicesHandler m_accountServiceHandler = null;
    private boolean m_isTabletDevice;
    /**
     * Gateway edition stored with an auto-detected gateway profile. mapServerTypeToGatewayType
     * sets it from the validator result, and the gateway discovery fallback sets it to 2.
     */
    private int m_accessGatewayAutoDetectType;
    
    /**
     * Lets each entry point (email, StoreFront account service, gateway account service) react to
     * a download failure in its own way while sharing the success handling in
     * getAccountServiceHandler.
     */
    private interface IAccountRecordDownloadFailedCallback
    {
    	void onDownloadAccountRecordFailed(DSDownloadAccountRecordResult result);
    }
    
	/**
	 * How much cached data to drop after a profile edit. REMOVE_NONE keeps everything.
	 * REMOVE_ALL_PASSWORD_CHANGE removes cached applications. REMOVE_ALL_OTHER_CHANGE also removes
	 * MAM applications.
	 */
	private enum RemoveResult 
	{
		REMOVE_NONE,
		REMOVE_ALL_PASSWORD_CHANGE,
		REMOVE_ALL_OTHER_CHANGE
	};

	/**
	 * Return values of getAddressType, which startServerDetection uses to choose between an error,
	 * email-based account discovery and server detection.
	 */
	private static final int INVALID_ADDRESS = -1;
	private static final int EMAIL_ADDRESS = 0;
	private static final int SERVER_ADDRESS = 1;
	
    /**
     * Form states stored in m_state. Several states share one layout or one save routine: the
     * manual, edit and auto-detect variants differ only in button labels, in whether the address
     * and type rows show, and in which spinner entry is preselected.
     */
    private final static int STATE_SERVER_DETECTION = 0;
    private final static int STATE_MANUAL_CREATE_PNAGENT = 1;
    private final static int STATE_MANUAL_CREATE_ACCESS_GATEWAY = 2;
    private final static int STATE_MANUAL_CREATE_SHOW_ALL = 3;
    private final static int STATE_EDIT_EXISTING = 4;
    private final static int STATE_MANUAL_CREATE_WEB_INTERFACE = 5;
    private final static int STATE_EDIT_EXISTING_WEB_INTERFACE = 6;
    private final static int STATE_CREATE_STOREFRONT = 7;
    private final static int STATE_READ_ONLY = 8;
    private final static int STATE_AUTO_DETECT_WEB_INTERFACE = 9;
    private final static int STATE_AUTO_DETECT_PNAGENT = 10;
    private final static int STATE_AUTO_DETECT_STOREFRONT = 11;
    private final static int STATE_AUTO_DETECT_ACCESS_GATEWAY = 12;
    private final static int STATE_EDIT_EXISTING_ACCESS_GATEWAY = 13;
    private final static int STATE_AUTO_DETECT_STOREFRONT_AG = 14;
    private final static int STATE_EDIT_EXISTING_STOREFRONT = 15;
    private final static int STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_OPTIONAL = 16;
    private final static int STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_REQUIRED = 17;
    private final static int STATE_COLLECT_DOMAIN_RSA_CREDENTIALS = 18;

    private final static int STATE_MANUAL_CREATE_X1_WEBUI = 19;
    private final static int STATE_EDIT_EXISTING_X1_WEBUI = 20;
    private final static int STATE_AUTO_DETECT_X1_WEBUI = 21;

    
    /**
     * Positions in the server type spinner, filled from the serverTypes array resource, so these
     * values must follow that resource's order. createProfileFromAllFields stores the selected
     * position directly as the profile type.
     */
    private static final int SERVERSPINNER_INDEX_XENAPP = 0;    
    private static final int SERVERSPINNER_INDEX_WI = 1;    
    private static final int SERVERSPINNER_INDEX_STOREFRONT = 2;    
    private static final int SERVERSPINNER_INDEX_ACCESSGATEWAY = 3;    
    private static final int SERVERSPINNER_INDEX_WEBUI = 4;    

    /**
     * Positions in the lower spinner, filled from agAuthTypes. setAutoDetectGatewayAuthType
     * selects them for auth values 3, 2 and 1, and the read-only and edit views use the same
     * mapping when they restore a stored gateway.
     */
    private static final int AGAUTHTYPE_DOMAIN_SECURITYTOKEN_INDEX = 0;    
    private static final int AGAUTHTYPE_SECURITYTOKEN_ONLY_INDEX = 1;    
    private static final int AGAUTHTYPE_DOMAIN_ONLY_INDEX = 2;
  
    /**
     * Columns requested by removeUsedAccountRecords; that method reads the cursor by exactly these
     * names.
     */
    private static final String SERVICE_RECORD_QUERY_COLUMNS[] = new String[] { "userName", "domain" };

    private EditText m_storeDescription;
    private EditText m_userName;
    private EditText m_domainName;
    private EditText m_hostAddress;
    private EditText m_passwordEdit;
    private EditText m_passcodeEdit;
    private EditText m_deviceName;

    private CompoundButton m_chkboxUseRSASoftToken;
    private Spinner m_upperSpinner;
    private Spinner m_lowerSpinner;
    private TextView m_upperSpinnerLabel;
    private TextView m_lowerSpinnerLabel;
    private TextView m_accountName;
    
    private CompoundButton m_chkboxUseSmartCardAuth;
    
    private Button m_leftButton;
    private Button m_middleButton;
    private Button m_rightButton;
    
    private LinearLayout m_agTypeRow;
    private LinearLayout m_agAuthRow;

    private TableRow m_serverAdressRow;
    private TableRow m_profileTypeRow;
    private TableRow m_usernameRow;
    private TableRow m_domainRow;
    private TableRow m_passwordRow;
    private TableRow m_passcodeRow;
    private TableRow m_DescriptionRow;
    private TableRow m_useRSASoftTokenRow;
    private TableRow m_useSmartCardAuthRow;
    private TableRow m_deviceNameRow;

    private Spinner m_serverTypeSpinner;
    /**
     * Store found by detection or by account record selection. New StoreFront profiles take their
     * service record id from its first store. When it carries a service record, the StoreFront
     * layouts hide the address and type rows.
     */
    private StoreInformation m_storeInfo = null;
    /**
     * Set to true when the validator reports any server type other than unknown, set to false by
     * moveToManualEditState, and saved with each created or updated profile.
     */
    private boolean m_autoDetecting;

    /**
     * Shared setup for the public constructors: it caches resources, the device kind, the
     * encryptor and the async event handler. The RSA objects are optional: if their library
     * throws, the error is only logged and the fields stay null, which disables the soft-token
     * paths.
     */
    private CreateEditProfileHandler(Activity activity)
    {
    	m_activity = activity;
    	m_resources = m_activity.getResources();
    	
        m_dbRowId = -1;
    	m_bLaunchedFromWelcomeScreen = false;
    	m_isTabletDevice = Platform.isTabletDevice(activity);
    	m_encryptor = SecretKeyEncryptor.getInstance(m_activity);
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(m_activity);
        try
        {
            m_rsaTokenManager = new RSATokenManager(m_activity);
            m_rsaPasscodeGenerator = RSAUtil.createPasscodeGenerator(m_activity);
        }
        catch (InvalidParameterException e)
        {
            Log.e("CreateEditProfileHandler", "InvalidParameterException while creating TokenManager");
        }
        catch (SecurIDLibException e)
        {
            Log.e("CreateEditProfileHandler", "SecurIDLibException while creating TokenManager");
        }
    }
    
    /**
     * Phone-style constructor with no tablet callback. The flag sends new profiles and cancels
     * through setResult and finish.
     */
    public CreateEditProfileHandler(Activity activity, boolean bLaunchedFromWelcomeScreen)
    {
    	this(activity);
    	m_bLaunchedFromWelcomeScreen = bLaunchedFromWelcomeScreen;
    }

    /**
     * Tablet constructor. isAddFromWelcomeScreen changes button labels and the account services
     * handler setup.
     */
    public CreateEditProfileHandler(Activity activity, ProfileListHandler.ProfileListHandlerCallBackForTablet callback, boolean isAddFromWelcomeScreen)
    {
    	this(activity);
    	
        m_callback = callback;
        m_isAddFromWelcomeScreen = isAddFromWelcomeScreen;
    }

	/**
	 * Tablet constructor for adding or editing from the profile list.
	 */
	public CreateEditProfileHandler(Activity activity, ProfileListHandler.ProfileListHandlerCallBackForTablet callback)
    {
    	this(activity);
    	
        m_callback = callback;
    }

    /**
     * Releases the handle obtained by setUpCreateEditProfileHandler. Because setup only opens the
     * database when the field is null, a later setup opens a fresh handle.
     */
    public void destroy()
    {
        ProfileDatabase.releaseProfileDatabase(m_db);
        m_db = null;
    }
    
    /**
     * Entry point for a store that was already discovered elsewhere. It binds the form in
     * non-manual mode and goes straight to the StoreFront auto-detect layout, skipping address
     * detection.
     */
    public void showAutoDetectedStoreFrontAddAccount(View editAccountView, boolean isAddNewAccount, int profileRowId, StoreInformation storeInfo)
    {
    	setUpCreateEditProfileHandler(editAccountView, isAddNewAccount, false, profileRowId);
    	
    	moveToStorefrontAutoDetectState(storeInfo);
    }

    /**
     * Binds this object to a form view and attaches every listener. It must run before any method
     * that touches the widgets, because initialiseControls fills all the widget fields. The
     * listeners keep isAddNewAccount and profileRowId from this call, so a handler set up for one
     * profile must be set up again to serve another.
     */
    public void setUpCreateEditProfileHandler(View editAccountView, final boolean isAddNewAccount, boolean isManualAccAdd, final int profileRowId)
    {      
        // Keeps one database handle across repeated setups until destroy clears it.
        if (m_db == null)
        {
            m_db = ProfileDatabase.obtainProfileDatabase(m_activity);
        }

        m_editAccountView = editAccountView;
        
        initialiseControls();
        
        createTextChangedListeners();

        // The middle button is the primary action of each state, and its label is set by
        // adjustControlVisibilityToMatchCurrentState. Each case below runs the action that matches
        // the current layout.
        m_middleButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                switch (m_state)
                {
                    // The first screen: classify the typed text and start detection.
                    case STATE_SERVER_DETECTION:
                        startServerDetection();
                        break;

                    case STATE_MANUAL_CREATE_PNAGENT:
                    case STATE_AUTO_DETECT_PNAGENT:
                    	// Spinner position 0 is also stored as the profile type of the new row.
                    	createNonAccessGatewayProfile(SERVERSPINNER_INDEX_XENAPP);
                        break;
                        
                    case STATE_MANUAL_CREATE_ACCESS_GATEWAY:
                        createProfileFromAllFields();
                        break;
                        
                    // On a tablet, these states go back to the read-only view of profileRowId,
                    // where the edit layout labels the middle button Cancel. On a phone, the
                    // button is the save action.
                    case STATE_MANUAL_CREATE_SHOW_ALL:
                    case STATE_EDIT_EXISTING:
                        if (m_isTabletDevice)
                        {
                            m_state = STATE_READ_ONLY;
                            showReadOnlyViewOfStore(profileRowId);
                        }
                        else
                        {
                            createProfileFromAllFields();
                        }
                        break;
                        
                    case STATE_MANUAL_CREATE_WEB_INTERFACE:
                    case STATE_EDIT_EXISTING_WEB_INTERFACE:
                    case STATE_AUTO_DETECT_WEB_INTERFACE:
                        createWebInterfaceProfile();
                        break;
                        
                    // Manual and auto-detected StoreFront profiles share the same validation and
                    // insert.
                    case STATE_CREATE_STOREFRONT:
                    case STATE_AUTO_DETECT_STOREFRONT:
                    	createNonAccessGatewayProfile(SERVERSPINNER_INDEX_STOREFRONT);
                    	break;
                    	
                    // The read-only view labels this button Edit. The profile's stored kind picks
                    // the web-based edit layout or the credential edit layout, and both layouts
                    // load the stored values into the fields.
                    case STATE_READ_ONLY:
                    	boolean isWiAccAccount = m_db.isWiAccount(profileRowId);
                     	if (isWiAccAccount || m_db.isWebUiAccount(profileRowId))
                		{
                    		handleEditExistingWIAccState(profileRowId, isWiAccAccount);            		
                		}
                    	else
                    	{
                    		handleEditExistingState(profileRowId);
                    	}
                    	break;
                    	
                    // true marks the profile as auto-detected, so the result intent carries only
                    // the row id and the password.
                    case STATE_AUTO_DETECT_ACCESS_GATEWAY:
                        createAccessGatewayProfile(true);
                        break;

                    case STATE_EDIT_EXISTING_ACCESS_GATEWAY:
                        if (m_isTabletDevice)
                        {
                            m_state = STATE_READ_ONLY;
                            showReadOnlyViewOfStore(profileRowId);
                        }
                        else
                        {
                            createProfileFromAllFields();
                        }
                        break;
                        
                    // m_storeInfo holds the detected store whose gateways and beacons will be
                    // stored with the profile.
                    case STATE_AUTO_DETECT_STOREFRONT_AG:
                    	createAgWithStorefrontProfile(m_storeInfo);
                    	break;
                    	
                    // On a phone this saves the StoreFront edit; on a tablet the middle button
                    // reads Cancel and returns to the read-only view.
                    case STATE_EDIT_EXISTING_STOREFRONT:
                        if (m_isTabletDevice)
                        {
                            m_state = STATE_READ_ONLY;
                            showReadOnlyViewOfStore(profileRowId);
                        }
                        else
                        {
                            onUpdateDSProfile();
                        }
                        break;

                    // The checkbox is read here, at the moment of the press, because
                    // startAccountRecordDownload takes the smart card decision from
                    // m_bUseSmartcard rather than from the widget.
                    case STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_OPTIONAL:
                    case STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_REQUIRED:
                    case STATE_COLLECT_DOMAIN_RSA_CREDENTIALS:
                        m_bUseSmartcard = m_chkboxUseSmartCardAuth.isChecked();
                    	startAccountRecordDownload();
                    	break;
                    	
                    case STATE_AUTO_DETECT_X1_WEBUI:
                    case STATE_EDIT_EXISTING_X1_WEBUI:
                    case STATE_MANUAL_CREATE_X1_WEBUI:
                        createX1WebUiProfile();
                        break;                        
                }
            }
        });

        // Some layouts have no left button, so its listener is attached only when the view exists.
        if (m_leftButton != null)
        {
        m_leftButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
               // On a tablet the left button is Remove in the edit states and in read-only mode.
               // Elsewhere it cancels an add, or it abandons an edit by going back to the
               // read-only view. On a phone it always cancels through handleCancel.
               if (m_isTabletDevice)
                {
                    switch (m_state)
                    {
                        case STATE_EDIT_EXISTING_STOREFRONT:
                        case STATE_EDIT_EXISTING:
                        case STATE_EDIT_EXISTING_ACCESS_GATEWAY:
                        case STATE_MANUAL_CREATE_SHOW_ALL:
                        	displayAccountRemoveConfirmationDlg(profileRowId);
                            break;

                        default:
                        	if (isAddNewAccount)
                        	{
                        		m_callback.onAccountAddOrEditCancelled();
                        	}
                        	else if (m_state == STATE_READ_ONLY)
                        	{
                        		displayAccountRemoveConfirmationDlg(profileRowId);
                        	}
                        	else
                        	{
                                m_state = STATE_READ_ONLY;
                                showReadOnlyViewOfStore(profileRowId);
                        	}
                        	break;
                     }
                }
                else
                {
                    handleCancel();
                }
            }
        });
        }

        // Only tablets use the right button. It acts as Update in the edit states and as Log On in
        // read-only mode.
        if (m_isTabletDevice && m_rightButton != null)
        {
            m_rightButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    switch (m_state)
                    {
                        case STATE_MANUAL_CREATE_SHOW_ALL:
                        case STATE_EDIT_EXISTING:
                        case STATE_EDIT_EXISTING_ACCESS_GATEWAY:
                       		createProfileFromAllFields();
                       		break;
                       		
                        case STATE_EDIT_EXISTING_STOREFRONT:
                       		onUpdateDSProfile();
                       		break;
                       		
                        case STATE_READ_ONLY:
                       		// Asks the tablet host to log on with the profile shown.
                       		m_callback.onLogOn(profileRowId);
                            break;
                         default:
                             break;
                    }
                }
            });
        }        
        
        // Changing the server type moves the form between the create, edit and web-based states.
        // Selections made in the tablet read-only view are ignored, so filling that view cannot
        // change m_state.
        m_serverTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			// Starts false. In edit mode the first selection event is swallowed and sets this to
			// true, so the selection made from the stored record does not switch the form to
			// another state.
			private boolean m_bSpinnerFirstTime;
			public void onItemSelected(AdapterView<?> parent, View view, int spinnerIndex, long id)
            {
            	if (m_state != STATE_READ_ONLY) // Change in selection should have no effect for tablet read mode
            	{                
                    if (!isAddNewAccount && m_bSpinnerFirstTime == false)
                    {
                        // do not handle the first selection event, when the ProfileListHandler
                        // initially sets the selection value based on the record in db
                        // Again, this is needed only for edit mode and not for other case, like
                        // manual config etc.
                        m_bSpinnerFirstTime = true;
                    }
                    else
                    {
						// Show or hide the password row based on the user selection
                        switch (spinnerIndex)
                        {
                        	// XenApp and StoreFront positions. In edit mode these pick the
                        	// matching edit state. In add mode they pick the manual create state,
                        	// except that an auto-detected PNAgent or StoreFront state is kept so
                        	// that the middle button still runs its auto-detect action.
                        	case SERVERSPINNER_INDEX_XENAPP:
                             case SERVERSPINNER_INDEX_STOREFRONT:
        						if (!isAddNewAccount) // edit mode
        						{
                                    if (spinnerIndex == SERVERSPINNER_INDEX_XENAPP)
                                    {
                                        m_state = STATE_EDIT_EXISTING;
                                    }
                                    else
                                    {
                                        m_state = STATE_EDIT_EXISTING_STOREFRONT;
                                    }
        						}
                                else
                                {
                                    if (m_state != STATE_AUTO_DETECT_STOREFRONT 
                                        && m_state != STATE_AUTO_DETECT_PNAGENT) // auto detected address
                                    {
                                        if (spinnerIndex == SERVERSPINNER_INDEX_XENAPP)
                                        {
                                            m_state = STATE_MANUAL_CREATE_PNAGENT;
                                        }
                                        else 
                                        {
                                            m_state = STATE_CREATE_STOREFRONT;
                                        }
                                    }
                                }

                                // XenApp only needs the smart card row and the credential rows
                                // updated. StoreFront gets a full relayout for the new state.
                                if (spinnerIndex == SERVERSPINNER_INDEX_XENAPP)
								{
                                    handleSmartCardAuthCheckBoxVisibility();
                                    m_chkboxUseSmartCardAuth.setEnabled(true);
                                    handleSmartCardAuthControlsVisibility();
								}
                                else
                                {
                                    adjustControlVisibilityToMatchCurrentState();
                                }
                                
								// The profile type of the stored row decides two extra steps
								// below. Type 4 rows have gateway rows, so choosing StoreFront
								// shows their gateway list. Types 1 and 5, which
								// createWebBasedProfile writes without a password, get an empty
								// password field.
								int profileType = m_db.getProfileType(profileRowId);
								
								if (spinnerIndex == SERVERSPINNER_INDEX_STOREFRONT && profileType == 4)
								{
									populateGatewayLocationsSpinner(profileRowId);
								}
								
								if (profileType == 1 || profileType == 5)
								{
									m_passwordEdit.setText(null);
								}
                                break;
                        	// From any credential edit state this moves to the Web Interface edit
                        	// state. Otherwise it moves to the manual Web Interface state, unless
                        	// the address was auto-detected as Web Interface.
                        	case SERVERSPINNER_INDEX_WI:
    							if ((m_state == STATE_EDIT_EXISTING) || (m_state == STATE_EDIT_EXISTING_ACCESS_GATEWAY)
                                    || (m_state == STATE_EDIT_EXISTING_STOREFRONT)) // edit mode
    							{
    								m_state = STATE_EDIT_EXISTING_WEB_INTERFACE;
    							}						
    							else if (m_state != STATE_AUTO_DETECT_WEB_INTERFACE) // auto detected address
    							{
    								m_state = STATE_MANUAL_CREATE_WEB_INTERFACE;
    							}
    							adjustControlVisibilityToMatchCurrentState();
    							break;
                                
                            // moveToAGAutoDetectState selects this position itself, so in that
                            // state the listener only reveals the gateway rows and leaves the
                            // state and layout alone.
                            case SERVERSPINNER_INDEX_ACCESSGATEWAY: 
                                if (m_state == STATE_AUTO_DETECT_ACCESS_GATEWAY)
                                {
                                    setAGSettingsVisibility(View.VISIBLE);
                                }
                                else
                                {
    								if (isAddNewAccount) // create mode
    								{
    									m_state = STATE_MANUAL_CREATE_ACCESS_GATEWAY;
    								}
    								else // edit mode
    								{
                                        m_state = STATE_EDIT_EXISTING_ACCESS_GATEWAY;
    								    profileType = m_db.getProfileType(profileRowId);
                                        if (profileType == 1 || profileType == 5)
                                        {
                                            m_passwordEdit.setText(null);
                                        }                                        
                                    }
                                    adjustControlVisibilityToMatchCurrentState();
                                }
                                break;
                            // Same rules as the Web Interface position, applied to the Web UI
                            // states.
                            case SERVERSPINNER_INDEX_WEBUI:     
        						if ((m_state == STATE_EDIT_EXISTING) || (m_state == STATE_EDIT_EXISTING_ACCESS_GATEWAY)
                                    || (m_state == STATE_EDIT_EXISTING_STOREFRONT)) // edit mode
    							{
    								m_state = STATE_EDIT_EXISTING_X1_WEBUI;
    							}                                
        						else if (m_state != STATE_AUTO_DETECT_X1_WEBUI) // auto detected address
    							{
                                    m_state = STATE_MANUAL_CREATE_X1_WEBUI;
    							}                                
                                adjustControlVisibilityToMatchCurrentState();
                                break;
						}
					}
            	}
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // A new gateway auth choice may require or rule out the RSA soft-token checkbox.
        m_lowerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long row)
            {
                     handleRSATokenCheckBoxVisibility();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }
    
    /**
     * Lets a tablet host trigger Edit from outside. It acts only in read-only mode, where the
     * middle button is the Edit action.
     */
    public void editExistingAccount()
    {
        if(m_state == STATE_READ_ONLY)
        {            
            m_middleButton.performClick();
        }
    }

    /**
     * Main entry point. A manual add shows every field. A plain add starts with address detection.
     * An edit loads profileRowId, preselects its server type and then shows the read-only view on
     * a tablet or the edit layout on a phone. m_dbRowId is set before setup so that the
     * edit-layout checks can look up the profile's service record.
     */
    public void handle(View editAccountView, boolean isAddNewAccount, boolean isManualAccAdd, final int profileRowId)
    {
    	m_dbRowId = profileRowId;
    	setUpCreateEditProfileHandler(editAccountView, isAddNewAccount, isManualAccAdd, profileRowId);
    	
    	if (isManualAccAdd)
    	{
    		m_state = STATE_MANUAL_CREATE_SHOW_ALL;
            adjustControlVisibilityToMatchCurrentState();
    	}
    	else if (isAddNewAccount)
    	{
            m_state = STATE_SERVER_DETECTION;
            adjustControlVisibilityToMatchCurrentState();
    	}
    	else
    	{
    		// Adjust the visibility of fields based on whether the profile being edited is WI account, XenApp account,
    		// DeliveryServices account and then set the selection of Spinner Selection

            int profileType;
            // With no row to read, the type defaults to 0, which selects the XenApp position.
            if(profileRowId == -1)
        	{
                profileType = 0;
        	}
            else
            {
                profileType = m_db.getProfileType(profileRowId);
            }
    		
    		// Maps the stored profile type to a spinner position: 1 gives Web Interface, 3 gives
    		// Access Gateway, 2 and 4 give StoreFront, 5 gives Web UI, and any other value gives
    		// XenApp.
    		switch (profileType)
			{
			case 1:
				m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_WI);
				break;
			case 3:
				m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_ACCESSGATEWAY);
				break;
        	case 2:
        	case 4:
				m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_STOREFRONT);
				break;
        	case 5:
        		m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_WEBUI);
				break;
			default:
				m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_XENAPP);
				break;
			}
    		
    		// Tablets first show the read-only summary and switch to editing through the middle
    		// button. Phones go straight to the editable form.
    		if(m_isTabletDevice)
			{
                m_state = STATE_READ_ONLY;
                showReadOnlyViewOfStore(profileRowId);
			}
    		else
    		{
        		boolean isWiAccAccount = m_db.isWiAccount(profileRowId);
             	if (isWiAccAccount || m_db.isWebUiAccount(profileRowId))
        		{
            		handleEditExistingWIAccState(profileRowId, isWiAccAccount);            		
        		}
            	else
            	{
            		handleEditExistingState(profileRowId);
            	}
    		}
    	}
    }

	/**
	 * Shows only the upper spinner, filled with the gateway names of a type 4 profile and set to
	 * its default gateway position. onUpdateDSProfile later turns the chosen position back into a
	 * gateway row id.
	 */
	private void populateGatewayLocationsSpinner(final int profileRowId)
	{
		setAGSettingsVisibility(View.VISIBLE);
		m_upperSpinnerLabel.setVisibility(View.VISIBLE);
		m_upperSpinner.setVisibility(View.VISIBLE);
		m_lowerSpinner.setVisibility(View.GONE);
		m_lowerSpinnerLabel.setVisibility(View.GONE);

		handleRSATokenCheckBoxVisibilityInCaseOfAGDS();
		
		mapUpperSpinnerToGatewayInfo(m_db.getGatewayNamesForProfile(profileRowId));
		m_upperSpinner.setSelection(m_db.getDefaultGatewayPosition(profileRowId));
	}
    
    /**
     * Reads the address field, trimmed. Empty or malformed text shows a validation error. Email
     * addresses go to account service discovery. Everything else goes to server type detection.
     */
    protected void startServerDetection()
    {
        String workEmailOrServerAddress = m_hostAddress.getText().toString().trim();
        int addressType = getAddressType(workEmailOrServerAddress);
    	
        if (addressType == INVALID_ADDRESS)
        {
            displayGenericErrorAndMoveFocusToField(0, R.string.validationNoEmailOrHostProvided, m_hostAddress);
        }
        else if (addressType == EMAIL_ADDRESS)
        {
        	startAccountServiceDetection(workEmailOrServerAddress);
        }
        else 
        {
            startServerDetection(workEmailOrServerAddress);
        }
    }
        
    private int getAddressType(String address)
    {
        int addressType = INVALID_ADDRESS;

        if (!address.equals(""))
        {
        	if (new PatternMatcher().isEmailAddress(address)) 
        	{
        		addressType = EMAIL_ADDRESS;
        	} 
        	else
        	{
	        	if (!address.startsWith("http://") && !address.startsWith("https://"))
	        	{
	        		address = "https://" + address;
	        	}
	        	
	        	if (URLUtil.isValidUrl(address))
	        	{
	        		addressType = SERVER_ADDRESS;
	        	}
        	}
        }

        return addressType;
    }
    /**
     * Web Interface and Web UI profiles need only a name and an address, so only those two fields
     * are loaded.
     */
    private void handleEditExistingWIAccState(int profileRowId, boolean isWiAccAccount)
    {
        m_state = isWiAccAccount ? STATE_EDIT_EXISTING_WEB_INTERFACE : STATE_EDIT_EXISTING_X1_WEBUI;
        adjustControlVisibilityToMatchCurrentState();
        populateFieldsWithDataForWIAccount(profileRowId);
    }    
    
    /**
     * Types 2 and 4 get the StoreFront edit layout and the device name row, and type 4 also gets
     * its gateway list. Every other type gets the generic credential edit layout, which holds
     * gateway settings as well.
     */
    private void handleEditExistingState(final int profileRowId)
    {
        int profileType = m_db.getProfileType(profileRowId);
        
    	if (profileType == 2 || profileType == 4)
    	{
    		m_state = STATE_EDIT_EXISTING_STOREFRONT;
    		
    		adjustControlVisibilityToMatchCurrentState();
    		
    		populateFieldsWithData(profileRowId);

    		if (profileType == 4)
    		{
        		populateGatewayLocationsSpinner(profileRowId);
    		}

    		populateDeviceName(profileRowId);
    	}
    	else
    	{
    		m_state = STATE_EDIT_EXISTING;

    		adjustControlVisibilityToMatchCurrentState();
    		
    		// Need to map this so that populateFieldsWithData() succeeds
    		mapUpperSpinnerToAccessGatewayTypeOptions();
    		
    		populateFieldsWithData(profileRowId);
    	}
    }
    
    /**
     * Shows the first validation error and stops, or inserts the profile. Credentials are required
     * unless the smart card checkbox is shown and checked.
     */
    protected void createNonAccessGatewayProfile(int storeType)
    {
        if (isValidInput(false))
        {
        	createNonAccessGatewayProfile_internal(storeType);
        }
    }
    
    /**
     * Starts a real account record download with the handler kept from the detection callback.
     * With a smart card, every credential is sent empty and no field is validated. Otherwise the
     * fields are validated first, and a failed validation only shows its error dialog.
     */
    private void startAccountRecordDownload()
    {
        String userEnteredCode = m_passcodeEdit.getText().toString();

        if (!m_bUseSmartcard && isValidAccountRecordDownloadInput())
        {
            String passCode;
            // Handle RSA PIN to passcode conversion
            if (m_chkboxUseRSASoftToken.isShown() && m_chkboxUseRSASoftToken.isEnabled()
                    && m_chkboxUseRSASoftToken.isChecked())
            {
                // This should never happen. RSA passcode generator should be available if
                // checked is enabled for user choice
                if (m_rsaTokenManager == null || m_rsaTokenManager.isTokenInstalled() != true)
                    throw new IllegalStateException("Soft token is not installed, but asking to convert a PIN to passcode.");

                // store data required for offline token code generation if required and passcode.
                m_accountServiceHandler.storeRSASoftTokenGenerator(userEnteredCode, m_rsaPasscodeGenerator);
                // The passcode field holds an RSA PIN when the soft-token checkbox is visible,
                // enabled and checked. The PIN and generator are handed to the handler before the
                // PIN is turned into the passcode that is sent.
                passCode = new String(handlePinToPasscodeConversion(userEnteredCode));
            }
            else
            {
                // assume the user provided the next token code as passcode. Just forward to authentication
                passCode = userEnteredCode;
            }
            
            m_accountServiceHandler.startAccountRecordDownload(m_storeDescription.getText().toString(),
            		m_userName.getText().toString().trim(), m_passwordEdit.getText().toString(), m_domainName
                            .getText().toString(), passCode, false);
        }
        else if (m_bUseSmartcard)
        {
            m_accountServiceHandler.startAccountRecordDownload("", "", "", "", "",
                    m_bUseSmartcard);
        }
    }

	/**
	 * Passes localized error strings so that RSAUtil can report a failed PIN conversion to the
	 * user itself.
	 */
	private char[] handlePinToPasscodeConversion(String rsaPasscode)
	{
		Resources resource = m_activity.getResources();
		String errTitle = resource.getString(R.string.strRSAErrorTitle);
		String errMessage = resource.getString(R.string.strRSAErrorMessage);
		return RSAUtil.handlePinToPasscodeConversion(m_rsaPasscodeGenerator, rsaPasscode.toCharArray(), errTitle, errMessage, m_activity);
	}
    
    /**
     * Checks description, username and domain in that order and reports only the first empty one.
     * The password-required state also needs a password. The RSA state needs a passcode and then a
     * password. The password-optional state accepts an empty password.
     */
    private boolean isValidAccountRecordDownloadInput()
    {
        boolean bValidAccountRecordDownloadInput = false;
        if (!m_storeDescription.getText().toString().trim().equals("")) 
        {
            if (!m_userName.getText().toString().trim().equals("")) 
            {
                if (!m_domainName.getText().toString().trim().equals("")) 
                {
                    if (m_state == STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_REQUIRED) 
                    {
                        if (!m_passwordEdit.getText().toString().trim().equals(""))
                        {
                            bValidAccountRecordDownloadInput = true;
                        } 
                        else 
                        {
                            displayGenericErrorAndMoveFocusToField(0, R.string.noPasswordMessage, m_passwordEdit);
                        }
                    }
                    else if (m_state == STATE_COLLECT_DOMAIN_RSA_CREDENTIALS) 
                    {
                        if (!m_passcodeEdit.getText().toString().trim().equals(""))
                        {
                            if (!m_passwordEdit.getText().toString().trim().equals(""))
                            {
                                bValidAccountRecordDownloadInput = true;
                            } 
                            else 
                            {
                                displayGenericErrorAndMoveFocusToField(0, R.string.noPasswordMessage, m_passwordEdit);
                            }
                        }
                        else
                        {
                            displayGenericErrorAndMoveFocusToField(0, R.string.noPasscodeMessage, m_passcodeEdit);
                        }
                    }
                    else
                    {
                        bValidAccountRecordDownloadInput = true;
                    }
                }
                else
                {
                    displayGenericErrorAndMoveFocusToField(0, R.string.noDomainMessage, m_domainName);
                }
            }
            else
            {
                displayGenericErrorAndMoveFocusToField(0, R.string.noUsernameMessage, m_userName);
            }
        }
        else
        {
            displayGenericErrorAndMoveFocusToField(0, R.string.noprofileNameMessage, m_storeDescription);
        }   
        
        return bValidAccountRecordDownloadInput;
    }

    /**
     * Inserts the profile and, for a StoreFront profile whose record came with device management
     * endpoints, also stores those endpoints under the new row id. A failed insert adds nothing.
     */
    protected void createNonAccessGatewayProfileWithDeviceManagement_internal(int storeType, DeviceManagementEndpoints deviceManagementEndpoints)
    {
    	int profileRowId = createNonAccessGatewayProfile_internal(storeType);

    	if (profileRowId != -1)
    	{
        	if (storeType == SERVERSPINNER_INDEX_STOREFRONT) 
        	{
                if (!deviceManagementEndpoints.isEmpty())
                {
                	m_db.insertProfileForDeviceManagement(profileRowId, deviceManagementEndpoints);
                }
        	}
    	}
    }
    
    /**
     * storeType is both the profile type written to the row and a spinner position (0 for XenApp,
     * 2 for StoreFront). The row id, or -1 on failure, is returned and also kept in m_dbRowId. A
     * successful insert ends the session through the callback or finish.
     */
    protected int createNonAccessGatewayProfile_internal(int storeType)
    {
        int status = -1;
        
        String address = m_hostAddress.getText().toString().trim();
        String profileName = m_storeDescription.getText().toString().trim();
        String username = m_userName.getText().toString().trim();
        String domain = m_domainName.getText().toString().trim();
        
        String password = m_passwordEdit.getText().toString();
        
        String serviceRecordId = null;
        // Only StoreFront profiles carry a service record id, taken from the first store of the
        // detected record.
        if (storeType == SERVERSPINNER_INDEX_STOREFRONT) 
        {
        	if (m_storeInfo != null && m_storeInfo.serviceRecord != null && m_storeInfo.serviceRecord.m_stores.get(0) != null)
        	{
        		serviceRecordId = m_storeInfo.serviceRecord.m_stores.get(0).srid;
           	}
        }

        // No password is written to the row: the cipher argument is null and its IV type is 0. The
        // clear password travels only in the result intent.
        m_dbRowId = (int)m_db.createProfileEntry(profileName, storeType,
        										 username, 
        										 null,
        										 0,
        										 domain, 
        										 address, 
        										 -1, 
        										 (m_chkboxUseRSASoftToken.isShown() && m_chkboxUseRSASoftToken.isChecked()),
        										 serviceRecordId,
        										 (m_chkboxUseSmartCardAuth.isShown() && m_chkboxUseSmartCardAuth.isChecked()),
        										 m_autoDetecting);
        
        if (m_dbRowId != -1)
        {               
            Intent resultIntent = getResultIntentWithAuthData(password);            

            status = Activity.RESULT_OK;
            if (m_isTabletDevice && !m_bLaunchedFromWelcomeScreen)
            {
                m_callback.onAccountAddOrEditCompleted(0, status, resultIntent, m_dbRowId);
            }
            else
            {
                m_activity.setResult(status, resultIntent);
                m_activity.finish();
            }    
        }
        else
        {
        	// A failed insert whose description already names exactly one profile is reported as a
        	// duplicate. Any other failure gets the generic save error.
        	if (bAccountDescriptionExistsInDb(profileName))
        	{
                displayDuplicateAccountError();
        	}
        	else
        	{
                displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
        	}
        }
        
        return m_dbRowId;
    }

    /**
     * Validates the fields, then stores a StoreFront profile together with the gateways of the
     * store detected earlier.
     */
    private void createAgWithStorefrontProfile(StoreInformation storeInfo)
    {
        if (isValidInput(false))
        {
        	createAgWithStorefrontProfile_internal(storeInfo);
        }
    }

    /**
     * Device management endpoints are stored only after the profile row exists, keyed by that row
     * id.
     */
    protected void createAgWithStorefrontProfileWithDeviceManagement_internal(StoreInformation storeInfo, DeviceManagementEndpoints deviceManagementEndpoints)
    {
    	int profileRowId = createAgWithStorefrontProfile_internal(storeInfo);
    	
    	if (profileRowId != -1)
    	{
            if (!deviceManagementEndpoints.isEmpty())
            {
            	m_db.insertProfileForDeviceManagement(profileRowId, deviceManagementEndpoints);
            }
    	}
    }

    /**
     * Stores a type 4 profile, which is a StoreFront profile with gateway and beacon rows. The
     * first store of the record supplies the service record id, the gateways and the beacons.
     */
    protected int createAgWithStorefrontProfile_internal(StoreInformation storeInfo)
    {
        StoreInfo store = storeInfo.serviceRecord.m_stores.get(0);

        int status = -1;
        
        String address = m_hostAddress.getText().toString().trim();
        String profileName = m_storeDescription.getText().toString().trim();
        String username = m_userName.getText().toString().trim();
        String domain = m_domainName.getText().toString().trim();
        
        String password = m_passwordEdit.getText().toString();
        
        // Smartcard is used when the AG authenticated with a smartcard or the user checked the smartcard box.
        boolean bUseSmartcard = (m_dsInfo != null && m_bAGUsingSmartcard) || (m_chkboxUseSmartCardAuth.isShown() && m_chkboxUseSmartCardAuth.isChecked());       

        // Type 4 is the kind of row that the edit and read-only views later read gateway names and
        // a default gateway for.
        m_dbRowId = (int)m_db.createProfileEntry(	profileName, 
				4, 
				username, 
				null, 
				0, 
				domain, 
				address, 
				-1, 
				(m_chkboxUseRSASoftToken.isShown() && m_chkboxUseRSASoftToken.isChecked()),
				storeInfo.serviceRecord.m_stores.get(0).srid,
				bUseSmartcard,
				m_autoDetecting);
        
        if (m_dbRowId != -1)
        {
            int defaultGatewayId = -1;
            
            // When the record marks no gateway as the default but has gateways, the first one
            // becomes the default, so the profile always gets a default gateway id when any
            // gateway exists.
            GatewayInfo defaultGatewayInfo = store.getDefaultGateway();
            if (defaultGatewayInfo == null && !store.gateways.isEmpty())
            {
            	// Set one of the gateways as default
            	store.gateways.get(0).bDefault = true;
            }
            
            // Each gateway row is stored with the source of the store information. The row id of
            // the flagged gateway becomes the profile default. If several are flagged, the last
            // one wins. With no gateways the default stays -1.
            for (GatewayInfo gateway: store.gateways)
            {
                int gatewayId = (int)m_db.insertGatewayEntry(m_dbRowId, gateway.name, gateway.auth,
                		                                     gateway.edition, gateway.rewriteMode.ordinal(),
                		                                     gateway.location.toExternalForm(), storeInfo.source);

                if (gateway.bDefault)
                {
                    defaultGatewayId = gatewayId;
                }
            }
            
            // Beacon rows are stored under the same profile, with the same source as the gateways.
            for (Beacon beacon: store.beacons)
            {
                m_db.insertBeaconEntry(m_dbRowId, beacon.beaconType.ordinal(), beacon.url.toExternalForm(), storeInfo.source);
            }
            
            // Runs even when the default is -1, so the profile's default gateway column always
            // reflects what was just inserted.
            m_db.setProfileDefaultGatewayId(m_dbRowId, defaultGatewayId);
            
            Intent resultIntent = getResultIntentWithAuthData(password);            

            status = Activity.RESULT_OK;
            if (m_isTabletDevice && !m_bLaunchedFromWelcomeScreen)
            {
                m_callback.onAccountAddOrEditCompleted(0, status, resultIntent, m_dbRowId);
            }
            else
            {
                m_activity.setResult(status, resultIntent);
                m_activity.finish();
            }        
        }
        else
        {
        	if (bAccountDescriptionExistsInDb(profileName))
        	{
                displayDuplicateAccountError();
        	}
        	else
        	{
                displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
        	}
        }
        
        return m_dbRowId;
    }

    /**
     * Always carries the row id. The password is added only when it is non-empty. On a tablet,
     * data from the last download is added for an immediate log on.
     */
    private Intent getResultIntentWithAuthData(String password)
    {
        Intent resultIntent = new Intent();
        
        resultIntent.putExtra("DatabaseRowIdKey", m_dbRowId);
        
        if (!password.isEmpty())
        	resultIntent.putExtra("IntentPasswordKey", password.toCharArray());
        
        // These extras are added only when an account record download ran on a tablet. A phone, or
        // a profile created without a download, gets only the row id and the password.
        if (m_isTabletDevice && m_dsInfo != null)
        {
            resultIntent.putExtra("FTUInvocationKey", 1);
            resultIntent.putExtra("primaryTokenKey", m_dsInfo.primaryToken);
            
            if (m_dsInfo.agAuthInfo != null)
            {
                resultIntent.putExtra("bUsingAGKey", m_dsInfo.agAuthInfo.bUsingAG);
                resultIntent.putExtra("bUsingSFSCsKey", m_dsInfo.bUsingSF_SC);
                // The gateway extras need m_agInfo as well; when it is absent, only the bUsing
                // flags are sent.
                if (m_dsInfo.agAuthInfo.bUsingAG)
                {
                	if (m_agInfo != null)
                	{
                        resultIntent.putExtra("agAuthModeKey", m_agInfo.m_agAuthMode);
                        resultIntent.putExtra("agAuthResultKey", m_agInfo.m_authResult);
                        
                        // The HTTP client that completed the smart card gateway login is stored in
                        // the shared map under the gateway address, so it can be looked up later
                        // by that address.
                        if (m_bAGUsingSmartcard)
                        {
                            HashMap<String, HttpClientHelper.IExtendedHttpClient> httpClientmap =
                                    AgHttpclientMap.getInstance().getHttpClientmap();
                            
                            httpClientmap.put(m_agInfo.m_gateway.getAdress(), m_dsInfo.agAuthInfo.m_httpClient);
                        }
                    }
                }
                else if (m_dsInfo.bUsingSF_SC)
                {
                    HashMap<String, HttpClientHelper.IExtendedHttpClient> httpClientmap = AgHttpclientMap.getInstance().getHttpClientmap();
                    resultIntent.putExtra("sfAuthResultKey", m_dsInfo.sf_mapAddess);
                    
                    httpClientmap.put(m_dsInfo.sf_mapAddess, m_dsInfo.m_httpClient);
                }    	
            }
        }
        return resultIntent;
    }

    /**
     * Validates the fields, then stores a type 3 profile with one unnamed gateway row at the same
     * address. The parameter is true when the middle button is pressed in the auto-detected
     * gateway state, and false when the account service discovery fallback creates the profile
     * after setting m_agInfo and m_dsInfo.
     */
    protected void createAccessGatewayProfile(boolean bAGPNAAutoDetected)
    {
        if (isValidInput(false))
        {
            String address = m_hostAddress.getText().toString().trim();
            String profileName = m_storeDescription.getText().toString().trim();
            String username = m_userName.getText().toString().trim();
            String domain = m_domainName.getText().toString().trim();
            
            String password = m_passwordEdit.getText().toString();
            int autoDetectGateWayAuthType = getAutoDetectGatewayAuthType();
            // The soft token is used whenever one is installed, unless the auth type is 1, which
            // setAutoDetectGatewayAuthType maps to the domain-only position.
            boolean bUseRSASoftToken = autoDetectGateWayAuthType != 1
                    && m_rsaTokenManager != null && m_rsaTokenManager.isTokenInstalled();
            
            m_dbRowId = (int)m_db.createProfileEntry(profileName, 
            										 3, 
            										 username, 
            										 null,
            										 0,
            										 domain, 
            										 address, 
            										 -1, 
            										 bUseRSASoftToken,
            										 null,
													 (m_chkboxUseSmartCardAuth.isShown() && m_chkboxUseSmartCardAuth.isChecked()),
                                                     m_autoDetecting);
            
            if (m_dbRowId != -1)
            {
                // The gateway edition comes from m_accessGatewayAutoDetectType. The row id becomes
                // the profile's default gateway.
                int defaultGatewayId = (int) m_db
                        .insertGatewayEntry(m_dbRowId, "", 
                        					autoDetectGateWayAuthType, 
                        					m_accessGatewayAutoDetectType, 
                        					-1,
                        					address, StoreFrontUtilities.StoreInformationSource.SourceServiceRecord);
                m_db.setProfileDefaultGatewayId(m_dbRowId, defaultGatewayId);
                Intent resultIntent = null;
                // The fallback path adds the download extras through getResultIntentWithAuthData.
                // The auto-detected path builds a plain intent that always includes the password
                // array, even when the password is empty.
                if (!bAGPNAAutoDetected)
                {                
                    resultIntent = getResultIntentWithAuthData(password);
                }
                else
                {                
                        resultIntent = new Intent();
                        
                        resultIntent.putExtra("DatabaseRowIdKey", m_dbRowId);
                        resultIntent.putExtra("IntentPasswordKey", password.toCharArray());
                }

                int status = Activity.RESULT_OK;
                if (m_isTabletDevice && !m_bLaunchedFromWelcomeScreen)
                {
                    m_callback.onAccountAddOrEditCompleted(0, status, resultIntent, m_dbRowId);
                }
                else
                {
                    m_activity.setResult(status, resultIntent);
                    m_activity.finish();
                }
            }
            else
            {
            	if (bAccountDescriptionExistsInDb(profileName))
            	{
                    displayDuplicateAccountError();
            	}
            	else
            	{
                    displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
            	}
            }
        }
    }
    
    /**
     * Returns 1 unless the server type spinner is on the Access Gateway position, in which case
     * the lower spinner's text is mapped to an auth value.
     */
    private int getAutoDetectGatewayAuthType()
    {
        int authType = 1;
        if (SERVERSPINNER_INDEX_ACCESSGATEWAY == m_serverTypeSpinner.getSelectedItemPosition())
        {
            authType = AccessGatewaySupport.mapStringToGatewayAuth((String) this.m_lowerSpinner.getSelectedItem(), m_activity);
        }
        return authType;
    }
    
    /**
     * Inverse of the lower spinner mapping: 1 selects domain-only, 3 selects domain plus token, 2
     * selects token only. Any other value throws IllegalArgumentException; the callers shown pass
     * 1 or 3.
     */
    private void setAutoDetectGatewayAuthType(int authType)
    {
        if (authType == 1)
        {
            m_lowerSpinner.setSelection(AGAUTHTYPE_DOMAIN_ONLY_INDEX);
        }
        else if (authType == 3)
        {
            m_lowerSpinner.setSelection(AGAUTHTYPE_DOMAIN_SECURITYTOKEN_INDEX);
        }
        else if (authType == 2)
        {
            m_lowerSpinner.setSelection(AGAUTHTYPE_SECURITYTOKEN_ONLY_INDEX);
        }
        else
        {
            throw new IllegalArgumentException("Invalid auth " + authType + " provided for access gateway authn");
        }
    }

    /**
     * Probes the address with a validator task that runs behind a progress dialog. The HTTP client
     * follows redirects and is wrapped in a filter that records SSL failures. The recorded status
     * both cancels the task and chooses which error, if any, is shown. Without a network
     * connection, only a dialog is shown.
     */
    protected void startServerDetection(String serverName)
    {
        if (!Platform.isConnectedOrConnecting(m_activity))
        {
            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.networkNotAvailableMessage);
        }
        else
        {
        	// Automatically follow redirects during autodetection.
            HttpClient localHttpClient =
            		new AutoRedirectingHttpClient(new AuthManHttpClient(DefaultAuthMan.DEFAULT_AUTHMAN));

            // Not used directly, but inspected to turn down spurious error messages.
            final HttpClientIOExceptionFilter httpClientIOExceptionFilter = new HttpClientIOExceptionFilter(localHttpClient);
            // The task receives the filter itself, so every request it makes passes through the
            // filter and updates the status.
            HttpClient httpClient = httpClientIOExceptionFilter;
            
            // Runs after the task finishes. SSL status is checked first, and only an OK status
            // leads to the server type handling.
            ValidatorAsyncTask validatorTaskDelegate = new ValidatorAsyncTask(httpClient)
            {
        		public void onPostExecute(IAsyncTask<String, Void, ValidationResult> task, ValidationResult result)
        		{
        			switch (httpClientIOExceptionFilter.get())
        			{
        			// Cancelled due to SSL problems. An error has been shown.
        			case SSL_CANCELLED:
        				return;

        			case SSLHOSTNAME_MISMATCH:
        				ReceiverAlertHandler.showDialogWithOkButton(m_activity,
        						R.string.sslTlsErrorTitle, 
        						com.pelvaro.Receiver_Classic.R.string.certCommonNameCheckErrorMessage);
        				break;

        			case SSLHANDSHAKE_FAILURE:
                        // A TLS handshake failure with a BAI card reader available is treated as a
                        // request for a client certificate: the gateway account service is tried
                        // with auth type 1 and a smart card download is started. Without a reader,
                        // the handshake error is shown.
                        if (SmartcardUtility.isBAIServiceInstalled(m_activity) &&
                                SmartcardUtility.getBAICardReaderaddress() != null)
                        {
                            m_bUseSmartcard = true;
                            try
                            {
                                // new URL needs the text to carry a scheme. A bare host name
                                // throws MalformedURLException here, which is only printed.
                                URL url = new URL(m_hostAddress.getText().toString().trim());
                                createAccountFromAGAccountService(url.toExternalForm(), 1);
                                startAccountRecordDownload();
                            }
                            catch (MalformedURLException e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
        				ReceiverAlertHandler.showDialogWithOkButton(m_activity,
        						0,
        						com.pelvaro.Receiver_Classic.R.string.strErrorTLSHandshakeFailureErrorMessage);
                        }
        				break;

        			default:
        				switch (result.serverType)
        				{
        				case 9: // Unknown server type
                        	// An unknown type with a URL offers manual setup with that URL.
                        	// Without a URL the detection failed for another reason, so the
                        	// generic address error is shown.
                        	if (result.url != null) // Server detection could have failed due to other reasons such as SSL
                        	{
                                displayUnknownServerTypeError(result.url.toExternalForm());
                        	}
                        	else
                        	{
                                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.validationNoEmailOrHostProvided);
                        	}
                            break;

        				default:
        					// Set for every server type other than unknown, including types the
        					// inner switch ignores, so any profile created afterwards is stored as
        					// auto-detected.
        					m_autoDetecting = true;
        					switch (result.serverType)
        					{
        					// Web Interface
        					case 0:
        					case 1:
                                moveToWebInterfaceState(result);
                                break;
        					// PNAgent
        					case 3:
        					case 8:
        					case 11:
                                moveToPNAgentAutoDetectState(result);
                                break;
        					// Access Gateway
        					case 4:
        					case 5:
        					case 6:
        					case 12:
                                // Remembered so that createAccessGatewayProfile stores the right
                                // gateway edition.
                                m_accessGatewayAutoDetectType = mapServerTypeToGatewayType(result.serverType);
                                moveToAGAutoDetectState(result);
                                break;
        					// StoreFront behind Access Gateway
        					case 14:
                                // Only the first store of the discovered StoreFront is used.
                                moveToStorefrontAutoDetectState(result.dsStoreInformation.stores.get(0));
                                break;
        					// StoreFront account service
        					case 15:
                                createAccountFromSFAccountService(result.url);
                                break;
        					// Access Gateway account service
        					case 16:
                                // Account service types 16 and 17 differ only in the auth value
                                // passed on, 1 or 3, which the discovery fallback later selects in
                                // the lower spinner.
                                createAccountFromAGAccountService(result.url.toExternalForm(), 1);
        						break;
        					case 17:
                                createAccountFromAGAccountService(result.url.toExternalForm(), 3);
        						break;
        					// Web UI
        					case 19:
        						moveToWebUIState(result);
        						break;
        					default:
        						break;
        					}
        					break;
        				}
        				break;
        			}
        		}
            };
            
            // Wrap the validator task with one that can cancel asynchronous task if an SSL error has occurred.
            IAsyncTask.IWrapper<IAsyncTask<String, Void, ValidationResult>> taskWrapper =
            		new IAsyncTask.IWrapper<IAsyncTask<String, Void, ValidationResult>>()
            		{
						// Wraps the validator task so that it reports itself cancelled as soon as
						// the filter records a non-OK SSL status, and adds a task logger.
						public IAsyncTask<String, Void, ValidationResult> wrap(final IAsyncTask<String, Void, ValidationResult> asyncTask)
						{
							IAsyncTask.PassThroughIAsyncTask<String, Void, ValidationResult> result =
									new IAsyncTask.PassThroughIAsyncTask<String, Void, ValidationResult>(asyncTask)
									{
										@Override
										public boolean isCancelled()
										{
											// Cancellation is reported once any SSL problem is
											// recorded, even if the task itself was never
											// cancelled, which makes the task framework stop
											// early.
											return httpClientIOExceptionFilter.get() != HttpClientIOExceptionFilter.Status.OK || asyncTask.isCancelled();
										}
									};

							return IAsyncTask.Impl.wrapWithLogging(result, IAsyncTask.Impl.getTaskLogger("Validator."));
						}
            		};
            
            // The progress dialog wrapper is applied first and the cancellation wrapper second;
            // the only parameter is the address as typed.
            DelegatingAsyncTask.create(DelegatingAsyncTask.wrapWithProgressDialog(validatorTaskDelegate, m_asyncTaskEventHandler),
                    taskWrapper).execute(new String[] { serverName });
        }
    }
    
    /**
     * Builds an account services handler that shares the success and detection callbacks of every
     * entry point, and delegates download failures to the caller's callback. The boolean argument
     * is false only on a tablet adding from the welcome screen.
     */
    private DSAccountServicesHandler getAccountServiceHandler(HttpClientHelper.IExtendedHttpClient httpClient, final IAccountRecordDownloadFailedCallback accountRecordDownloadFailedCallback)
    {
        
    	DSAccountServicesHandler accountServiceshandler = new DSAccountServicesHandler(m_asyncTaskEventHandler,
                m_activity, new Handler(), httpClient,
                !m_isTabletDevice || !m_isAddFromWelcomeScreen,
                new GatewayUserInputCallbackHandler(m_activity, new Handler(), m_resources),
                new DSAccountServicesHandlerCallback()
                {
                    // Stores the download's gateway and StoreFront information and its smart card
                    // flag for the result intent. It then removes unpublished records and records
                    // already configured for the same user and domain, and shows the remaining
                    // accounts for selection, or an explanatory dialog when nothing is left.
                    public void onDownloadAccountRecordSucceeded(DSDownloadAccountRecordResult result)
                    {                        
                        m_agInfo = result.m_agInfo;
                        m_dsInfo = result.m_dsInfo;                        
                        m_bAGUsingSmartcard = result.m_buseSmartcard;
                        
                        DisplayAccountsListHandler displayListhandler = new DisplayAccountsListHandler(
                                m_activity, new Handler(), new DisplayAccountsListCallback()
                                {
                                    public void onNoAccountAvailable()
                                    {
                                        ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
                                                R.string.strFailedToCreateAccountMessage);
                                    }
                                                                         
                                    // Only the first service of the first detail of the selected
                                    // account is used. Its store becomes a one-store record whose
                                    // address is derived from the discovery URL, and then becomes
                                    // a profile without any further validation.
                                    public void onAccountSelected(AccountInfo account, String username, String password,
                                            String domain, String description)
                                    {
                                        StoreInfo store = null;
                                        StoreInformation storeInfo = null;
                                        URL discoveryUrl = null;
                                        String storeAddress;

                                        // Parse the data in order to process it for logging in.
                                        store = account.details.get(0).services.get(0).serviceRecord;
                                        // An account without a service record cannot become a
                                        // profile, so an error is shown instead.
                                        if (store != null)
                                        {
                                            discoveryUrl = store.discoveryUrl;
                                            storeAddress = StoreFrontUtilities.getStoreAddressForDiscoveryAddress(discoveryUrl);

                                            ServiceRecordParser parser = new ServiceRecordParser();
                                            parser.m_stores = new ArrayList<StoreInfo>();
                                            parser.m_stores.add(store);
                                            try 
                                            {
                                                storeInfo = new StoreInformation(new URL(storeAddress),
                                                                discoveryUrl,
                                                                parser,
                                                                StoreFrontUtilities.StoreInformationSource.SourceDiscoveryDocument);
                                            } 
                                            catch (MalformedURLException e) 
                                            {
                                                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
                                                        R.string.strInvalidAddressError);
                                            }

                                            if (storeInfo != null)
                                            {
                                            	try
                                            	{
                                                    createStoreFrontAccountFromAccountRecord(storeInfo, username, password, domain, description, AccountRecordParser.getDeviceManagementEndpoints(account));
                                            	}
                                            	catch (MalformedURLException e)
                                            	{
                                                    e.printStackTrace();
                                                    ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
                                                            R.string.strFailedToCreateAccountMessage);
                                            	}
                                            }
                                            else
                                            {
                                                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
                                                        R.string.strFailedToCreateAccountMessage);
                                            }
                                        }
                                        else
                                        {
                                            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
                                                    R.string.strFailedToCreateAccountMessage);
                                        }
                                    }

									public void onAccountSelectionCancelled()
									{
										handleCancel();
									}
                                });

                        // Records are filtered in place: unpublished ones first, then already
                        // configured ones. That is why the size is checked a second time after
                        // filtering.
                        removeHiddenAccountRecords(result.m_accountRecords);
                        if (result.m_accountRecords.size() != 0)
                        {
                            // A separate database handle is used for the lookup and released in
                            // finally, so the shared m_db handle is not involved.
                            ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(m_activity);
                            try
                            {
                            	removeUsedAccountRecords(db, result.m_accountRecords, result.m_username, result.m_domain);
                            }
                            finally
                            {
                            	ProfileDatabase.releaseProfileDatabase(db);
                            }
                                
                            if (result.m_accountRecords.size() > 0)
                            {
                                displayListhandler.display(result.m_accountRecords, result.m_username, result.m_password,
                                        result.m_domain, result.m_description);
                            }
                            else
                            {
                                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
                                        R.string.strAllAccountsUsed);
                            }
                        }
                        else 
                        {
                            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
                                    R.string.strNoAccountAvailable);
                        }
                    }

                    public void onDownloadAccountRecordFailed(DSDownloadAccountRecordResult result)
                    {
                        accountRecordDownloadFailedCallback.onDownloadAccountRecordFailed(result);
                    }
                    
                    // A cancelled download leaves the form unchanged.
                    public void onDownloadAccountRecordCancelled()
                    {
                    }

                    // The service needs domain credentials before it will send records. The form
                    // switches to a credential layout, with the password required or optional, and
                    // keeps the handler, so the next middle button press starts the download.
                    public void onDomainOnlyAccountDetected(DSAccountServicesHandler accountServicesHandler, boolean bPasswordRequired)
                    {
                        if(bPasswordRequired)
                            m_state = STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_REQUIRED;
                        else
                            m_state = STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_OPTIONAL;
                        m_accountServiceHandler = accountServicesHandler;                        
                        adjustControlVisibilityToMatchCurrentState();
                    }

                    // Same as the domain-only case, plus a passcode. The flag makes the next
                    // layout pass give the domain field IME_ACTION_NEXT once.
                    public void onDomainRsaAccountDetected(DSAccountServicesHandler accountServicesHandler)
                    {
                        m_state = STATE_COLLECT_DOMAIN_RSA_CREDENTIALS;
                        m_domainRsaFlag = true;
                        m_accountServiceHandler = accountServicesHandler;                        
                        adjustControlVisibilityToMatchCurrentState();
                    }
                });
        
        return accountServiceshandler;
    }
    
    /**
     * Email-based discovery. It uses a client that trusts only platform certificates and puts the
     * email address into the description before detection starts. An IllegalArgumentException from
     * detection shows the address validation error; any other exception shows the account creation
     * error.
     */
    protected void startAccountServiceDetection(final String emailAddress)
    {
        if (!Platform.isConnectedOrConnecting(m_activity))
        {
            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.networkNotAvailableMessage);
        }
        else
        {
            HttpClientHelper.IExtendedHttpClient httpClient = null;
            
            httpClient = HttpClientHelper.createHttpClientWithPlatformCertChecksOnly(10000,
					60000, null /* default user agent */);
            
            DSAccountServicesHandler accountServicesHandler = getAccountServiceHandler(httpClient, new IAccountRecordDownloadFailedCallback()
            																		{
																						public void onDownloadAccountRecordFailed(
																								DSDownloadAccountRecordResult result)
																						{
																							// Only a StatusErrorOther failure offers manual
																							// setup, naming the text after the first @ of the
																							// email address. Other failure statuses show nothing
																							// here.
																							if(result.asyncTaskResult == AsyncTaskStatus.StatusErrorOther)
        							                                            				{
                                        	                                                    displayUnknownAccountServiceTypeError(emailAddress.substring(emailAddress.indexOf('@') + 1));
        							                                            				}
																						}
            																		});            

            try 
            {
            	 m_storeDescription.setText(emailAddress);
            	
            	 accountServicesHandler.startServerTypeDetection(emailAddress);            	
            } 
            catch (IllegalArgumentException e1) 
            {
                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.validationNoEmailOrHostProvided);
            } 
            catch (Exception e1) 
            {
            	e1.printStackTrace();
                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.strFailedToCreateAccountMessage);
            }
        }
    }

    /**
     * Downloads account records from a StoreFront account service. The client uses a trust manager
     * that lets the user accept certificates. bError stays true unless the client was created, the
     * address is non-null and the handler call returned without throwing; in every other case the
     * creation error dialog is shown.
     */
    protected void createAccountFromSFAccountService(final URL serverAddress)
    {
        if (!Platform.isConnectedOrConnecting(m_activity))
        {
            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.networkNotAvailableMessage);
        }
        else
        {
            boolean bError = true;
            
            HttpClientHelper.IExtendedHttpClient httpClient = null;
            try 
            {
                // Uses the user selected SSL certs dialog.
                httpClient = HttpClientHelper.createHttpClient(10000, 60000,
                        null, AcceptUserSelectedCertsTrustManager.getInstance(
                                new CertificateValidator(m_activity, new Handler(), m_activity.getResources())));
            } 
            catch (NoSuchAlgorithmException e1) 
            {
                e1.printStackTrace();
            } 
            catch (KeyStoreException e1) 
            {
                e1.printStackTrace();
            }
            
            if (httpClient != null && serverAddress != null)
            {
                DSAccountServicesHandler accountServicesHandler = getAccountServiceHandler(httpClient,
                		new IAccountRecordDownloadFailedCallback()
                		{
							public void onDownloadAccountRecordFailed(DSDownloadAccountRecordResult result)
							{
								if(result.asyncTaskResult == AsyncTaskStatus.StatusErrorOther)
								{
	                                displayErrorMessage(0, R.string.strFailedToCreateAccountMessage);
								}
							}
                		});
                
                try 
                {                
                    m_storeDescription.setText(serverAddress.toExternalForm());
                    
                    accountServicesHandler.createAccountFromSFAccountService(serverAddress);
                    
                    bError = false;
                } 
                catch (Exception e)
                {
                    e.printStackTrace();
                }            
            }
    
            if (bError)
            {
                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.strFailedToCreateAccountMessage);
            }
        }
    }

    /**
     * Same flow against a gateway account service. authType is passed to the handler, and the
     * failure callback falls back to a plain gateway profile when account discovery is not
     * configured.
     */
    protected void createAccountFromAGAccountService(final String serverAddress, final int authType)
    {
        if (!Platform.isConnectedOrConnecting(m_activity))
        {
            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.networkNotAvailableMessage);
        }
        else
        {
            boolean bError = true;
            
            HttpClientHelper.IExtendedHttpClient httpClient = null;
            try 
            {
                // Uses the user selected SSL certs dialog.
                httpClient = HttpClientHelper.createHttpClient(10000, 60000,
                        null, AcceptUserSelectedCertsTrustManager.getInstance(
                                new CertificateValidator(m_activity, new Handler(), m_activity.getResources())));
            } 
            catch (NoSuchAlgorithmException e1) 
            {
                e1.printStackTrace();
            } 
            catch (KeyStoreException e1) 
            {
                e1.printStackTrace();
            }
            
            if (httpClient != null)
            {
                DSAccountServicesHandler accountServicesHandler = getAccountServiceHandler(httpClient, new IAccountRecordDownloadFailedCallback()
                {
					public void onDownloadAccountRecordFailed(DSDownloadAccountRecordResult result)
					{
						// A gateway that authenticated but has no account service still produces a
						// profile when its auth result points to a configuration document. The
						// download data is kept, the gateway edition is set to 2, the lower
						// spinner is set to authType, and the profile is stored through the
						// fallback path.
						if(result.asyncTaskResult == AsyncTaskStatus.StatusErrorAGAccountDiscoveryNotConfigured)
						{
						    if (result.m_agInfo != null)
						    {
    						    AgAuthResult agAuthResult = result.m_agInfo.m_authResult;
    						    if (agAuthResult != null && agAuthResult.getConfigXmlPath() != null)
    						    {
                                    m_agInfo = result.m_agInfo;
                                    m_dsInfo = result.m_dsInfo;
                                    m_accessGatewayAutoDetectType = 2;
                                    setAutoDetectGatewayAuthType(authType);
						        
                                    createAccessGatewayProfile(false);
    						    }
    						    else
    						    {
    						        Log.e("getAccountServiceHandler::onDownloadAccountRecordFailed",
    						                "AG neither has account service configured nor it has PNAgent address configured");
    						    }
						    }
                            else
                            {
                                Log.e("getAccountServiceHandler::onDownloadAccountRecordFailed",
                                        "AG does not have account service configured. And authentication also failed.");
                            }
						}
						else if(result.asyncTaskResult == AsyncTaskStatus.StatusErrorOther)
						{
                            displayErrorMessage(0, R.string.strFailedToCreateAccountMessage);
						}
					}
				});
                
                try 
                {                
                    m_storeDescription.setText(serverAddress);                    
                    
                    accountServicesHandler.createAccountFromAGAccountService(serverAddress, authType);                    
                    
                    bError = false;
                } 
                catch (Exception e)
                {
                    e.printStackTrace();
                }            
            }
    
            if (bError)
            {
                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.strFailedToCreateAccountMessage);
            }
        }
    }        

    /**
     * Iterates over a copy because removing from the list being iterated would throw
     * ConcurrentModificationException.
     */
    private void removeHiddenAccountRecords(ArrayList<AccountInfo> accounts)
    {
        ArrayList<AccountInfo> accountsClone = new ArrayList<AccountInfo>(accounts);
        for (AccountInfo accountInfo: accountsClone)
        {
            if (accountInfo.published == false)
            {
                // Remove hidden account from the list.
                accounts.remove(accountInfo);            
            }
        }
    }
    
    /**
     * Removes records whose service record id already belongs to a stored profile with the same
     * username and domain, compared without case. Null inputs become empty strings so that the
     * comparison cannot throw. Only the first detail and the first service of each record are
     * checked, and a record with no details or services is kept.
     */
    private static void removeUsedAccountRecords(ProfileDatabase db, ArrayList<AccountInfo> accounts, String username, String domain)
    {
        if (username == null)
        {
            username = "";
        }
        if (domain == null)
        {
            domain = "";
        }

        // Iterates over a copy for the same reason as removeHiddenAccountRecords. Removing an
        // already removed record only returns false.
        ArrayList<AccountInfo> accountsClone = new ArrayList<AccountInfo>(accounts);
        for (AccountInfo accountInfo: accountsClone)
        {
            // First get the service record to get the SRID.
            ArrayList<AccountDetails> details = accountInfo.details;

            if (details.size() > 0)
            {
                ArrayList<ServiceInfo> services = details.get(0).services;
                if (services.size() > 0)
                {
                    String srid = services.get(0).serviceRecord.srid;

                    // Look for profiles in database with this SRID.
                    Cursor cursor = db.getStoresWithMatchingSRID(srid, SERVICE_RECORD_QUERY_COLUMNS);

                    // If we found any profiles with the SRID, see if any of those
                    // profiles has the same UserName and Domain as this downloaded
                    // account. If so, this account has already been configured and
                    // we should not display it in the list.
                    if (cursor.moveToFirst())
                    {
                        do 
                        {
                            String usernameInDB = cursor.getString(cursor.getColumnIndex("userName"));
                            String domainNameInDB = cursor.getString(cursor.getColumnIndex("domain"));
                            
                            if (username.equalsIgnoreCase(usernameInDB) && domain.equalsIgnoreCase(domainNameInDB))
                            {
                                // Remove used account from the list.
                                accounts.remove(accountInfo);
                            }
                        } while (cursor.moveToNext());
                    }
                    // The cursor is closed for every record checked, including records with no
                    // matching rows.
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Fills the form fields because the create methods read their values from the widgets. An
     * empty description falls back to the store name. A store with gateways becomes a type 4
     * profile. Otherwise the store is remembered so that its service record id goes into a
     * StoreFront profile.
     */
    private void createStoreFrontAccountFromAccountRecord(StoreInformation storeInfo, 
    		String username,
    		String password,
    		String domain,
    		String description,
    		DeviceManagementEndpoints deviceManagementEndpoints)
    {
        StoreInfo store = storeInfo.serviceRecord.m_stores.get(0);
        
        m_hostAddress.setText(storeInfo.storeAddress.toExternalForm());
        m_userName.setText(username);
        m_passwordEdit.setText(password);
        m_domainName.setText(domain);
        m_storeDescription.setText(description.equals("") ? store.name : description);
        
        if (!store.gateways.isEmpty())
        {
        	createAgWithStorefrontProfileWithDeviceManagement_internal(storeInfo, deviceManagementEndpoints);
        }
        else
        {
        	m_storeInfo = storeInfo;
        	createNonAccessGatewayProfileWithDeviceManagement_internal(SERVERSPINNER_INDEX_STOREFRONT, 
        			deviceManagementEndpoints);
        }
    }
    
    /**
     * Formats the profile name into the dialog text. Only the OK button acts, asking the tablet
     * host to delete the profile; Cancel does nothing.
     */
    private void displayAccountRemoveConfirmationDlg(final int profileId)
    {
    	String bodyText = String.format(m_activity.getString(R.string.strRemoveProfileDlgBody), m_db.getProfileName(profileId));
    	
        ReceiverAlertHandler.showDialog(m_activity, m_activity.getString(R.string.strRemoveProfileDlgTitle), 
        							 bodyText, new DialogInterface.OnClickListener()
        {
            @Override 
            public void onClick(DialogInterface dialog, int which)
            {
            	m_callback.onDeleteProfile(profileId);
            }
        },
        com.pelvaro.Receiver_Classic.R.string.strOk, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}, 
		com.pelvaro.Receiver_Classic.R.string.strCancel,
		null, android.R.drawable.ic_dialog_alert);
    	
    }

    /**
     * Offers manual setup with the probed address prefilled; Cancel leaves the detection screen as
     * it was.
     */
    protected void displayUnknownServerTypeError(final String serverName)
    {
    	String errorMessage = m_activity.getResources().getString(R.string.validationUnknownServerBaseAddress);
    	errorMessage = String.format(errorMessage, serverName);
    	
        ReceiverAlertHandler.showDialog(m_activity, null, errorMessage, new DialogInterface.OnClickListener()
        {
            @Override 
            public void onClick(DialogInterface dialog, int which)
            {
            	moveToManualEditState(serverName);
            }
        },
        R.string.validationEnterManualSetup, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}, 
		com.pelvaro.Receiver_Classic.R.string.strCancel,
		null, 0);
    }

    /**
     * Same dialog for a failed email discovery. Manual setup starts with an empty address, because
     * the email text is not a server address.
     */
    protected void displayUnknownAccountServiceTypeError(final String domainAddress)
    {
    	String errorMessage = m_activity.getResources().getString(R.string.validationUnknownAccountServiceDomainAddress);
    	errorMessage = String.format(errorMessage, domainAddress);
    	
        ReceiverAlertHandler.showDialog(m_activity, null, errorMessage, new DialogInterface.OnClickListener()
        {
            @Override 
            public void onClick(DialogInterface dialog, int which)
            {
            	moveToManualEditState("");
            }
        },
        R.string.validationEnterManualSetup, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}, 
		com.pelvaro.Receiver_Classic.R.string.strCancel,
		null, 0);
    }
    
    private void displayErrorMessage(int title, int message)
    {
        ReceiverAlertHandler.showDialogWithOkButton(m_activity, title, message);
    }    

    /**
     * The layout runs before the address is filled in. This state's address hint turns on
     * description copying, so the prefilled address also becomes the description.
     */
    protected void moveToManualEditState(String serverName)
    {
        m_state = STATE_MANUAL_CREATE_SHOW_ALL;
        m_autoDetecting = false;
        adjustControlVisibilityToMatchCurrentState();
        m_hostAddress.setText(serverName);
    }

    /**
     * The layout runs first so that copying is on when the URL lands in the address field. The
     * description is then replaced with the host name, and because that differs from the address,
     * copying stops.
     */
    protected void moveToWebInterfaceState(ValidationResult result)
    {
        m_state = STATE_AUTO_DETECT_WEB_INTERFACE;
        adjustControlVisibilityToMatchCurrentState();
        m_hostAddress.setText(result.url.toExternalForm());
        m_storeDescription.setText(result.url.getHost());
        m_userName.requestFocus();
    }

    protected void moveToWebUIState(ValidationResult result)
    {
        m_state = STATE_AUTO_DETECT_X1_WEBUI;
        adjustControlVisibilityToMatchCurrentState();
        m_hostAddress.setText(result.url.toExternalForm());
        m_storeDescription.setText(result.url.getHost());
        m_userName.requestFocus();
    }
    
    protected void moveToPNAgentAutoDetectState(ValidationResult result)
    {
        m_state = STATE_AUTO_DETECT_PNAGENT;
        adjustControlVisibilityToMatchCurrentState();
        m_hostAddress.setText(result.url.toExternalForm());
        m_storeDescription.setText(result.url.getHost());
        m_userName.requestFocus();
    }

    /**
     * A record with no stores cannot be configured and shows an error. A first store with gateways
     * goes to the gateway-aware state. Otherwise m_storeInfo is set before the layout runs,
     * because the layout reads it to hide the address and type rows.
     */
    private void moveToStorefrontAutoDetectState(StoreInformation storeInfo)
    {
        if (storeInfo != null && storeInfo.serviceRecord != null && !storeInfo.serviceRecord.m_stores.isEmpty())
        {
            StoreInfo FirstStore = storeInfo.serviceRecord.m_stores.get(0);
            if (!FirstStore.gateways.isEmpty())
            {
            	moveToStorefrontWithAGAutoDetectState(storeInfo);
            }
            else
            {
                m_state = STATE_AUTO_DETECT_STOREFRONT;                
            	m_storeInfo = storeInfo;
                adjustControlVisibilityToMatchCurrentState();
                m_hostAddress.setText(storeInfo.storeAddress.toExternalForm());
                m_storeDescription.setText(storeInfo.serviceRecord.m_stores.get(0).name);
                m_userName.requestFocus();
            }
        }
        else
        {
            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
                    R.string.cannotConfigureReceiverFromSR);
        }
    }

    /**
     * The store is kept before the layout runs, for the same reason. The gateway spinner is filled
     * and set to the flagged default, or to position 0, and is then hidden, along with both
     * spinner labels and the lower spinner. The RSA checkbox stays available if a token is
     * installed.
     */
    private void moveToStorefrontWithAGAutoDetectState(StoreInformation storeInfo)
    {
        m_state = STATE_AUTO_DETECT_STOREFRONT_AG;
        m_storeInfo = storeInfo;
        
        StoreInfo store = m_storeInfo.serviceRecord.m_stores.get(0);
        
        adjustControlVisibilityToMatchCurrentState();

        m_hostAddress.setText(storeInfo.storeAddress.toExternalForm());
        m_storeDescription.setText(store.name);

        ArrayList<String> gatewayNames = new ArrayList<String>();
        int i = 0;
        int defaultGatewayPosition = 0;
        for (GatewayInfo gateway: store.gateways)
        {
        	// When several gateways are flagged as default, the last one wins, matching
        	// createAgWithStorefrontProfile_internal.
        	if (gateway.bDefault)
        	{
        		defaultGatewayPosition = i;
        	}
        	
        	gatewayNames.add(gateway.name);
        	i++;
        }

        mapUpperSpinnerToGatewayInfo(gatewayNames);
        m_upperSpinner.setSelection(defaultGatewayPosition);

        setAGSettingsVisibility(View.VISIBLE);
        m_upperSpinnerLabel.setVisibility(View.GONE);
        m_upperSpinner.setVisibility(View.GONE);
        m_lowerSpinner.setVisibility(View.GONE);
        m_lowerSpinnerLabel.setVisibility(View.GONE);
        
        handleRSATokenCheckBoxVisibilityInCaseOfAGDS();
        
        m_userName.requestFocus();
    }
  
    /**
     * The spinner is set to Access Gateway after the layout runs. When its selection event
     * arrives, the listener sees this state and only reveals the gateway rows.
     */
    protected void moveToAGAutoDetectState(ValidationResult result)
    {
        m_state = STATE_AUTO_DETECT_ACCESS_GATEWAY;
        adjustControlVisibilityToMatchCurrentState();
        this.m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_ACCESSGATEWAY);
        m_hostAddress.setText(result.url.toExternalForm());
        m_storeDescription.setText(result.url.getHost());
        m_userName.requestFocus();
    }

    private void createWebInterfaceProfile()
    {
    	createWebBasedProfile(1);
    }

    private void createX1WebUiProfile()
    {
    	createWebBasedProfile(5);
    }
    
    /**
     * Saves a web-based profile, type 1 or 5, with only a name and an address. The username,
     * domain and password fields are cleared first, so the cache comparison on update sees empty
     * values. cipherText is never assigned, so the IV type passed is always 0.
     */
    private void createWebBasedProfile(int profileType)
    {    	
        if (profileType == 1 || profileType == 5)
        {
            if (isValidInput(true))
            {
                String address = m_hostAddress.getText().toString().trim();
                String profileName = m_storeDescription.getText().toString().trim();
                
                m_userName.setText(null);
                m_domainName.setText(null);
                m_passwordEdit.setText(null);                
                
                byte[] cipherText = null;
                // No row yet means an insert. The tablet callback or finish then reports the new
                // row id.
                if (m_dbRowId == -1)
                {
                    m_dbRowId = (int)m_db.createProfileEntry(profileName, profileType, 
                    										 "",
                    										 cipherText,
                    										 cipherText == null? 0 : m_encryptor.getEncryptionIVType(),
                    										 "", 
                    										 address, 
                    										 -1, 
                    										 false,
                    										 null,
                    										 (m_chkboxUseSmartCardAuth.isShown() && m_chkboxUseSmartCardAuth.isChecked()),
                    										 false);
                    
                    if (m_dbRowId != -1)
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("DatabaseRowIdKey", m_dbRowId);
                        
                        int status = Activity.RESULT_OK;
                        
                        if (m_isTabletDevice && !m_bLaunchedFromWelcomeScreen)
                        {
                            m_callback.onAccountAddOrEditCompleted(0, status, resultIntent, m_dbRowId);
                        }
                        else
                        {
                            m_activity.setResult(status, resultIntent);
                            m_activity.finish();
                        }
                    }            
                    else
                    {
                        if (bAccountDescriptionExistsInDb(profileName))
                        {
                            displayDuplicateAccountError();                        
                        }
                        else
                        {
                            displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
                        }
                    }   
                }
                else
                {
                    // Update path. The comparison with the stored values runs before
                    // updateProfileEntry, on a cursor opened before the write.
                    Cursor profileCursor;
                    boolean bStatus = false;
                    RemoveResult removeResult = RemoveResult.REMOVE_NONE;
                    profileCursor = m_db.getProfile(m_dbRowId);
                    try
                    {
                        if (profileCursor.moveToFirst())
                        {
                            removeResult = shouldCachedAppsBeRemoved(profileCursor, address);                        
                            bStatus = m_db.updateProfileEntry(m_dbRowId, profileType, profileName, "",
                            		                          cipherText,
                            		                          cipherText == null? 0 : m_encryptor.getEncryptionIVType(),
                            		                          "", address, -1, false, false, false);
                        }
                        
                        if (bStatus)
                        {
                            // When any cached data must go, reading it is disabled and
                            // applications are removed. MAM applications are removed as well when
                            // more than the password changed.
                            if (removeResult != RemoveResult.REMOVE_NONE)
                            {
                                m_db.setSafeToReadCachedAppData(m_dbRowId, false);
                                m_db.removeAllApplicationsForProfile(m_dbRowId);
                                if (removeResult == RemoveResult.REMOVE_ALL_OTHER_CHANGE)
                                {
                                    // Settings other than the password changed: remove the MAM applications too.
                                    m_db.removeAllMAMApplicationsForProfile(m_dbRowId);
                                }
                            }
                            
                            int status = Activity.RESULT_OK;
                            if (m_isTabletDevice)
                            {
                                m_callback.onAccountAddOrEditCompleted(1, status, null, m_dbRowId);
                            }
                            else
                            {
                                m_activity.setResult(status);
                                m_activity.finish();
                            }
                        }
                        else
                        {
                            if (bAccountDescriptionExistsInDb(profileName))
                            {
                                displayGenericErrorAndMoveFocusToField(0, R.string.dupAccountMsg, m_storeDescription);                        
                            }
                            else
                            {
                                displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
                            }   
                        }   
                    }
                    catch (SQLiteException e)
                    {
                        if (bAccountDescriptionExistsInDb(profileName))
                        {
                            displayGenericErrorAndMoveFocusToField(0, R.string.dupAccountMsg, m_storeDescription);                        
                        }
                        else
                        {
                            displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
                        }                  
                    }
                    profileCursor.close();
                }   //Edit Profile Case
            }
        }
    }

    /**
     * Saves the credential form, which covers XenApp, StoreFront and manual gateway profiles. The
     * server type spinner position is written as the profile type. Inserts add a gateway row only
     * for the Access Gateway position, while updates always insert or update the default gateway
     * row from the two spinners.
     */
    protected void createProfileFromAllFields()
    {
        if (isValidInput(false))
        {
            String address = m_hostAddress.getText().toString().trim();            
            int serverType = this.m_serverTypeSpinner.getSelectedItemPosition();
            String profileName = m_storeDescription.getText().toString().trim();
            String username = m_userName.getText().toString().trim();
            String domain = m_domainName.getText().toString().trim();
            int gatewayRowId = -1;
            
            if (m_dbRowId == -1)
            {
            	String serviceRecordId = null;
            	// A service record id is attached only when a detected store is present.
            	if (m_storeInfo != null && m_storeInfo.serviceRecord != null && m_storeInfo.serviceRecord.m_stores.get(0) != null)
            	{
            		serviceRecordId = m_storeInfo.serviceRecord.m_stores.get(0).srid;
               	}
            	
                // The password is not stored here; the cipher is null with IV type 0.
                m_dbRowId = (int) m_db.createProfileEntry(profileName, 
                										  serverType, 
                										  username, 
                										  null,
                										  0, //Password is null
                										  domain, 
                										  address, 
                										  gatewayRowId, 
                										  (m_chkboxUseRSASoftToken.isShown() && m_chkboxUseRSASoftToken.isChecked()), 
                										  serviceRecordId,
                										  (m_chkboxUseSmartCardAuth.isShown() && m_chkboxUseSmartCardAuth.isChecked()),
                										  m_autoDetecting);
                if (m_dbRowId != -1)
                {        
                    // The gateway row takes its auth and edition from the spinner texts, and its
                    // id becomes the profile default.
                    if (serverType == SERVERSPINNER_INDEX_ACCESSGATEWAY)                
                    {
                        gatewayRowId = (int) m_db.insertGatewayEntry(m_dbRowId, 
                        											 "", 
                        											 AccessGatewaySupport.mapStringToGatewayAuth((String)m_lowerSpinner.getSelectedItem(), m_activity),
                        											 AccessGatewaySupport.mapStringToGatewayType((String)m_upperSpinner.getSelectedItem(), m_activity),
                        											 -1,
                        											 address, StoreFrontUtilities.StoreInformationSource.SourceServiceRecord);
                        m_db.setProfileDefaultGatewayId(m_dbRowId, gatewayRowId);
                    }        
                    
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("DatabaseRowIdKey", m_dbRowId);
                    
                    int status = Activity.RESULT_OK;
                    if (m_isTabletDevice && !m_bLaunchedFromWelcomeScreen)
                    {
                        m_callback.onAccountAddOrEditCompleted(0, status, resultIntent, m_dbRowId);
                    }
                    else
                    {
                        m_activity.setResult(status, resultIntent);
                        m_activity.finish();
                    }
                }
                else
                {
                	if (bAccountDescriptionExistsInDb(profileName))
                	{
                        displayDuplicateAccountError();
                	}
                	else
                	{
                        displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
                	}                       
                }
            }
            else
            {
                Cursor profileCursor;
                boolean bStatus = false;
                profileCursor = m_db.getProfile(m_dbRowId);
                try
                {
                    if (profileCursor.moveToFirst())
                    {
                    	// Each spinner's text is mapped to the value stored in the gateway row.
                    	int gatewayRowId1 = profileCursor.getInt(profileCursor.getColumnIndex("DefaultGatewayId"));
                    	int gatewayType = AccessGatewaySupport.mapStringToGatewayType((String)m_upperSpinner.getSelectedItem(), m_activity);
                    	int gatewayAuth = AccessGatewaySupport.mapStringToGatewayAuth((String)m_lowerSpinner.getSelectedItem(), m_activity);
                    	
                    	if (gatewayRowId1 == -1) // No default gateway yet: insert one with the selected Type & Auth
                    	{
                        	gatewayRowId1 = (int)m_db.insertGatewayEntry(m_dbRowId, 
                                    "",     // No gateway name for manual edit  
                                    gatewayAuth,
                        			gatewayType, 
                                    -1,
        							address, StoreFrontUtilities.StoreInformationSource.SourceServiceRecord);
                    	}
                    	else // Update the existing default gateway with the selected Type & Auth
                    	{
                    		m_db.updateGatewayEntry(gatewayRowId1,
                    								m_dbRowId,
                    							    "",
                    							    gatewayAuth,
                    							    gatewayType,
                    							    address);
                    	}
                    	
                        // The gateway row id is written back as the profile default. Both checkbox
                        // states are stored as checked, whether or not the checkboxes are shown.
                        bStatus = m_db.updateProfileEntry(m_dbRowId, serverType, profileName, username,
                                                          null,
                                                          0, //Password is null
                                                          domain, address, gatewayRowId1, m_chkboxUseRSASoftToken.isChecked(), 
                                                          m_chkboxUseSmartCardAuth.isChecked(),
                                                          m_autoDetecting);
                    }
                    
                    if (bStatus)
                    {
                    	// Compares the pre-update cursor with the form to decide how much cached
                    	// data to discard.
                    	RemoveResult removeResult = shouldCachedAppsBeRemoved(profileCursor, address);
                    	
                        if (removeResult != RemoveResult.REMOVE_NONE)
                        {
                            m_db.setSafeToReadCachedAppData(m_dbRowId, false);
                            m_db.removeAllApplicationsForProfile(m_dbRowId);
                            if (removeResult == RemoveResult.REMOVE_ALL_OTHER_CHANGE)
                            {
                                // Settings other than the password changed: remove the MAM applications too.
                                m_db.removeAllMAMApplicationsForProfile(m_dbRowId);
                            }
                        }
                        
                        int status = Activity.RESULT_OK;
                        if (m_isTabletDevice)
                        {
                        	// Read from the pre-update cursor before the callback runs. When the
                        	// soft-token use changed, the PNAgent backplane is told that the edit
                        	// is complete.
                        	boolean bRefreshProxyNeeded = shouldRefreshProfileProxy(profileCursor);
                            m_callback.onAccountAddOrEditCompleted(1, status, null, m_dbRowId);
                            if (bRefreshProxyNeeded)
                            {
                                PNAgentBackplane.getInstance().onEditProfileComplete();                            
                            }
                        }
                        else
                        {
                            m_activity.setResult(status);
                            m_activity.finish();
                        }
                    }
                    else
                    {
                    	if (bAccountDescriptionExistsInDb(profileName))
                    	{
                            displayGenericErrorAndMoveFocusToField(0, R.string.dupAccountMsg, m_storeDescription);                        
                    	}
                    	else
                    	{
                            displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
                    	}   
                    }   
                }
                catch (SQLiteException e)
                {
                	if (bAccountDescriptionExistsInDb(profileName))
                	{
                        displayGenericErrorAndMoveFocusToField(0, R.string.dupAccountMsg, m_storeDescription);                        
                	}
                	else
                	{
                        displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
                	}                  
                }
                profileCursor.close();
            }
        }
    }

    /**
     * Dialog for a description already in use. OK moves the focus to the description field so the
     * user can rename it.
     */
    private void displayDuplicateAccountError()
    {
        ReceiverAlertHandler.showDialog(m_activity, 0, R.string.dupAccountMsg, new DialogInterface.OnClickListener()
        {
            @Override 
            public void onClick(DialogInterface dialog, int which)
            {
            	m_storeDescription.requestFocus();
            }
        },
        com.pelvaro.Receiver_Classic.R.string.strOk, null, 0,
		null, 0);
    }

    /**
     * Tablet read-only summary of a stored profile. All fields are disabled, the buttons become
     * Remove, Edit and Log On, and only the rows that apply to the profile's kind are shown. An id
     * of -1, or a missing row, leaves the form unchanged.
     */
    private void showReadOnlyViewOfStore(int profileRowId)
    {    
        m_dbRowId = profileRowId;
        if (m_dbRowId != -1)
        {    
            Cursor profileCursor = m_db.getProfile(m_dbRowId);
            
            if (profileCursor.moveToFirst())
            {
                // Profiles created from a service record hide the address row, because the server
                // manages that address.
                boolean bProvisionedByServiceRecord = m_db.getServiceRecordForProfile(profileRowId) != null;
            	
                m_profileTypeRow.setVisibility(View.GONE);
                m_passcodeRow.setVisibility(View.GONE);
                
                // set button text
                m_leftButton.setText(R.string.strRemove);
                m_middleButton.setText(R.string.strEdit);
                
                m_rightButton.setText(R.string.strLogOn);
                m_rightButton.setVisibility(View.VISIBLE);
                
                
                String address = profileCursor.getString(profileCursor.getColumnIndex("hostName"));                
                if (bProvisionedByServiceRecord)
                {
                    m_serverAdressRow.setVisibility(View.GONE);
                }
                else
                {
                    m_serverAdressRow.setVisibility(View.VISIBLE);
                    m_hostAddress.setText(address);
                    m_hostAddress.setEnabled(false);
                }
                
                String profileName = profileCursor.getString(profileCursor.getColumnIndex("profileName"));  
                m_DescriptionRow.setVisibility(View.VISIBLE);
                m_storeDescription.setText(profileName);
                m_storeDescription.setEnabled(false);
                
                m_accountName.setText(profileName);

                boolean bWiAccount = false;
                boolean bWebUIAccount = false;
                int profileType = profileCursor.getInt(profileCursor.getColumnIndex("ProfileType"));
                if(profileType == 1)
                {
					bWiAccount = true;
                }
                else if(profileType == 5)
				{
					bWebUIAccount = true;
				}                
                
                // Web-based profiles have no credentials, so the credential, gateway, smart card
                // and device name rows are hidden.
                if(bWiAccount || bWebUIAccount)
                {
                    m_serverTypeSpinner.setSelection(bWiAccount ? SERVERSPINNER_INDEX_WI : SERVERSPINNER_INDEX_WEBUI);
                    m_usernameRow.setVisibility(View.GONE);
                    m_domainRow.setVisibility(View.GONE);
                    m_passwordRow.setVisibility(View.GONE);
                    setAGSettingsVisibility(View.GONE);
                    m_useSmartCardAuthRow.setVisibility(View.GONE);
                    m_deviceNameRow.setVisibility(View.GONE);
                }
                else
                {
                    // The smart card checkbox is restored only when visible. A profile that uses a
                    // smart card shows no username, domain or password.
                    boolean bUseSmartCardAuth = profileCursor.getInt(profileCursor.getColumnIndex("usingSmartCardAuth")) != 0;
                    if (m_chkboxUseSmartCardAuth.getVisibility() == View.VISIBLE)
                    {
                        m_chkboxUseSmartCardAuth.setChecked(bUseSmartCardAuth);
                        m_chkboxUseSmartCardAuth.setEnabled(true);
                    }
                    
                    populateDeviceName(m_dbRowId);
                    
                    if (!bUseSmartCardAuth)
                    {                    
                        String userName = profileCursor.getString(profileCursor.getColumnIndex("userName"));  
                        m_usernameRow.setVisibility(View.VISIBLE);
                        m_userName.setText(userName);
                        m_userName.setEnabled(false);
                                        
                        String domain = profileCursor.getString(profileCursor.getColumnIndex("domain"));  
                        m_domainRow.setVisibility(View.VISIBLE);
                        m_domainName.setText(domain);
                        m_domainName.setEnabled(false);
                        
                        // With saving allowed, the stored password is decrypted with the cipher's
                        // IV type and shown as UTF-8. A null decryption result shows an empty
                        // field.
                        boolean bAllowPasswordSave = profileCursor.getInt(profileCursor.getColumnIndex("passwordAllowSave")) != 0;                        
                        if (bAllowPasswordSave)
                        {                    
                            m_passwordEdit.setHint(R.string.passwordOptionalHint);
                            byte[] cipherText = profileCursor.getBlob(profileCursor.getColumnIndex("cipherpassword"));
                            if (cipherText != null)
                            {
                            	try
                            	{
                                    int ivType = profileCursor.getInt(profileCursor.getColumnIndex("passwordIV"));
                                    SecretKeyDecryptor decryptor = SecretKeyDecryptor.createInstance(m_activity, ivType);
                                    byte[] clearText = decryptor.getPlainText(cipherText);
                                    
                        			if (clearText != null)
                        			{
                        				m_passwordEdit.setText(new String(clearText, "UTF-8"));
                        			}
                        			else
                        			{
                                        m_passwordEdit.setText("");
                        			}
                            	}
                            	catch (UnsupportedEncodingException e)
                            	{
									e.printStackTrace();
                            	}
                            }
                        }
                        else 
                        {
                            m_passwordEdit.setText("");
                            m_passwordEdit.setHint(m_activity.getResources().
                                                        getString(R.string.passwordSaveDisabledHint));
                            // Set the hint color explicitly since data entry is disabled.
                            // Do not enforce this on Tablet devices, since
                            // the platform seems to be doing the right thing.
                            if (!Platform.isTabletDevice(m_activity))
                            {
                                m_passwordEdit.setHintTextColor(Color.WHITE);
                            }
                        }
                        
                        m_passwordRow.setVisibility(View.VISIBLE);
                        m_passwordEdit.setEnabled(false);
                        m_passwordEdit.setFocusable(false);                    
                        m_passwordEdit.setFocusableInTouchMode(false);
                        
                        // A gateway profile shows its stored gateway edition and auth in the
                        // disabled spinners. A gateway id of -1, or no cursor, leaves both at -1,
                        // which selects position 0.
                        boolean bUseAg = profileCursor.getInt(profileCursor.getColumnIndex("ProfileType")) == 3;
                        boolean bUseRSASoftToken = profileCursor.getInt(profileCursor.getColumnIndex("useRSAToken")) != 0;
                        
                        if (bUseAg)
                        {
                            int gatewayId = profileCursor.getInt(profileCursor.getColumnIndex("DefaultGatewayId"));
                            int agType = -1;
                            int agAuth = -1;
                            if (gatewayId != -1)
                            {
                                Cursor gatewayCursor = m_db.getGatewayCursor(gatewayId);
                                if (gatewayCursor != null)
                                {
                                    gatewayCursor.moveToFirst();
                                    agType = gatewayCursor.getInt(gatewayCursor.getColumnIndex("GatewayEdition"));
                                    agAuth = gatewayCursor.getInt(gatewayCursor.getColumnIndex("GatewayAuth"));
                                    gatewayCursor.close();
                                }
                            }
                            
                            m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_ACCESSGATEWAY);
                            setAGSettingsVisibility(View.VISIBLE);
                            mapUpperSpinnerToAccessGatewayTypeOptions();
                            
                            int agTypeSpinnerIndex = 0;
                            // Edition 0 goes to position 2, 1 to 1, and 2 to 0. Auth 1 goes to
                            // position 2 (domain only), 2 to 1, and 3 to 0, matching
                            // setAutoDetectGatewayAuthType.
                            switch (agType)
                            {
                                case 0:
                                    agTypeSpinnerIndex = 2;
                                    break;
                                    
                                case 1:
                                    agTypeSpinnerIndex = 1;
                                    break;
                                    
                                case 2:
                                    agTypeSpinnerIndex = 0;
                                    break;
                            }
                            
                            int agAuthSpinnerIndex = 0;
                            switch (agAuth)
                            {
                                case 1:
                                    agAuthSpinnerIndex = 2;
                                    break;
                                    
                                case 2:
                                    agAuthSpinnerIndex = 1;
                                    break;
                                    
                                case 3:
                                    agAuthSpinnerIndex = 0;
                                    break;
                            }
                            
                            m_upperSpinner.setVisibility(View.VISIBLE);
                            m_upperSpinner.setSelection(agTypeSpinnerIndex);
                            m_upperSpinner.setEnabled(false);
                            m_upperSpinnerLabel.setVisibility(View.VISIBLE);
                            m_upperSpinnerLabel.setText(m_resources.getString(R.string.agType));
                            
                            m_lowerSpinner.setVisibility(View.VISIBLE);
                            m_lowerSpinner.setSelection(agAuthSpinnerIndex);
                            m_lowerSpinner.setEnabled(false);
                            m_lowerSpinnerLabel.setVisibility(View.VISIBLE);
                            m_lowerSpinnerLabel.setText(m_resources.getString(R.string.agAuth));
                            
                            // The soft-token flag is shown but cannot be changed in the read-only
                            // view.
                            m_chkboxUseRSASoftToken.setChecked(bUseRSASoftToken);
                            m_chkboxUseRSASoftToken.setEnabled(false);
                        }
                        else
                        {
                            // StoreFront types 2 and 4 select StoreFront. Type 4 also loads its
                            // gateway names into the upper spinner, but the gateway rows stay
                            // hidden.
                            boolean bUseDs = (profileType == 2 || profileType == 4);
                            if (bUseDs)
                            {
                                m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_STOREFRONT);
                                if (profileType == 4)
                                {
                                    mapUpperSpinnerToGatewayInfo(m_db.getGatewayNamesForProfile(profileRowId));
                                    setAGSettingsVisibility(View.GONE);
                                }
                                else
                                {
                                    setAGSettingsVisibility(View.GONE);
                                }
                            }
                            else
                            {
                                m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_XENAPP); // For Passthrough/PN Agent/other
                                setAGSettingsVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            profileCursor.close();        
        }
    }

    /**
     * The hint also controls description copying: the plain address hint turns it on, the
     * host-or-email hint turns it off, and any other id leaves it alone.
     */
    private void setAddressHint(int id)
    {
        m_hostAddress.setHint(id);
        
        if (id == R.string.addressHint)
        {
            m_bDoAutoUpdateOfDescription = true;
        }
        else if (id == R.string.hostOrEmailaddressHint)
        {
            m_bDoAutoUpdateOfDescription = false;
        }
    }

    /**
     * Applies the layout of m_state: row visibility, field enablement, button labels, server type
     * selection and keyboard actions. It does not save anything, so it can run many times.
     * handleSmartCardAuthControlsVisibility also calls it to restore the rows after the smart card
     * box is unchecked.
     */
    private void adjustControlVisibilityToMatchCurrentState()
    {
        switch (m_state)
        {
            // Detection screen: only the address field is shown, with the host-or-email hint,
            // which turns off description copying, and the middle button reads Next.
            case STATE_SERVER_DETECTION:
            {
                if (m_isTabletDevice)
                {
                    if (m_accountName != null)
                    {
                        m_accountName.setText(R.string.strCreateProfileActivityTitle);
                    }
                    if (m_leftButton != null)
                    {
                    m_leftButton.setText(com.pelvaro.Receiver_Classic.R.string.strCancel);
                    }
                    if (m_rightButton != null)
                    {
                    m_rightButton.setVisibility(View.GONE);
                }
                }
            	m_serverAdressRow.setVisibility(View.VISIBLE);                
                setAddressHint(R.string.hostOrEmailaddressHint);
                m_DescriptionRow.setVisibility(View.GONE);
                m_passwordRow.setVisibility(View.GONE);
                m_domainRow.setVisibility(View.GONE);
                m_profileTypeRow.setVisibility(View.GONE);
                m_usernameRow.setVisibility(View.GONE);
                m_middleButton.setText(R.string.strNext);
                setAGSettingsVisibility(View.GONE); 
                m_hostAddress.setEnabled(true);
                m_hostAddress.requestFocus();
                m_passcodeRow.setVisibility(View.GONE);
                m_useSmartCardAuthRow.setVisibility(View.GONE);
                m_deviceNameRow.setVisibility(View.GONE);
                break;
            }
            // PNAgent and StoreFront create states share this layout. The type row is hidden when
            // auto-detected, and the address and type rows are hidden when the StoreFront store
            // came from a service record.
            case STATE_MANUAL_CREATE_PNAGENT:
            case STATE_AUTO_DETECT_PNAGENT:
            case STATE_CREATE_STOREFRONT:
            case STATE_AUTO_DETECT_STOREFRONT:
            	if (m_isTabletDevice)
            	{
                    if (m_isAddFromWelcomeScreen)
                    {
                        m_middleButton.setText(R.string.strLogOn);
                    }
                    else
                    {
                        m_middleButton.setText(R.string.strCreate);
                        m_rightButton.setVisibility(View.GONE);
                    }
            	}
            	else
            	{
                    m_middleButton.setText(R.string.strCreate);
            	}
                m_usernameRow.setVisibility(View.VISIBLE);
                m_serverAdressRow.setVisibility(View.VISIBLE); 
                m_DescriptionRow.setVisibility(View.VISIBLE);   
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_profileTypeRow.setVisibility(View.VISIBLE);
                m_passcodeRow.setVisibility(View.GONE);
                m_deviceNameRow.setVisibility(View.GONE);
                 if (m_state == STATE_AUTO_DETECT_STOREFRONT ||
                         m_state == STATE_AUTO_DETECT_PNAGENT)// Auto detect
                {
                    m_profileTypeRow.setVisibility(View.GONE);
                }
                 // Always true inside this case, because this case is reached only in these four
                 // states, so the smart card checkbox is always reset to visible, enabled and
                 // unchecked.
                 if (m_state == STATE_MANUAL_CREATE_PNAGENT || 
                 		m_state == STATE_AUTO_DETECT_PNAGENT || 
                 		m_state == STATE_AUTO_DETECT_STOREFRONT ||
                 		m_state == STATE_CREATE_STOREFRONT)
                 {
                     handleSmartCardAuthCheckBoxVisibility();
                     m_chkboxUseSmartCardAuth.setVisibility(View.VISIBLE);
                     m_chkboxUseSmartCardAuth.setEnabled(true);
                     // Unchecking fires the checkbox listener when the box was checked, and that
                     // listener runs this layout once more.
                     m_chkboxUseSmartCardAuth.setChecked(false);
                 }
                 else
                 {
                     m_useSmartCardAuthRow.setVisibility(View.GONE);
                 }
                setAddressHint(R.string.addressHint);
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setText(null);
                m_passwordEdit.setHint(R.string.passwordOptionalHint);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);
                m_passwordEdit.setFocusableInTouchMode(true);  
                
                // Preselects StoreFront only for the manual StoreFront state; the other three
                // states of this case preselect XenApp.
                if (m_state == STATE_CREATE_STOREFRONT)
                {
                    m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_STOREFRONT);
                }
                else // Auto detect of pnagent or storefront
                { 
                    m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_XENAPP);
                }
                setAGSettingsVisibility(View.GONE); 
                
                // StoreFront stores that come from a service record hide the address and server type rows.
                if ((m_state == STATE_CREATE_STOREFRONT || m_state == STATE_AUTO_DETECT_STOREFRONT) &&
                        m_storeInfo != null && m_storeInfo.serviceRecord != null)
                {
                    m_serverAdressRow.setVisibility(View.GONE);
                    m_profileTypeRow.setVisibility(View.GONE);
                }                
                break;
            // Manual gateway creation shows both gateway spinners with the edition and auth
            // options and enables them, and resets the smart card checkbox.
            case STATE_MANUAL_CREATE_ACCESS_GATEWAY:
    			if (m_isTabletDevice)
    			{
                    if (m_isAddFromWelcomeScreen)
                    {
                        m_middleButton.setText(R.string.strLogOn);
                    }
                    else
                    {
                        m_middleButton.setText(R.string.strCreate);
                        m_rightButton.setVisibility(View.GONE);
                    }
    			}
    			else
    			{
                    m_middleButton.setText(R.string.strCreate);
    			}
                
                m_usernameRow.setVisibility(View.VISIBLE);
                m_serverAdressRow.setVisibility(View.VISIBLE);    
                m_DescriptionRow.setVisibility(View.VISIBLE); 
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_profileTypeRow.setVisibility(View.VISIBLE);
                m_useSmartCardAuthRow.setVisibility(View.GONE);
                m_passcodeRow.setVisibility(View.GONE);
                m_deviceNameRow.setVisibility(View.GONE);
                
                m_serverTypeSpinner.setEnabled(true);
                m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_ACCESSGATEWAY);
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setText(null);
                m_passwordEdit.setHint(R.string.passwordOptionalHint);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);                
                m_passwordEdit.setFocusableInTouchMode(true);  
                
                mapUpperSpinnerToAccessGatewayTypeOptions();
                setAGSettingsVisibility(View.VISIBLE);
                m_upperSpinnerLabel.setText(R.string.agType);
                m_upperSpinnerLabel.setVisibility(View.VISIBLE);
                m_upperSpinner.setVisibility(View.VISIBLE);
                m_upperSpinner.setEnabled(true);
                m_lowerSpinnerLabel.setVisibility(View.VISIBLE);
                m_lowerSpinnerLabel.setText(R.string.agAuth);
                m_lowerSpinner.setVisibility(View.VISIBLE);
                m_lowerSpinner.setEnabled(true);

                handleSmartCardAuthCheckBoxVisibility();
                m_chkboxUseSmartCardAuth.setVisibility(View.VISIBLE);
                m_chkboxUseSmartCardAuth.setEnabled(true);
                m_chkboxUseSmartCardAuth.setChecked(false);
                
                setAddressHint(R.string.addressHint);                
                break;
            // Manual setup from the menu or the unknown-server dialog: every credential row shows,
            // with XenApp preselected and the gateway rows hidden until Access Gateway is chosen.
            case STATE_MANUAL_CREATE_SHOW_ALL:
    			if (m_isTabletDevice)
    			{
                    if (m_isAddFromWelcomeScreen)
                    {
                        m_middleButton.setText(R.string.strLogOn);
                    }
                    else
                    {
                        m_middleButton.setText(R.string.strCreate);
                        m_rightButton.setVisibility(View.GONE);
                    }
    			}
    			else
    			{
                    m_middleButton.setText(R.string.strCreate);
    			}
                
                m_usernameRow.setVisibility(View.VISIBLE);
                m_serverAdressRow.setVisibility(View.VISIBLE);        
                m_DescriptionRow.setVisibility(View.VISIBLE);  
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_profileTypeRow.setVisibility(View.VISIBLE);
                m_deviceNameRow.setVisibility(View.GONE);
                handleSmartCardAuthCheckBoxVisibility();
                m_passcodeRow.setVisibility(View.GONE);
                m_serverTypeSpinner.setEnabled(true);
                m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_XENAPP);
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setText(null);
                m_passwordEdit.setHint(R.string.passwordOptionalHint);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);  
                m_passwordEdit.setFocusableInTouchMode(true);  
                setAGSettingsVisibility(View.GONE);
                m_upperSpinner.setEnabled(true);
                m_lowerSpinner.setEnabled(true);
                m_chkboxUseSmartCardAuth.setEnabled(true);
                setAddressHint(R.string.addressHint);
                m_lowerSpinnerLabel.setText(m_resources.getString(R.string.agAuth));
                m_upperSpinnerLabel.setText(m_resources.getString(R.string.agType));
                mapUpperSpinnerToAccessGatewayTypeOptions();
                break;
            // Credential edit layout. The tablet middle button becomes Cancel and the right button
            // Update; on a phone the middle button is Update. The server type spinner is hidden,
            // and the password text is kept rather than cleared.
            case STATE_EDIT_EXISTING:
            	if (m_isTabletDevice)
            	{
                    m_middleButton.setText(com.pelvaro.Receiver_Classic.R.string.strCancel);
                    m_rightButton.setText(R.string.strUpdate);
                    m_rightButton.setVisibility(View.VISIBLE);
                    m_leftButton.setText(R.string.strRemove);
                    m_leftButton.setVisibility(View.VISIBLE);
            	}
            	else
            	{
                    m_middleButton.setText(R.string.strUpdate);
                    m_middleButton.setVisibility(View.VISIBLE);
                    m_leftButton.setText(com.pelvaro.Receiver_Classic.R.string.strCancel);
                    m_leftButton.setVisibility(View.VISIBLE);
            	}
            	
                m_serverAdressRow.setVisibility(View.VISIBLE);   
                m_DescriptionRow.setVisibility(View.VISIBLE); 
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_profileTypeRow.setVisibility(View.GONE);
                m_usernameRow.setVisibility(View.VISIBLE);
                m_passcodeRow.setVisibility(View.GONE);
                m_deviceNameRow.setVisibility(View.GONE);
                handleSmartCardAuthCheckBoxVisibility();
                m_chkboxUseSmartCardAuth.setEnabled(true);
                m_serverTypeSpinner.setVisibility(View.GONE);
                setAddressHint(R.string.addressHint);
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);  
                m_passwordEdit.setFocusableInTouchMode(true);  
                setAGSettingsVisibility(View.GONE);
                m_upperSpinner.setEnabled(true);
                m_lowerSpinner.setEnabled(true);
                m_chkboxUseSmartCardAuth.setEnabled(true);
                m_chkboxUseSmartCardAuth.setVisibility(View.VISIBLE);
                m_lowerSpinnerLabel.setText(m_resources.getString(R.string.agAuth));
                m_upperSpinnerLabel.setText(m_resources.getString(R.string.agType));
                mapUpperSpinnerToAccessGatewayTypeOptions();           
                
                // If this is a profile from a Service Record then hide the set of these controls that specifies
                // the server address and the profile type. The address and profile type are managed by the server,
                // so local changes are lost during a refresh anyway, so let's get rid of them all together.
                if ((m_dbRowId != -1) && (m_db.getServiceRecordForProfile(m_dbRowId) != null))
                {
                    m_serverAdressRow.setVisibility(View.GONE);   
                    m_profileTypeRow.setVisibility(View.GONE);
                }                
                break;
            // The read-only layout is built by showReadOnlyViewOfStore, not here.
            case STATE_READ_ONLY:
            	break;
            case STATE_MANUAL_CREATE_WEB_INTERFACE:
            case STATE_EDIT_EXISTING_WEB_INTERFACE:
            case STATE_AUTO_DETECT_WEB_INTERFACE:
            case STATE_MANUAL_CREATE_X1_WEBUI:
            case STATE_EDIT_EXISTING_X1_WEBUI:
            case STATE_AUTO_DETECT_X1_WEBUI:
                // Web-based states show only the address and description rows. They differ in the
                // button label (Update when editing) and in the preselected spinner entry.
                boolean autoDetecting = (m_state == STATE_AUTO_DETECT_WEB_INTERFACE) || (m_state == STATE_AUTO_DETECT_X1_WEBUI);
                boolean editExisting = (m_state == STATE_EDIT_EXISTING_WEB_INTERFACE) || (m_state == STATE_EDIT_EXISTING_X1_WEBUI);
                
                m_serverAdressRow.setVisibility(View.VISIBLE);     
                m_DescriptionRow.setVisibility(View.VISIBLE); 
                m_usernameRow.setVisibility(View.GONE);
                m_passwordRow.setVisibility(View.GONE);
                m_domainRow.setVisibility(View.GONE);
                m_profileTypeRow.setVisibility(View.GONE);
                m_passcodeRow.setVisibility(View.GONE);
                m_useSmartCardAuthRow.setVisibility(View.GONE);
                m_chkboxUseSmartCardAuth.setVisibility(View.GONE);
                m_deviceNameRow.setVisibility(View.GONE);
                setAddressHint(R.string.addressHint);
                
                if (autoDetecting)
                {
                    m_profileTypeRow.setVisibility(View.GONE);
                }
                
                if (editExisting)
                {
                    m_middleButton.setText(R.string.strUpdate);
                	if (m_isTabletDevice)
                	{
                        m_leftButton.setText(com.pelvaro.Receiver_Classic.R.string.strCancel);
                        m_rightButton.setVisibility(View.GONE);
                	}
                }
                else
                {
	                if (m_isTabletDevice)
	                {
                        if (m_isAddFromWelcomeScreen)
                        {
                            m_middleButton.setText(R.string.strLogOn);
                        }
                        else
                        {
                            m_middleButton.setText(R.string.strCreate);
                            m_rightButton.setVisibility(View.GONE);
                        }
	                }
	                else
	                {
                        m_middleButton.setText(R.string.strCreate);
	                }
                }
                
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                
                // Keeps the server type spinner on the entry matching the web-based kind, so the
                // spinner-based check in shouldCachedAppsBeRemoved sees it.
                switch (m_state)
                {
                	case STATE_MANUAL_CREATE_WEB_INTERFACE:
                	case STATE_EDIT_EXISTING_WEB_INTERFACE:
        				case STATE_AUTO_DETECT_WEB_INTERFACE:
        					  m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_WI);
        					break;
        				case STATE_MANUAL_CREATE_X1_WEBUI:
        				case STATE_EDIT_EXISTING_X1_WEBUI:
        				case STATE_AUTO_DETECT_X1_WEBUI:
        					  m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_WEBUI);
        					  
                }
 
                setAGSettingsVisibility(View.GONE);
                break;
            // Auto-detected gateway: only the lower spinner is shown, labelled for SecurID options
            // and defaulting to domain only. The edition comes from detection, so the upper
            // spinner is hidden, and the smart card box is disabled.
            case STATE_AUTO_DETECT_ACCESS_GATEWAY:
                if (m_isTabletDevice)
                {
                    if (m_isAddFromWelcomeScreen)
                    {
                        m_middleButton.setText(R.string.strLogOn);
                    }
                    else
                    {
                        m_middleButton.setText(R.string.strCreate);
                        m_rightButton.setVisibility(View.GONE);
                    }
                }
                else
                {
                    m_middleButton.setText(R.string.strCreate);
                }
                
                m_usernameRow.setVisibility(View.VISIBLE);
                m_serverAdressRow.setVisibility(View.VISIBLE);     
                m_DescriptionRow.setVisibility(View.VISIBLE); 
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_useSmartCardAuthRow.setVisibility(View.GONE);
                m_profileTypeRow.setVisibility(View.GONE);
                m_passcodeRow.setVisibility(View.GONE);
                m_deviceNameRow.setVisibility(View.GONE);
                setAddressHint(R.string.addressHint);
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setText(null);
                m_passwordEdit.setHint(R.string.passwordOptionalHint);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);
                m_passwordEdit.setFocusableInTouchMode(true);
                setAGSettingsVisibility(View.VISIBLE);
                m_lowerSpinnerLabel.setText(R.string.securIdOptions);
                m_lowerSpinnerLabel.setVisibility(View.VISIBLE);
                m_lowerSpinner.setVisibility(View.VISIBLE);
                m_lowerSpinner.setEnabled(true);
                m_lowerSpinner.setSelection(AGAUTHTYPE_DOMAIN_ONLY_INDEX);
                m_upperSpinnerLabel.setVisibility(View.GONE);
                m_upperSpinner.setVisibility(View.GONE);
                m_chkboxUseSmartCardAuth.setEnabled(false);
                break;
                
            // Gateway edit: both spinners are enabled so that edition and auth can change. The
            // server type spinner is hidden but set to Access Gateway.
            case STATE_EDIT_EXISTING_ACCESS_GATEWAY:
            	if (m_isTabletDevice)
            	{
                    m_middleButton.setText(com.pelvaro.Receiver_Classic.R.string.strCancel);
                    m_rightButton.setText(R.string.strUpdate);
                    m_rightButton.setVisibility(View.VISIBLE);
                    m_leftButton.setText(R.string.strRemove);
                    m_leftButton.setVisibility(View.VISIBLE);
            	}
            	else
            	{
                    m_middleButton.setText(R.string.strUpdate);
                    m_middleButton.setVisibility(View.VISIBLE);
                    m_leftButton.setText(com.pelvaro.Receiver_Classic.R.string.strCancel);
                    m_leftButton.setVisibility(View.VISIBLE);
            	}
                
                m_usernameRow.setVisibility(View.VISIBLE);
                m_serverAdressRow.setVisibility(View.VISIBLE); 
                m_DescriptionRow.setVisibility(View.VISIBLE); 
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_profileTypeRow.setVisibility(View.VISIBLE);
                m_useSmartCardAuthRow.setVisibility(View.GONE);
                m_passcodeRow.setVisibility(View.GONE);
                m_deviceNameRow.setVisibility(View.GONE);
                setAddressHint(R.string.addressHint);

                m_serverTypeSpinner.setVisibility(View.GONE);
                m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_ACCESSGATEWAY);
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setHint(R.string.passwordOptionalHint);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);  
                m_passwordEdit.setFocusableInTouchMode(true);  
                
                mapUpperSpinnerToAccessGatewayTypeOptions();
                setAGSettingsVisibility(View.VISIBLE);
                m_upperSpinnerLabel.setText(R.string.agType);
                m_upperSpinnerLabel.setVisibility(View.VISIBLE);
                m_lowerSpinnerLabel.setVisibility(View.VISIBLE);
                m_lowerSpinnerLabel.setText(R.string.agAuth);
                m_upperSpinner.setVisibility(View.VISIBLE);
                m_upperSpinner.setEnabled(true);
                m_lowerSpinner.setVisibility(View.VISIBLE);
                m_lowerSpinner.setEnabled(true);

                m_chkboxUseSmartCardAuth.setEnabled(true);
                m_chkboxUseSmartCardAuth.setVisibility(View.VISIBLE);
                break;
                
            // StoreFront behind a gateway: the gateway rows stay hidden, and the address and type
            // rows are also hidden when the store came from a service record.
            case STATE_AUTO_DETECT_STOREFRONT_AG:
                if (m_isTabletDevice)
                {
                    if (m_isAddFromWelcomeScreen)
                    {
                        m_middleButton.setText(R.string.strLogOn);
                    }
                    else
                {
                        m_middleButton.setText(R.string.strCreate);
                        m_rightButton.setVisibility(View.GONE);
                    }
                }
                else
                {
                    m_middleButton.setText(R.string.strCreate);
                }
                m_usernameRow.setVisibility(View.VISIBLE);
                m_serverAdressRow.setVisibility(View.VISIBLE);    
                m_DescriptionRow.setVisibility(View.VISIBLE); 
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_profileTypeRow.setVisibility(View.GONE);
                m_passcodeRow.setVisibility(View.GONE);
                handleSmartCardAuthCheckBoxVisibility();
                m_chkboxUseSmartCardAuth.setEnabled(true);
                m_deviceNameRow.setVisibility(View.GONE);
                
                setAGSettingsVisibility(View.GONE);
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setText(null);
                m_passwordEdit.setHint(R.string.passwordOptionalHint);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);                
                m_passwordEdit.setFocusableInTouchMode(true);                  
                
                setAddressHint(R.string.addressHint);
                // Stores that come from a service record hide the address and server type rows.
                if (m_storeInfo != null && m_storeInfo.serviceRecord != null)
                {
                    m_serverAdressRow.setVisibility(View.GONE);
                    m_profileTypeRow.setVisibility(View.GONE);
                }                
                break;
                
            // StoreFront edit. The upper spinner label becomes the default gateway label and the
            // lower spinner is hidden. populateGatewayLocationsSpinner shows the upper spinner
            // afterwards for type 4 profiles.
            case STATE_EDIT_EXISTING_STOREFRONT:
                if (m_isTabletDevice)
                {
                    m_middleButton.setText(com.pelvaro.Receiver_Classic.R.string.strCancel);
                    m_rightButton.setText(R.string.strUpdate);
                    m_rightButton.setVisibility(View.VISIBLE);
                    
                    m_leftButton.setText(R.string.strRemove);
                    m_leftButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_middleButton.setText(R.string.strUpdate);
                    m_middleButton.setVisibility(View.VISIBLE);
                    
                    m_leftButton.setText(com.pelvaro.Receiver_Classic.R.string.strCancel);
                    m_leftButton.setVisibility(View.VISIBLE);
                }
                
                m_usernameRow.setVisibility(View.VISIBLE);
                m_serverAdressRow.setVisibility(View.VISIBLE);         
                m_DescriptionRow.setVisibility(View.VISIBLE);     
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_profileTypeRow.setVisibility(View.VISIBLE);
                m_deviceNameRow.setVisibility(View.GONE);
                m_passcodeRow.setVisibility(View.GONE);
                handleSmartCardAuthCheckBoxVisibility();
                m_chkboxUseSmartCardAuth.setEnabled(true);
                m_chkboxUseSmartCardAuth.setVisibility(View.VISIBLE);
                setAddressHint(R.string.addressHint);
                
                m_hostAddress.setEnabled(true);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);                
                m_passwordEdit.setFocusableInTouchMode(true);                
                setAGSettingsVisibility(View.GONE);
                m_upperSpinner.setEnabled(true);
                m_lowerSpinner.setVisibility(View.GONE);
                m_lowerSpinnerLabel.setVisibility(View.GONE);

                m_upperSpinnerLabel.setText(m_resources.getString(R.string.defaultGateway));
                
                // If this is a profile from a Service Record then hide the set of these controls that specifies
                // the server address and the profile type. The address and profile type are managed by the server,
                // so local changes are lost during a refresh anyway, so let's get rid of them all together.
                if ((m_dbRowId != -1) && (m_db.getServiceRecordForProfile(m_dbRowId) != null))
                {
                    m_serverAdressRow.setVisibility(View.GONE);   
                    m_profileTypeRow.setVisibility(View.GONE);
                }                
                break;

            // Collecting credentials for an account service: the address is already known, so its
            // row is hidden and the field disabled. The hint reflects whether the service requires
            // a password.
            case STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_REQUIRED:
            case STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_OPTIONAL:
            	if (m_isTabletDevice)
            	{
                    if (m_isAddFromWelcomeScreen)
                    {
                        m_middleButton.setText(R.string.strLogOn);
                    }
                    else
                    {
                        m_middleButton.setText(R.string.strCreate);
                        m_rightButton.setVisibility(View.GONE);
                    }
            	}
            	else
            	{
                    m_middleButton.setText(R.string.strCreate);
            	}
            	
            	m_usernameRow.setVisibility(View.VISIBLE);
                m_usernameRow.requestFocus();
                m_serverAdressRow.setVisibility(View.GONE); 
                m_DescriptionRow.setVisibility(View.VISIBLE); 
                m_passwordRow.setVisibility(View.VISIBLE);
                m_domainRow.setVisibility(View.VISIBLE);
                m_profileTypeRow.setVisibility(View.GONE);
                m_passcodeRow.setVisibility(View.GONE);
                m_useSmartCardAuthRow.setVisibility(View.GONE);
                m_deviceNameRow.setVisibility(View.GONE);

                m_hostAddress.setEnabled(false);
                m_storeDescription.setEnabled(true);
                m_userName.setEnabled(true);
                m_domainName.setEnabled(true);
                m_passwordEdit.setText(null);
                m_passwordEdit.setEnabled(true);
                m_passwordEdit.setFocusable(true);
                m_passwordEdit.setFocusableInTouchMode(true);
                setAGSettingsVisibility(View.GONE);
                
                handleSmartCardAuthCheckBoxVisibility();
                m_chkboxUseSmartCardAuth.setEnabled(true);
                m_chkboxUseSmartCardAuth.setChecked(false);
                
                if (m_state == STATE_COLLECT_DOMAIN_CREDENTIALS_PASSWORD_OPTIONAL)
                {
                    m_passwordEdit.setHint(R.string.passwordOptionalHint);
                }
                else
                {
                    m_passwordEdit.setHint(R.string.passwordRequiredHint);
                }    
            break;
        // Same as above, plus the passcode row and, when a token is installed, the RSA checkbox;
        // the password is required.
        case STATE_COLLECT_DOMAIN_RSA_CREDENTIALS: 
            if (m_isTabletDevice)
            {
                if (m_isAddFromWelcomeScreen)
                {
                    m_middleButton.setText(R.string.strLogOn);
                }
                else
                {
                    m_middleButton.setText(R.string.strCreate);
                    m_rightButton.setVisibility(View.GONE);
                }
            }
            else
            {
                m_middleButton.setText(R.string.strCreate);
            }
            m_usernameRow.setVisibility(View.VISIBLE);
            m_serverAdressRow.setVisibility(View.GONE);    
            m_DescriptionRow.setVisibility(View.VISIBLE); 
            m_passwordRow.setVisibility(View.VISIBLE);
            m_domainRow.setVisibility(View.VISIBLE);
            m_profileTypeRow.setVisibility(View.GONE);
            m_useSmartCardAuthRow.setVisibility(View.GONE);
            m_deviceNameRow.setVisibility(View.GONE);
            
            m_hostAddress.setEnabled(false);
            m_storeDescription.setEnabled(true);
            m_userName.setEnabled(true);
            m_domainName.setEnabled(true);
            m_passwordEdit.setText(null);
            m_passwordEdit.setHint(R.string.passwordRequiredHint);
            m_passwordEdit.setEnabled(true);
            m_passwordEdit.setFocusable(true);
            m_passwordEdit.setFocusableInTouchMode(true);                
            setAGSettingsVisibility(View.GONE);
            handleFTUPasscodeText();
            break;
        }

        // Only the detection screen makes the keyboard's action key start detection. Every other
        // state uses Next, and the listener tests m_state again, because it stays attached after
        // the state changes.
        if (m_state == STATE_SERVER_DETECTION)
        {
            m_hostAddress.setImeOptions(EditorInfo.IME_ACTION_GO);
            
            m_hostAddress.setOnEditorActionListener(new TextView.OnEditorActionListener()
    		{
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean bResult = false;
					if (m_state == STATE_SERVER_DETECTION)
					{
						bResult = true;
						
						// Soft keyboard actions arrive with a null event. A hardware Enter arrives
						// as a down and an up event, and only the down event starts detection, so
						// one press starts one detection.
						if (event == null || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
						{
							startServerDetection();
						}
					}
					return (bResult);
				}
    		});
        }
        else
        {
            m_hostAddress.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        // In the PNAgent and StoreFront create states the domain field is the last field, so its
        // Go action saves the profile of the current state.
        if (m_state == STATE_MANUAL_CREATE_PNAGENT || 
        		m_state == STATE_AUTO_DETECT_PNAGENT || 
        		m_state == STATE_CREATE_STOREFRONT || 
        		m_state == STATE_AUTO_DETECT_STOREFRONT)
        {            
            m_domainName.setImeOptions(EditorInfo.IME_ACTION_GO); 
            
            m_domainName.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean bResult = false;
					if (event == null || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
					{
				        if (m_state == STATE_MANUAL_CREATE_PNAGENT || m_state == STATE_AUTO_DETECT_PNAGENT)
				        {
				        	bResult = true;
				            createNonAccessGatewayProfile(SERVERSPINNER_INDEX_XENAPP);
				        }
				        else if (m_state == STATE_CREATE_STOREFRONT || m_state == STATE_AUTO_DETECT_STOREFRONT)
				        {
				        	bResult = true;
				            createNonAccessGatewayProfile(SERVERSPINNER_INDEX_STOREFRONT);
				        }
					}
					
					return (bResult);
				}
            });
        }
        else if (m_domainRsaFlag)
        {            
            // Consumes the one-shot RSA flag.
            m_domainName.setImeOptions(EditorInfo.IME_ACTION_NEXT); 
            m_domainRsaFlag = false;
        }        
        else
        {            
            m_domainName.setImeOptions(EditorInfo.IME_ACTION_DONE); 
        }                

        // Web-based states save from the description field's Go action. The listener tests the
        // state again, because it stays attached after the state changes.
        if (m_state == STATE_MANUAL_CREATE_WEB_INTERFACE ||
                m_state == STATE_EDIT_EXISTING_WEB_INTERFACE ||
                m_state == STATE_AUTO_DETECT_WEB_INTERFACE ||
			 m_state == STATE_MANUAL_CREATE_X1_WEBUI ||
             m_state == STATE_EDIT_EXISTING_X1_WEBUI ||
             m_state == STATE_AUTO_DETECT_X1_WEBUI)
        {            
            m_storeDescription.setImeOptions(EditorInfo.IME_ACTION_GO); 
            
            m_storeDescription.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean bResult = false;					
                    if (m_state == STATE_MANUAL_CREATE_WEB_INTERFACE ||
                            m_state == STATE_EDIT_EXISTING_WEB_INTERFACE ||
                            m_state == STATE_AUTO_DETECT_WEB_INTERFACE ||
						m_state == STATE_MANUAL_CREATE_X1_WEBUI ||
                      m_state == STATE_EDIT_EXISTING_X1_WEBUI ||
                      m_state == STATE_AUTO_DETECT_X1_WEBUI)						
					{
						bResult = true;

						// As above, only a soft-keyboard action or an Enter key down saves. The
						// inner test picks the Web Interface save or the Web UI save.
						if (event == null || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
						{
                            if (m_state == STATE_MANUAL_CREATE_WEB_INTERFACE ||
                                    m_state == STATE_EDIT_EXISTING_WEB_INTERFACE ||
                                    m_state == STATE_AUTO_DETECT_WEB_INTERFACE)
                            {								
                                createWebInterfaceProfile();
							}
							else
							{								
								createX1WebUiProfile();
							}
						}
					}
					
					return (bResult);
				}
            });
        }        
    }
    
    /**
     * Looks up every widget in the bound view, clears the text fields and the RSA checkbox, and
     * fills the three spinners from their array resources with their defaults. It also attaches
     * the checkbox listeners, which must exist before any layout pass changes those checkboxes.
     */
    private void initialiseControls()
    {
        m_accountName = (TextView)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.accountName);
        
        m_storeDescription = (EditText)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.ProfileNameField);
        m_userName = (EditText)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.UserNameField);
        m_domainName = (EditText)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.DomainField);
        m_hostAddress = (EditText)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.AddressField);
        m_passwordEdit = (EditText)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.passwordField);
        m_passcodeEdit = (EditText)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.passcodeField);
        m_chkboxUseRSASoftToken = (CompoundButton)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.useRSASoftToken);
        m_upperSpinner = (Spinner)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.gatewayTypeSpinner);
        m_upperSpinnerLabel = (TextView)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.agTypeLabel);
        m_lowerSpinner = (Spinner)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.gatewayAuthnSpinner);
        m_lowerSpinnerLabel = (TextView)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.agAuthLabel);
        m_chkboxUseSmartCardAuth = (CompoundButton)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.useSmartCardAuth);
        m_deviceName = (EditText)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.deviceNameField);
        
        m_leftButton = (Button)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.btnCancelProfile);
        m_middleButton = (Button)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.btnCreateProfile);
        m_rightButton = (Button)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.btnLogonProfile);
       
        m_serverAdressRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.hostnamerow);
        m_profileTypeRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.spinnerRow);
        m_usernameRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.usernamerow);
        m_domainRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.domainrow);
        m_passwordRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.passwordrow);
        m_DescriptionRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.descriptionrow);
        m_passcodeRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.passcoderow);

        m_agTypeRow = (LinearLayout)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.agTypeRow);
        m_agAuthRow = (LinearLayout)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.agAuthRow);
        m_useRSASoftTokenRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.useRSASoftTokenRow);
        m_useSmartCardAuthRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.useSmartCardAuthRow);
        m_deviceNameRow = (TableRow)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.deviceNameRow);
        
        m_storeDescription.setText(null);
        m_userName.setText(null);
        m_domainName.setText(null);
        m_hostAddress.setText(null);
        m_chkboxUseRSASoftToken.setChecked(false);
        
        //Populate the upper and lower spinners with the right values.
        mapUpperSpinnerToAccessGatewayTypeOptions();
        mapLowerSpinnerToAccessGatewayAuthOptions();
        
        // Set up the "default" these spinners.
        m_upperSpinner.setSelection(0);
        m_lowerSpinner.setSelection(AGAUTHTYPE_DOMAIN_ONLY_INDEX);

        m_serverTypeSpinner = (Spinner)m_editAccountView.findViewById(com.pelvaro.Receiver_Classic.R.id.TypeSpinner);
        m_serverTypeSpinner.setSelection(0);
        mapSpinnerToServerTypeOptions();
        
        // While the passcode field is on screen, its hint tells the user to type an RSA PIN when
        // the soft token is chosen, and a passcode otherwise.
        m_chkboxUseRSASoftToken.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				if (m_passcodeEdit.isShown())
				{
					if (isChecked)
					{
						m_passcodeEdit.setHint(R.string.hintRSAPin);
					}
					else
					{
						m_passcodeEdit.setHint(R.string.passcodeHint);
					}
				}
			}
		});
        
        // Every smart card checkbox change rebuilds the credential rows.
        m_chkboxUseSmartCardAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                handleSmartCardAuthControlsVisibility();
            }
         });
    }

    /**
     * Replaces the upper spinner's options with gateway names and uses the default gateway prompt.
     * Callers then set the selection to the default position.
     */
    private void mapUpperSpinnerToGatewayInfo(ArrayList<String> gateways)
    {
    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                m_activity, android.R.layout.simple_spinner_item, gateways);

    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     	m_upperSpinner.setAdapter(spinnerArrayAdapter);		
		m_upperSpinner.setPromptId(R.string.defaultGateway);
    }
  
    /**
     * Copies each address edit into the description while copying is on. The description watcher
     * turns copying off once the description differs from the address, which also covers the copy
     * itself, because the address already holds the new text when the copy arrives.
     */
    private void createTextChangedListeners()
    {    
        m_bDoAutoUpdateOfDescription = true;
        
        m_hostAddress.addTextChangedListener(new TextWatcher()
        {            
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            		if (m_bDoAutoUpdateOfDescription)
            		{
                    m_storeDescription.setText(s);
            		}
            }
            
            public void beforeTextChanged(CharSequence s, int start, 
            		int count, int after) {}

			public void afterTextChanged(Editable s)
			{
			}            
        });
        
        m_storeDescription.addTextChangedListener(new TextWatcher()
        {            
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	if (!s.toString().equals(m_hostAddress.getText().toString()))
            	{
            		m_bDoAutoUpdateOfDescription = false;
            	}
            }
            
            public void beforeTextChanged(CharSequence s, int start, 
            		int count, int after) {}

			public void afterTextChanged(Editable s)
			{
			}            
        });
    }
    
    /**
     * True when the stored soft-token flag differs from the checkbox, counting the checkbox as
     * checked only when it is shown and checked.
     */
    private boolean shouldRefreshProfileProxy(Cursor profileCursor)
    {
    	boolean bRet = false;
    	
        boolean bUseRSASoftToken = profileCursor.getInt(profileCursor.getColumnIndex("useRSAToken")) != 0;
    	if (bUseRSASoftToken != ((m_chkboxUseRSASoftToken != null) 
                                 && m_chkboxUseRSASoftToken.isShown() && m_chkboxUseRSASoftToken.isChecked()))
    	{
    		bRet = true;
    	}
    	
    	return (bRet);
    }
    
    /**
     * Used for type 4 StoreFront edits. When nothing else changed, choosing a different default
     * gateway still counts as REMOVE_ALL_OTHER_CHANGE.
     */
    private RemoveResult shouldCachedAppsBeRemoved(Cursor profileCursor, String address, int defaultGatewayId)
    {
        RemoveResult result = shouldCachedAppsBeRemoved(profileCursor, address);
        if (result == RemoveResult.REMOVE_NONE)
        {
            int defaultGateway = profileCursor.getInt(profileCursor.getColumnIndex("DefaultGatewayId"));
            result = defaultGateway != defaultGatewayId ? RemoveResult.REMOVE_ALL_OTHER_CHANGE : RemoveResult.REMOVE_NONE;
        }
        return result;
    }
    
    /**
     * Compares the stored profile with the form. A smart card change is an other change. Otherwise
     * a password difference is a password change. A different username, address or domain, or a
     * server type spinner on position 1 or 4, is an other change, which overrides a password
     * change.
     */
    private RemoveResult shouldCachedAppsBeRemoved(Cursor profileCursor, String address)
    {
        RemoveResult result = RemoveResult.REMOVE_NONE;
    	
        boolean bUseSmartCardAuth = profileCursor.getInt(profileCursor.getColumnIndex("usingSmartCardAuth")) != 0;
        if (bUseSmartCardAuth != m_chkboxUseSmartCardAuth.isChecked())
        {
            result = RemoveResult.REMOVE_ALL_OTHER_CHANGE;
        }
        else
        {                    
            // The password is compared only when the profile allows saving it.
            boolean bAllowPasswordSave = profileCursor.getInt(profileCursor.getColumnIndex("passwordAllowSave")) != 0;
                
            // First thing is to detect if the 
            // password has changed, and if so, remove all cached applications.
            if (bAllowPasswordSave)
            {
                String password = m_passwordEdit.getText().toString();
                String savedPassword = null;

                byte[] cipherText = profileCursor.getBlob(profileCursor.getColumnIndex("cipherpassword"));
                if (cipherText != null)
                {
                    int ivType = profileCursor.getInt(profileCursor.getColumnIndex("passwordIV"));
                    SecretKeyDecryptor decryptor = SecretKeyDecryptor.createInstance(m_activity, ivType);
                    byte[] plainText = decryptor.getPlainText(cipherText);
                    if (plainText != null)
                    {
                    	try
                    	{
							savedPassword = new String(plainText, "UTF-8");
                    	}
                    	catch (UnsupportedEncodingException e)
                    	{
							e.printStackTrace();
                    	}
                    }
                }
            
                // getText().toString() never returns null here. So when no password is stored, or
                // it fails to decrypt, even an empty field counts as a password change. For
                // example, a stored cipher that decrypts to "a" with "a" in the field gives no
                // change, while "b" in the field gives a password change.
                if ((password != null && savedPassword == null) ||
                    (password == null && savedPassword != null))
                {
                    result = RemoveResult.REMOVE_ALL_PASSWORD_CHANGE;
                }
                else if (!password.equals(savedPassword))
                {
                	result = RemoveResult.REMOVE_ALL_PASSWORD_CHANGE;
                }   
            }  
            
            // The username and domain fields are compared as typed; the address comes trimmed from
            // the caller.
            String userName = profileCursor.getString(profileCursor.getColumnIndex("userName"));
            String storedaddress = profileCursor.getString(profileCursor.getColumnIndex("hostName"));
            String domain = profileCursor.getString(profileCursor.getColumnIndex("domain"));
            // if the user changes any other field, remove all applications.
            if (!userName.equals(m_userName.getText().toString().trim()) ||
                !storedaddress.equals(address) ||
                !domain.equals(m_domainName.getText().toString()) ||
                m_serverTypeSpinner.getSelectedItemPosition() == 1 ||
                m_serverTypeSpinner.getSelectedItemPosition() == 4)
            {
                result = RemoveResult.REMOVE_ALL_OTHER_CHANGE;
            }
        }
    	
    	return (result);
    }
   
    /**
     * Loads the name and address of a web-based profile. Null columns leave the fields as they
     * are.
     */
    private void populateFieldsWithDataForWIAccount(int profileRowId)
    {    
        m_dbRowId = profileRowId;
        if (m_dbRowId != -1)
        {            
            Cursor profileCursor = m_db.getProfile(m_dbRowId);
            
            if (profileCursor.moveToFirst())
            {
                String profileName = profileCursor.getString(profileCursor.getColumnIndex("profileName"));  
                String address = profileCursor.getString(profileCursor.getColumnIndex("hostName"));   
                
                if(profileName!=null)
                {
                    m_storeDescription.setText(profileName);
                }
                
                if (address!=null)
                {
                    m_hostAddress.setText(address);
                }
            }
            profileCursor.close();        
        }
    }
        
    /**
     * Fills the credential edit form from a stored profile. The smart card state is applied first,
     * because its controls decide which rows are visible. Gateway spinners are set only for type 3
     * profiles. The password is decrypted when saving is allowed, and the field is disabled when
     * it is not.
     */
    private void populateFieldsWithData(int profileRowId)
    {    
        m_dbRowId = profileRowId;
        if (m_dbRowId != -1)
        {            
            Cursor profileCursor = m_db.getProfile(m_dbRowId);
            
            if (profileCursor.moveToFirst())
            {
                int profileType = profileCursor.getInt(profileCursor.getColumnIndex("ProfileType"));  
                
                String profileName = profileCursor.getString(profileCursor.getColumnIndex("profileName"));  
                String address = profileCursor.getString(profileCursor.getColumnIndex("hostName"));   
                
                boolean bUseSmartCardAuth = profileCursor.getInt(profileCursor.getColumnIndex("usingSmartCardAuth")) != 0;
               
                if(profileName!=null)
                {
                    m_storeDescription.setText(profileName);
                }
                
                if (address!=null)
                {
                    m_hostAddress.setText(address);
                }

                m_chkboxUseSmartCardAuth.setChecked(bUseSmartCardAuth);
                handleSmartCardAuthControlsVisibility();
                
                // Credentials are loaded for every profile type except type 0 with smart card use,
                // which has none to show.
                if (profileType != 0 || (!bUseSmartCardAuth && profileType == 0))
                {
                    String userName = profileCursor.getString(profileCursor.getColumnIndex("userName"));   
                    String domain = profileCursor.getString(profileCursor.getColumnIndex("domain"));   
                    boolean bUseRSASoftToken = profileCursor.getInt(profileCursor.getColumnIndex("useRSAToken")) != 0;
                    boolean bAllowPasswordSave = profileCursor.getInt(profileCursor.getColumnIndex("passwordAllowSave")) != 0;
                    boolean bUseAg = profileType == 3;
                    int gatewayid = profileCursor.getInt(profileCursor.getColumnIndex("DefaultGatewayId"));
                    if(userName!=null)
                    {
                        m_userName.setText(userName);
                    }
                    
                    if (domain!=null)
                    {
                        m_domainName.setText(domain);
                    }
            
                    int agType = -1;
                    int agAuth = -1;
                    // A stored default gateway supplies the edition and auth. Without one both
                    // stay -1, and the switches below then select position 0.
                    if(gatewayid!=-1)
                    {
                        Cursor gatewayCursor = m_db.getGatewayCursor(gatewayid);
                        gatewayCursor.moveToFirst();
                        agType = gatewayCursor.getInt(gatewayCursor.getColumnIndex("GatewayEdition"));
                        agAuth = gatewayCursor.getInt(gatewayCursor.getColumnIndex("GatewayAuth"));
                        gatewayCursor.close();
                    }
            
                    // The same edition and auth mappings as the read-only view. After the spinners
                    // are set, the RSA checkbox is re-evaluated for the chosen auth.
                    if (bUseAg)
                    {
                        m_profileTypeRow.setVisibility(View.VISIBLE);
                        m_serverTypeSpinner.setSelection(SERVERSPINNER_INDEX_ACCESSGATEWAY);            
                        setAGSettingsVisibility(View.VISIBLE);
                    
                        int agTypeSpinnerIndex = 0;
                        switch (agType)
                        {
                            case 0:
                                agTypeSpinnerIndex = 2;
                                break;
                            
                            case 1:
                                agTypeSpinnerIndex = 1;
                                break;
                            
                            case 2:
                                agTypeSpinnerIndex = 0;
                                break;
                        }
                        
                        int agAuthSpinnerIndex = 0;
                        switch (agAuth)
                        {
                            case 1:
                                agAuthSpinnerIndex = 2;
                                break;
                            
                            case 2:
                                agAuthSpinnerIndex = 1;
                                break;
                            
                            case 3:
                                agAuthSpinnerIndex = 0;
                                break;
                        }
                        
                        m_upperSpinner.setSelection(agTypeSpinnerIndex);
                        m_lowerSpinner.setSelection(agAuthSpinnerIndex);
                        
                        handleRSATokenCheckBoxVisibility();
                    }
                    else
                    {
                        setAGSettingsVisibility(View.GONE);
                    }
                 
                    m_chkboxUseRSASoftToken.setChecked(bUseRSASoftToken);
                    if (bAllowPasswordSave)
                    {
                        m_passwordEdit.setHint(R.string.passwordOptionalHint);
                        
                        byte[] cipherText = profileCursor.getBlob(profileCursor.getColumnIndex("cipherpassword"));
                        if (cipherText != null)
                        {
                        	try
                        	{
                                int ivType = profileCursor.getInt(profileCursor.getColumnIndex("passwordIV"));
                                SecretKeyDecryptor decryptor = SecretKeyDecryptor.createInstance(m_activity, ivType);
                                byte[] clearText = decryptor.getPlainText(cipherText);
                                
	                        	if (clearText != null)
	                        	{
	                        		m_passwordEdit.setText(new String(clearText, "UTF-8"));
	                            }
	            			}
	                        catch (UnsupportedEncodingException e)
	                        {
								e.printStackTrace();
	                        }
                        }
                        else
                        {
                            m_passwordEdit.setText(null);
                        }       
                    }
                    else 
                    {
                        m_passwordEdit.setHint(m_activity.getResources().
                                                    getString(R.string.passwordSaveDisabledHint));
                        // Set the hint color explicitly since data entry is disabled.
                        // Do not enforce this on Tablet devices, since
                        // the platform seems to be doing the right thing.
                        if (!Platform.isTabletDevice(m_activity))
                        {
                            m_passwordEdit.setHintTextColor(Color.WHITE);
                        }
                        m_passwordEdit.setEnabled(false);
                        m_passwordEdit.setFocusable(false);                    
                        m_passwordEdit.setFocusableInTouchMode(false);
                    }                 
                   
                }
            }
           
            profileCursor.close();        
        }
    }
    
    /**
     * Shows the device name row only when the profile has a device management entry with a
     * non-empty name.
     */
    private void populateDeviceName(int profileRowId)
    {      
        int deviceManagementId = m_db.getDeviceManagementId(profileRowId);

        if (deviceManagementId != -1)
        {
            String deviceName = m_db.getDeviceName(deviceManagementId);
            
            if (!TextUtils.isEmpty(deviceName))
            {
                m_deviceNameRow.setVisibility(View.VISIBLE);
                m_deviceName.setText(deviceName);
            }
            else
            {
                m_deviceNameRow.setVisibility(View.GONE);
            }
        }
        else
        {
            m_deviceNameRow.setVisibility(View.GONE);
        }
    }

    /**
     * The gateway edition options come from a resource; the stored value maps to a position
     * through the switches in the read-only and edit views.
     */
    private void mapUpperSpinnerToAccessGatewayTypeOptions()
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                m_activity, com.pelvaro.Receiver_Classic.R.array.agTypes, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_upperSpinner.setAdapter(adapter);
        m_upperSpinner.setPromptId(R.string.agType);
    }
    
    private void mapLowerSpinnerToAccessGatewayAuthOptions()
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                m_activity, com.pelvaro.Receiver_Classic.R.array.agAuthTypes, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_lowerSpinner.setAdapter(adapter);
        m_lowerSpinner.setPromptId(R.string.agAuth);
    }
    
    private void mapSpinnerToServerTypeOptions()
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                m_activity, com.pelvaro.Receiver_Classic.R.array.serverTypes, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_serverTypeSpinner.setAdapter(adapter);
        m_serverTypeSpinner.setPromptId(R.string.strServerType);
    }
    
    /**
     * A tablet that was not launched from the welcome screen lets the host close the form.
     * Otherwise the activity returns RESULT_CANCELED, and with no profiles left the welcome screen
     * is opened first.
     */
    public void handleCancel()
    {
    	if (m_isTabletDevice && !m_bLaunchedFromWelcomeScreen)
    	{
    		m_callback.onAccountAddOrEditCancelled();
        }
        else
        { 
            m_activity.setResult(Activity.RESULT_CANCELED);

            startWelcomeScreenActivityIfRequired();
            
            m_activity.finish();
        }
    }
        
    /**
     * Counts all profile rows. When there are none, it opens WelcomeActivity and returns true;
     * otherwise it returns false.
     */
    public boolean startWelcomeScreenActivityIfRequired()
    {
        boolean welcomeScrActivityStarted = false;

        Cursor cursor = m_db.getAllProfileEntries();
        int profileCount = cursor.getCount();
        cursor.close();
        
        if (profileCount == 0)
        {
            Intent signupIntent = new Intent(m_activity, WelcomeActivity.class);
            m_activity.startActivity(signupIntent);
            welcomeScrActivityStarted = true;
        }
        
        return (welcomeScrActivityStarted);
    }

    /**
     * True only when exactly one profile has this name; zero or several matches give false.
     */
    private boolean bAccountDescriptionExistsInDb(String profileName)
    {
        boolean bResult = false;
        
        // Query the profiles table for this profile name.
        Cursor c = m_db.getProfileByName(profileName);

        // If we found the profile, we have a duplicate profile name & must
        // handle.
        if (c.getCount() == 1)
        {
            bResult = true;
        }
        c.close();
        
        return bResult;
    }

    /**
     * Shows the message with an OK button that moves the focus to the field to fix, when a field
     * is given.
     */
    private void displayGenericErrorAndMoveFocusToField(int title, int message, final View emptyEditField)
    {
    	ReceiverAlertHandler.showDialog(m_activity, title, message, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
            {
				if(emptyEditField != null)
            	{
					emptyEditField.requestFocus();
            	}
            }
        }, 
        com.pelvaro.Receiver_Classic.R.string.strOk, null, 0, 
        null, 0);
    }

   public boolean onCreateOptionsMenu(Menu menu)
    {
        m_activity.getMenuInflater().inflate(com.pelvaro.Receiver_Classic.R.menu.addstoremenu, menu);
        return true;
    }

    /**
     * Manual setup is offered only on the detection screen.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Find the manual setup menu item
        MenuItem manualSetupMenuItem = menu.findItem(com.pelvaro.Receiver_Classic.R.id.menuItemManualSetup);
        // Make it visible or invisible, based on state       
        manualSetupMenuItem.setVisible(m_state == STATE_SERVER_DETECTION);
        
        return true;    	
    }

    /**
     * Only the manual setup item reports the selection as handled. Help and the log request run
     * but return false.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rslt = false;
        
        switch (item.getItemId())
        {
            case com.pelvaro.Receiver_Classic.R.id.menuItemManualSetup:
                m_state = STATE_MANUAL_CREATE_SHOW_ALL;
                adjustControlVisibilityToMatchCurrentState();
                rslt = true;
                break;
                
            case com.pelvaro.Receiver_Classic.R.id.menuItemHelp:
                showOnlineHelp();
                break;
            case com.pelvaro.Receiver_Classic.R.id.menuItemRequestSupportHelp:
                showSendLog();
                break;
        }

        return rslt;
    }
    
    /**
     * Saves a StoreFront edit. A non-empty password is encrypted to UTF-8 cipher text with the
     * encryptor's IV type; an empty password stores a null cipher with IV type 0. Type 4 profiles
     * also take their default gateway from the upper spinner, and any other stored type is saved
     * as type 2 without a gateway.
     */
    private void onUpdateDSProfile()
    {
        if (isValidInput(false))
        {
            String address = m_hostAddress.getText().toString().trim();
            String profileName = m_storeDescription.getText().toString().trim();
            String username = m_userName.getText().toString().trim();
            String domain = m_domainName.getText().toString().trim();
            
            String password = null;
            byte[] cipherText = null;
            password = m_passwordEdit.getText().toString();
            if (password != null && !password.equals(""))
            {
                try
                {
	                byte[] clearText = password.getBytes("UTF-8");
	                cipherText = m_encryptor.getCipherText(clearText);
                }
                catch (UnsupportedEncodingException e)
                {
					e.printStackTrace();
                }
            }
            
            // Runs only for an existing row; with m_dbRowId at -1, nothing is saved.
            if (m_dbRowId != -1)
            {
                Cursor profileCursor = m_db.getProfile(m_dbRowId);
                try
                {
                    if (profileCursor.moveToFirst())
                    {
                        int pType = profileCursor.getInt(profileCursor.getColumnIndex("ProfileType"));
                        boolean bStatus = false;
                        RemoveResult removeResult;
                        if (pType == 4)
                        {
                            int defaultGatewayId = -1;
                            Cursor gateways = m_db.getGatewayCursorForProfile(m_dbRowId);
                            try
                            {
                                // Walks the gateway rows to the spinner position and takes that
                                // row's GatewayID. This relies on the spinner's names being in the
                                // order returned for this profile, and leaves -1 when the position
                                // is past the last row.
                                int rows = gateways.getCount();
                                if (gateways.moveToFirst())
                                {
                                    int selectedGateway = m_upperSpinner.getSelectedItemPosition();
                                    for (int i = 0; i < rows; i++)
                                    {
                                        if (i == selectedGateway)
                                        {
                                            defaultGatewayId = gateways.getInt(gateways.getColumnIndex("GatewayID"));
                                        }
                                        gateways.moveToNext();
                                    }
                                }
                            }
                            finally
                            {
                                gateways.close();
                            }
                            removeResult = shouldCachedAppsBeRemoved(profileCursor, address, defaultGatewayId);
    						bStatus = m_db.updateProfileEntry(m_dbRowId, 
						    								  4,
						    								  profileName, 
						    								  username, 
						    								  cipherText,
						    								  cipherText == null? 0 : m_encryptor.getEncryptionIVType(),
						    								  domain, 
						    								  address, 
						    								  defaultGatewayId, 
						    								  (m_chkboxUseRSASoftToken.isShown() && m_chkboxUseRSASoftToken.isChecked()),
						    								  m_chkboxUseSmartCardAuth.isChecked(),
						    								  m_autoDetecting);
                        }
                        else
                        {
                            removeResult = shouldCachedAppsBeRemoved(profileCursor, address);
                            bStatus = m_db.updateProfileEntry(m_dbRowId, 
                                                              2, 
                                                              profileName, 
                                                              username, 
                                                              cipherText,
                                                              cipherText == null? 0 : m_encryptor.getEncryptionIVType(),
                                                              domain, 
                                                              address, 
                                                              -1, 
                                                              m_chkboxUseRSASoftToken.isChecked(), 
                                                              m_chkboxUseSmartCardAuth.isChecked(),
                                                              m_autoDetecting);
                        } 
                            
                        // After a successful update, cached data is dropped as decided, and the
                        // result goes to the tablet callback or finish. A failed update shows the
                        // generic save error without checking for a duplicate name.
                        if (bStatus)
                        {
                            if (removeResult != RemoveResult.REMOVE_NONE)
                            {
                                m_db.setSafeToReadCachedAppData(m_dbRowId, false);
                                m_db.removeAllApplicationsForProfile(m_dbRowId);
                                if (removeResult == RemoveResult.REMOVE_ALL_OTHER_CHANGE)
                                {
                                    // Settings other than the password changed: remove the MAM applications too.
                                    m_db.removeAllMAMApplicationsForProfile(m_dbRowId);
                                }
                            }

                            int status = Activity.RESULT_OK;
                            
                            if (m_isTabletDevice)
                            {
                            	boolean bRefreshProxyNeeded = shouldRefreshProfileProxy(profileCursor);
                                m_callback.onAccountAddOrEditCompleted(1, status, null, m_dbRowId);
                                if (bRefreshProxyNeeded)
                                {
                                    PNAgentBackplane.getInstance().onEditProfileComplete();                            
                                }
                            }
                            else
                            {
                                m_activity.setResult(status);
                                m_activity.finish();
                            }
                        }
                        else
                        {
                            displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
                        }                             
                    }
                }
                catch (SQLiteException e)
                {
                    if (bAccountDescriptionExistsInDb(profileName))
                    {
                        displayGenericErrorAndMoveFocusToField(0, R.string.dupAccountMsg, m_storeDescription);
                    }
                    else
                    {
                        displayGenericErrorAndMoveFocusToField(0, R.string.failedToSaveDbEntryTitle, m_hostAddress);
                    }              
                }
                finally
                {
                    profileCursor.close();
                }
            }
        }
    }
    
    /**
     * Maps validator server types to gateway editions: 4 gives 0, 5 gives 1, and every other type
     * gives 2.
     */
    private static int mapServerTypeToGatewayType(int serverType)
    {
    	int gatewayType = 2;
    	
    	switch (serverType)
    	{
    	case 4:
    		gatewayType = 0;
    		break;
    	case 5:
    		gatewayType = 1;
    		break;
    	}
    	
    	return (gatewayType);
    }
    
    private boolean isRSATokenManagerInstalled()
    {
        boolean bRSATokenManagerInstalled = false;
        if (m_rsaTokenManager != null && m_rsaTokenManager.isTokenInstalled() == true)
            bRSATokenManagerInstalled = true;
        return bRSATokenManagerInstalled;
    }
    
    /**
     * For StoreFront with gateways, the RSA checkbox depends only on whether a token is installed.
     */
    private void handleRSATokenCheckBoxVisibilityInCaseOfAGDS()
    {
        if (isRSATokenManagerInstalled())
        {
            m_chkboxUseRSASoftToken.setVisibility(View.VISIBLE);
            m_chkboxUseRSASoftToken.setEnabled(true);
        }
        else
        {
            m_chkboxUseRSASoftToken.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the RSA checkbox only when a token is installed, the lower spinner is visible with a
     * selection, and that selection maps to an auth value other than 1 (domain only). The
     * checkbox's enabled state follows the lower spinner, so it stays disabled where that spinner
     * is disabled.
     */
    private void handleRSATokenCheckBoxVisibility()
    {
        String agAuthSpinnerSelection = (String) m_lowerSpinner.getSelectedItem();

        if (isRSATokenManagerInstalled())
        {
            if (m_lowerSpinner.getVisibility() == View.VISIBLE && agAuthSpinnerSelection != null &&
                    1 != AccessGatewaySupport.mapStringToGatewayAuth(
                        agAuthSpinnerSelection, m_activity))
            {
                m_chkboxUseRSASoftToken.setVisibility(View.VISIBLE);
                m_chkboxUseRSASoftToken.setEnabled(m_lowerSpinner.isEnabled());
            }
            else
            {
                m_chkboxUseRSASoftToken.setVisibility(View.GONE);
                m_chkboxUseRSASoftToken.setEnabled(false);
            }
        }
        else
        {
            m_chkboxUseRSASoftToken.setVisibility(View.GONE);
        }
    }

    /**
     * The smart card row follows only whether the BAI service is installed, whatever the current
     * state.
     */
    private void handleSmartCardAuthCheckBoxVisibility()
    {
        if (SmartcardUtility.isBAIServiceInstalled(m_activity))
        {
            m_useSmartCardAuthRow.setVisibility(View.VISIBLE);
        }
        else
        {
            m_useSmartCardAuthRow.setVisibility(View.GONE);
        }
    } 
                
    /**
     * A checked box hides the username, password and domain rows, both gateway spinners and the
     * RSA row. An unchecked box reruns the layout of the current state to restore them.
     */
    private void handleSmartCardAuthControlsVisibility()
    {
        if (m_chkboxUseSmartCardAuth.isChecked())
        {
            m_usernameRow.setVisibility(View.GONE);
            m_passwordRow.setVisibility(View.GONE);
            m_domainRow.setVisibility(View.GONE);
            m_upperSpinnerLabel.setVisibility(View.GONE);
            m_upperSpinner.setVisibility(View.GONE);
            m_lowerSpinnerLabel.setVisibility(View.GONE);
            m_lowerSpinner.setVisibility(View.GONE);
            m_useRSASoftTokenRow.setVisibility(View.GONE);
            m_chkboxUseSmartCardAuth.setVisibility(View.VISIBLE);
        }
        else
        {
            adjustControlVisibilityToMatchCurrentState();
        }
    }
   
    /**
     * Shows an empty passcode row. With a token installed, the gateway container is made visible
     * with its spinners hidden, so that only the RSA checkbox row appears.
     */
    private void handleFTUPasscodeText()
    {
        m_passcodeRow.setVisibility(View.VISIBLE);
        m_passcodeEdit.setText(null);

        if (m_rsaTokenManager != null && m_rsaTokenManager.isTokenInstalled() == true)
        {
            setAGSettingsVisibility(View.VISIBLE);
            m_lowerSpinner.setVisibility(View.GONE);
            m_lowerSpinnerLabel.setVisibility(View.GONE);
            m_upperSpinner.setVisibility(View.GONE);
            m_upperSpinnerLabel.setVisibility(View.GONE);
            m_chkboxUseRSASoftToken.setVisibility(View.VISIBLE);  
            m_chkboxUseRSASoftToken.setEnabled(true);
        }
        else 
        {
            setAGSettingsVisibility(View.GONE);
        }
    }

    /**
     * Checks the host address, then the description, then, unless the profile is web-based or a
     * shown smart card box is checked, the username and the domain. Only the first empty field is
     * reported. For example, an empty address shows the host address message even when every other
     * field is empty too.
     */
    private boolean isValidInput(boolean isWIWebSiteAccount)
    {
        boolean bValid = false;

        if (!m_hostAddress.getText().toString().trim().equals(""))
        {
            if (!m_storeDescription.getText().toString().trim().equals(""))
            {
                if (isWIWebSiteAccount
                        || (m_chkboxUseSmartCardAuth.isShown() && m_chkboxUseSmartCardAuth.isChecked()))
                {
                    bValid = true;
                }
                else
                {
                    if (!m_userName.getText().toString().trim().equals(""))
                    {
                        if (!m_domainName.getText().toString().trim().equals(""))
                        {
                            bValid = true;
                        }
                        else
                        {
                            displayGenericErrorAndMoveFocusToField(0, R.string.noDomainMessage, m_domainName);
                        }   
                    }
                    else 
                    {
                        displayGenericErrorAndMoveFocusToField(0, R.string.noUsernameMessage, m_userName);
                    }              
                }
            }
            else
            {
                displayGenericErrorAndMoveFocusToField(0, R.string.noprofileNameMessage, m_storeDescription);
            }                
        }
        else
        {
            // Host address is not specified
            displayGenericErrorAndMoveFocusToField(0, R.string.noHostAddressMessage, m_hostAddress);
        }
        
        return bValid;
    }

    /**
     * Toggles the gateway type, gateway auth and RSA rows together, then sets the smart card row
     * from the BAI check again. A row hidden earlier in the same layout pass therefore reappears
     * when the BAI service is installed.
     */
    private void setAGSettingsVisibility(int visibility)
    {
        m_agAuthRow.setVisibility(visibility);        
        m_agTypeRow.setVisibility(visibility);
        m_useRSASoftTokenRow.setVisibility(visibility);
        handleSmartCardAuthCheckBoxVisibility();
    }
    
    /**
     * Opens the help page in a web view and shows a toast when it cannot be launched.
     */
    private void showOnlineHelp()
    {
        // Check if the online help was found
        if (!PNAgentUtil.launchWebView(m_activity, m_resources.getString(R.string.onlineHelpUrl),
        		m_resources.getString(R.string.strHelp), false))
        {
            // The url wasnt found, display message that we cant find it
            PNAgentUtil.showToastCore(m_activity, m_resources.getString(R.string.errorStartingUrl));
        } 
    }

    /**
     * Collects logs into the app's external files directory behind a progress dialog and opens an
     * email with the log file attached and the feedback information appended to the text. Without
     * external storage, or when collection fails, it only shows a toast.
     */
    private void showSendLog()
    {
        File externalFileDir = m_activity.getExternalFilesDir(null);
        if (externalFileDir == null)
        {
            Toast.makeText(m_activity, m_activity.getString(R.string.failedToGetLogs), Toast.LENGTH_SHORT).show();
        }
        else
        {
            LogCollectorTask logCollectorTask = new LogCollectorTask()
            {
                @Override
                public void onPostExecute(IAsyncTask<String, Void, LogCollectorTaskResult> task,
                        LogCollectorTaskResult result)
                {
                    if (result.getStatus())
                    {
                        String feedbackEmailText = m_activity.getString(R.string.messageContentPrefixForApplicationLogs)
                                + FeedbackProvider.getInstance(m_activity).getFeedbackInformationString(false); 
                        EmailUtils.startEmailActivity(m_activity,
                                m_activity.getString(R.string.sendApplicationLogs), null, // toRecipients
                                m_activity.getString(R.string.sendApplicationLogs), feedbackEmailText,
                                result.getLogFilePath()); // attachmentPath
                    }
                    else
                    {
                        Toast.makeText(m_activity, m_activity.getString(R.string.failedToGetLogs), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            
            DelegatingAsyncTask.create(DelegatingAsyncTask.wrapWithProgressDialog(logCollectorTask, m_asyncTaskEventHandler),
                    IAsyncTask.Impl.getTaskLogger("CreateEditProfileHandler.LogCollector."))
                    .execute(new String[] { externalFileDir.getAbsolutePath() });
        }
    }
}
