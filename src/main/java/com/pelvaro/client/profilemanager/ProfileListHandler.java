/*
 * Drives a list of stored connection profiles on phones and tablets: it reads profiles from
 * ProfileDatabase, shows them through a ProfileAdapter on a ListView, and opens, creates, edits or
 * deletes them. A host activity builds the handler, calls setListView to bind the list, passes
 * incoming intents to handle, and forwards onActivityResult and its context-menu events here.
 * Opening a profile builds an intent that, on tablets, goes to the callback; on phones it starts
 * WIAppStoreActivity or PNAgent for a result. The default profile row id is kept in shared
 * preferences. The host must call both destroy and unregisterTokenFileBroadcastReceiver when done.
 */
package com.pelvaro.client.profilemanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.deliveryservices.utilities.StoreInformation;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.pnagent.PNAgent;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.Receiver.repository.softtoken.IRefreshRSASoftoken;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.Receiver.repository.softtoken.RSATokenFileBroadcastReceiver;
import com.pelvaro.client.softtoken.RSAUtil;
import com.pelvaro.client.webview.WIAppStoreActivity;

public class ProfileListHandler
{
	/**
	 * Tablet hosts implement this to take over navigation; of its methods, only onProfileSelected
	 * is invoked by this class.
	 */
	public  interface ProfileListHandlerCallBackForTablet 
	{
		public void onProfileSelected(Intent intent );
		public void onDeleteProfile(final int rowId);
		public void onAccountAddOrEditCompleted(final int requestCode, final int resultCode, Intent data,final int profileType); 
		public void onAccountAddOrEditCancelled();
		public void onLogOn(final int rowId);
		public void onCredentialsGathereringPromptCancelled();
	};
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these same four
	 * values to tell which child activity returned.
	 */
	public  static final int CREATE_PROFILE   = 0;
	public  static final int EDIT_PROFILE 	  = 1;
	public  static final int WISTORE_ACTIVITY = 2;
	public  static final int PNAGNET_ACTIVITY = 3;

	/**
	 * Preference holding the row id of the default profile, or -1 when there is none.
	 */
	public static final String  SHARED_PREF_DEFAULT_PROFILE_KEY  = "DefaultProfileKey";
	public static final String  ACTIVE_PROFILE_ID  = "ActiveProfileId";
	public static final String  DELIVERY_SERVICES_STORE_KEY = "DeliveryServicesStore";
	public static final String WEB_INTERFACE_STORE_KEY = "webInterfaceStore";
	
	/**
	 * Marker values compared with int extras read with a default of -1, so a missing extra never
	 * matches.
	 */
	public static final int		LAUNCHED_FROM_FTU_FLOW_DATA = 1;

	public static final String  LAUNCHED_FROM_WELCOMESCREEN_KEY  = "WelcomeScreenInvocationKey";
	public static final int		LAUNCHED_FROM_WELCOMESCREEN_DATA = 1;   
	
	
	private static final String TAG = "TabletProfileListHandler";
	private SharedPreferences m_prefs;

	public  static final String LAUNCHED_FROM_FTU_FLOW_KEY  = "FTUInvocationKey";

	private boolean           	   m_bLaunchedFromWelcomeScreen;
	private boolean				   m_bShowingDefaultProfilePasswordDlg;
	private boolean				   m_isTabletDevice;
	private boolean	               m_bUsingRSASoftToken           = false;

	private RSAPasscodeGenerator	  m_rsaPasscodeGenerator          = null;
	private RSATokenFileBroadcastReceiver m_rsaTokenFileBroadcastReceiver = null;

	private ProfileListHandlerCallBackForTablet m_callback;
	private Activity m_activity;
	private ListView m_accountsList;
	private Cursor m_profileCursor;
	private ProfileAdapter m_cursorAdapter;
	private ProfileDatabase m_db;

	private Toast m_toast;

	/**
	 * Row id reported back by the last store or PNAgent activity; -1 until one returns. It reaches
	 * the adapter only the next time createDataSource runs.
	 */
	private int m_activeProfileId = -1;

	/**
	 * The order matters: the database must be obtained before createDataSource queries it. The RSA
	 * receiver is registered here and is undone only by unregisterTokenFileBroadcastReceiver.
	 */
	public ProfileListHandler(Activity activity)
	{
		m_activity = activity;

		m_isTabletDevice = Platform.isTabletDevice(m_activity);  

		m_rsaPasscodeGenerator = RSAUtil.createPasscodeGenerator(m_activity);

		m_prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getApplicationContext());

		m_db = ProfileDatabase.obtainProfileDatabase(m_activity);

		// When the token file broadcast arrives, the passcode generator is rebuilt from scratch.
		m_rsaTokenFileBroadcastReceiver = new RSATokenFileBroadcastReceiver(new IRefreshRSASoftoken(){
			public void refreshRSASoftoken() {
				m_rsaPasscodeGenerator = RSAUtil.createPasscodeGenerator(m_activity);
			}});
		RSATokenFileBroadcastReceiver.registerBroadcastReciever(m_rsaTokenFileBroadcastReceiver, m_activity);

		// Builds a cursor and an adapter right away, so onCreateContextMenu and deleteProfile have
		// a cursor even before a list is bound.
		createDataSource();
	}
	
	/**
	 * Does nothing while the default-profile password dialog flag is set; otherwise it wires the
	 * context menu, a fresh adapter and row clicks onto m_accountsList, which must already be set.
	 */
	private void layoutActivity() 
	{
		if(!m_bShowingDefaultProfilePasswordDlg)
		{
			m_activity.registerForContextMenu(m_accountsList);
			
			// Replaces the cursor and adapter made in the constructor, so the list shows the
			// current m_activeProfileId.
			createAndRegisterDataSource();

			m_accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					// The adapter supplies the cursor row id as the click id, so it can be used
					// directly as the database row id.
					openProfile((int)rowId,null);
				}
			});
		}
	}
	
	/**
	 * Only this constructor sets m_callback, which tablet paths call, and it does not bind the
	 * list; setListView does that.
	 */
	public ProfileListHandler(Activity activity, ListView accountsList,
			ProfileListHandlerCallBackForTablet callback) 
	{
		this(activity);
		
		m_accountsList = accountsList;
		m_callback = callback;
	}

	//API for Intent handling.
	public void handle(final Intent intent) 
	{
		//Check the invocation origin.
		boolean bLaunchedFromWelcomeScreen = (intent.getIntExtra(LAUNCHED_FROM_WELCOMESCREEN_KEY,-1)
				==LAUNCHED_FROM_WELCOMESCREEN_DATA)?true:false;
		
		// Store information takes priority: if present, profile creation starts whatever else the
		// intent carries.
		StoreInformation storeInformation = (StoreInformation)intent.getSerializableExtra("StoreInformationBundle");
		
		// For example, the welcome-screen extra equal to 1 with zero accounts starts creation; the
		// same extra with three accounts falls through to the else branch.
		if((bLaunchedFromWelcomeScreen && getAccountCount() == 0) ||
				 storeInformation != null) 
		{	
			/*Launched from the welcome screen with no accounts yet, or with store information:
			 * show the profile creation dialog first.*/
			m_bLaunchedFromWelcomeScreen = true;
			startCreateProfileActivity(storeInformation);
		} 
		else 
		{
			//Determine if this is a request from FTU. 
			boolean bLaunchedFromFTUFlow = (intent.getIntExtra(LAUNCHED_FROM_FTU_FLOW_KEY,-1)
					                     ==LAUNCHED_FROM_FTU_FLOW_DATA)?true:false;

			// A welcome-screen launch with accounts already present also reaches this branch; it
			// reads the row id and password but opens nothing, leaving the choice to the user.
			if (!bLaunchedFromFTUFlow)
			{
				/*We are here, if this is not a request from FTU nor N2W. Handle as a normal
				 * intent request.
				 */
				int profileRowId = -1;
				char[] password = null;

				//Retrieve the rowId
				if(intent.hasExtra("DatabaseRowIdKey"))
				{
					profileRowId = intent.getIntExtra("DatabaseRowIdKey",-1);
				}
				else
				{
					// Without an explicit row id, the saved default is used; if the preference
					// holds 7, profile 7 opens, and -1 makes openProfile do nothing.
					profileRowId = 
						m_prefs.getInt(SHARED_PREF_DEFAULT_PROFILE_KEY,-1);
				}

				//Retrieve the Password.
				if(intent.hasExtra("IntentPasswordKey"))
				{
					// The array is cloned so later changes to the intent's copy do not affect the
					// password used here.
					password = (char[])intent.getCharArrayExtra("IntentPasswordKey").clone();
				}

				//Open the Profile
				if(!bLaunchedFromWelcomeScreen)
					openProfile(profileRowId, password);
			} 
			else //Intent received from FTU workflow
			{
				//Hand over to the callback in tablet case, start PNAgent in phone case.
				if (m_isTabletDevice)
				{
					// Tablet: the callback receives the FTU intent unchanged.
					m_callback.onProfileSelected(intent );
				}
				else //Phone case.
				{
					// Phone: the same intent, with its extras, is redirected to PNAgent.
					intent.setClass(m_activity, PNAgent.class);
					m_activity.startActivity(intent);
				}
			}
		}
	}

	/**
	 * Must be called before the list is shown; it performs the deferred layout.
	 */
	public void setListView(ListView accountsList)
	{
		m_accountsList = accountsList;
		
		layoutActivity();
	}

	/**
	 * Releases only the database; the token receiver needs its own unregister call.
	 */
	public void destroy() 
	{
		ProfileDatabase.releaseProfileDatabase(m_db);
	}

	/**
	 * startManagingCursor ties the cursor's lifecycle to the activity, so it is not closed here.
	 */
	private void createDataSource() {
		m_profileCursor = m_db.getAllProfileEntries();
		m_activity.startManagingCursor(m_profileCursor);

		m_cursorAdapter = new ProfileAdapter(m_activity, m_activity, m_activeProfileId, m_profileCursor);
	}
	
	private void createAndRegisterDataSource() 
	{
		createDataSource();
		m_accountsList.setAdapter(m_cursorAdapter);
	}
	
	/**
	 * Runs a separate query and closes it, leaving the displayed cursor untouched.
	 */
	public int getAccountCount() 
	{
		Cursor accountCursor = m_db.getAllProfileEntries();
		int accountCount = accountCursor.getCount();
		accountCursor.close();
		return accountCount;
	}

	protected void startCreateProfileActivity(StoreInformation storeInformation) 
	{
		final Intent intent = new Intent(m_activity, CreateProfileActivity.class);
		intent.putExtra("StoreInformationBundle", storeInformation);
		m_activity.startActivityForResult(intent, CREATE_PROFILE);
	}

	/**
	 * A cancelled creation finishes the activity only when creation was started by handle from the
	 * welcome screen or with store information.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) 
	{
		switch(requestCode)
		{
		case CREATE_PROFILE:  
		{
			if(resultCode == Activity.RESULT_OK)
			{
				//Profile Creation is successful
				displayProfileCreatedToast();

				// If the new profile is the only one, its row id becomes the default; with two or
				// more, the default is left as it is.
				if(getAccountCount() == 1 && data != null) 
				{
					// This is the only account, so make it the default profile
					int rowId = data.getIntExtra("profileRowIdKey", -1);
					setLastSuccessfulProfileLogin(rowId);
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				//Profile Creation gets cancelled
				if(m_bLaunchedFromWelcomeScreen)
				{
					//Since we were invoked from welcome screen,
					//just quit.
					m_activity.finish();
				}
			}
		}
		break;
		
		case EDIT_PROFILE: 
		{
			if(resultCode == Activity.RESULT_OK)
			{
				//Profile Edit is successfully
				displayProfileSavedToast();

			}
		}
		break;
		
		case WISTORE_ACTIVITY:  
		{
			// 300: the store was logged off
			if(resultCode == 300)
			{
				m_activity.finish();
			}
			else if(resultCode == Activity.RESULT_OK)
			{
				// Stores the active profile id reported by the store activity.
				m_activeProfileId = data.getIntExtra(ACTIVE_PROFILE_ID, -1);
			}
		}
		break;
		
		case PNAGNET_ACTIVITY: 
		{
			// PNAgent may return without data, so the active id is kept unless data arrives.
			if (data != null)
				m_activeProfileId = data.getIntExtra(ACTIVE_PROFILE_ID, -1);
		}
		break;
		
		default:
			
		}
	}

	/**
	 * Returns null for -1 without querying, closes and returns null for an empty result, and
	 * otherwise returns the cursor on its first row; callers must close it.
	 */
	private Cursor getProfileForId(int rowId) 
	{
		Cursor cursor = null;
		if (rowId != -1) 
		{
			cursor = m_db.getProfile(rowId);

			if (cursor.getCount() == 0) 
			{
				cursor.close();
				cursor = null;
			} 
			else 
			{
				cursor.moveToFirst();
			}
		}
		return cursor;
	}

	/**
	 * Unknown or -1 row ids do nothing. The cursor is closed after the chosen path has read what
	 * it needs.
	 */
	private void openProfile(int rowId, char[] password) 
	{
		Cursor accountCursor = getProfileForId(rowId);
		if(accountCursor != null && accountCursor.getCount() > 0) 
		{
			//Is it RSA account ?
			m_bUsingRSASoftToken = isAccountUsingRSASoftToken(accountCursor);
			
			//Get the profile type.
			int profileType = getProfileType(accountCursor);

			//Web Interface store
			if(profileType == 1) {
				startWebInterfaceStore(rowId);
			}
			//Web UI store
			else if(profileType == 5) {
				startWebUIStore(rowId);
			}
			else 
			{
				// A password passed by the caller wins; the stored one is used only when none was
				// given.
				String passwordFromDB = PNAgentUtil.getAccountPassword(m_activity, accountCursor);
				if(password == null && passwordFromDB != null) 
				{
					password = passwordFromDB.toCharArray();
				}
				startApplicationListActivity(rowId, password == null ? null : password, null, null, false);
			}
			accountCursor.close();
		}
	}

	private boolean accountHasCachedAppList(Cursor accountCursor, long rowId) {
		boolean bResult = false;
		if (accountCursor.moveToFirst())   {
			
			int safeToReadCacheFile = accountCursor.getInt(accountCursor
					.getColumnIndex("safeReadApplist"));
			bResult = (safeToReadCacheFile == 0) ? false : true;
		}
		else {
			Log.v(TAG, "cursor.moveToFirst failed!");
			bResult = false;
			m_db.setSafeToReadCachedAppData((int) rowId, false);
		}
		return bResult;
	}

	/**
	 * Repositions the cursor itself, so it can be called regardless of where the cursor stands.
	 */
	private int getProfileType(Cursor c) {
		c.moveToFirst();
		int profileType = c.getInt(c.getColumnIndex("ProfileType"));
		return profileType;
	}

	/**
	 * Store profiles are recorded as the default as soon as they are launched; the PNAgent path
	 * does not do this.
	 */
	private void startWebInterfaceStore(int rowId)  {
		startApplicationListActivity(rowId, null, null, null, true);
		setLastSuccessfulProfileLogin(rowId);
	}
	
	private void startWebUIStore(int rowId) {
		startWebInterfaceStore(rowId);
	}

	/**
	 * Each extra is added only when non-null (the store flag only when true), so receivers can
	 * test with hasExtra.
	 */
	protected void startApplicationListActivity(int rowId, char[] password, char[] rsaPasscode, String rsaPin, final boolean wiStore) 
	{
		final Intent intent = new Intent();
		intent.putExtra("DatabaseRowIdKey", rowId);

		if(wiStore) {
			intent.putExtra(WEB_INTERFACE_STORE_KEY, wiStore);
		}

		if(rsaPasscode != null)   {
			intent.putExtra("RsaPasscodeKey", rsaPasscode);
		}

		if(password != null)   {
			intent.putExtra("IntentPasswordKey", password);
		}

		if(rsaPin != null) {
			intent.putExtra("RsaPinKey", rsaPin);
		}

		// The tablet path requires m_callback, which only the three-argument constructor sets.
		if(m_isTabletDevice)
		{
			m_callback.onProfileSelected(intent );
		}
		else //Phone Case.
		{
			// The request code chosen here decides which onActivityResult case later reads the
			// active profile id.
			if(wiStore)
			{
				intent.setClass(m_activity, WIAppStoreActivity.class);
				m_activity.startActivityForResult(intent, WISTORE_ACTIVITY);
			}
			else
			{
				intent.setClass(m_activity, PNAgent.class);
				m_activity.startActivityForResult(intent, PNAGNET_ACTIVITY);
			}
		}
	}

	private boolean accountRequiresSecurId(Cursor accountCursor) {
		boolean bSecurId = false;

		accountCursor.moveToFirst();
		int accountType = accountCursor.getInt(accountCursor
				.getColumnIndex("ProfileType"));
		int gatewayId = accountCursor.getInt(accountCursor
				.getColumnIndex("DefaultGatewayId"));

		if((accountType == 3
				|| accountType == 4)
				&& gatewayId != -1) 
		{
			Cursor gatewayCursor = m_db.getGatewayCursor(gatewayId);
			if(gatewayCursor != null) 
			{
				gatewayCursor.moveToFirst();
				int agAuthMode = gatewayCursor.getInt(gatewayCursor
						.getColumnIndex("GatewayAuth"));
				if(agAuthMode == 3 ||
						agAuthMode == 2) {
					bSecurId = true;
				}
				gatewayCursor.close();
			}
		}
		return bSecurId;
	}

	private String getUserNameForAccount(Cursor accountCursor) {
		accountCursor.moveToFirst();
		return accountCursor.getString(accountCursor
				.getColumnIndex("userName"));
	}

	private String getDomainForAccount(Cursor accountCursor) {
		accountCursor.moveToFirst();
		return accountCursor.getString(accountCursor
				.getColumnIndex("domain"));
	}


	private boolean isAccountUsingRSASoftToken(Cursor accountCursor) 
	{
		accountCursor.moveToFirst();
		return (accountCursor.getInt(accountCursor
				.getColumnIndex("useRSAToken")) == 0) ? false : true;
	}

	/**
	 * Cancelling the previous toast stops rapid messages from queueing behind each other.
	 */
	private void displayProfileCreatedToast()
	{
		if(m_toast != null)
		{
			m_toast.cancel();
		}
		m_toast = Toast.makeText(m_activity, R.string.profileCreatedToast, Toast.LENGTH_SHORT);
		m_toast.show();
	}

	private void displayProfileSavedToast()
	{
		if(m_toast != null)
		{
			m_toast.cancel();
		}
		m_toast = Toast.makeText(m_activity, R.string.profileUpdatedToast, Toast.LENGTH_SHORT);
		m_toast.show();
	}

	private void displayProfileDeletedToast()
	{
		if(m_toast != null)
		{
			m_toast.cancel();
		}
		m_toast = Toast.makeText(m_activity, R.string.profileDeletedToast, Toast.LENGTH_SHORT);
		m_toast.show();
	}

	/**
	 * Assumes m_profileCursor backs the list, so the pressed row's position maps to the same
	 * cursor row and gives its name for the header.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		m_activity.getMenuInflater().inflate(com.pelvaro.Receiver_Classic.R.menu.profilecontextmenu, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		m_profileCursor.moveToPosition(info.position);
		String profileName = m_profileCursor.getString(m_profileCursor
				.getColumnIndex("profileName"));
		menu.setHeaderTitle(profileName);
	}

	/**
	 * info.id is the adapter row id, used as the database row id. Returns false for unknown items
	 * so other handlers can process them.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch(item.getItemId())
		{
		case com.pelvaro.Receiver_Classic.R.id.menuItemOpenProfile:
			openProfile((int)info.id,null);
			return true;
		case com.pelvaro.Receiver_Classic.R.id.menuItemEditProfile:
			editProfile((int)info.id);
			return true;
		case com.pelvaro.Receiver_Classic.R.id.menuItemDeleteProfile:
			// Deletion runs only from the confirm button; the cancel listener is empty.
			ReceiverAlertHandler.showDialog(m_activity, R.string.confirmProfileDeleteTitle, R.string.confirmProfileDeleteMsg,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteProfile((int)info.id);
						}
					}, R.string.strRemove, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do Nothing
						}
					}, com.pelvaro.Receiver_Classic.R.string.strCancel, null, android.R.drawable.ic_dialog_alert);
			return true;
		}
		return false;
	}

	/**
	 * Writes -1, the same value callers treat as no default profile.
	 */
	private void setNoSuccessfulLastLogin() {
		final SharedPreferences.Editor editor = m_prefs.edit();
		editor.putInt(SHARED_PREF_DEFAULT_PROFILE_KEY, -1);
		editor.commit();
	}

	private void setLastSuccessfulProfileLogin(long profileId) {
		final SharedPreferences.Editor editor = m_prefs.edit();
		editor.putInt(SHARED_PREF_DEFAULT_PROFILE_KEY, (int)profileId);
		editor.commit();
	}

	/**
	 * On success, the default is cleared if it pointed at the deleted row; for example, deleting
	 * row 4 while the default is 4 resets it to -1.
	 */
	private void deleteProfile(final int rowid) {
		if(m_db.removeProfile(m_activity,rowid))
		{
			if (m_prefs.getInt(SHARED_PREF_DEFAULT_PROFILE_KEY, -1) == rowid) {
				setNoSuccessfulLastLogin();
			}
			// requery refreshes the shared cursor, and resetting the adapter makes the list redraw
			// without the removed row.
			m_profileCursor.requery();
			m_accountsList.setAdapter(m_cursorAdapter);
			// Tells the backplane so it can drop anything it holds for the removed row.
			PNAgentBackplane.getInstance().onProfileRemoved(rowid);  
			displayProfileDeletedToast();
			
			// Only ProfileListActivity hosts have the logoff button to update.
			if(m_activity instanceof ProfileListActivity == true)
				((ProfileListActivity)m_activity).hideLogoffButtonIfNoAccountsPresent();
		}
		else
		{
			ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(m_activity, R.string.profileNotDeletedErrorTitle, R.string.profileNotDeletedErrorMessage);
		}
	}

	/**
	 * Reuses CreateProfileActivity; the row-id extra selects the profile being edited, and the
	 * result arrives as EDIT_PROFILE.
	 */
	public void editProfile(int rowId) {
		Intent editIntent = new Intent(m_activity, CreateProfileActivity.class);
		editIntent.putExtra("profileRowIdKey", rowId);

		m_activity.startActivityForResult(editIntent, EDIT_PROFILE);
	}

	/**
	 * Must pair with the registration made in the constructor.
	 */
	public void unregisterTokenFileBroadcastReceiver() {
		RSATokenFileBroadcastReceiver.unregisterBroadcastReciever(m_rsaTokenFileBroadcastReceiver, m_activity);
	}
	
	/**
	 * Asks the database for the count directly, unlike getAccountCount, which counts a full query.
	 */
	public int getProfileCount()
	{
		return m_db.getAllProfilesCount();
	}
}
