/*
 * Drives a file-browsing list: it keeps a stack of the folders the user has opened, asks the
 * shared DataBackplane to fetch listings or run searches, and redraws the list from database
 * cursors when the backplane calls back. A folder click pushes the folder and requests its data, a
 * header click steps back through performMoveBack, and a submitted query sets a pending flag that
 * onDataSearchAvailable turns into search mode. refreshDataBeltView is where m_state, m_searchMode
 * and the stack top together pick the cursor, header text and empty message, and it hands that
 * cursor to the nested CursorAdapter. Subclasses supply the action button, its behaviour and the
 * check-box handling through the abstract hooks, which initialize calls during construction.
 */
package com.pelvaro.client.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Construction registers this object with the DataBackplane singleton as a listener; release
 * unregisters the list, favourite, subscription and dynamic-navigation listeners.
 */
public abstract class DataExplorerHandler implements DataCallbacks.DataListListener,
		DataCallbacks.DataSearchAvailableListener, DataCallbacks.DataFavoriteChangeListener,
		DataCallbacks.DataSharedFolderSubcriptionChangeListener, DataCallbacks.DataDynamicFolderNavigationListener 
{
	protected Activity m_activity;
	private DataItemsDbHelper m_dataItemsDbHelper;
	protected DataBackplane m_dataBackPlane;
	private DataService m_dataService;
	private DataExplorerHandlerCallback m_callback;

	/**
	 * Folders from the outermost shown level at the bottom to the folder currently displayed at
	 * the top; an empty stack in HOME_FOLDER state means the top-level list.
	 */
	protected Stack<DataItem> m_folderExploreStack;
	/**
	 * Stays -1 until setActiveDataAccount is called; every database query in this class is scoped
	 * by this id.
	 */
	protected int m_activeDataAccountId = -1;
	/**
	 * Holds a folder popped by a back step while its parent's listing is still being fetched, so
	 * onDataListingFailed can push it back; refreshDataBeltView clears it once a view is drawn.
	 */
	private DataItem m_lastPoppedFolder;
	protected Button m_actionButton;
	protected ListView m_dataListView;
	/**
	 * HOME_FOLDER is the top-level list, SUB_FOLDER is inside a folder reached by clicks or a
	 * subscribed hierarchy, and SHARED_FOLDER is inside a non-subscribed hierarchy reached through
	 * search navigation.
	 */
	public DATA_BELT_STATES m_state;
	/**
	 * True while search results are displayed.
	 */
	protected boolean m_searchMode;
	/**
	 * True from submitting a query until a non-null result or a failure arrives.
	 */
	private boolean m_searchRequested;

	private View m_dataExplorerHeader;
	private ImageView m_dataBackButton;
	private TextView m_dataFoldername;
	private Button m_cancelButton;
	private EditText m_dataSearchBox;
	private TextView m_dataEmptyMessage;
	private DataExplorerHandlerAdapter m_dataAdapter;
	private InputMethodManager m_imm;
	protected ProfileDatabase m_fmdDb;

	public enum DATA_BELT_STATES {
		HOME_FOLDER, SUB_FOLDER, SHARED_FOLDER
	}
	
	public interface DataExplorerHandlerCallback
	{
		public void onCancel();
	}

	/**
	 * The constructor runs initialize, which calls the abstract init and getActionButton before a
	 * subclass constructor body runs, so fields assigned in that body are not yet set during those
	 * calls.
	 */
	public DataExplorerHandler(Activity activitiy, ProfileDatabase fmdDb, DataExplorerHandlerCallback callback) 
	{
		m_activity = activitiy;
		m_fmdDb = fmdDb;
		m_callback = callback;
		
		initialize();
	}

	public void release()
	{
		m_dataBackPlane.removeDataListListener(this);
		m_dataBackPlane.removeDataFavoriteChangeListener(this);
		m_dataBackPlane.removeDataSharedFoldersSubcriptionChangeListener(this);
		m_dataBackPlane.removeDataDynamicFolderNavigationListener(this);
	}
	
	/**
	 * Views are looked up in the activity's current layout, so its content view must already be
	 * set; the back icon starts hidden and the header disabled until refreshDataBeltView shows a
	 * folder.
	 */
	private void initialize() {
		m_folderExploreStack = new Stack<DataItem>();
        m_state = DATA_BELT_STATES.HOME_FOLDER;

		m_dataItemsDbHelper = new DataItemsDbHelper (m_fmdDb);
		m_lastPoppedFolder = null;
		m_dataBackPlane = DataBackplane.INSTANCE;
		m_dataService = ShareFileService.getInstance(m_activity);

		m_searchMode = false;
		m_searchRequested = false;

		m_dataExplorerHeader = (View) m_activity.findViewById(R.id.tablet_data_belt_header);
		m_dataListView = (ListView) m_activity.findViewById(R.id.tablet_cr_home_data_grid);
		m_dataBackButton = (ImageView) m_activity.findViewById(R.id.tablet_data_belt_back_btn);
		m_dataFoldername = (TextView) m_activity.findViewById(R.id.tablet_data_belt_folder_name);
		m_cancelButton = (Button) m_activity.findViewById(R.id.tablet_data_belt_cancel_btn);
		m_actionButton = (Button) getActionButton();
		m_dataSearchBox = (EditText) m_activity.findViewById(R.id.tablet_data_search_box);
		m_dataEmptyMessage = (TextView) m_activity.findViewById(R.id.tablet_data_empty_message);		

		// initialize UI elements that don't require data
		m_imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		m_dataBackButton.setVisibility(View.INVISIBLE);
		m_dataExplorerHeader.setEnabled(false);
		m_actionButton.setEnabled(false);

		m_dataBackPlane.addDataListListener(this);
		m_dataBackPlane.addDataFavoriteChangeListener(this);
		m_dataBackPlane.addDataSharedFoldersSubcriptionChangeListener(this);
		m_dataBackPlane.addDataSearchAvailableListener(this);
		m_dataBackPlane.addDataDynamicFolderNavigationListener(this);
		
		// The subclass hook runs after the backplane listeners are registered and before the click
		// handlers are attached.
		init();

		setGridItemClickCallback();
		setBackButtonClickCallback();
		setActionButtonClickCallback();
		setCancelButtonClickCallback();
		setSearchButtonClickCallback();
	}
	
	protected abstract void init();
	protected abstract View getActionButton();
	protected abstract void onAction();
	protected abstract void refreshActionButton (FolderDataItem currentFolder);
	protected abstract void onDataBrowserItemCheckChanged (DataItem data, boolean isChecked);
	protected abstract void updateCheckBox(CheckBox cb, String fileid);

	/**
	 * Row clicks only act on folders; files are ignored here and are selected through their row
	 * check box instead.
	 */
	private void setGridItemClickCallback() {
		if (m_dataListView != null) {
			m_dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					// The position is resolved against the adapter's current cursor, which is the
					// cursor last passed in by refreshDataBeltView.
					DataItem data = m_fmdDb.getDataItemFromCursorInPosition(m_dataAdapter.getCursor(), position);
					if (data instanceof FolderDataItem) 
					{
						if(Platform.isConnectedOrConnecting(m_activity))
						{
							// In search mode nothing is pushed; the backplane is asked to
							// navigate, and the stack is rebuilt in
							// onNavigationToDynamicFolderSuccess.
							if (m_searchMode)
							{
								m_dataBackPlane.requestDynamicNavigationToFolder(data);
							} 
							else 
							{
								// Clearing this makes a later listing failure pop this push
								// instead of restoring an older popped folder.
								m_lastPoppedFolder = null;
								
								// The push happens before the fetch, so the stack already names
								// the target while the request is pending; onDataListAvailable
								// then redraws from it, and onDataListingFailed pops it if the
								// listing fails.
								m_folderExploreStack.push(data);
								
								((FolderDataItem)data).checkForFolderUpdate = true;
								m_dataBackPlane.requestDataAction(data);
							}
						}
						else 
						{
							// Without a connection nothing is pushed, and the dialog is shown only
							// while the activity is still alive to host it.
							if (m_activity != null && !m_activity.isFinishing())
								ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage, null);
						}						
					} 
				}
			});
		}
	}

	/**
	 * The whole header works as the back control; refreshDataBeltView enables it only when a
	 * folder or search results are shown.
	 */
	private void setBackButtonClickCallback() {
		if (m_dataExplorerHeader != null) {
			m_dataExplorerHeader.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) 
				{
					performMoveBack();
				}
			});

		}
	}

	private void setActionButtonClickCallback() {
		if (m_actionButton != null) {
			m_actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) 
				{
					onAction();
				}
			});
		}
	}

	private void setCancelButtonClickCallback() {
		if (m_cancelButton != null) {
			m_cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) 
				{
					if(m_callback != null)
						m_callback.onCancel();
				}
			});
		}
	}

	/**
	 * Only the keyboard's search action is handled, and empty text just hides the keyboard;
	 * returning false leaves the event to the default editor handling.
	 */
	private void setSearchButtonClickCallback() {
		if (m_dataSearchBox != null) {
			m_dataSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) 
					{
						if(!m_dataSearchBox.getText().toString().equals("")){
							m_searchRequested = true;
							m_dataBackPlane.requestFileSearch(m_dataSearchBox.getText().toString());
						}
						m_imm.hideSoftInputFromWindow(m_dataSearchBox.getWindowToken(), 0);
					}

					return false;
				}
			});
		}
	}

	/**
	 * A result that arrives with no request pending is treated as a back step. With a request
	 * pending, null items keep the flag set and redraw without search mode, while any non-null
	 * list, even an empty one, enters search mode; the rows themselves are read from the database,
	 * not from items.
	 */
	@Override
	public void onDataSearchAvailable(ArrayList<DataItem> items) 
	{
		if (m_searchRequested) 
		{
			if (items != null) 
			{
				m_searchRequested = false;
				m_searchMode = true;
			}
			refreshDataBelt();
		} 
		else 
		{
			performMoveBack();
		}
	}

	@Override
	public void onDataSearchFailure() 
	{
		// With the flag cleared, a later unrequested result is handled as a back step by
		// onDataSearchAvailable.
		m_searchRequested = false;
	}

	/**
	 * Does nothing unless the service is authenticated or the last login for the active account
	 * succeeded. Otherwise it picks the source: search results, favourites when the stack is
	 * empty, or the children of the stack top. For example, with stack [A, B] in SUB_FOLDER the
	 * header shows B's stored name, the cursor lists B's children, and the state stays SUB_FOLDER.
	 */
	private void refreshDataBeltView() 
	{
		Cursor result = null;
		FolderDataItem currentFolder = null;
		
		if(m_dataService.isAuthenticated() || m_fmdDb.isLastDataLoginSuccessful(m_activeDataAccountId)) 
		{
			if (m_searchMode) 
			{
				m_dataFoldername.setText(com.pelvaro.Receiver.R.string.strFmdSearchResults);
				m_dataBackButton.setVisibility(View.VISIBLE);
				m_dataExplorerHeader.setEnabled(true);
				result = m_fmdDb.getDataItemsForSearchResult(m_activeDataAccountId);
			} 
			else 
			{
				// Both states are derived from the stack size here, so a push in the click handler
				// is enough to move from HOME_FOLDER to SUB_FOLDER on the next redraw.
				if (m_state == DATA_BELT_STATES.HOME_FOLDER || m_state == DATA_BELT_STATES.SUB_FOLDER)
				{ // located in List view of My Files folder or normal folder
					if (m_folderExploreStack.size() == 0) 
					{
						m_dataBackButton.setVisibility(View.INVISIBLE);
						m_dataExplorerHeader.setEnabled(false);
						m_dataFoldername.setText(com.pelvaro.Receiver.R.string.strFmdFiles);
						result = m_fmdDb.getCursorForFavoriteFolderItemsExcludingDownloads(m_activeDataAccountId);
						m_state = DATA_BELT_STATES.HOME_FOLDER;
					} 
					else 
					{
						// The top is reloaded from the database, so the header uses the stored row
						// rather than the object held on the stack.
						currentFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, m_folderExploreStack.lastElement().getId());

						// reset empties the stack and forces HOME_FOLDER, so the recursive call
						// takes the empty-stack branch and goes only one level deep.
						if(currentFolder == null) 
						{ // Navigating to database entry that does not exist
							Log.e("DataBrowserHandler::refreshDataBeltView:", "folder not found in database. navigating to homefolder");
							reset();
							refreshDataBeltView();
							return;
						}
						m_dataBackPlane.notifyCurrentNavigatedFolder(currentFolder);

						m_dataFoldername.setText(currentFolder.getDisplayName());
						m_dataBackButton.setVisibility(View.VISIBLE);
						m_dataExplorerHeader.setEnabled(true);
						result = m_fmdDb.getCursorForDataItemsUnderFolderId(m_activeDataAccountId, currentFolder.getId());
						m_state = DATA_BELT_STATES.SUB_FOLDER;
					}
				} 
				else if(m_state == DATA_BELT_STATES.SHARED_FOLDER) 
				{
					// The state stays SHARED_FOLDER here; only exitSharedFolderMode, reset or a
					// new navigation changes it.
					currentFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, m_folderExploreStack.lastElement().getId());
					m_dataBackPlane.notifyCurrentNavigatedFolder(currentFolder);

					m_dataFoldername.setText(currentFolder.getDisplayName());
					m_dataBackButton.setVisibility(View.VISIBLE);
					m_dataExplorerHeader.setEnabled(true);
					result = m_fmdDb.getCursorForDataItemsUnderFolderId(m_activeDataAccountId, currentFolder.getId());
				}
			}

			//Reset any previous last poped folder because new folder has been navigated
			if(m_lastPoppedFolder != null) 
			{
				m_lastPoppedFolder = null;
			}

			// Every branch above assigns result, since m_state has only these three values.
			if (result.getCount() > 0) 
			{
				m_dataEmptyMessage.setVisibility(View.GONE);
			}
			else 
			{
				if(m_searchMode) 
				{
					m_dataEmptyMessage.setText(com.pelvaro.Receiver.R.string.strFmdNoSearchResultsFound);
				} 
				else 
				{
					m_dataEmptyMessage.setText(com.pelvaro.Receiver.R.string.strFmdNoFiles);       
				}
				m_dataEmptyMessage.setVisibility(View.VISIBLE);
			}

			// Any non-search list clears the search box.
			if(m_searchMode == false && m_dataSearchBox != null)
				m_dataSearchBox.setText("");

			// An existing adapter just swaps cursors, and CursorAdapter.changeCursor closes the
			// previous one. A new adapter is built only after reset has set it to null, and it
			// reads its column indexes from this first cursor.
			if (m_dataAdapter != null) 
			{
				m_dataAdapter.changeCursor(result);
				m_dataAdapter.notifyDataSetChanged();
			} 
			else 
			{
				m_dataAdapter = new DataExplorerHandlerAdapter(m_activity, result);
				m_dataListView.setAdapter(m_dataAdapter);
			}
			
			// currentFolder is null for the home list and for search results.
			refreshActionButton (currentFolder);
		}
	}

	@Override
	public void onNavigationToDynamicFolderFailure(FolderDataItem folderItem, DataItem searchedItem) {
	}

	/**
	 * The hierarchy replaces the stack with its first element at the bottom, so its last element
	 * becomes the folder fetched. For example, [R, X, Y] leaves Y on top and requests Y; the list
	 * is redrawn when Y's listing arrives.
	 */
	@Override
	public void onNavigationToDynamicFolderSuccess(ArrayList<FolderDataItem> folderHierarchy, DataItem searchedItem, boolean isSubscribedFolder) 
	{
		m_folderExploreStack.clear();
		m_searchMode = false;
		m_searchRequested = false;
		
		/* Persist the items of the hierarchy that are missing from the database,
		 * except the first (root) entry */
		 
		persistFolderHierarchy (folderHierarchy);
		
		if (isSubscribedFolder) {
			m_state = DATA_BELT_STATES.SUB_FOLDER;
		} else {
			m_state = DATA_BELT_STATES.SHARED_FOLDER;
		}
		for (FolderDataItem dataitem : folderHierarchy) {
			m_folderExploreStack.add(dataitem);
		}

		// Uses the stored copy of the top when one exists, so the request carries the database
		// fields.
		FolderDataItem folderItem = getUpdatedNavigationStackTopElement();
		folderItem.checkForFolderUpdate = true;
		m_dataBackPlane.requestDataAction (folderItem);
	}
	
	/**
	 * Walks from the deepest entry down to index 1, so index 0 is never stored. Entries not
	 * already in the database are blanked and linked to the entry before them. For example, with
	 * [R, A, B] and none stored, B is added with parent A's id, then A with parent R's id.
	 */
	private void persistFolderHierarchy (ArrayList<FolderDataItem> folderHierarchy)
	{
		if (folderHierarchy != null && folderHierarchy.size() > 0)
		{
			int size = folderHierarchy.size();
			
			for (int i = size -1; i > 0; i--)
			{
				FolderDataItem dataItem = folderHierarchy.get(i);
				
				FolderDataItem updatedFolderItem = (FolderDataItem) m_fmdDb.getDataItemWithId (m_activeDataAccountId, dataItem.getId());
				
				if (updatedFolderItem == null)
				{
					// These fields are blanked and every permission flag set to false, so the
					// stored row carries only the id, the remaining entry fields and the parent
					// link set below.
					dataItem.progenyeditdate = "";
					dataItem.candelete = false;
					dataItem.candownload = false;
					dataItem.canmanagepermissions = false;
					dataItem.canupload = false;
					dataItem.canview = false;
					dataItem.checkForFolderUpdate = false;
					dataItem.creationdate = "";
					dataItem.creatorfname = "";
					dataItem.creatorlname = "";
					dataItem.creatorname = "";
					dataItem.dataFlag = 0;
					dataItem.details = "";
					dataItem.filecount = "";
					dataItem.filename = "";
					dataItem.grandparentid = "";					
					dataItem.parentid = folderHierarchy.get (i - 1).id;
					
					m_fmdDb.addDataItem (m_activeDataAccountId, dataItem);
				}
			}
		}
	}

	/**
	 * Returns true only when a folder level was popped or shared mode was left. Leaving search
	 * mode, being in HOME_FOLDER, or having an empty stack returns false.
	 */
	public boolean performMoveBack() 
	{
		boolean isTaken = false;
		if (m_searchMode) 
		{
			m_searchMode = false;
			
			if(m_dataSearchBox != null)
				m_dataSearchBox.setText("");
			refreshDataBelt();
		} 
		else if (m_state == DATA_BELT_STATES.SUB_FOLDER) 
		{
			if (m_folderExploreStack.size() > 0) 
			{
				// The popped folder is kept until it is known whether the new top needs a fetch
				// first.
				m_lastPoppedFolder = m_folderExploreStack.pop();
				FolderDataItem currentTop = null;
				boolean refreshView = true;
				if(m_folderExploreStack.size() > 0) 
				{
					currentTop = getUpdatedNavigationStackTopElement();
					if(currentTop != null)
					{
						// If the new top's listing was never fetched, the view stays as it is
						// while the fetch runs; onDataListAvailable redraws, and
						// onDataListingFailed pushes the popped folder back.
						if(m_dataItemsDbHelper.isFolderFetched(m_activeDataAccountId, currentTop.getId()) == false) 
						{
							currentTop.checkForFolderUpdate = true;
							m_dataBackPlane.requestDataAction(currentTop);
							refreshView = false;
						}
					}
				}
				
				if(refreshView) 
				{
					m_lastPoppedFolder = null;
					refreshDataBeltView();
				}
				isTaken = true;
			}
		} 
		else if (m_state == DATA_BELT_STATES.SHARED_FOLDER) 
		{
			if (m_folderExploreStack.size() > 0) 
			{
				// At the first level of a shared hierarchy, back leaves shared mode and returns to
				// the home list.
				if(m_folderExploreStack.size() == 1) 
				{
					exitSharedFolderMode();    
				} 
				else 
				{
					m_lastPoppedFolder = m_folderExploreStack.pop();
					if(m_folderExploreStack.size() > 0) 
					{
						FolderDataItem currentTop = getUpdatedNavigationStackTopElement();
						if(currentTop != null && m_dataItemsDbHelper.isFolderFetched(m_activeDataAccountId, currentTop.getId()) == false)
						{
							currentTop.checkForFolderUpdate = true;
							m_dataBackPlane.requestDataAction(currentTop);
						} 
						else 
						{
							m_lastPoppedFolder = null;
							refreshDataBeltView();
						}
					} 
					else
					{
						m_lastPoppedFolder = null;
						refreshDataBeltView();
					}
				}
				isTaken = true;
			}
		}
		
		return isTaken;
	}

	/**
	 * Has no effect outside SHARED_FOLDER.
	 */
	public void exitSharedFolderMode() 
	{
		if(m_state == DATA_BELT_STATES.SHARED_FOLDER) 
		{
			m_state = DATA_BELT_STATES.HOME_FOLDER;
			m_folderExploreStack.clear();
			refreshDataBeltView();
		}
	}

	/**
	 * Returns the stored copy of the bottom element, or null when the stack is empty or that id is
	 * not in the database.
	 */
	public FolderDataItem getCurrentRootOfNavigationStack() 
	{
		FolderDataItem folderItem = null;
		if (m_folderExploreStack.size() > 0) 
		{
			folderItem = (FolderDataItem) m_folderExploreStack.firstElement();
			if(folderItem != null) 
			{
				folderItem = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, folderItem.id);
			}
		}
		return folderItem;
	}

	@Override
	public void onDataListAvailable(FolderDataItem folderItem) 
	{
		refreshDataBeltView();
	}

	/**
	 * Undoes the stack change that led to the failed request: it restores a folder popped by a
	 * back step or drops a pushed folder. It redraws only through exitSharedFolderMode.
	 */
	@Override
	public void onDataListingFailed(FolderDataItem folderItem) 
	{
		// Nothing to undo without a folder or a navigation stack
		if(folderItem == null || m_folderExploreStack == null)
			return;
			
		if (m_lastPoppedFolder != null) 
		{
			m_folderExploreStack.push(m_lastPoppedFolder);
			m_lastPoppedFolder = null;
		} 
		else if(m_folderExploreStack.size() > 0)
		{ // Pop if items currently displayed are from the non-responsive folder
			DataItem folderItemAtTop = m_folderExploreStack.lastElement();
			// Only a top whose id matches the failed folder is removed, so a failure for any other
			// folder leaves the stack unchanged.
			if (folderItemAtTop.getId().equals(folderItem.getId()) == true)
			{
				// If already navigated in first shared hierarchy level - cancel the operation entirely
				if(m_state == DATA_BELT_STATES.SHARED_FOLDER && m_folderExploreStack.size() == 1) 
				{ 
					exitSharedFolderMode();
				} 
				else 
				{
					m_folderExploreStack.pop();
				}
			}
		}
	} 

	/**
	 * Returns the stored version of the stack top, or null for an empty stack. When the id is not
	 * stored, the fields of the object on the stack are blanked in place and that same object is
	 * returned.
	 */
	private FolderDataItem getUpdatedNavigationStackTopElement() 
	{
		FolderDataItem folderItem = null;
		
		if (m_folderExploreStack != null && m_folderExploreStack.size() > 0)
		{
			folderItem = (FolderDataItem) m_folderExploreStack.lastElement();
			
			FolderDataItem updatedFolderItem = (FolderDataItem) m_fmdDb.getDataItemWithId (m_activeDataAccountId, folderItem.getId());
			if (updatedFolderItem != null)
			{
				folderItem = updatedFolderItem;
			}
			else
			{
				folderItem.progenyeditdate = "";
				folderItem.candelete = false;
				folderItem.candownload = false;
				folderItem.canmanagepermissions = false;
				folderItem.canupload = false;
				folderItem.canview = false;
				folderItem.checkForFolderUpdate = false;
				folderItem.creationdate = "";
				folderItem.creatorfname = "";
				folderItem.creatorlname = "";
				folderItem.creatorname = "";
				folderItem.dataFlag = 0;
				folderItem.details = "";
				folderItem.filecount = "";
				folderItem.filename = "";
				folderItem.grandparentid = "";					
			}
		}		
		return folderItem;
	}

	public void refreshDataBelt() 
	{
		refreshDataBeltView();
	}

	/**
	 * Drops the adapter so the next refresh builds a new one; it does not redraw on its own.
	 */
	public void reset() 
	{
		m_folderExploreStack.clear();
		m_dataListView.setAdapter(null);
		m_dataAdapter = null;
		m_dataBackButton.setVisibility(View.INVISIBLE);
		m_dataExplorerHeader.setEnabled(false);
		m_state = DATA_BELT_STATES.HOME_FOLDER;
		m_searchMode = false;
		m_searchRequested = false;

		if(m_dataSearchBox != null) 
		{
			m_dataSearchBox.setText("");
		}
	}

	public DATA_BELT_STATES getCurrentBeltState() 
	{
		return m_state;
	}
	
	/**
	 * Does not redraw; the new id is used from the next query onward.
	 */
	public void setActiveDataAccount(int dataAccountId) 
	{
		m_activeDataAccountId = dataAccountId;
	}

	/**
	 * Favourite and subscription changes can alter what is listed, so each of these callbacks
	 * redraws whatever view is current.
	 */
	@Override
	public void onDataFavoriteCreated(DataItem favoritedItem) 
	{
		refreshDataBeltView();
	}

	@Override
	public void onDataFavoriteRemoved(DataItem favoritedItem) 
	{
		refreshDataBeltView();
	}

	@Override
	public void onDataSharedFolderSubcribed(DataItem subscribedFolder) 
	{
		refreshDataBeltView();
	}

	@Override
	public void onDataSharedFolderUnsubscribed(DataItem unsubscribedFolder) 
	{
		refreshDataBeltView();
	}

	/**
	 * Binds the rows of the cursors built by refreshDataBeltView. Column indexes are read once in
	 * the constructor, so later cursors passed to changeCursor must keep the same column layout.
	 * Check-box changes are forwarded to the subclass hook.
	 */
	public class DataExplorerHandlerAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener
	{
		private int m_fileIdColumnIndex;
		private int m_fTypeColumnIndex;
		private int m_displayNameColumnIndex;
		private int m_isDirColumnIndex;
		private int m_dataFlagColumnIndex;
		private int m_canDownloadColumnIndex;
		private int m_canUploadColumnIndex;
		private Context m_context;

		public DataExplorerHandlerAdapter(Context context, Cursor c) 
		{
			// The third argument turns on auto-requery when the cursor's content changes.
			super(context, c, true);

			m_context = context;
			// getColumnIndex returns -1 for a column the cursor lacks.
			m_fTypeColumnIndex = c.getColumnIndex("fileType");
			m_displayNameColumnIndex = c.getColumnIndex("displayName");
			m_fileIdColumnIndex = c.getColumnIndex("_id");
			m_isDirColumnIndex = c.getColumnIndex("isDir");
			m_dataFlagColumnIndex = c.getColumnIndex("fileFlags");
			m_canDownloadColumnIndex = c.getColumnIndex("canDownload");
			m_canUploadColumnIndex = c.getColumnIndex ("canUpload");                            
		}
		
		@Override
		public void bindView(View rowView, Context context, Cursor cursor) 
		{
			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.name.setText(cursor.getString(m_displayNameColumnIndex));
			int isDir = cursor.getInt(m_isDirColumnIndex);

			String fileid = cursor.getString(m_fileIdColumnIndex);

			// Rows can come from folder listings or from search results, so the regular table is
			// checked first and the search table second.
			DataItem dataItem = m_fmdDb.getDataItemWithId(m_activeDataAccountId, fileid);
			if(dataItem == null)
				dataItem = m_fmdDb.getSearchDataItemWithId(m_activeDataAccountId, fileid); 

			// The row with id "Downloads" gets a fixed icon and label with no size, and it skips
			// the check-box setup below.
			if(fileid.equalsIgnoreCase("Downloads")) 
			{
				holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_offline_inactive));
				holder.name.setText(m_context.getString(com.pelvaro.Receiver.R.string.strFmdDownloadQueueMsg));
				holder.fileSize.setText("");    
			} 
			else 
			{
				if(m_searchMode == false) 
				{
					// Sizes are shown only outside search mode.
					holder.fileSize.setText(DataUtils.getFormattedSize(dataItem));
				} 
				else 
				{
					holder.fileSize.setText("");
				}

				if (isDir == 1)
				{
					int dataFlag = cursor.getInt(m_dataFlagColumnIndex);
					boolean candownload = cursor.getInt(m_canDownloadColumnIndex) == 1 ? true : false;
					boolean canupload = cursor.getInt (m_canUploadColumnIndex) == 1 ? true : false;

					// On the home list, a folder other than the one named by
					// DataUtils.getFmdFolder gets the read-write icon only when bit value 2 of its
					// flags is set and both download and upload are allowed; every other folder
					// gets the read icon.
					if(m_state == DATA_BELT_STATES.HOME_FOLDER) 
					{ 
						if(fileid.equals(DataUtils.getFmdFolder(m_context)) == false) 
						{ //Sync Data
							if((dataFlag & 2) == 2 && candownload && canupload)
							{
								holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read_write));
							} 
							else 
							{
								// No Permission and subscribed folders.
								holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read));
							}
						} 
						else
						{//My Files
							holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read));
						}
					}
					else 
					{ // No Permission and subscribed folders.
						holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read));    
					}
				}
				else if(isDir == 0) 
				{
					String extension = cursor.getString(m_fTypeColumnIndex);
					holder.icon.setImageDrawable(DataUtils.getDrawableIconForExtension(m_context, extension));
				}
				
				// The tag lets the shared listener know which item a box belongs to, and it is set
				// before updateCheckBox so any change made there reports this row's item.
				holder.checkBox.setTag (dataItem);
				
				// Folder rows show neither a check box nor a size.
				if (dataItem instanceof FolderDataItem)
				{
					holder.checkBox.setVisibility (View.INVISIBLE);
					holder.fileSize.setVisibility (View.GONE);
				}
				else
				{
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.fileSize.setVisibility(View.VISIBLE);
				}
				
				// If this changes the box's checked state, the attached listener calls
				// onDataBrowserItemCheckChanged.
				updateCheckBox (holder.checkBox, fileid);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			// Each new row caches its child views in a ViewHolder tag, so bindView avoids repeated
			// findViewById lookups.
			View rowView = LayoutInflater.from(m_context).inflate(R.layout.data_explorer_row, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.bladeItemName);
			holder.fileSize = (TextView) rowView.findViewById(R.id.fileSize);
			holder.icon = (ImageView) rowView.findViewById(R.id.bladeItemIcon);
			
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.bladeItemCheckBox);
			// The adapter is the one listener for every row's box and tells rows apart by the
			// box's tag.
			holder.checkBox.setOnCheckedChangeListener(this);
	
			rowView.setTag(holder);
			bindView (rowView, m_context, cursor);
	
			return rowView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View renderer = super.getView(position, convertView, parent);

			return renderer;
		}

		public class ViewHolder 
		{
			TextView name;
			TextView fileSize;
			ImageView icon;
			CheckBox checkBox;
		}

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) 
		{
			// The tag is the item set in bindView, so the item passed on is the one the row was
			// last bound to.
			DataItem dataItem = (DataItem) btn.getTag();
			onDataBrowserItemCheckChanged (dataItem, isChecked);
		}		

	}
}
