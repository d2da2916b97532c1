/*
 * A list screen that hands its resume, destroy, context menu and key events to an AppListHandler.
 * The handler is built in onCreate from the activity, its launch intent and its list view. It is
 * created after setContentView because getListView needs the inflated layout's list. Every other
 * callback and redrawAppList assume onCreate already ran, since the handler field starts null.
 */
package com.pelvaro.client.pnagent.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.pnagent.AppListHandler;

public class AppListActivity extends ListActivity
{
    private AppListHandler m_appListHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.applistactivity);
        m_appListHandler = new AppListHandler(this, getIntent(), getListView());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_appListHandler.onResume();        
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        m_appListHandler.onDestroy();        
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return m_appListHandler.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {        
        m_appListHandler.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key press goes to the handler and super.onKeyDown is never called, so default key
        // handling happens only if the handler does it.
        return m_appListHandler.onKeyDown(keyCode, event);
    }

    public void redrawAppList()
    {
        m_appListHandler.refreshListView();     
    }    
}
