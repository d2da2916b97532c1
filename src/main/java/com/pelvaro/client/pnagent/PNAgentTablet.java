/*
 * Tablet home screen that switches between a favorites grid and a list of published apps in a
 * frame that slides in from the right. When started by a home screen shortcut, widget or search
 * intent, it hands the intent to PNAgentCore and builds no layout, so every view field stays null.
 * Profile choices arrive through onNewIntent, the account switcher dialog and onProfileSelected.
 * WI and Web UI accounts go to WIAppStoreActivity, and other accounts go to PNAgentCore, which
 * reports back through onSuccess, onCancelled and onExit. m_viewState decides whether going back
 * to the grid must first slide the frame away, and m_isLoggedIn controls the refresh menu item and
 * the tab button.
 */
package com.pelvaro.client.pnagent;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.LogHelper;
import com.pelvaro.client.ReviewSystem.RatingDialogController;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.VersionSpecific.HoneycombMR1Helper;
import com.pelvaro.client.VersionSpecific.ICSHelper;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.pnagent.activities.PreferencesActivity;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.profilemanager.AccountsActivity;
import com.pelvaro.client.profilemanager.ProfileAdapter;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.ProfileListHandler;
import com.pelvaro.client.webview.WIAppStoreActivity;

@TargetApi(11)
public class PNAgentTablet extends Activity implements PNAgentCallbacks.PNAgentUpdateUI, ProfileListHandler.ProfileListHandlerCallBackForTablet, PNAgentCallbacks.AppListHandlerCallback {

	/**
	 * Indices into the two-element arrays that hold screen coordinates in
	 * flyApplicationToGridView, as filled by getLocationOnScreen.
	 */
	private static final int X = 0;
	private static final int Y = 1;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; any other id falls through to the
	 * superclass.
	 */
	public static final int DIALOG_ID_SWITCH_PROFILES = 100;
	public static final int DIALOG_ID_SEND_FEEDBACK = 101;

	/**
	 * Full display width in pixels, used as the slide distance so the app list frame starts or
	 * ends just past the right edge of the screen.
	 */
	private float getWidth() {
		DisplayMetrics m = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(m);
		return m.widthPixels;
	}

	// X and Y spacing between source and destination icons
	private static final int HORIZONTAL_SPACING = 50;
	private static final int VERTICAL_SPACING = 50;
	/**
	 * Duration passed to the fly animation in flyApplicationToGridView.
	 */
	private static final int FLY_ANIMATION_DURATION = 300;
	private static final int SLIDE_IN_OUT_ANIMATION_DURATION = 600;

	private PNAgentCore m_pnAgentCore;
	/**
	 * Set to true only in onSuccess, and reset to false in initialize and both logoff paths;
	 * onPrepareOptionsMenu and initAppsGridView read it.
	 */
	private boolean m_isLoggedIn;
	/**
	 * Inflated once in initialize, then detached and re-added to the apps container each time
	 * showAppListView runs.
	 */
	private View m_appListView;
	// RelativeLayout and view to control animation
	private RelativeLayout m_appsViewContainer;
	/**
	 * Added to m_appsViewContainer once in initialize and starts GONE; it is slid in by
	 * showAppListView and out by animateAndShowAppsGridView.
	 */
	private View m_appListFrameView;
	/**
	 * Stays null until the first onSuccess, so onResume treats a non-null value as proof that the
	 * app list has been shown.
	 */
	private AppListHandler m_applistHandler;
	private PNAgentBackplane m_backPlane;
	private RelativeLayout m_rootView;
	private PNAgentTabletAppsGridHandler m_appsGridHandler;
	private GridView m_appsGridView;
	private View m_emptyFavsView;
	private ImageView m_animateImageView;
	private TextView m_strTabletEmptyFavsText;
	/**
	 * Holds ViewStateGridView or ViewStateApps; it stays null on the shortcut path because
	 * initialize never sets it there.
	 */
	private ViewState m_viewState;

	/**
	 * Kept in a field so the item click listener can dismiss it and onPause can close it while it
	 * is showing.
	 */
	public AlertDialog m_profilesListAlertDlg;
	private ProfileListHandler m_profilesHandler;
	private Intent m_profileSelectedIntent;
	private InputMethodManager m_imm;

	/**
	 * Set by initialize and onNewIntent, and cleared by the next onResume, so that resume skips
	 * the checks that may finish the activity.
	 */
	private boolean m_resumeDueToNewIntent;
	/**
	 * True only for shortcut, widget or search launches; it keeps onResume from finishing when no
	 * profiles exist and drives the finish checks in onSaveInstanceState and onCancelled.
	 */
	private boolean m_bLaunchingShortcut;
	
	//Listed below are the view used for animating the white background of the app list view
	private	View m_transparentBeltTop;
    private	View m_shadowBelt;
    private	View m_transparentBeltBottom;
    private	View m_transparentBeltRight;

//    Inner class to handle the onTouch event for the apps Grid view and root view
	private View.OnTouchListener m_appsGridTouchHandler = new View.OnTouchListener() {

		// A touch on the root view or the grid while the app list is showing slides it away;
		// returning false still lets the grid receive clicks and long presses.
		public boolean onTouch(View v, MotionEvent event) {
			if (m_viewState == ViewState.ViewStateApps) {
				animateAndShowAppsGridView();
			}
			// this is event will not consume the event so that further actions
			// can be performed.
			return false;
		}
	};

	/**
	 * Listener seat on the tabs on/off button in the tablet.
	 */

	private View.OnClickListener m_tabsOffBtnListener = new View.OnClickListener() {

		// Attached only while logged in, because initAppsGridView sets this listener in that
		// branch alone.
		public void onClick(View v) {
			/*
			 * When the user clicks on the tabs off button in the tablet mode, we
			 * just switch to the docs/apps view. Populate the grid view also
			 * here...
			 */
			m_appsGridHandler.onFavoriteCreated(null);
			m_appsGridView.setVisibility(View.VISIBLE);
			showAppListView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PNAgentTablet", "calling registerActivity from PNAgentTablet");
		ActivitiesManager.getInstance().registerActivity(this);
		ActivitiesManager.getInstance().registerMainActivity(this);
		initialize();
	}

	@Override
	/**
	 * This method is executed upon notification of intents.
	 * @param intent : the newly received intent
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Note that the intent given to this Activity has been updated to be
		// the "last" intent received
		setIntent(intent);

		// Marks the onResume that follows so it skips the finish checks, which would otherwise run
		// against the profile recorded before this intent.
		m_resumeDueToNewIntent = true;
		switchDataToAppContext();

		// Check if the intent send logoff message
		int profileId = intent.getIntExtra("DatabaseRowIdKey", -1);
		if (profileId == -1) {
			logoff();
		} else {
			// Check whether the selected profile is a WI or Web UI account
			ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(this);
			boolean bWIAccount = db.isWiAccount(profileId);
			boolean bWebUiAccount = db.isWebUiAccount(profileId);

			if (bWIAccount) {
				startWIStoreActivityAndFinish(profileId);

			} else if (bWebUiAccount) {
				startWebUIStoreActivityAndFinish(profileId);

			} else {
				// The profile is recorded as the last successful login before the grid is reset
				// and the intent is handed to the profiles handler.
				PNAgentUtil.setLastSuccessfulProfileLogin(this, profileId);
				if (m_appsGridHandler != null) {
					m_appsGridHandler.refresh(-1);
				}
				if (m_viewState == ViewState.ViewStateApps) {
					animateAndShowAppsGridView();
				} else {
					showAppsGridView();
				}
				m_profilesHandler.handle(intent);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After creation or a new intent, only the core is resumed; a plain return to the activity
		// also runs the finish checks below.
		if (m_resumeDueToNewIntent == true) {
			m_resumeDueToNewIntent = false;

			if (m_pnAgentCore != null) {
				m_pnAgentCore.onResume();
			}
		} else {
			if (m_pnAgentCore != null) {
				m_pnAgentCore.onResume();
				ProfileDatabase db = m_pnAgentCore.getDb();
				int lastProfileId = PNAgentUtil.getLastSuccessfulLoginProfileId(getApplicationContext());
				// Finishes when the last login belongs to a WI or Web UI account, which the store
				// activity now handles, or when no profiles exist and this is not a shortcut
				// launch. For example, with zero profiles and a normal launch, the activity
				// finishes.
				if (db != null && (db.isWiAccount(lastProfileId) || db.isWebUiAccount(lastProfileId) || (db.getAllProfilesCount() == 0 && !m_bLaunchingShortcut))) {
					finish();
				} else if ((m_viewState == ViewState.ViewStateApps) && m_applistHandler != null) {
					m_applistHandler.refreshTitle();
				}
			}
		}
		/* Trigger the rating dialog only if App list have been displayed */
		if (m_applistHandler != null) {
			RatingDialogController.triggerRatingDialog(this, false, VERSION.getVersionString(),
					LogHelper.getLoggerOrNullLogger(4, 4194304L, "PNATablet.triggerRatingDialog."));
		}
	}

	@Override
	protected void onDestroy() {
		// Every release step is null-checked because the shortcut path in initialize never creates
		// the grid or profile handlers.
		super.onDestroy();

		Log.d("PNAgentTablet", "onDestroy() called");

		if (m_profilesHandler != null) {
			m_profilesHandler.unregisterTokenFileBroadcastReceiver();
		}
		if (m_applistHandler != null) {
			m_applistHandler.onDestroy();
		}
		if (m_pnAgentCore != null) {
			m_pnAgentCore.unregisterVPNCallbacks();
			m_pnAgentCore.unregisterTokenFileBroadcastReceiver(); // Unregister
																	// the
																	// Reciever.
			m_pnAgentCore.setProfileData(null);
		}
		if (m_appsGridHandler != null) {
			m_appsGridHandler.onDestroy();
		}
		if (m_backPlane != null) {
			m_backPlane.close();
		}
	}

	/**
	 * Dismisses the account switcher dialog if it is still showing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (m_profilesListAlertDlg != null && m_profilesListAlertDlg.isShowing()) {
			m_profilesListAlertDlg.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is forwarded to the core, which initialize always creates before
		// any child activity can start.
		m_pnAgentCore.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if (id == DIALOG_ID_SWITCH_PROFILES) {
			// createAccountSwitcherDialog shows the dialog itself and stores it in
			// m_profilesListAlertDlg.
			m_profilesListAlertDlg = createAccountSwitcherDialog();
		} else if (id == DIALOG_ID_SEND_FEEDBACK) {
			final PNAgentTablet tablet = this;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sendFeedback);
			builder.setCancelable(true);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View feedbackDialogView = inflater.inflate(com.pelvaro.Receiver_Classic.R.layout.send_feedback_dialog, null);

			feedbackDialogView.findViewById(com.pelvaro.Receiver_Classic.R.id.buttonRequestSupportHelp).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both feedback buttons remove the dialog instead of dismissing it, so the
					// next showDialog builds it again.
					PNAgentUtil.showSendLog(tablet, "PNAgentTablet.LogCollector.");
					removeDialog(DIALOG_ID_SEND_FEEDBACK);
				}
			});

			feedbackDialogView.findViewById(com.pelvaro.Receiver_Classic.R.id.buttonSendIdeas).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PNAgentUtil.sendFeedbackEmail(tablet);
					removeDialog(DIALOG_ID_SEND_FEEDBACK);
				}
			});

			builder.setView(feedbackDialogView);
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	/**
	 * Builds a list of every stored profile from the cursor; when the cursor is empty, nothing is
	 * shown and the previous field value is returned.
	 */
	private AlertDialog createAccountSwitcherDialog() {
		int profileId = -1;
		final ProfileDatabase db = m_pnAgentCore.getDb();
		Cursor c = db.getAllProfileEntries();

		if (c.moveToFirst()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.strSwitchAccounts);
			ListView profilesListView = new ListView(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			profilesListView.setLayoutParams(layoutParams);
			// The adapter marks the current profile; profileId stays -1 when the core has no
			// profile data.
			if (m_pnAgentCore.getProfileData() != null) {
				profileId = m_pnAgentCore.getProfileData().getProfileRowId();
			}
			profilesListView.setAdapter(new ProfileAdapter(this, this, profileId, c));

			final int finalProfileId = profileId;

			profilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, final int position, final long id) {
					m_profilesListAlertDlg.dismiss();
					// Tapping the current profile while it is logged on and needs no relogin only
					// closes the dialog.
					if (finalProfileId == (int) id) {
						if (m_pnAgentCore.getProfileData().isLoggedIn() && (!m_pnAgentCore.getProfileData().isReLoginRequired())) {
							return;
						}
					}
					boolean bWIAccount = db.isWiAccount((int) id);
					boolean bWebUiAccount = db.isWebUiAccount((int) id);

					if (bWIAccount) {
						startWIStoreActivityAndFinish((int) id);

					} else if (bWebUiAccount) {
						startWebUIStoreActivityAndFinish((int) id);

					} else {
						// For other classic accounts, this activity is restarted with CLEAR_TOP
						// and SINGLE_TOP so the existing instance receives the row id through
						// onNewIntent. The zero transition and NO_ANIMATION flag suppress the
						// visual switch.
						Intent i = new Intent();
						overridePendingTransition(0, 0);
						i.setClass(PNAgentTablet.this, PNAgentTablet.class);
						i.putExtra("DatabaseRowIdKey", (int) id);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(i);
					}
				}
			});

			builder.setView(profilesListView);

			// Creating a profile first marks the current profile inactive and passes its id along
			// with the create flag.
			builder.setPositiveButton(R.string.strCreateProfile, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(PNAgentTablet.this, AccountsActivity.class);
					intent.putExtra("DatabaseRowIdKey", finalProfileId);
					intent.putExtra("createNewAccountActivity", true);
					m_pnAgentCore.markCurrentProfileNonActive();
					startActivity(intent);
				}
			});

			builder.setNegativeButton(R.string.strLogOff, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switchDataToAppContext();
					logoffAllProfiles();
				}
			});

			m_profilesListAlertDlg = builder.create();

			// Log off is disabled when no profile is logged on; this happens in the show listener
			// because the dialog's buttons exist only once it is shown.
			m_profilesListAlertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					if (!m_pnAgentCore.isAnyProfileLoggedIn()) {
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
					}
				}
			});
			m_profilesListAlertDlg.show();
		}

		return m_profilesListAlertDlg;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A shortcut launch finishes when its state is saved once the core has moved past the
		// shortcut-launching state.
		PnAgentState pnAgentState = m_pnAgentCore.getPnAgentState();
		if (m_bLaunchingShortcut == true && pnAgentState != PnAgentState.StateLaunchingHomescreenShortcut) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.pelvaro.Receiver_Classic.R.menu.pnagenttabletoptionsmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(com.pelvaro.Receiver_Classic.R.id.menuItemRefreshAppList);
		// invalidateOptionsMenu in onSuccess and the logoff paths re-runs this method, so the
		// refresh item follows m_isLoggedIn.
		if (m_isLoggedIn) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rslt = false;

		switch (item.getItemId()) {
		// Each handled item returns true; ids not listed return false.
		case com.pelvaro.Receiver_Classic.R.id.menuItemHelp:
			rslt = true;
			showOnlineHelp();
			break;

		case com.pelvaro.Receiver_Classic.R.id.menuItemSendFeedback:
			rslt = true;
			showDialog(DIALOG_ID_SEND_FEEDBACK);
			break;

		case com.pelvaro.Receiver_Classic.R.id.menuItemReviewReceiver:
			rslt = true;
			RatingDialogController.triggerRatingDialog(this, true, VERSION.getVersionString(),
					LogHelper.getLoggerOrNullLogger(4, 4194304L, "PNATabletOption.triggerRatingDialog."));
			break;

		case com.pelvaro.Receiver_Classic.R.id.menuItemTabletSettings:
			rslt = true;
			startSettingsActivity();
			break;

		case com.pelvaro.Receiver_Classic.R.id.menuItemTabletSwitchAccounts:
			rslt = true;
			showDialog(DIALOG_ID_SWITCH_PROFILES);
			break;

		case com.pelvaro.Receiver_Classic.R.id.menuItemRefreshAppList:
			// Refresh acts only in the two known view states: it slides the list away and asks the
			// backplane for a new application list.
			if (m_viewState == ViewState.ViewStateApps || m_viewState == ViewState.ViewStateGridView) {
				animateAndShowAppsGridView();
				m_backPlane.requestApplicationListRefresh();
			}
			break;

		default:
			// Leave rslt false
			break;
		}
		return rslt;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Context menus, and their item handling below, are delegated to the grid handler only
		// while the grid is showing.
		if (m_viewState == ViewState.ViewStateGridView) {
			m_appsGridHandler.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rslt = false;
		if (m_viewState == ViewState.ViewStateGridView) {
			rslt = m_appsGridHandler.onContextItemSelected(item);
		}
		return rslt;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;

		// Back is consumed and always asks for confirmation before exiting; every other key
		// returns false and never reaches the superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			promptForExit();
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Initialize a PnAgentCore
	 */
	private void initialize() {
		m_pnAgentCore = PNAgentCore.getInstance(this, this);
		m_backPlane = PNAgentBackplane.getInstance();
		// Set so that the first onResume after creation skips the finish checks.
		m_resumeDueToNewIntent = true;

		Intent intent = this.getIntent();
		Uri data = intent.getData();

		/*
		 * Home screen shortcut, widget and search launches are handed to
		 * PNAgentCore directly; otherwise the home layout is set up.
		 */
		if ((data != null && "citrixreceiver".equals(data.getScheme())) || (data == null && PNAgentUtil.intentDescribesWidgetOrSearchManagerLaunch(intent))) {
			m_pnAgentCore.handleIntent(intent);
			m_bLaunchingShortcut = true;
		} else {

			setContentView(com.pelvaro.Receiver_Classic.R.layout.tablet_cr_home);

			// Enable the background to be transparent for Dialogs
			getWindow().setFormat(PixelFormat.RGBA_8888);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ICSHelper.setActionBarHomeButtonEnabled(this, true);
			}


			m_imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			m_rootView = (RelativeLayout) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_rootview);
			m_appsViewContainer = (RelativeLayout) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_apps_view_container);
			m_appsGridView = (GridView) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_apps_grid);
			m_emptyFavsView = (View) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_empty_favs_view);
			m_animateImageView = (ImageView) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_animate_image);
			m_strTabletEmptyFavsText = (TextView) findViewById(com.pelvaro.Receiver_Classic.R.id.tabletEmptyFavsTextView);

			// Initialize all the Belt Views
			m_transparentBeltTop = (View)findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_transparent_belt);
	        m_shadowBelt = (View)findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_shadow_bottom);
	        m_transparentBeltBottom = (View)findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_transparent_bottom);
	        m_transparentBeltRight = (View)findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_transparent_right);
			

			// The activity starts in grid state and logged off until PNAgentCore calls onSuccess.
			m_viewState = ViewState.ViewStateGridView;
			m_isLoggedIn = false;

			inflateAppListFrameView();

			// The frame is attached once and stays hidden until showAppListView slides it in.
			m_appsViewContainer.addView(m_appListFrameView);
			m_appListFrameView.setVisibility(View.GONE);

			inflateAppListView();
			RelativeLayout container = (RelativeLayout) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_apps_container);
			container.addView(m_appListView);
			container.setVisibility(View.VISIBLE);


			// The grid handler starts with profile -1 and is refreshed with a real row id on
			// onSuccess.
			m_appsGridHandler = new PNAgentTabletAppsGridHandler(this, m_pnAgentCore.getDb(), -1, m_appsGridView, m_emptyFavsView);

			m_rootView.setOnTouchListener(m_appsGridTouchHandler);
			m_appsGridView.setOnTouchListener(m_appsGridTouchHandler);

			// The profiles handler receives the launch intent right away, so a profile id in that
			// intent is processed at startup.
			m_profilesHandler = new ProfileListHandler(this, null, this);
			m_profilesHandler.handle(this.getIntent());
			setReceiverLogoAsTitle();
		}

		// The cookie sync manager is created on both paths, including shortcut launches.
		CookieSyncManager.createInstance(getApplicationContext());
	}

	/**
	 * To apply the receiver logo as the title for PN Agent Activity.
	 */
	private void setReceiverLogoAsTitle() {
		getActionBar().setTitle(null);
	}

	public void promptForExit() {
		// OK exits the whole app through the backplane, and Cancel only closes the dialog.
		ReceiverAlertHandler.showDialog(PNAgentTablet.this, 0, com.pelvaro.Receiver_Classic.R.string.askBeforeExitMessage, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_backPlane.exit();
			}
		}, com.pelvaro.Receiver_Classic.R.string.strOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}, com.pelvaro.Receiver_Classic.R.string.strCancel, null, android.R.drawable.ic_dialog_info);
	}

	private void initAppsGridView() {
		Button tabsOffBtn = (Button) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_apps_tab_off_btn);

		// The tab button is enabled and wired to the app list only while logged in; otherwise it
		// shows the off image and has no listener attached here.
		if (m_isLoggedIn) {
			tabsOffBtn.setEnabled(true);
			tabsOffBtn.setBackgroundResource(com.pelvaro.Receiver_Classic.R.drawable.tab_on);
			tabsOffBtn.setOnClickListener(m_tabsOffBtnListener);
		} else {
			tabsOffBtn.setEnabled(false);
			tabsOffBtn.setBackgroundResource(com.pelvaro.Receiver_Classic.R.drawable.tab_off);
		}
	}

	private void initAppListView() {
		ImageView tabsOnBtn = (ImageView) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_apps_tab_on_btn);
		tabsOnBtn.setImageResource(com.pelvaro.Receiver_Classic.R.drawable.tab_on);

		tabsOnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				animateAndShowAppsGridView();
			}
		});
	}

	/**
	 * Switches state without any animation; callers that may be showing the list use
	 * animateAndShowAppsGridView instead.
	 */
	private void showAppsGridView() {
		initAppsGridView();
		m_viewState = ViewState.ViewStateGridView;
	}

	/**
	 * Inflates the application list view again if required.
	 */
	private void showAppListView() {

		// The variable docsContainer holds the apps container, which is shown, while container
		// holds the docs container, which is hidden. The list view is detached before it is added
		// again because a view can have only one parent.
		RelativeLayout docsContainer = (RelativeLayout) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_apps_container);
		RelativeLayout container =   (RelativeLayout) findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_docs_container);
		docsContainer.setVisibility(View.VISIBLE);
		container.setVisibility(View.GONE);
		docsContainer.removeAllViews();
		m_appListView.clearFocus();
		docsContainer.addView(m_appListView);

		// The frame slides in from x equal to the screen width to 0 only when coming from the
		// grid. Below API 12 it simply becomes visible.
		if (m_viewState == ViewState.ViewStateGridView) {
			m_appListFrameView.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= 12) {
				HoneycombMR1Helper.playViewPropertyAnimationInXDirection(
						(View) m_appListFrameView, (int) getWidth(), 0, 600, null);
			}
		}
		
		initAppListView();

		if (m_applistHandler != null) {
			m_applistHandler.showRootFolder();
		}
		m_viewState = ViewState.ViewStateApps;

		// Hides the soft keyboard that the search box may have opened.
		m_imm.hideSoftInputFromWindow(((EditText) findViewById(com.pelvaro.Receiver_Classic.R.id.searchBox)).getWindowToken(), 0);
		invalidateOptionsMenu();
		setAppsGridFrameVisibility(View.VISIBLE);
		// Calls onConfigurationChanged directly with the current configuration.
		onConfigurationChanged(getResources().getConfiguration());
		
	}

	/**
	 * Inflates the application list View
	 */
	private void inflateAppListFrameView() {
		// Inflates only once; later calls keep the existing frame.
		if (m_appListFrameView == null) {
			m_appListFrameView = LayoutInflater.from(this).inflate(com.pelvaro.Receiver_Classic.R.layout.tablet_cr_home_apps, null);

		}
	}

	/**
	 * Inflates the application list View
	 */
	private void inflateAppListView() {
		m_appListView = LayoutInflater.from(PNAgentTablet.this).inflate(com.pelvaro.Receiver_Classic.R.layout.applistactivity_tablet, null);
	}

	/**
	 * Slides the frame from 0 to the screen width. When the helper reports failure, or below API
	 * 12, the frame is hidden at once; the grid is then repopulated and the state becomes grid.
	 */
	private void animateAndShowAppsGridView() {
		if (Build.VERSION.SDK_INT >= 12) {
			Animator.AnimatorListener l = null;
			boolean playViewPropertyAnimationSucceeded = HoneycombMR1Helper
					.playViewPropertyAnimationInXDirection(m_appListFrameView,
							0, (int) getWidth(), 600, l);
			if (playViewPropertyAnimationSucceeded == false) {
				m_appListFrameView.setVisibility(View.GONE);
			}
		} else {
			m_appListFrameView.setVisibility(View.GONE);
		}

		m_imm.hideSoftInputFromWindow(((EditText) findViewById(com.pelvaro.Receiver_Classic.R.id.searchBox)).getWindowToken(), 0);

		m_appsGridHandler.onFavoriteCreated(null);
		m_appsGridView.setVisibility(View.VISIBLE);
		showAppsGridView();

	}

	private enum ViewState {
		ViewStateGridView, ViewStateApps
	}

	/**
	 * 1.executes logoffAllProfiles on PNAgentCore. 2.Updates Receiver's
	 * preferences( Last Successful Profile Login) 3.Updates the UI states to
	 * reflect the changes (grid view, emptyFavotitesView,logoff menu item)
	 */
	private void logoffAllProfiles() {
		// The UI is reset before the core logs off every profile, and the stored last login
		// becomes -1 so no profile is resumed later.
		m_isLoggedIn = false;
		if (m_strTabletEmptyFavsText != null) {
			m_strTabletEmptyFavsText.setText(R.string.strTabletEmptyFavsTextNotLoggedOn);
		}
		if (m_appsGridHandler != null) {
			m_appsGridHandler.refresh(-1);
		}
		invalidateOptionsMenu();
		m_pnAgentCore.logoffAllProfiles();

		PNAgentUtil.setLastSuccessfulProfileLogin(getApplicationContext(), -1);

		if (m_viewState == ViewState.ViewStateApps) {
			animateAndShowAppsGridView();
		} else {
			showAppsGridView();
		}
	}

	/**
	 * 1.Executes logoff on PNAgentCore. 2.Updates Receiver's preferences( Last
	 * Successful Profile Login) 3.Updates the UI states to reflect the changes
	 * (grid view, emptyFavotitesView,logoff menu item)
	 */
	private void logoff() {
		// Same steps as logoffAllProfiles, but only the core's current profile is logged off.
		m_isLoggedIn = false;
		if (m_strTabletEmptyFavsText != null) {
			m_strTabletEmptyFavsText.setText(R.string.strTabletEmptyFavsTextNotLoggedOn);
		}
		if (m_appsGridHandler != null) {
			m_appsGridHandler.refresh(-1);
		}

		invalidateOptionsMenu();
		m_pnAgentCore.logoff(m_pnAgentCore.getProfileData());

		PNAgentUtil.setLastSuccessfulProfileLogin(getApplicationContext(), -1); 

		if (m_viewState == ViewState.ViewStateApps) {
			animateAndShowAppsGridView();
		} else {
			showAppsGridView();
		}
	}

	/**
	 * Refreshes the options menu.
	 */
	private void switchDataToAppContext() {
		invalidateOptionsMenu();

	}

	public void startAccountsActivity(int accountId) {
		// The current profile is marked inactive before its account is opened for editing.
		m_pnAgentCore.markCurrentProfileNonActive();
		Intent i = new Intent(this, AccountsActivity.class);
		i.putExtra("DatabaseRowIdKey", accountId);
		i.putExtra("editExistingAccount", true);
		startActivity(i);
	}

	/**
	 * Starts a new SettingsActivity
	 */
	private void startSettingsActivity() {
		Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
		startActivity(preferencesIntent);
	}

	/**
	 * Opens the online help page in a web view, showing a toast if that fails.
	 */
	private void showOnlineHelp() {
		String helpUrl = getString(R.string.onlineHelpUrl);
		if (!(PNAgentUtil.launchWebView(this, helpUrl, getString(R.string.strHelp), false))) {
			PNAgentUtil.showToastCore(this, getResources().getString(R.string.errorStartingUrl));
		}
	}

	/**
	 * Records the profile as the last login, so a later onResume here sees a WI or Web UI id and
	 * finishes.
	 */
	private void startWIStoreActivityAndFinish(int profileId) {
		Context context = getApplicationContext();

		PNAgentUtil.setLastSuccessfulProfileLogin(context, profileId);
		Intent i = new Intent();
		i.putExtra("DatabaseRowIdKey", profileId);
		i.setClass(context, WIAppStoreActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	private void startWebUIStoreActivityAndFinish(int profileId) {
		// Web UI accounts open the same store activity as WI accounts.
		startWIStoreActivityAndFinish(profileId);
	}

	/**
	 * Computes where an app icon should land in the grid. With 4 columns and last visible position
	 * 6, remainingInRow is 7 % 4 = 3, so the target is 1.5 icon widths plus 50 to the right of the
	 * last icon. With position 7, 8 % 4 = 0, so the target wraps to a new row below. An empty grid
	 * uses a fixed point under the action bar.
	 */
	private void flyApplicationToGridView(View view, final PublishedApplication app) {		
		int[] to = new int[2];
        if(m_appsGridView.getCount() > 0){
        	int position = m_appsGridView.getLastVisiblePosition();        	
        	int positionF = m_appsGridView.getFirstVisiblePosition();
        	  	
        	int columns=m_appsGridView.getNumColumns();
    		// GridView reports -1 (AUTO_FIT) before layout; the fly is then abandoned and no
    		// favorite is created.
    		if(columns == -1){ 
    			return;
    		}
    		
        	
       		int remainingInRow= (position+1)%(columns);
       		Log.d("remainingInRow",""+remainingInRow);
       		// getChildAt takes an index relative to the first visible item
       		View vlast = m_appsGridView.getChildAt(position - positionF);
      		View vfirst = m_appsGridView.getChildAt(0);
       		
    		// If either child is not laid out, the target becomes null, and the block below skips
    		// the animation and favorite creation.
    		if (vlast == null || vfirst == null )
    		{
      			to = null;
      		}
    		       		
    		else{
       			vlast.getLocationOnScreen(to);
       			if(remainingInRow > 0){
       				to[X]+=(vlast.getWidth()*1.5)+HORIZONTAL_SPACING;
       			}
       			else {
       				to[X] = (int) (vfirst.getX()*(1.5));
       				to[Y] = (int) (vlast.getY()+(vlast.getHeight()*(1.5))+VERTICAL_SPACING);
       			}
       		}
       	}            		
        else{
            to[X] = 25;
            to[Y] = getActionBar().getHeight()+100;
        }
		
          		
		if(to != null){
			m_animateImageView.setImageBitmap(app.getIcon());
			// The start point is the clicked row's top offset by the action bar, tab top image and
			// search box heights, at the right edge of the left-side tab image.
			int fromY = getActionBar().getHeight();
			fromY += view.getTop();
			fromY += ((ImageView)findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_apps_tab_top)).getHeight();
			fromY += ((EditText)findViewById(com.pelvaro.Receiver_Classic.R.id.searchBox)).getHeight();
			int fromX = ((ImageView)findViewById(com.pelvaro.Receiver_Classic.R.id.tablet_cr_home_apps_tab_leftside)).getRight();
			
			m_animateImageView.setVisibility(View.VISIBLE);
			boolean playViewPropertyAnimationSucceeded = true;
			if (Build.VERSION.SDK_INT >= 12) {
				playViewPropertyAnimationSucceeded = HoneycombMR1Helper.playViewPropertyAnimation(m_animateImageView,fromX,to[X] , fromY, to[Y], FLY_ANIMATION_DURATION, new Animator.AnimatorListener() {
					public void onAnimationCancel(Animator animation) {
					}
					public void onAnimationEnd(Animator animation) {
						m_animateImageView.setVisibility(View.INVISIBLE);
						// The favorite is reported to the backplane only when the animation ends,
						// after the flying icon is hidden.
						m_backPlane.favoriteCreated(app);
					}
					public void onAnimationRepeat(Animator animation) {
					}
					public void onAnimationStart(Animator animation) {
					}
				}, 1.0f, 1.0f, 1.0f);
			}
			if (playViewPropertyAnimationSucceeded == false) {
				// animation not supported: create the favorite directly
                m_animateImageView.setVisibility(View.INVISIBLE);
                m_backPlane.favoriteCreated(app);
			}
		}
	}

	@Override
	/**
	 * Starts the WIAppStore Activity for WI or Web UI accounts, otherwise
	 * hands the selected profile to PNAgentCore.
	 * 
	 * @param Intent : the intent
	 */
	public void onProfileSelected(Intent intent) {
		// For classic accounts, the profileLogOffAndReLogin flag is copied from the activity's
		// current intent onto the selected intent, with false as the default, before the core
		// handles it.
		m_profileSelectedIntent = intent;
		int profileId = intent.getIntExtra("DatabaseRowIdKey", -1);
		ProfileDatabase db = m_pnAgentCore.getDb();
		boolean bWIAccount = db.isWiAccount(profileId);
		boolean bWebUiAccount = db.isWebUiAccount(profileId);
		if (bWIAccount) {
			startWIStoreActivityAndFinish(profileId);
		} else if (bWebUiAccount) {
			startWebUIStoreActivityAndFinish(profileId);
		} else {
			Intent getIntent = getIntent();
			boolean cleanLogoff = getIntent.getBooleanExtra("profileLogOffAndReLogin", false);
			m_profileSelectedIntent.putExtra("profileLogOffAndReLogin", cleanLogoff);
			m_pnAgentCore.handleIntent(m_profileSelectedIntent);
		}

	}

	@Override
	/**
	 * @param rowId : the profiles rowId to delete
	 */
	public void onDeleteProfile(int rowId) {

	}

	@Override
	/**
	 * This function is called after accounts are added or edited.
	 */
	public void onAccountAddOrEditCompleted(int requestCode, int resultCode,
			Intent data, int rowId) {
	}

	@Override
	/**
	 * This function is called when the account adding is cancelled. 
	 */
	public void onAccountAddOrEditCancelled() {
	}
	
	@Override
	public void onLogOn(int profileId) {

	}

	@Override
	public void onCredentialsGathereringPromptCancelled() {
		// Cancelling the credentials prompt returns to grid state without animation.
		showAppsGridView();
	}

	@Override
	public void onSuccess() {
		// Each successful logon builds a new AppListHandler bound to the list inside the inflated
		// app list view, using the core's current row id.
		m_isLoggedIn = true;
		if (m_appsGridHandler != null) {
			m_appsGridHandler.refresh(m_pnAgentCore.getDatabaseRowId());
		}

		invalidateOptionsMenu();
		Intent appListIntent = new Intent();
		appListIntent.putExtra("DatabaseRowIdKey", m_pnAgentCore.getDatabaseRowId());
		m_applistHandler = new AppListHandler(this, appListIntent, (ListView) findViewById(android.R.id.list), this);
		if (m_strTabletEmptyFavsText != null) {
			m_strTabletEmptyFavsText.setText(R.string.strTabletEmptyFavsText);
		}
		showAppsGridView();
	}

	@Override
	public void onCancelled() {
		// Cancelling during a shortcut launch, or during first-app authentication from a shortcut,
		// finishes the activity; cancelling the app list download logs off. Any other state does
		// nothing.
		PnAgentState pnAgentState = m_pnAgentCore.getPnAgentState();
		if (pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut || (m_bLaunchingShortcut == true && pnAgentState == PnAgentState.StateAuthnForFirstAppLaunch)) {
			finish();
		} else if (pnAgentState == PnAgentState.StateDownloadingApplicationList) {
			logoff();
		}
	}

	@Override
	public void onExit() {
		finish();
	}

	// Call back for handling the AppClicked Event.
	@Override
	public void onAppClicked(View view, final PublishedApplication app) {
		// A favorite launches directly, while any other app is first flown into the grid to become
		// a favorite.
		if (app.isFavorite()) {
			m_backPlane.launchApplication(app);
		} else {
			flyApplicationToGridView(view, app);
		}
	}

	@Override
	public void onRefreshFavorites(int profileId) {
		m_appsGridHandler.refresh(profileId);
	}
	
	/* 
	 * Sets the visibility of the belt views around the apps frame.
	 */
	private void setAppsGridFrameVisibility(int visibility) {
		// The right belt is made invisible when showing; for any other visibility value it is left
		// unchanged.
		m_transparentBeltTop.setVisibility(visibility);
        m_shadowBelt.setVisibility(visibility);
        m_transparentBeltBottom.setVisibility(visibility);
        if(visibility == View.VISIBLE)
        m_transparentBeltRight.setVisibility(View.INVISIBLE);
	}
}
