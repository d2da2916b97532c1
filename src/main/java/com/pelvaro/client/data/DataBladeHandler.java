/*
 * Drives a side panel that shows either the folders shared with the active account or the results
 * of a file search, using one ListView for both. The constructor looks up the views and registers
 * with the DataBackplane singleton. The backplane's shared-folder and subscription callbacks
 * refresh the list directly through refreshDataBladeView, which picks a database cursor by the
 * search-mode flag and hands it to the nested CursorAdapter. A search takes two steps: the editor
 * action sets m_searchRequested and asks the backplane, and only a later onDataSearchAvailable
 * with that flag set switches into search mode. A tap on a row's favorite icon goes from the
 * adapter back through this handler to the outer callback.
 */
package com.pelvaro.client.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.data.DataCallbacks.DataSearchAvailableListener;
import com.pelvaro.client.data.DataCallbacks.DataSharedFolderSubcriptionChangeListener;
import com.pelvaro.client.data.DataCallbacks.DataSharedFoldersListener;
import com.pelvaro.client.data.DataCallbacks.DataUpdateUI;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;

/**
 * Listens to the backplane for search results, shared-folder loads and subscription changes, and
 * redraws the panel in response to each.
 */
public class DataBladeHandler implements DataSearchAvailableListener, DataSharedFoldersListener, DataSharedFolderSubcriptionChangeListener
{
    /**
     * Lets the hosting screen react once a shared folder has been resolved from its list position
     * into a FolderDataItem.
     */
    public interface DataBladeHandlerCallback
    {
        void onSharedFolderSubscribed(View v, FolderDataItem sharedFolder);
    }

    private View m_dataBlade;
    private ImageView m_dataBladeBackButton;
    private TextView m_dataBladeTitleText;
    private EditText m_dataBladeSearchBox;
    private DataUpdateUI m_dataUpdateUI;
    private DataBackplane m_dataBackPlane;
    private DataBladeAdapter m_dataAdapter;
    private ListView m_dataListView;
    private InputMethodManager m_imm;
    private TextView m_dataBladeEmptyMessage;
    private DataBeltHandler m_dataBeltHandler;
    private DataBladeHandlerCallback m_callback;
    /**
     * Stays -1 until setActiveDataAccount is called, so a refresh before then queries the database
     * with -1 as the account id.
     */
    private int m_activeDataAccountId = -1;
    /**
     * Placeholder shown only in shared-folder mode when the shared-folder cursor has no rows;
     * search mode and reset always hide it.
     */
    private View m_dataBladeNoFoldersShared;

    public DataBladeHandler(Activity activity, DataUpdateUI dataUpdateUI, DataBladeHandlerCallback callback, ProfileDatabase fmdDb,
	    View dataBlade, DataBeltHandler dataBeltHandler)
    {
        m_activity = activity;
        m_dataUpdateUI = dataUpdateUI;
        m_callback = callback;
        m_fmdDb = fmdDb;
        m_dataBlade = dataBlade;
        m_dataBeltHandler = dataBeltHandler;
        initialize();
    }

    
    /**
     * Runs once from the constructor, so the backplane holds this handler as a listener from
     * construction onward.
     */
    private void initialize()
    {
        m_searchMode = false;
        m_searchRequested = false;
        m_dataBackPlane = DataBackplane.INSTANCE;
        m_dataListView = (ListView) m_dataBlade.findViewById(android.R.id.list);
        m_dataBladeBackButton = (ImageView) m_dataBlade.findViewById(R.id.tablet_data_blade_back);
        m_dataBladeTitleText = (TextView) m_dataBlade.findViewById(R.id.tablet_data_blade_title);
        m_dataBladeEmptyMessage = (TextView) m_dataBlade.findViewById(R.id.tablet_data_blade_empty_message);
        m_dataBladeNoFoldersShared = m_dataBlade.findViewById(R.id.tablet_data_blade_no_shared_Folders);
        m_dataBladeSearchBox = (EditText) m_dataBlade.findViewById(R.id.tablet_data_blade_search_box);
        Activity m_activity = this.m_activity;
        Context context = m_activity.getApplicationContext();
        // The context local is never read; only the input method manager is needed, to hide the
        // keyboard after a search.
        m_imm = (InputMethodManager) m_activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Eat click events on blade
        m_dataBlade.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Do nothing
            }
        });
        m_dataBackPlane.addDataSearchAvailableListener(this);
        m_dataBackPlane.addDataSharedFoldersListener(this);
        m_dataBackPlane.addDataSharedFoldersSubcriptionChangeListener(this);
        setSearchButtonClickCallback();
        setBackButtonClickCallback();
        setListItemSelectedCallback();
    }

    private void setSearchButtonClickCallback()
    {
        if (m_dataBladeSearchBox != null)
        {
            m_dataBladeSearchBox.setOnEditorActionListener(new OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only the keyboard's search action is handled. Empty text hides the keyboard
                    // but sends no request, so m_searchRequested stays as it was.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    {
                        if (!m_dataBladeSearchBox.getText().toString().equals(""))
                        {
                            m_searchRequested = true;
                            // The results arrive later through onDataSearchAvailable, which acts
                            // on them only while m_searchRequested is true.
                            m_dataBackPlane.requestFileSearch(m_dataBladeSearchBox.getText().toString());
                        }
                        m_imm.hideSoftInputFromWindow(m_dataBladeSearchBox.getWindowToken(), 0);
                    }
                    // Returning false leaves the event unconsumed, so the editor's default
                    // handling of the action still runs.
                    return false;
                }
            });
        }
    }

    private void setBackButtonClickCallback()
    {
        if (m_dataBladeBackButton != null)
        {
            // The back arrow and the title both call performMoveBack, which does nothing unless
            // search mode is on.
            m_dataBladeBackButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    performMoveBack();
                }
            });
        }

        if (m_dataBladeTitleText != null)
        {
            m_dataBladeTitleText.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    performMoveBack();
                }
            });
        }
    }

    private void setListItemSelectedCallback()
    {
        if (m_dataListView != null)
        {
            m_dataListView.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The same cursor position means different things in each mode: a shared
                    // folder opens in the data belt, while a search hit asks the backplane to
                    // navigate to the folder that holds it.
                    if (!m_searchMode)
                    {
                        DataItem dataItem = m_fmdDb.getDataItemFromCursorInPosition(m_dataAdapter.getCursor(), position);
                        m_dataBeltHandler.startSharedFolderMode(dataItem);
                    }
                    else
                    {
                        DataItem searchItem = m_fmdDb.getDataItemFromCursorInPosition(m_dataAdapter.getCursor(), position);
                        m_dataBackPlane.requestDynamicNavigationToFolder(searchItem);
                    }
                }
            });
        }
    }

    /**
     * Leaves search mode by clearing the query and the "no results" message, then redraws the
     * shared-folder list. Outside search mode it does nothing.
     */
    private void performMoveBack()
    {
        if (m_searchMode)
        {
            m_searchMode = false;
            m_dataBladeSearchBox.setText("");
            m_dataBladeEmptyMessage.setVisibility(View.GONE);
            refreshDataBladeView();
        }
    }

    /**
     * Chooses the cursor by m_searchMode: search results or shared folders for
     * m_activeDataAccountId. It also sets the title, the back icon and whether the back icon is
     * clickable. The first call creates the adapter, and later calls swap its cursor. Swapping
     * only repoints rows, so the column indexes the adapter read from its first cursor stay in use
     * until reset drops the adapter.
     */
    private void refreshDataBladeView()
    {
        Cursor c;
        if (m_searchMode)
        {
        	m_dataBladeNoFoldersShared.setVisibility(View.GONE);
            m_dataBladeTitleText.setText(com.pelvaro.Receiver.R.string.strFmdSearchResults);
            m_dataBladeBackButton.setImageResource(R.drawable.folder_back);
            m_dataBladeBackButton.setClickable(true);
            c = m_fmdDb.getDataItemsForSearchResult(m_activeDataAccountId);
        }
        else
        {
            m_dataBladeEmptyMessage.setVisibility(View.GONE);
            m_dataBladeTitleText.setText(com.pelvaro.Receiver.R.string.strFmdSharedWithMe);
            m_dataBladeBackButton.setImageResource(android.R.drawable.ic_menu_share);
            m_dataBladeBackButton.setClickable(false);
            c = m_fmdDb.getCursorForDataSharedFolders(m_activeDataAccountId);
            
            // A null cursor counts as non-empty here, so the placeholder is hidden. Only a real
            // cursor with zero rows shows it.
            if (null != c && c.getCount() < 1)
            {
            	m_dataBladeNoFoldersShared.setVisibility(View.VISIBLE);
            }
            else
            {
            	m_dataBladeNoFoldersShared.setVisibility(View.GONE);
            }
        }
        if (m_dataAdapter != null)
        {
            m_dataAdapter.changeCursor(c);
            m_dataAdapter.notifyDataSetChanged();
        }
        else
        {

            // Creating the adapter binds it to the list for the first time. The constructor reads
            // column indexes from c, so c must not be null on this path.
            m_dataAdapter = new DataBladeAdapter(this, m_activity, c);
            m_dataListView.setAdapter(m_dataAdapter);
        }
        // Set after the cursor swap. The rows rebind on a later layout pass, and bindView then
        // reads the new mode.
        m_dataAdapter.setSearchMode(m_searchMode);
        // Runs on every refresh in both modes and clears the newly-shared state for the active
        // account.
        m_fmdDb.clearNewlySharedFlagForDataSharedFolders(m_activeDataAccountId);
    }

    /**
     * True while the list shows search results. It switches on only in onDataSearchAvailable and
     * off in performMoveBack and reset.
     */
    private boolean m_searchMode;
    /**
     * Marks that a search was sent from this panel and its results are still awaited. Search
     * results that arrive while it is false are answered by leaving search mode.
     */
    private boolean m_searchRequested;
    private Activity m_activity;
    private ProfileDatabase m_fmdDb;

    @Override
    public void onDataSearchAvailable(ArrayList<DataItem> dataItems)
    {
        // A null result list keeps the request pending and leaves the mode unchanged, but the list
        // is still redrawn. A non-null list, even an empty one, enters search mode. For example,
        // zero items show the "no results" message over an empty list.
        if (m_searchRequested)
        {
            if (dataItems != null)
            {
                m_searchRequested = false;
                m_searchMode = true;
                if(m_dataBladeNoFoldersShared.isShown())
                {
                    m_dataBladeNoFoldersShared.setVisibility(View.GONE);                    
                }
                if (dataItems.size() == 0)
                {
              	  m_dataBladeEmptyMessage.setText(com.pelvaro.Receiver.R.string.strFmdNoSearchResultsFound);
              	  m_dataBladeEmptyMessage.setVisibility(View.VISIBLE);
                }
                else
                {
              	  m_dataBladeEmptyMessage.setVisibility(View.GONE);
                }
		  
            }
            refreshDataBladeView();
        }
        else
        {
            performMoveBack();
        }
    }

    @Override
    public void onDataSearchFailure()
    {
        // A failed search only drops the pending flag, so the current list stays as it is.
        m_searchRequested = false;
    }

    /**
     * Binds rows from either a shared-folder cursor or a search-result cursor, and reads
     * m_searchMode to choose which columns and icons to use.
     */
    public static class DataBladeAdapter extends CursorAdapter
    {
        private Activity m_activity;
        private int m_displayNameColumnIndex, m_filePathColumnIndex, m_isFavColumnIndex, m_dataFlagColumnIndex, m_canDownloadColumnIndex, m_canUploadColumnIndex;
        private boolean m_searchMode;
        DataBladeHandler m_callback;

        public class ViewHolder
        {
            TextView name;
            TextView description;
            ImageView isFavIcon;
            ImageView icon;
        }

        public DataBladeAdapter(DataBladeHandler callback, Activity activity, Cursor c)
        {
            // The true flag is CursorAdapter's auto-requery option. The column indexes below come
            // from this first cursor; getColumnIndex returns -1 for any column that is missing.
            super(activity, c, true);
            m_callback = callback;
            m_activity = activity;
            m_searchMode = false;
            m_displayNameColumnIndex = c.getColumnIndex("displayName");
            m_filePathColumnIndex = c.getColumnIndex("filePath");
            m_isFavColumnIndex = c.getColumnIndex("isFavorite");
            m_dataFlagColumnIndex = c.getColumnIndex("fileFlags");
            m_canDownloadColumnIndex = c.getColumnIndex("canDownload");
            m_canUploadColumnIndex = c.getColumnIndex("canUpload");

        }

        /**
         * Shared by the favorite icon of every row; each icon's tag holds its cursor position.
         */
        private OnClickListener m_clickListener = new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Posting defers the work to the view's message queue, so it runs after the
                // current click handling finishes.
                v.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Without a network connection nothing is subscribed, and an alert is
                        // shown instead, unless the activity is finishing.
                        if (Platform.isConnectedOrConnecting(m_activity))
                        {
                            if (m_callback != null && v instanceof ImageView)
                            {
                                // The tag is the Integer set in bindView or newView, and it must
                                // match the row's current cursor position for the right folder to
                                // be read.
                                int position = (Integer) v.getTag();
                                Cursor c = getCursor();
                                View view = (View) v.getParent();
                                if (c != null)
                                {
                                    c.moveToPosition(position);
                                    // Only subscribe folders that are not yet favorites
                                    if (c.getInt(m_isFavColumnIndex) == 0)
                                    {
                                        // Goes to the handler's int overload, which turns the
                                        // position into a FolderDataItem and passes it on to the
                                        // outer callback.
                                        m_callback.onSharedFolderSubscribed(view, position);
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (m_activity != null && !m_activity.isFinishing())
                            {
                                ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage,
                                        null);
                            }
                        }
                    }
                });
            }
        };

        @Override
        public void bindView(View rowView, Context context, Cursor cursor)
        {

            ViewHolder holder = (ViewHolder) rowView.getTag();

            // In shared-folder mode each row shows a check if the folder is a favorite (isFavorite
            // 1) and a plus otherwise.
            if (!m_searchMode)
            {
                holder.name.setText(cursor.getString(m_displayNameColumnIndex));
                holder.description.setText(null);
                holder.description.setVisibility(View.GONE);
                if (cursor.getInt(m_isFavColumnIndex) == 1)
                {
                    holder.isFavIcon.setImageDrawable(m_activity.getResources().getDrawable(R.drawable.check));
                }
                else
                {
                    holder.isFavIcon.setImageDrawable(m_activity.getResources().getDrawable(R.drawable.ic_fmd_plus));
                }
                int flag = cursor.getInt(m_dataFlagColumnIndex);
                int canDownload = cursor.getInt(m_canDownloadColumnIndex);
                int canUpload = cursor.getInt(m_canUploadColumnIndex);

                // Flag 4 marks a newly shared folder
                if((flag & 4) == 4)
                {
                    holder.icon.setImageDrawable(m_activity.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_new));
                }
                else if (canDownload == 1 && canUpload == 1)
                {
                    holder.icon.setImageDrawable(m_activity.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read_write));
                }
                else
                {
                    holder.icon.setImageDrawable(m_activity.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read));
                }

                holder.isFavIcon.setVisibility(View.VISIBLE);
                holder.isFavIcon.setOnClickListener(m_clickListener);
                // Refreshed on each bind, because recycled row views move to different cursor
                // positions.
                holder.isFavIcon.setTag(cursor.getPosition());
            }
            else
            {
                boolean isDir;

                // Search-result columns are looked up by name on each bind, since these columns
                // are not cached in the constructor.
                String extension = cursor.getString(cursor.getColumnIndex("fileType"));

                isDir = cursor.getInt(cursor.getColumnIndex("isDir")) == 1 ? true : false;
                if (isDir)
                {
                    holder.icon.setImageDrawable(m_activity.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read));
                }
                else
                {
                    holder.icon.setImageDrawable(DataUtils.getDrawableIconForExtension(m_activity, extension));
                }

                holder.name.setText(cursor.getString(m_displayNameColumnIndex));
                holder.description.setText(cursor.getString(m_filePathColumnIndex));
                holder.description.setVisibility(View.VISIBLE);
                // INVISIBLE instead of GONE keeps the icon's space, so search rows line up with
                // shared-folder rows.
                holder.isFavIcon.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // The ViewHolder stored in the row's tag is what bindView reads, so every row must
            // come from here before it is bound.
            View rowView = m_activity.getLayoutInflater().inflate(R.layout.databladerow_tablet, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.bladeItemName);
            holder.description = (TextView) rowView.findViewById(R.id.bladeItemDescription);
            holder.isFavIcon = (ImageView) rowView.findViewById(R.id.bladeItemFavIcon);
            holder.isFavIcon.setOnClickListener(m_clickListener);
            holder.isFavIcon.setTag(cursor.getPosition());
            holder.icon = (ImageView) rowView.findViewById(R.id.bladeItemIcon);
            rowView.setTag(holder);
            bindView(rowView, m_activity, cursor);
            return rowView;
        }

        public void setSearchMode(boolean searchMode)
        {
            m_searchMode = searchMode;
        }
    }

    /**
     * Detaching and dropping the adapter makes the next refresh build a fresh one, which re-reads
     * column indexes from whatever cursor it gets. All visible state goes back to empty, and
     * search mode is cleared.
     */
    public void reset()
    {
        m_dataListView.setAdapter(null);
        m_dataAdapter = null;
        m_searchMode = false;
        m_searchRequested = false;
        if (m_dataBladeSearchBox != null)
        {
            m_dataBladeSearchBox.setText(null);
        }

        if (m_dataBladeTitleText != null)
        {
            m_dataBladeTitleText.setText(null);
        }

        if (m_dataBladeBackButton != null)
        {
            m_dataBladeBackButton.setImageDrawable(null);
            m_dataBladeBackButton.setClickable(false);
        }

        if (m_dataBladeEmptyMessage != null)
        {
            m_dataBladeEmptyMessage.setText(null);
            m_dataBladeEmptyMessage.setVisibility(View.GONE);
        }
        
        if (m_dataBladeNoFoldersShared != null)
        {
            m_dataBladeNoFoldersShared.setVisibility(View.GONE);
        }
    }

    public boolean isDataBladeInSearchMode()
    {
        return m_searchMode;
    }

    @Override
    public void onDataSharedFoldersAvailable()
    {
        refreshDataBladeView();
    }

    /**
     * A failed load still redraws from the database, so the panel shows whatever shared folders
     * are already stored.
     */
    @Override
    public void onDataSharedFoldersFailed()
    {
        refreshDataBladeView();
    }

    /**
     * The data belt is reset and redrawn before the folder is read from the adapter's cursor at
     * offset. The item is cast to FolderDataItem, so the row at offset must hold a folder.
     */
    public void onSharedFolderSubscribed(View v, int offset)
    {
        if (m_dataAdapter != null && m_dataAdapter.getCursor() != null)
        {
            m_dataBeltHandler.reset();
            m_dataBeltHandler.refreshDataBelt();
            FolderDataItem folderItem = (FolderDataItem) m_fmdDb.getDataItemFromCursorInPosition(m_dataAdapter.getCursor(), offset);
            m_callback.onSharedFolderSubscribed(v, folderItem);
        }
    }

    public void setActiveDataAccount(int activeAccount)
    {
        m_activeDataAccountId = activeAccount;
    }

    /**
     * A subscribe or unsubscribe changes the favorite state, so the list is redrawn to update the
     * check and plus icons.
     */
    @Override
    public void onDataSharedFolderSubcribed(DataItem dataItem)
    {
        refreshDataBladeView();
    }

    @Override
    public void onDataSharedFolderUnsubscribed(DataItem dataItem)
    {
        refreshDataBladeView();
    }
}
