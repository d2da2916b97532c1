/*
 * Shows the current profile's favorite applications in a grid and keeps that grid in step with
 * favorite and package changes. The constructor registers with the PNAgentBackplane singleton as a
 * listener and key handler, then initialize queries the favorites cursor, attaches the adapter and
 * item-click listener, and sets the empty-state view. Backplane callbacks requery the same cursor,
 * while refresh(int) replaces both cursor and adapter for another profile. The hosting activity
 * must forward context-menu events here, and it must call onDestroy to close the cursor and
 * unregister the listeners.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.profilemanager.ProfileDatabase;

/**
 * Acts as the logical component related to the PNAgent View.  Connects all of the components actions and attributes and acts as the container
 * for the user interface GridView.
 */
public class PNAgentTabletAppsGridHandler implements PNAgentCallbacks.FavoriteChangeListener, PNAgentCallbacks.PackageChangeListener {

	private Activity m_activity;
	private GridView m_appsGridView;
	private View m_emptyGridView;
	private Cursor m_cursor;
	private PNAgentTabletAppsGridAdapter m_dataAdapter;
	private ProfileDatabase m_db;
	private int m_profileId;
	private PNAgentBackplane m_backplane;
	
	/**
	 * initialize runs last because it reads m_db, m_profileId and both views, which must be
	 * assigned first.
	 */
	public PNAgentTabletAppsGridHandler(Activity activity, ProfileDatabase db, int profileId, GridView appsGridView, View emptyGridView) {
		m_activity = activity;
		m_backplane = PNAgentBackplane.getInstance();
		m_backplane.addFavoriteChangeListener(this);
		m_backplane.addPackageChangeListener(this);
		// Forwards the back key press to the activity
		m_backplane.registerAppListKeyHandler(new View.OnKeyListener() {
            @Override
            public boolean onKey(
                final View v, final int keyCode, final KeyEvent event) {
                // Back key-up events and all other keys return false, so they are left unconsumed.
                boolean bResult = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)  {
                    	bResult = m_activity.onKeyDown(keyCode, event);
                    }
                } 
                /*
                  you are not allowed to handle any other
                  key events here
                */
                return bResult;
            }
        });
		
		m_db = db;
		m_profileId = profileId;
		m_appsGridView = appsGridView;
		m_emptyGridView =  emptyGridView;
		
		initialize();
	}

	/**
	 * m_cursor is closed but not cleared, and after the listeners are removed the backplane
	 * callbacks no longer trigger a requery.
	 */
	public void onDestroy() {
		if (m_cursor != null) {
			m_cursor.close();
		}

		m_backplane.removePackageChangeListener(this);
		m_backplane.removeFavoriteChangeListener(this);

	}

	/**
	 * A new adapter is built rather than reused because the adapter caches column positions from
	 * the cursor it was created with.
	 */
	public void refresh(int profileId) {
		m_profileId = profileId;
		if (m_cursor != null) {
			m_cursor.close();
		}

		m_cursor = m_db.getFavoritesForProfile(m_profileId, null);
		m_dataAdapter = new PNAgentTabletAppsGridAdapter(m_activity, m_cursor);
		m_appsGridView.setAdapter(m_dataAdapter);
		refreshEmptyGridView();
	}

	/**
	 * Keeps the existing cursor and adapter and requeries the cursor in place, so m_cursor must
	 * already exist, which the constructor ensures.
	 */
	private void refresh() {
		m_cursor.requery();
		m_dataAdapter.notifyDataSetChanged();
		refreshEmptyGridView();
	}

	private void initialize() {
		m_appsGridView.setOnItemClickListener(m_appClickListener);
		m_activity.registerForContextMenu(m_appsGridView);
		
		m_cursor = m_db.getFavoritesForProfile(m_profileId, null);

		m_dataAdapter = new PNAgentTabletAppsGridAdapter(m_activity, m_cursor);
		
		m_appsGridView.setAdapter(m_dataAdapter);
		refreshEmptyGridView();
	}

	/**
	 * The empty view is shown when the favorites query returns 0 rows and hidden otherwise.
	 */
	private void refreshEmptyGridView() {
		if (m_cursor.getCount() > 0) {
			m_emptyGridView.setVisibility(View.GONE);
		} else {
			m_emptyGridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Listen for selection of an application in the grid and launch it.
	 */
	private AdapterView.OnItemClickListener m_appClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id is the row id the adapter reports for the clicked cell; if no application
			// resolves from it, the click does nothing.
			PublishedApplication app = PublishedApplication.createFromRowId(m_db, id);
	    	if (app != null) {
	    		m_backplane.launchApplication(app);
	    	}
		}
	};

	/**
	 * The inflated menu is trimmed: add-to-favorites is always removed because every grid entry is
	 * already a favorite, and copy-to-home-screen is removed when the platform lacks support.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		MenuInflater inflater = m_activity.getMenuInflater();
		inflater.inflate(R.menu.pnagentcontextmenutablet, menu);

		if (!Platform.supportsCopyToHomeScreen()) {
			menu.removeItem(R.id.copyToHomeScreen);
		}

		menu.removeItem(R.id.addToFavorites);

		PublishedApplication app = PublishedApplication.createFromRowId(m_db, contextInfo.id);
		
		if (app != null) {
			menu.removeItem(R.id.installApplication);
			menu.removeItem(R.id.unsubscribeApplication);
			menu.removeItem(R.id.removeFromWorkspace);			
			menu.setHeaderTitle(app.getFName());
		}
		else {
			// No application resolved for the row, so every item is removed and no action can be
			// chosen.
			menu.clear();
		}
	}
	
	/**
	 * The menu item's id selects the action: open and install both launch the application, and the
	 * three removal entries all call favoriteRemoved. The method returns false in every case.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean bResult = false;
		AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final int itemId = item.getItemId();
		PublishedApplication app = PublishedApplication.createFromRowId(m_db, contextInfo.id);
		
		if (app != null) {
			if (itemId == R.id.openApplication || itemId == R.id.installApplication) {
				m_backplane.launchApplication(app);
			} else if (itemId == R.id.removeFromWorkspace) {
        		m_backplane.favoriteRemoved(app);
        	} else if (itemId == R.id.removeFromReceiverHome) {
	    		m_backplane.favoriteRemoved(app);
			} else if (itemId == R.id.copyToHomeScreen) {
				m_backplane.createHomeScreenAppShortcut(app);
			} else if (itemId == R.id.unsubscribeApplication) {
				m_backplane.favoriteRemoved(app);
			}
		}

		return bResult;
	}

	/**
	 * Each favorite and package callback below runs the same requery, so the grid and its empty
	 * view reflect the change.
	 */
	@Override
	public void onFavoriteCreated(PublishedApplication app) {
		refresh();
	}

	@Override
	public void onFavoriteRemoved(PublishedApplication app) {
		refresh();
	}

	@Override
	public void onPackageAdded() {
		refresh();
	}

	@Override
	public void onPackageInstallFailure() {
		refresh();
	}

	@Override
	public void onPackageRemoved() {
		refresh();
	}


}
