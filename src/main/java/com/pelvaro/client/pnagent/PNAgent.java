/*
 * Tabbed activity that shows one profile's applications in four tabs: three AppListActivity tabs
 * told apart by a "personality" extra (0 apps, 1 favorites, 2 featured) and one
 * PreferencesActivity tab. onCreate obtains the PNAgentCore with this activity as its
 * PNAgentUpdateUI callback and reads the profile id from the launch intent. When the core accepts
 * the intent, onCreate also builds the tab layout but keeps it hidden. The core later reports back
 * through the callbacks: onSuccess reveals the tabs and picks the starting tab, onCancelled may
 * finish the activity, onExit always does, and onRefreshFavorites redraws the list tabs. On a list
 * tab, the back key is forwarded through the PNAgentBackplane singleton to the key handler
 * registered for that tab.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.LogHelper;
import com.pelvaro.client.ReviewSystem.RatingDialogController;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;
import com.pelvaro.client.pnagent.activities.AppListActivity;
import com.pelvaro.client.pnagent.activities.PreferencesActivity;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;

/**
 * Activity that controls all the PNAgent tabs/functionality.  Shares data with the backplane (PNAgentBackplane).
 */
public class PNAgent extends TabActivity implements PNAgentCallbacks.PNAgentUpdateUI
{
	/**
	 * Obtained in onCreate and used by every lifecycle, menu and callback method below, so none of
	 * them can run before onCreate.
	 */
	private PNAgentCore m_pnAgentCore;

	/**
	 * Root of the inflated tab layout. It stays null until buildAndHideTabLayout runs, and
	 * onCreate and onSuccess test it to decide whether the layout still has to be built.
	 */
	private View m_MainTabView;


	/**
	 * These tags select tabs in setCurrentTabByTag and drive the back-key and menu branching.
	 * onRefreshFavorites also uses them as LocalActivityManager ids to find each tab's activity.
	 */
	private static final String APPLIST_TAB_TAG = "applist_tab_tag";
	private static final String FAVORITES_TAB_TAG = "favorites_tab_tag";
	private static final String FEATURED_TAB_TAG = "featured_tab_tag";
	private static final String SETTINGS_TAB_TAG ="settings_tab_tag";

	/**
	 * Profile ID that we are displaying.
	 */
	private int m_profileId;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// updating the core
		m_pnAgentCore = PNAgentCore.getInstance(this,this);

		// registering with the activity manager
		ActivitiesManager.getInstance().registerActivity(this);
		ActivitiesManager.getInstance().registerMainActivity(this);

		Intent startupIntent = this.getIntent();

		// A null intent finishes the activity at once, and m_profileId then keeps its default 0
		// rather than the -1 fallback used below.
		if (startupIntent != null)
		{
			// Set the profile row id, the next activity will get it from the intent.
			m_profileId = startupIntent.getIntExtra(PNAgentConstants.PROFILE_ROW_ID_KEY, -1);

			// The layout is built here only when the core reports that it handled the intent.
			// Otherwise onSuccess builds it, if that callback comes.
			if(m_pnAgentCore.handleIntent(startupIntent)){
				// The null check keeps the four tabs from being added twice.
				if( m_MainTabView == null){
					buildAndHideTabLayout();
				}
			}
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The core resumes first, then the profile is refreshed. Registration with the
		// ActivitiesManager is repeated on every resume, not just in onCreate.
		m_pnAgentCore.onResume();

		// Refresh the profile.
		final ProfileProxy profileProxy = m_pnAgentCore.getProfileProxy();
		if (profileProxy != null)
		{
			// Trigger a refresh of the profile in case it was edited in the meantime.
			profileProxy.refresh();
		}
		ActivitiesManager.getInstance().registerActivity(this);
		ActivitiesManager.getInstance().registerMainActivity(this);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releases what the core holds for this screen: its VPN callbacks, its token-file receiver
		// and its profile data.
		m_pnAgentCore.unregisterVPNCallbacks();
		m_pnAgentCore.unregisterTokenFileBroadcastReceiver();
		m_pnAgentCore.setProfileData(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result goes straight to the core, whatever the request code.
		m_pnAgentCore.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the tab layout and keeps it hidden until it is shown by onSuccess().
	 */
	private void buildAndHideTabLayout()
	{
		// The value 8 is View.GONE, so the hidden layout takes no space until onSuccess sets it to
		// View.VISIBLE.
		final int iInvisible = 8;

		final LayoutInflater li = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		// The layout is inflated without a parent and then set as the content view, and getTabHost
		// below finds the host inside it.
		m_MainTabView = li.inflate(R.layout.pnagent, null);

		this.setContentView(m_MainTabView);

		final TabHost tabHost = getTabHost();

		final TabWidget tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
		// Each list tab gets its own intent carrying the profile row id and a personality value.
		// The three list tabs differ only in that value and in their tag, title and icon.
		final Intent appListIntent= new Intent(this, AppListActivity.class);
		appListIntent.putExtra(PNAgentConstants.PROFILE_ROW_ID_KEY, m_profileId);
		// personality 0: application list
		appListIntent.putExtra("personality",0);
		tabHost.addTab(tabHost
				.newTabSpec(APPLIST_TAB_TAG)
				.setIndicator(getString(com.pelvaro.Receiver.R.string.tabTitleApps),
						getResources().getDrawable(R.drawable.applistdrawableselector))
						.setContent(appListIntent));

		final Intent favIntent = new Intent(this, AppListActivity.class);
		favIntent.putExtra(PNAgentConstants.PROFILE_ROW_ID_KEY, m_profileId);
		// personality 1: favorites list
		favIntent.putExtra("personality", 1);
		tabHost.addTab(tabHost
					.newTabSpec(FAVORITES_TAB_TAG)
					.setIndicator(getString(com.pelvaro.Receiver.R.string.tabTitleFavorites),
								  getResources().getDrawable(R.drawable.favoritesdrawableselector))
					.setContent(favIntent));

		final Intent featuredIntent = new Intent(this,AppListActivity.class);
		featuredIntent.putExtra(PNAgentConstants.PROFILE_ROW_ID_KEY,m_profileId);
		// personality 2: featured list
		featuredIntent.putExtra("personality",2);
		tabHost.addTab(tabHost
				.newTabSpec(FEATURED_TAB_TAG)
				.setIndicator(getString(com.pelvaro.Receiver.R.string.tabTitleFeatured),
							  getResources().getDrawable(R.drawable.featureddrawableselector))
				.setContent(featuredIntent));

		final Intent settingsIntent = new Intent(this, PreferencesActivity.class);
		// The settings tab takes the core's database row id under the key "ProfileId", not
		// m_profileId under PROFILE_ROW_ID_KEY.
		settingsIntent.putExtra("ProfileId", this.m_pnAgentCore.getDatabaseRowId());
		tabHost.addTab(tabHost.newTabSpec(SETTINGS_TAB_TAG)
				.setIndicator(getString(com.pelvaro.Receiver.R.string.tabTitleSettings),
						getResources().getDrawable(R.drawable.settingstabdrawableselector))
						.setContent(settingsIntent));

		// On API 14 and later, tab text size and padding come from integer resources.
		if(Build.VERSION.SDK_INT >=14)
		{
			final int textSize = getResources().getInteger(R.integer.tabWidgetTextSize);
			final int paddingLeft = getResources().getInteger(R.integer.tabWidgetPaddingLeft);
			final int paddingRight = getResources().getInteger(R.integer.tabWidgetPaddingRight);
			// The bound 4 matches the four tabs added above. If the number of tabs changes, this
			// count must change too, or getChildTabViewAt returns null for the missing index.
			for (int i = 0; i < 4; i++)
			{
				final View tabView = tabWidget.getChildTabViewAt(i);
				final TextView tv = (TextView) tabView.findViewById(android.R.id.title);
				tv.setTextSize(textSize);

				// A negative padding resource on either side leaves the tab's own padding
				// untouched.
				if ((paddingLeft >=0) && (paddingRight >=0))
				{
					final int paddingTop = tabView.getPaddingTop();
					final int paddingBottom = tabView.getPaddingBottom();
					// Only left and right padding change; top and bottom are read back from the
					// view so they keep their current values.
					tabView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			}
		}
		m_MainTabView.setVisibility(iInvisible);
	}

	/**
	 *
	 * Dispatch the onKey event to the currently visible list.
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    // Key code 4 is KeyEvent.KEYCODE_BACK, and every other key falls through with false.
	    final int iBackButtonCode = 4;
        
	    boolean bResult = false;
        if (keyCode == iBackButtonCode)
		{
			// On the three list tabs, the backplane's result is returned as is. A list with no
			// registered handler therefore yields false, and back is treated as unhandled.
			final String currentTabTag = getTabHost().getCurrentTabTag();
			final PNAgentBackplane backplane = PNAgentBackplane.getInstance();
			if (APPLIST_TAB_TAG.equals(currentTabTag))
			{
				bResult = backplane.onAppListBackButton();
			}
			else if (FAVORITES_TAB_TAG.equals(currentTabTag))
			{
			    bResult = backplane.onFavListBackButton();
			}
			else if (FEATURED_TAB_TAG.equals(currentTabTag))
			{
				bResult = backplane.onFeaturedListBackButton();
			}
			else
			{
				// On the settings tab, or when no tag matches, back finishes the activity and
				// tells the core to exit.
				finish();
				m_pnAgentCore.exit();
			}
		}
		return bResult;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		boolean bResult = false;
		// The menu depends on the current tab, which is why onSuccess's tab-change listener
		// invalidates the menu. Both branches return true, so a menu is always shown.
		if (APPLIST_TAB_TAG.equals(getTabHost().getCurrentTabTag()))
		{
			// add menu items for app list
			inflater.inflate(R.menu.pnagentoptionsmenu, menu);
			bResult = true;
		}
		else
		{
			// else add menu items for favorites / featured list
			inflater.inflate(R.menu.pnagent_options_menu_fav_featured_settings, menu);
			bResult = true;
		}

		return bResult;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean bResult = false;

		final int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.menuItemSendFeedback:
			{
				bResult = true;
				showDialog(DIALOG_SENDFEEDBACK);
				break;
			}

			// Hands m_profileId back as the result and asks the core to exit. This case leaves
			// bResult false.
			case R.id.menuItemPhoneSwitchAccounts:
			{
				closeActivityAndReturn();
				break;
			}
			case R.id.menuItemHelp:
			{
				bResult = true;
				showOnlineHelp();
				break;
			}

			case R.id.menuItemReviewReceiver:
			{
				bResult = true;
				// The log tag passed below is built as "PNAOption.triggerRatingDialog.".
				final String pnaActivityName = "PNAOption.";
 				final String pnaReviewReceiverTag = pnaActivityName + "triggerRatingDialog.";
				RatingDialogController.triggerRatingDialog(
						this,
						true,
						VERSION.getVersionString(),
						LogHelper.getLoggerOrNullLogger(
								4, 4194304L,
								pnaReviewReceiverTag));
				break;
			}
            case R.id.menuRefreshAppList:
            {
                m_pnAgentCore.requestAppListRefresh();
                bResult = true;
                break;
			}
			// Items not listed return false, leaving them to normal menu handling.
			default:
			{
			}
		}
		return bResult;
	}

	/**
	 * The same id is passed to showDialog, onCreateDialog and removeDialog.
	 */
	final static private int DIALOG_SENDFEEDBACK = 101;

	@Override
	protected Dialog onCreateDialog(final int id)
	{
                Dialog dialog = null;
		// Each button calls removeDialog after acting. That drops the managed dialog, so the next
		// showDialog builds a fresh one instead of reusing the cached instance.
		if (id == DIALOG_SENDFEEDBACK)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final int iTitle = com.pelvaro.Receiver.R.string.sendFeedback;
			builder.setTitle(iTitle);
			builder.setCancelable(true);

			// Captures the activity for the anonymous listeners, where this would mean the
			// listener.
			final PNAgent agent = this;
			final LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			final View dialogView = li.inflate(R.layout.send_feedback_dialog, null);
			dialogView.findViewById(R.id.buttonRequestSupportHelp).setOnClickListener(new View.OnClickListener()
			{
                @Override
				public void onClick(final View v)
				{
					PNAgentUtil.showSendLog(agent,"PNAgent.LogCollector.");
					removeDialog(DIALOG_SENDFEEDBACK);
				}
			});

			dialogView.findViewById(R.id.buttonSendIdeas).setOnClickListener(new View.OnClickListener()
			{
                @Override
				public void onClick(final View v)
				{
					PNAgentUtil.sendFeedbackEmail(agent);
					removeDialog(DIALOG_SENDFEEDBACK);
				}
			});

			builder.setView(dialogView);
            dialog = builder.create();
		}
        else
        {
            // Other ids fall back to the framework.
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
	}

	private void showOnlineHelp()
	{
		final boolean bCloseDisplay = false;
		final String title = getString(com.pelvaro.Receiver.R.string.strHelp);
		final String url = getString(com.pelvaro.Receiver.R.string.onlineHelpUrl);

		// When launchWebView reports that the page could not be opened, the user gets an error
		// toast instead.
		if (!PNAgentUtil.launchWebView(this, url, title, bCloseDisplay))
		{
			final CharSequence text = getResources().getString(com.pelvaro.Receiver.R.string.errorStartingUrl);
			PNAgentUtil.showToastCore(this, text.toString());
		}
	}

	private void closeActivityAndReturn()
	{
		// Sets RESULT_OK with the profile id under "ActiveProfileId". Only the core's exit is
		// called afterwards; finish is not called here.
		Intent intent = new Intent();
		intent.putExtra("ActiveProfileId", m_profileId);
	    setResult(Activity.RESULT_OK, intent);

	    m_pnAgentCore.exit();
	}

	public void onSuccess()
	{
		// Builds the layout when onCreate did not, then makes it visible.
		if (m_MainTabView == null)
		{
			buildAndHideTabLayout();
		}

		m_MainTabView.setVisibility(View.VISIBLE);

		final String text;
		final String profileName = m_pnAgentCore.getProfileName();

		if (Build.VERSION.SDK_INT < 14)
		{
			final String appName = getString(R.string.app_name);
			text = appName + " - " + profileName;
		}
		else
		{
			text = profileName;
		}

		setTitle("");

		// While the app list is downloading, favorites open first if there are any, otherwise the
		// apps tab opens. In every other state the apps tab opens.
		if (m_pnAgentCore.getPnAgentState() == PnAgentState.StateDownloadingApplicationList)
		{
			// If we have favorites make them first , else go to the apps tab.

			if(m_pnAgentCore.hasFavorites())
			{
				getTabHost().setCurrentTabByTag(FAVORITES_TAB_TAG);
			}
			else
			{
				getTabHost().setCurrentTabByTag(APPLIST_TAB_TAG);
			}
		}
		else
		{
			// Always go to the Applications tab.
			getTabHost().setCurrentTabByTag(APPLIST_TAB_TAG);
		}
		final PNAgent agent = this;
		// Set again on each onSuccess call, replacing the earlier listener. On Honeycomb and later
		// it invalidates the options menu so onCreateOptionsMenu picks the menu for the new tab.
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(final String tabId) {
				//recreate menu items depending on the tabId
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						HoneycombHelper.invalidateOptionsMenu(agent);
					}
			}
		});
	}

	/**
	 * Looks up each list tab's activity by its tag. A tab that has not been created yet returns
	 * null and is skipped.
	 */
	public void onRefreshFavorites(final int profileId)
	{
		// Redraw the applist tab.
		final AppListActivity appListTabActivity =
			(AppListActivity)getLocalActivityManager().getActivity(APPLIST_TAB_TAG);

		if (appListTabActivity != null)
		{
			appListTabActivity.redrawAppList();
		}

		// Redraw the favorites tab.
		final AppListActivity favoritesTabActivity =
			(AppListActivity)getLocalActivityManager().getActivity(FAVORITES_TAB_TAG);

		if (favoritesTabActivity != null)
		{
			favoritesTabActivity.redrawAppList();
		}

		// Redraw the Featured tab
		final AppListActivity featuredTabActivity =
			(AppListActivity)getLocalActivityManager().getActivity(FEATURED_TAB_TAG);

		if(featuredTabActivity != null)
		{
			featuredTabActivity.redrawAppList();
		}
	}

	public void onCancelled()
	{
		// Cancelling closes the activity only while downloading the app list or launching a
		// home-screen shortcut; in any other state it stays open.
		if ((m_pnAgentCore.getPnAgentState() == PnAgentState.StateDownloadingApplicationList) ||
			(m_pnAgentCore.getPnAgentState() == PnAgentState.StateLaunchingHomescreenShortcut))
		{
			finish();
		}
	}

	public void onExit()
	{
		finish();
	}
}
