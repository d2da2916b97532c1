/*
 * Drives a ListView of published entries in one of three modes read from the launching Intent: all
 * apps and folders, favorites only, or featured only. Every refresh closes the old Cursor, queries
 * ProfileDatabase for the current profile, folder path and trimmed search text, and installs a new
 * PublishedEntityAdapter. In app-list mode, folder navigation keeps two structures in step:
 * m_folderPath holds folder names and m_parentStack holds scroll positions, pushed on entering a
 * folder and popped on leaving it. The handler registers itself with PNAgentBackplane during
 * construction, so onDestroy must be called to remove those listeners and release the database.
 * Tablets get a title bar with back navigation and a click callback, while phones get a context
 * menu and launch apps directly.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.LogHelper;
import com.pelvaro.client.Platform;
import com.pelvaro.client.ReviewSystem.RatingDialogController;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;
import java.util.Stack;

public class AppListHandler implements PNAgentCallbacks.AppListAvailableListener, PNAgentCallbacks.FavoriteChangeListener,
                                                PNAgentCallbacks.PackageChangeListener
{
    /**
     * Intent extra whose int value picks one of the three PERSONALITY constants; when it is
     * absent, the handler shows the app list.
     */
    public static final String PERSONALITY_KEY = "personality";
    public static final int PERSONALITY_APPLIST = 0;
    public static final int PERSONALITY_FAVORITES = 1;
    public static final int PERSONALITY_FEATURED = 2;

    private Activity m_activity;
    private PNAgentBackplane m_backPlane;
    /**
     * Holds the first visible list position saved on each folder entry and popped on the way back
     * out. It is created only in app-list mode and is pushed and popped together with
     * m_folderPath, so both stay the same depth.
     */
    private Stack<Integer> m_parentStack;
    private ListView m_listView;
    /**
     * The query result shown by m_adapter. It is closed and replaced on every refreshListView and
     * is null until the first refresh.
     */
    private Cursor m_cursor;
    /**
     * Folder names from the root to the current folder, where an empty list means the root. It is
     * null outside app-list mode.
     */
    private ArrayList<String> m_folderPath;
    private EditText m_searchBox;
    private int m_personality;
    private int m_profileId;
    private ProfileDatabase m_db;
    private TextView m_appListTitleText;
    private TextView m_textViewEmptyList;
    private String m_profileName;
    private PublishedEntityAdapter m_adapter;
    private ImageView m_appListTitleBackNavIcon;
    private View m_emptyView;
    private PNAgentCallbacks.AppListHandlerCallback m_callback;

    private boolean m_isTabletDevice=false;
    private static final String TAG = "AppListHandler";

    /**
     * Constructor without a click callback
     * @param activity
     * @param intent
     * @param listView
     */
    public AppListHandler(Activity activity, Intent intent, ListView listView)
    {
        m_activity = activity;
        initialize(intent, listView);
    }

    /**
     * Constructor with a callback notified of app clicks on tablets
     * @param activity
     * @param intent
     * @param listView
     * @param callbck
     */
    public AppListHandler(Activity activity, Intent intent, ListView listView, PNAgentCallbacks.AppListHandlerCallback callbck)
    {
        m_activity = activity;
        m_callback = callbck;
        initialize(intent, listView);
    }

    /**
     * Shared by both constructors. m_activity must already be set, because the database lookup,
     * the tablet check and every findViewById call use it.
     */
    private void initialize(Intent intent, ListView listView)
    {
        m_db = ProfileDatabase.obtainProfileDatabase(m_activity);

        m_personality = intent.getIntExtra(PERSONALITY_KEY, PERSONALITY_APPLIST);
        // The profile row id defaults to -1 when the Intent carries no such extra.
        m_profileId = intent.getIntExtra("DatabaseRowIdKey", -1);
        m_isTabletDevice =  Platform.isTabletDevice(m_activity);
        m_listView = listView;

        m_backPlane = PNAgentBackplane.getInstance();
        m_backPlane.addAppListAvailableListener(this);
        m_backPlane.addFavoriteChangeListener(this);
        m_backPlane.addPackageChangeListener(this);
        // Only BACK key-down events are forwarded to onKeyDown. Every other key returns false so
        // it falls through to other handlers.
        m_backPlane.registerAppListKeyHandler(new View.OnKeyListener()
        {
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                boolean bResult = false;
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    bResult = onKeyDown(keyCode, event);
                }

                return bResult;
            }
        });

        if (m_personality == PERSONALITY_APPLIST)
        {
            m_parentStack = new Stack<Integer>();
            m_folderPath = new ArrayList<String>();
        }
        m_searchBox = (EditText)m_activity.findViewById(R.id.searchBox);

        if(m_isTabletDevice)
        {
                // The title-bar views are looked up only on tablets. The back icon starts hidden
                // and is made visible by refreshAppListTitle while a folder is open.
                m_appListTitleBackNavIcon = (ImageView) m_activity.findViewById(R.id.appListTitleIcon);
                m_appListTitleBackNavIcon.setVisibility(View.GONE);
                m_appListTitleBackNavIcon.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Leaving a folder drops its name and requeries the parent folder. The
                        // saved position is popped after refreshListView so that it applies to the
                        // newly installed adapter.
                        m_folderPath.remove(m_folderPath.size() - 1);
                        refreshListView();
                        m_listView.setSelection(m_parentStack.pop());
                    }
                });

                // The profile name is the title shown at the root level and is restored there by
                // refreshAppListTitle.
                m_profileName = m_db.getProfileName(m_profileId);
                m_appListTitleText = (TextView) m_activity.findViewById(R.id.appListTitleText);
                m_appListTitleText.setText(m_profileName);
                m_appListTitleText.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Using visibility of icon on the title bar to determine if
                        // we can navigate back by one level
                        if(m_appListTitleBackNavIcon.getVisibility() == View.VISIBLE)
                        {
                            m_folderPath.remove(m_folderPath.size() - 1);
                            refreshListView();
                            m_listView.setSelection(m_parentStack.pop());
                        }
                    }
                });
        }

        // These helpers rely on m_searchBox and m_listView, which must already have been looked up
        // above.
        setSearchHintText();
        setClearSearchCallback();
        setListViewOnItemClickCallback();

        if (!m_isTabletDevice)
        {
            // Only phones get a context menu; on tablets, clicks go through m_callback instead.
            m_activity.registerForContextMenu(m_listView);
        }

        // Used to show proper message when list is empty based on the Personality
        createTextViewForEmptyList();
        // The initial filter call ends in refreshListView, so the list is already filled when a
        // search box exists.
        setTextChangeCallback();
        if (m_searchBox != null)
        {
            filterApplications(m_searchBox.getText());
        }
    }

    /**
     * Rebuilds the list only when no cursor exists yet, which happens when initialize found no
     * search box.
     */
    public void onResume()
    {
        if (m_cursor == null)
        {
            refreshListView();
        }

        // Possibly ask the user to rate the Receiver.
        RatingDialogController.triggerRatingDialog(m_activity, false,
                VERSION.getVersionString(),
                LogHelper.getLoggerOrNullLogger(4,
                        4194304L,
                        "AppListHandler.triggerRatingDialog."));
    }

    // Decide Search text based on Personality
    private void setSearchHintText()
    {
        // Only the favorites and featured modes set a hint of their own; app-list mode keeps
        // whatever hint the search box already has.
        if (m_personality == PERSONALITY_FAVORITES)
        {
            m_searchBox.setHint(com.pelvaro.Receiver.R.string.searchFavoritesHint);
        }
        else if (m_personality == PERSONALITY_FEATURED)
        {
            m_searchBox.setHint(com.pelvaro.Receiver.R.string.searchFeaturedHint);
        }
    }

    // Decide empty list text based on Personality
    private void createTextViewForEmptyList()
    {
        // If the layout has no emptyview, no empty-list text is set and m_textViewEmptyList stays
        // null.
        m_emptyView = m_activity.findViewById(R.id.emptyview);

        if (m_emptyView != null)
        {
            m_textViewEmptyList = (TextView)m_emptyView.findViewById(R.id.emptytext);

            if (m_personality == PERSONALITY_APPLIST)
            {
                m_textViewEmptyList.setText(com.pelvaro.Receiver.R.string.noAppList);
            }
            else if (m_personality == PERSONALITY_FAVORITES)
            {
                m_textViewEmptyList.setText(com.pelvaro.Receiver.R.string.noFavorites);
            }
            else
            {
                m_textViewEmptyList.setText(com.pelvaro.Receiver.R.string.noFeatured);
            }
            m_listView.setEmptyView(m_emptyView);
        }
    }

    public void onDestroy()
    {
        m_backPlane.removeFavoriteChangeListener(this);
        m_backPlane.removeAppListAvailableListener(this);
        m_backPlane.removePackageChangeListener(this);
        ProfileDatabase.releaseProfileDatabase(m_db);
    }

    /**
     * Rebuilds the application from the row id of the long-pressed item and hands the chosen
     * action to the backplane. Open and install both launch the app, and unsubscribe removes it
     * from favorites. The method returns false in every case.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean bResult = false;
        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        PublishedApplication app = PublishedApplication.createFromRowId(m_db, info.id);

        if (app != null)
        {
            switch (item.getItemId())
            {
                case R.id.openApplication:
                {
                    m_backPlane.launchApplication(app);
                    break;
                }
                case R.id.installApplication:
                {
                    m_backPlane.launchApplication(app);
                    break;
                }
                case R.id.addToFavorites:
                {
                    m_backPlane.favoriteCreated(app);
                    break;
                }
                case R.id.removeFromFavorites:
                {
                    m_backPlane.favoriteRemoved(app);
                    break;
                }
                case R.id.copyToHomeScreen:
                {
                    m_backPlane.createHomeScreenAppShortcut(app);
                    break;
                }
                case R.id.unsubscribeApplication:
                {
                    m_backPlane.favoriteRemoved(app);
                    break;
                }
            }
        }

        return bResult;
    }

    private void setListViewOnItemClickCallback()
    {
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The soft keyboard is hidden before navigating or launching so it does not cover
                // the result.
                InputMethodManager imm = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (m_searchBox != null)
                {
                    imm.hideSoftInputFromWindow(m_searchBox.getWindowToken(), 0);
                }

                // Folder rows exist only in app-list mode. Entering a folder saves the current
                // first visible position so that back can restore it. isFolder also leaves
                // m_cursor on the clicked row.
                if ((m_personality == PERSONALITY_APPLIST) && (isFolder(m_cursor, position)))
                {
                    m_parentStack.push(m_listView.getFirstVisiblePosition());
                    populateAppListWithFolderContents(position);
                }
                else
                {
                    PublishedApplication app;
                    // The adapter row id doubles as the database row key for the application.
                    app = PublishedApplication.createFromRowId(m_db, id);
                    if (app == null)
                    {
                        Log.d(TAG, "No Application found for ID :" + String.valueOf(id));
                    }
                    else
                    {
                        // On tablets the click is only reported to the callback, when one was
                        // given; on phones the app is launched at once.
                        if(m_isTabletDevice)
                        {
                            //Notify the tablet activity of the clicked app
                            if(null!=m_callback)
                                m_callback.onAppClicked(view, app);
                        }
                        else
                            m_backPlane.launchApplication(app);
                    }
                }
            }
        });
    }

    /**
     * Reads the folder name from the cursor's current row, which isFolder has already moved to the
     * clicked position. Appending the name and refreshing shows that folder's contents.
     */
    protected void populateAppListWithFolderContents(int position)
    {
        String folderName = m_cursor.getString(m_cursor.getColumnIndex("fName"));
        m_folderPath.add(folderName);
        refreshListView();
    }

    /**
     * Joins folder names with single backslashes, so [Office, Tools] gives Office\Tools. When the
     * joined text is empty, as at the root, it returns null rather than an empty string.
     */
    private String getCurrentFolderPath()
    {
        StringBuilder folderPathBuilder = new StringBuilder(128);
        String folderPath = null;
        int elements = m_folderPath.size();
        int cur = 0;

        for (String s : m_folderPath)
        {
            cur++;
            folderPathBuilder.append(s);
            if (cur < elements)
            {
                folderPathBuilder.append("\\");
            }
        }

        if (folderPathBuilder.length() != 0)
        {
            folderPath = folderPathBuilder.toString();
        }
        return folderPath;
    }

    /**
     * Moves m_cursor to position and reads its isfolder column, where any nonzero value means a
     * folder. A position the cursor cannot reach yields false. Callers rely on the cursor being
     * left on that row.
     */
    protected boolean isFolder(Cursor cursor, long position)
    {
        boolean bFolder = false;
        if (m_cursor.moveToPosition((int)position))
        {
            if (m_cursor.getInt(m_cursor.getColumnIndex("isfolder")) == 0)
            {
                bFolder = false;
            }
            else
            {
                bFolder = true;
            }
        }
        return bFolder;
    }

    private void setClearSearchCallback()
    {
        // The clear button is optional in the layout; without it, no clear action is wired.
        ImageButton btnClearSearch = (ImageButton)m_activity.findViewById(R.id.btnClearSearch);

        if (btnClearSearch != null)
        {
            btnClearSearch.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (m_searchBox != null)
                    {
                        // Setting empty text fires onTextChanged, which refreshes the list through
                        // filterApplications.
                        m_searchBox.setText("");
                    }
                }
            });
        }
    }

    private void setTextChangeCallback()
    {
        if (m_searchBox != null)
        {
            m_searchBox.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                // Each edit of the search text requeries the database through filterApplications.
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    filterApplications(s);
                }
            });
        }
    }

    /**
     * Empty text hides the clear button and restores the mode's empty-list message, and any other
     * text shows the button. Both branches refresh the list, and refreshListView reads the search
     * box itself rather than s.
     */
    private void filterApplications(CharSequence s)
    {
        if (s == null || "".equals(s.toString()))
        {
            m_activity.findViewById(R.id.btnClearSearch).setVisibility(View.GONE);

            if (m_personality == PERSONALITY_APPLIST)
            {
                m_textViewEmptyList.setText(com.pelvaro.Receiver.R.string.noAppList);
            }
            else if (m_personality == PERSONALITY_FAVORITES)
            {
                m_textViewEmptyList.setText(com.pelvaro.Receiver.R.string.noFavorites);
            }
            else
            {
                m_textViewEmptyList.setText(com.pelvaro.Receiver.R.string.noFeatured);
            }
            refreshListView();
        }
        else
        {
            m_activity.findViewById(R.id.btnClearSearch).setVisibility(View.VISIBLE);
            refreshListView();
        }
    }

    public void clear()
    {
        m_listView.setAdapter(null);
    }

    /**
     * The emptiness check runs before trimming, so whitespace-only input such as three spaces
     * passes the check and becomes an empty, non-null matcher. That still counts as a search for
     * the folder path display and the search-results title.
     */
    public void refreshListView()
    {
        String appMatcher = null;

        if ((m_searchBox != null) && !(m_searchBox.getText().toString().equals("")))
        {
            appMatcher = m_searchBox.getText().toString().trim();
        }

        // The previous cursor is closed here because it is about to be replaced along with the
        // adapter that used it.
        if (m_cursor != null)
        {
            m_cursor.close();
        }

        if (m_personality == PERSONALITY_APPLIST)
        {
            // App-list searches still pass the current folder path. When a matcher is present, the
            // adapter is switched to folder path display.
            m_cursor = m_db.getAppsAndFoldersForPath(m_profileId, getCurrentFolderPath(), appMatcher);
            m_adapter = new PublishedEntityAdapter(m_activity, m_cursor);
            m_adapter.setDisplayFavoriteStar(true);
            if (appMatcher != null)
            {
                m_adapter.enableFolderPathDisplay();
            }
        }
        else if (m_personality == PERSONALITY_FAVORITES)
        {
            m_cursor = m_db.getFavoritesForProfile(m_profileId, appMatcher);
            m_adapter = new PublishedEntityAdapter(m_activity, m_cursor);
            m_adapter.setDisplayFavoriteStar(false);
        }
        else if (m_personality == PERSONALITY_FEATURED)
        {
            m_cursor = m_db.getFeaturedForProfile(m_profileId, appMatcher);
            m_adapter = new PublishedEntityAdapter(m_activity, m_cursor);
            m_adapter.setDisplayFavoriteStar(true);
        }

        // A fresh adapter is installed on every refresh instead of swapping cursors on the old
        // one.
        m_listView.setAdapter(m_adapter);

        refreshAppListTitle(appMatcher);

        // On tablets the empty view is hidden during a search, and it is shown with the search box
        // disabled when the unfiltered list has no rows.
        if(m_isTabletDevice)
        {
           // Hide the empty view while searching; if there are no apps
           // at all, show it and disable search
           if(appMatcher != null)
            {
                m_emptyView.setVisibility(View.INVISIBLE);
            }
            else if(m_cursor.getCount() <1)
            {
                m_emptyView.setVisibility(View.VISIBLE);
                m_searchBox.setEnabled(false);
            }
        }
    }

    /**
     * While searching, a tablet title shows a result count: 3 matches formats the searchResults
     * string with 3, and exactly 1 match uses its own string. Otherwise the title shows the
     * innermost folder name with the back icon, or the profile name with no icon at the root.
     */
    private void refreshAppListTitle(String appMatcher)
    {
        if(m_isTabletDevice)
        {
            if(appMatcher != null)
            {
                m_appListTitleBackNavIcon.setVisibility(View.GONE);

                int appsFound = m_cursor.getCount();

                //Set title
                if(appsFound ==1 )
                {
                    m_appListTitleText.setText(com.pelvaro.Receiver.R.string.searchResults1AppFound);
                }
                else
                {
                    String searchRsltsString = m_activity.getResources().getString(com.pelvaro.Receiver.R.string.searchResults);
                    m_appListTitleText.setText(String.format(searchRsltsString,appsFound));
                }
            }
            else
            {
                int index = m_folderPath.size();
                if ( index <=0 )
                {
                    m_appListTitleBackNavIcon.setVisibility(View.GONE);
                    m_appListTitleText.setText(m_profileName);
                }
                else
                {
                    m_appListTitleBackNavIcon.setVisibility(View.VISIBLE);
                    m_appListTitleText.setText(m_folderPath.get(index-1));
                }
            }
        }
    }

    /**
     * Inflates the full menu and then removes items. Install, remove-from-workspace and
     * unsubscribe are always removed. An application keeps whichever of add or remove favorite
     * fits its current state, and a folder row keeps none of the application actions. A row id
     * that resolves to no application clears the menu entirely.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo infoA = (AdapterView.AdapterContextMenuInfo)menuInfo;
        m_activity.getMenuInflater().inflate(R.menu.pnagentcontextmenu, menu);

        // Copy to home screen is dropped first on platforms that do not support it.
        if (!Platform.supportsCopyToHomeScreen())
        {
            menu.removeItem(R.id.copyToHomeScreen);
        }

        PublishedApplication app = null;
        if (infoA != null)
        {
            app = PublishedApplication.createFromRowId(m_db, infoA.id);
        }

        if (app == null)
        {
            menu.clear();
        }
        else
        {
            menu.removeItem(R.id.installApplication);
            menu.removeItem(R.id.removeFromWorkspace);
            menu.removeItem(R.id.unsubscribeApplication);

            // Rows in the favorites and featured modes are always treated as applications, and
            // only app-list rows are checked for being a folder.
            if ((m_personality == PERSONALITY_FAVORITES)
                || (m_personality == PERSONALITY_FEATURED)
                || ((m_personality == PERSONALITY_APPLIST) && (!isFolder(m_cursor, infoA.position))))
            {
                if (app.isFavorite())
                {
                    menu.removeItem(R.id.addToFavorites);
                }
                else
                {
                    menu.removeItem(R.id.removeFromFavorites);
                }

                menu.setHeaderTitle(app.getFName());
            }
            else
            {
                menu.removeItem(R.id.openApplication);
                menu.removeItem(R.id.removeFromFavorites);
                menu.removeItem(R.id.addToFavorites);
                menu.removeItem(R.id.copyToHomeScreen);
            }
        }
    }

    /**
     * Resets both navigation structures, which exist only in app-list mode, and shows the root
     * level.
     */
    public void populateAppListWithRootFolder()
    {
        m_parentStack.clear();
        m_folderPath.clear();
        refreshListView();
    }

    /**
     * Back first clears a non-empty search. After that, app-list mode leaves one folder level,
     * while the root level and the other modes close the activity. The method returns true
     * whenever it handled back and false for every other key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bResult = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // First, clear the search text (if any)
            if ((m_searchBox != null) && !(m_searchBox.getText().toString().equals("")))
            {
                if (m_searchBox != null)
                {
                    m_searchBox.setText("");
                }
                bResult = true;
            }
            else
            {
                if ((m_personality == PERSONALITY_APPLIST))
                {
                    if (m_folderPath.size() == 0)
                    {
                        // If we're in the root folder, close the activity.
                        bResult = true;
                        closeActivityAndReturn();
                    }
                    else
                    {
                        // The same steps as the tablet back icon: drop the name, requery, then
                        // restore the position saved on entry.
                        m_folderPath.remove(m_folderPath.size() - 1);
                        refreshListView();
                        m_listView.setSelection(m_parentStack.pop());
                        bResult = true;
                    }
                }
                else
                {
                    // For non Applist personalities, always close the activity.
                    bResult = true;
                    closeActivityAndReturn();
                }
            }
        }
        return bResult;
    }

    /**
     * Sends the profile id to the parent activity as an OK result, so this activity must be hosted
     * inside a parent. It then finishes the activity and tells the backplane to exit.
     */
    private void closeActivityAndReturn()
    {
        Intent intent = new Intent();
        intent.putExtra("ActiveProfileId", m_profileId);
        m_activity.getParent().setResult(Activity.RESULT_OK, intent);
        m_activity.finish();
        m_backPlane.exit();
    }

    // Implement FavoriteChangeListener
    public void onFavoriteCreated(PublishedApplication app)
    {
        // Requeries the existing cursor in place so favorite state updates without rebuilding the
        // adapter.
        m_cursor.requery();
        m_adapter.notifyDataSetChanged();
    }

    public void onFavoriteRemoved(PublishedApplication app)
    {
        m_cursor.requery();
        m_adapter.notifyDataSetChanged();
    }

    // Implement AppListAvailableListener
    public void onAppListAvailable()
    {
        // A newly available list resets navigation to the root and clears the search.
        showRootFolder();
    }

    public void showRootFolder()
    {
        if (m_personality == PERSONALITY_APPLIST)
        {
            // The folder path is cleared before refreshTitle, because the title is only reset to
            // the profile name at the root.
            m_folderPath.clear();
            m_parentStack.clear();
        }
        refreshTitle();
        m_searchBox.setText(null);
        refreshListView();
    }

    public void refreshTitle()
    {
        // Rereads the profile name from the database. The title changes only at the root, so a
        // folder-name title is left as it is.
        m_profileName = m_db.getProfileName(m_profileId);
        if(m_appListTitleText!=null && m_folderPath!=null && m_folderPath.size()<=0)
            m_appListTitleText.setText(m_profileName);
    }

    // Implement PackageChangeListener
    private void refresh()
    {
        // Requeries the current cursor in place. Each package callback below then also rebuilds
        // the list with refreshListView.
        m_cursor.requery();
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onPackageAdded()
    {
        refresh();
        refreshListView();
    }

    @Override
    public void onPackageInstallFailure()
    {
        refresh();
        refreshListView();
    }

    @Override
    public void onPackageRemoved()
    {
        refresh();
        refreshListView();
    }

}
