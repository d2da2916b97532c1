/*
 * Shows the profile list and hands list content, intent handling, context menus, activity results
 * and profile editing to a `ProfileListHandler` created in `onCreate`. `PNAgentCore` is fetched
 * only in `onResume`, so the methods that use it check for null first. Before an edit, a
 * context-menu action or an add, the current profile is marked non-active. The Logoff-all button's
 * visibility and enabled state are recomputed on every resume.
 */
package com.pelvaro.client.profilemanager;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.PNAgentUtil;

public class ProfileListActivity extends ListActivity
{
    /**
     * Stays null until the first `onResume`.
     */
    private PNAgentCore m_PNAgentCore= null;
    private ProfileListHandler m_profileListHandler;

    @Override
    protected void onResume() {
        super.onResume();
        m_PNAgentCore = PNAgentCore.getInstance();
        // The list view is handed over again on each resume, and the logoff button state is
        // refreshed after returning from other screens.
        m_profileListHandler.setListView(getListView());
        hideLogoffButtonIfNoAccountsPresent();

        ActivitiesManager.getInstance().registerActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        // The token-file receiver is unregistered before the handler is torn down.
        super.onDestroy();
        //unregister the call back for token file
        m_profileListHandler.unregisterTokenFileBroadcastReceiver();
        //clean up members
        m_profileListHandler.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profileselection);
        m_profileListHandler = new ProfileListHandler(this);

		// Set the view before handling any intent.
		m_profileListHandler.setListView(getListView());

        // The launching intent is handled only on a fresh start, not when the activity is
        // recreated from saved state.
        if(savedInstanceState == null)
        {
            m_profileListHandler.handle(getIntent());
        }

        CookieSyncManager.createInstance(getApplicationContext());

    }


    public void hideLogoffButtonIfNoAccountsPresent()
    {
        Button logoffButton = (Button) findViewById(R.id.logoffAllButton);

        // With no profiles the button is hidden outright.
        if (m_profileListHandler.getProfileCount() <= 0)
        {
            logoffButton.setVisibility(View.GONE);
            return;
        }

        // If the core is not fetched yet or no profile is logged in, the button is shown but
        // disabled.
        if(m_PNAgentCore != null && m_PNAgentCore.isAnyProfileLoggedIn())
        {
            logoffButton.setVisibility(View.VISIBLE);
            logoffButton.setEnabled(true);
            logoffButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    m_PNAgentCore.logoffAllProfiles();
                    // Disabled after one logoff so it cannot be repeated; -1L is then stored as
                    // the last successful profile login.
                    logoffButton.setEnabled(false);
                    PNAgentUtil.setLastSuccessfulProfileLogin(getApplicationContext(), -1L);
                }
            });
        }
        else
        {
            logoffButton.setVisibility(View.VISIBLE);
            logoffButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to the handler, with no call to super.
        m_profileListHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        m_profileListHandler.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Called by `ProfileAdapter`'s edit button with the row's `_id`.
     */
    public void editProfile(int rowId)
    {
        if(m_PNAgentCore != null)
            m_PNAgentCore.markCurrentProfileNonActive();
        m_profileListHandler.editProfile(rowId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if(m_PNAgentCore != null)
           m_PNAgentCore.markCurrentProfileNonActive();

        boolean result = m_profileListHandler.onContextItemSelected(item);
        // The superclass handles the item only when the handler did not consume it.
        if(!result)
            result = super.onContextItemSelected(item);

        return result;
    }

    public void onAddAccountButtonClick(View v)
    {
        if(m_PNAgentCore != null)
        m_PNAgentCore.markCurrentProfileNonActive();
        // Passing null to the handler starts profile creation rather than editing an existing
        // profile.
        m_profileListHandler.startCreateProfileActivity(null);
    }


}
