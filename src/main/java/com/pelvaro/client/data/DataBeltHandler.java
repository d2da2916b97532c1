/*
 * Runs a folder-browsing grid, the data belt: it keeps a stack of folder items the user has
 * entered and a state (home, sub folder, offline, shared folder), and rebuilds the grid cursor,
 * header labels and buttons from ProfileDatabase each time refreshDataBeltView runs. Entering a
 * folder pushes it onto the stack and asks DataBackplane for its listing. The backplane later
 * calls onDataListAvailable, which re-renders, or onDataListingFailed, which unwinds the stack.
 * Back navigation pops the stack and either fetches the new top or re-renders at once. Context
 * menus are trimmed by state and item type, and the chosen entries are passed to DataBackplane,
 * DataUpdateUI or the owner's DataBeltHandlerCallback. Every database lookup passes
 * m_activeDataAccountId, which stays -1 until setActiveDataAccount is called.
 */
package com.pelvaro.client.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;
import com.pelvaro.client.data.queuemanager.DataSequentialDownloadUploadQueueManager;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class DataBeltHandler implements DataCallbacks.DataListListener, DataCallbacks.DataFavoriteChangeListener, DataCallbacks.DataSharedFolderSubcriptionChangeListener, DataCallbacks.DataDynamicFolderNavigationListener {

    /**
     * HOME_FOLDER lists favorite folder items with an empty stack, SUB_FOLDER lists the children
     * of the stack top, OFFLINE lists favorite file items, and SHARED_FOLDER lists the stack top
     * with upload and invite hidden, where going back from the stack base leaves the mode.
     */
    public enum DATA_BELT_STATES {
        HOME_FOLDER,
        SUB_FOLDER,
        OFFLINE,
        SHARED_FOLDER;
    }

    private DataService m_dataService;
    /**
     * Stays -1 until setActiveDataAccount is called; refreshDataBeltView uses -1 to keep the
     * not-logged-in view hidden when no account is set.
     */
    private int m_activeDataAccountId = -1;

    /**
     * Fixed id of the folder holding offline items.
     */
    private final static String DOWNLOADS = "Downloads";

    /* parent activity to be communicated */
    private Activity m_activity;

    /* view groups where actual rendering happen */
    private View m_rootView;
    /**
     * Container of the belt views; initialize looks up most child views inside it, but the right
     * header and the not-logged-in view come from m_rootView.
     */
    private View m_dataBelt;
    private View m_dataFolderLastModifiedSection;
    private View m_dataFolderLastModifiedBySection;
    private View m_dataFolderSizeSection;
    private View m_dataFolderActionsSection;
    private View m_dataFolderEmptyRow1Section;
    /**
     * Shown only by refreshDataBeltView when the service is not authenticated, the account's last
     * login failed and an account id is set.
     */
    private View m_dataNotLoggedIn;
    private View m_databeltHeader;
    private View m_dataBeltHeaderRight;
    private View m_dataEmptyMyDocs;
    private TextView m_dataEmptyMyDocsMessage;

    // subgroup of designer.
    private GridView m_dataGridView;
    /**
     * The back button and the folder icon button both call performMoveBack; only the back button
     * clears the search highlight first.
     */
    private ImageView m_dataBackButton;
    /**
     * Besides moving back, this view is the source of the backward fly animation, and
     * refreshDataBeltView swaps its image by state and root-folder flags.
     */
    private ImageView m_dataFolderButton;
    private ImageView m_dataFolderButtonBackground;
    private Button m_dataSendFolderButton;
    private Button m_dataInviteToFolderButton;
    private Button m_dataUploadToFolderButton;

    /**
     * Created on the first refresh that yields a cursor, reused through changeCursor afterwards,
     * and set to null by reset until the next refresh creates a new one.
     */
    private DataBeltAdapter m_dataAdapter;
    /**
     * Grid cell of the folder just entered; refreshDataBeltView uses it for the forward fly
     * animation and then clears it.
     */
    private View m_lastClickedFolderItemGridView;
    /**
     * Grid cell of the file last clicked or long-pressed; adding that file to favorites flies its
     * icon and clears this field.
     */
    private View m_lastClickedFileItemGridView;
    /**
     * Set in onCreateContextMenu and read and cleared in onContextItemSelected, so both calls
     * refer to the same grid item.
     */
    private DataItem m_contextSelectedDataItem;
    /**
     * Folder popped by a back move whose new top still had to be fetched; onDataListingFailed
     * pushes it back, and a successful refresh plays the backward animation and clears it.
     */
    private DataItem m_lastPoppedFolder;
    /**
     * File to highlight once the listing after a dynamic navigation arrives; refreshDataBeltView
     * consumes it on its next run.
     */
    private FileDataItem m_searchedDataItem;
    private TextView m_dataFolderLastModified;
    private TextView m_dataFolderSize;
    private TextView m_dataFolderPermissions;
    private TextView m_dataFolderLastModifiedBy;
    private TextView m_dataFoldername;
    /**
     * The handle to front end callbacks.
     */
    private DataCallbacks.DataUpdateUI m_dataUpdateUI;

    /**
     * Current view state.
     */
    public DATA_BELT_STATES m_state;

    /**
     * Last accessed folder ids, useful in back navigation.
     */
    private Stack<DataItem> m_folderExploreStack;

    /**
     * Data items db helper to access data items stack.
     */
    private DataItemsDbHelper m_dataItemsDbHelper;

    /**
     * Internal Fmd database. Used to retrieve full file item info.
     */
    private ProfileDatabase m_fmdDb;

    private DataBackplane m_dataBackPlane;

    /**
     * Stores the collaborators, including the owner callback, before initialize runs, because
     * initialize registers listeners and click handlers that use them.
     */
    public DataBeltHandler(Activity activity, DataCallbacks.DataUpdateUI uiHandle, DataBeltHandlerCallback beltCallback, ProfileDatabase fmdDatabase, View databeltView,
            View rootView) {
        m_activity = activity;
        m_dataUpdateUI = uiHandle;
        m_fmdDb = fmdDatabase;
        m_dataBelt = databeltView;
        m_rootView = rootView;
        m_callback = beltCallback;
        initialize();
    }

    /**
     * Starts in HOME_FOLDER with an empty stack and no pending animation, and takes the
     * DataBackplane singleton and the ShareFileService instance used for authentication checks.
     */
    private void initialize() {
        m_folderExploreStack = new Stack<DataItem>();
        m_state = DATA_BELT_STATES.HOME_FOLDER;
        m_dataItemsDbHelper = new DataItemsDbHelper(m_fmdDb);
        m_lastPoppedFolder = null;
        m_lastClickedFolderItemGridView = null;
        m_dataBackPlane = DataBackplane.INSTANCE;
        m_dataService = ShareFileService.getInstance(m_activity);

        // get handle to the data belt exposed views.
        m_dataFolderLastModifiedSection = m_dataBelt.findViewById(R.id.tablet_data_belt_folder_last_modified_section);
        m_dataFolderLastModifiedBySection = m_dataBelt.findViewById(R.id.tablet_data_belt_folder_last_modified_by_section);
        m_dataFolderSizeSection = m_dataBelt.findViewById(R.id.tablet_data_belt_folder_size_section);
        m_dataFolderActionsSection = m_dataBelt.findViewById(R.id.tablet_data_belt_folder_actions_section);
        m_dataFolderEmptyRow1Section = m_dataBelt.findViewById(R.id.tablet_data_belt_empty_row1_section);
        m_databeltHeader = m_dataBelt.findViewById(R.id.tablet_data_belt_header);
        // Looked up in the root view rather than the belt view, so it is shown and hidden together
        // with the belt header from outside the belt layout.
        m_dataBeltHeaderRight = m_rootView.findViewById(R.id.tablet_cr_home_transparent_right);
        m_dataGridView = (GridView) m_dataBelt.findViewById(R.id.tablet_cr_home_data_grid);
        m_dataSendFolderButton = (Button) m_dataBelt.findViewById(R.id.tablet_data_belt_send_folder_btn);
        m_dataInviteToFolderButton = (Button) m_dataBelt.findViewById(R.id.tablet_data_belt_invite_to_folder_btn);
        m_dataUploadToFolderButton = (Button) m_dataBelt.findViewById(R.id.tablet_data_belt_upload_to_folder_btn);
        m_dataBackButton = (ImageView) m_dataBelt.findViewById(R.id.tablet_data_belt_back_btn);
        m_dataFolderButton = (ImageView) m_dataBelt.findViewById(R.id.tablet_data_belt_folder_btn);
        m_dataFolderButtonBackground = (ImageView) m_dataBelt.findViewById(R.id.tablet_data_belt_folder_background);
        m_dataFoldername = (TextView) m_dataBelt.findViewById(R.id.tablet_data_belt_folder_name);
        m_dataFolderPermissions = (TextView) m_dataBelt.findViewById(R.id.tablet_data_belt_folder_permission);
        m_dataFolderSize = (TextView) m_dataBelt.findViewById(R.id.tablet_data_belt_folder_size);
        m_dataFolderLastModified = (TextView) m_dataBelt.findViewById(R.id.tablet_data_belt_folder_last_modified);
        m_dataFolderLastModifiedBy = (TextView) m_dataBelt.findViewById(R.id.tablet_data_belt_folder_last_modified_by);
        m_dataNotLoggedIn = m_rootView.findViewById(R.id.tablet_cr_home_empty_data_favs_view);
        m_dataEmptyMyDocs = m_dataBelt.findViewById(R.id.tablet_cr_home_empty_data_mydocs_view);
        m_dataEmptyMyDocsMessage = (TextView) m_dataBelt.findViewById(R.id.tablet_cr_home_empty_data_mydocs_message);

        // register the data listener listeners
        m_dataBackPlane.addDataListListener(this);
        m_dataBackPlane.addDataFavoriteChangeListener(this);
        m_dataBackPlane.addDataSharedFoldersSubcriptionChangeListener(this);
        m_dataBackPlane.addDataDynamicFolderNavigationListener(this);

        // Long presses on grid cells now raise a context menu through the activity, which is where
        // onCreateContextMenu and onContextItemSelected come into play.
        m_activity.registerForContextMenu(m_dataGridView);

        // set up button and item click callbacks.
        setSendFolderCallback();
        setInviteToFolderCallback();
        setGridItemClickCallback();
        setBackButtonClickCallback();
        setUploadButtonClickCallback();
    }

    /**
     * When online with a non-empty stack, the stack top is re-read from the database by id and
     * passed to the send prompt; an empty stack does nothing, and offline shows a network alert
     * unless the activity is finishing.
     */
    private void setSendFolderCallback() {
        if (m_dataSendFolderButton != null && m_dataUpdateUI != null) {
            m_dataSendFolderButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Drops any search-result highlight before acting, so the blue cell background
                    // does not outlive the user's next action.
                    clearSearchItemFocused();
                    
                    if(Platform.isConnectedOrConnecting(m_activity))
                    {
                        // get current folder and invoke the callback.
                        // TODO: can this index be hardcoded?
                        if (m_folderExploreStack.size() > 0) {
                            // Re-reading by id gives the folder's current database fields instead
                            // of the stored stack element; the result is passed on as returned.
                            FolderDataItem currentFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, m_folderExploreStack
                                    .lastElement().getId());
                            m_dataUpdateUI.onDataFileAndFolderSendPromptRequest(currentFolder);
                        }
                    }
                    else if (m_activity != null && !m_activity.isFinishing())
                    {
                        // The alert is guarded by isFinishing above so no dialog is attached to an
                        // activity that is closing.
                        ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage, null);
                    }
                    
                }
            });
        }
    }

    /**
     * Mirrors the send button: when online with a non-empty stack, the re-read top folder goes to
     * the folder share prompt; offline shows the network alert.
     */
    private void setInviteToFolderCallback() {
        if (m_dataInviteToFolderButton != null && m_dataUpdateUI != null) {
            m_dataInviteToFolderButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    clearSearchItemFocused();
                    
                    if(Platform.isConnectedOrConnecting(m_activity))
                    {
                        // get current folder and invoke the callback.
                        // TODO: can this index be hardcoded?
                        if (m_folderExploreStack.size() > 0) {
                            FolderDataItem currentFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, m_folderExploreStack
                                    .lastElement().getId());
                            m_dataUpdateUI.onDataFolderSharePromptRequest(currentFolder);
                        }
                    }
                    else if (m_activity != null && !m_activity.isFinishing())
                    {
                        ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage, null);
                    }
                    
                        
                }
            });

        }
    }

    /**
     * Three cases: an item whose parent is DOWNLOADS switches to offline mode, a folder is pushed
     * and fetched, and a file opens its context menu directly.
     */
    private void setGridItemClickCallback() {
        if (m_dataGridView != null) {
            m_dataGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    clearSearchItemFocused();
                    
                    // The position is resolved against the adapter's cursor, so the item matches
                    // the row the grid is showing.
                    DataItem dataItem = m_fmdDb.getDataItemFromCursorInPosition(m_dataAdapter.getCursor(), position);
                    // item can be either file or folder.
                    if (dataItem.getParentId().equals(DOWNLOADS)) {
                        // clicked on offline items. since clicked folder item is of type offline, navigate to offline items.
                        m_lastClickedFolderItemGridView = null;
                        m_lastClickedFileItemGridView = null;
                        // reset forces HOME_FOLDER and the refresh draws home, so
                        // startOfflineDataMode always takes its entering branch instead of
                        // toggling offline mode off.
                        reset();
                        refreshDataBeltView();
                        startOfflineDataMode();
                    } else if (dataItem instanceof FolderDataItem) {
                        // Entering a folder needs a network fetch, so without connectivity nothing
                        // is pushed and only the alert is shown.
                        if(Platform.isConnectedOrConnecting(m_activity))
                        {
                            // clear the last popped folder since we are navigating into a new folder.
                            m_lastPoppedFolder = null;
                            m_lastClickedFolderItemGridView = view;
                            m_lastClickedFileItemGridView = null;
                            // Pushed before the request so that the refresh triggered by
                            // onDataListAvailable renders it as the top, and onDataListingFailed
                            // can match its id to pop it.
                            m_folderExploreStack.push(dataItem);
                            ((FolderDataItem) dataItem).checkForFolderUpdate = true;
                            // The grid is not redrawn here; it changes when the backplane reports
                            // the listing result.
                            m_dataBackPlane.requestDataAction(dataItem);
                        }
                        else if (m_activity != null && !m_activity.isFinishing())
                        {
                            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage, null);
                        }
                        
                    } else {
                        m_lastClickedFolderItemGridView = null;
                        m_lastClickedFileItemGridView = view;
                        // Remembering the cell lets a later add-to-favorites choice animate from
                        // it.
                        view.showContextMenu();
                    }

                }
            });
            // Records the file cell for the download animation; returning false leaves the event
            // unconsumed so the registered context menu still opens.
            m_dataGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    clearSearchItemFocused();
                    
                    DataItem dataItem = m_fmdDb.getDataItemFromCursorInPosition(m_dataAdapter.getCursor(), position);

                    if (dataItem instanceof FileDataItem) {
                        m_lastClickedFolderItemGridView = null;
                        m_lastClickedFileItemGridView = view;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Both buttons route to performMoveBack, whose return value is ignored here.
     */
    private void setBackButtonClickCallback() {
        if (m_dataBackButton != null) {
            m_dataBackButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    clearSearchItemFocused();
                    
                    performMoveBack();
                }
            });
        }
        if (m_dataFolderButton != null) {
            m_dataFolderButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    performMoveBack();
                }
            });
        }
    }

    /**
     * Upload is delegated wholly to the owner callback; no connectivity or permission check
     * happens here.
     */
    private void setUploadButtonClickCallback() {
        if (m_dataUploadToFolderButton != null) {
            m_dataUploadToFolderButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    clearSearchItemFocused();

                    m_callback.onUploadToFolderRequested();

                }

            });

        }
    }

    /**
     * Central renderer: picks a cursor by state, fills the header from the current folder, plays
     * pending fly animations, applies root-folder flag rules, swaps the cursor into the adapter
     * and highlights a searched file; other methods change state and stack first and then call it.
     */
    private void refreshDataBeltView() {
        Cursor c = null;
        m_dataEmptyMyDocs.setVisibility(View.GONE);
        // show option to login if the data account is not authenticated.
        if (!m_dataService.isAuthenticated() && !m_fmdDb.isLastDataLoginSuccessful(m_activeDataAccountId)) {
            // With no account set (-1) the prompt stays hidden, so that case shows neither the
            // prompt nor a new listing.
            if (m_activeDataAccountId != -1 && !m_fmdDb.isLastDataLoginSuccessful(m_activeDataAccountId)) {
                m_dataNotLoggedIn.setVisibility(View.VISIBLE);
            }
        } else {

            m_dataNotLoggedIn.setVisibility(View.GONE);

            if (m_state == DATA_BELT_STATES.HOME_FOLDER || m_state == DATA_BELT_STATES.SUB_FOLDER) {
                // An empty stack means home: header and labels hidden, favorite folders listed,
                // and the state forced to HOME_FOLDER even if it was SUB_FOLDER.
                if (m_folderExploreStack.size() == 0) {
                    m_databeltHeader.setVisibility(View.INVISIBLE);
                    m_dataBeltHeaderRight.setVisibility(View.INVISIBLE);
                    setLabelVisibility(View.INVISIBLE);
                    c = m_fmdDb.getCursorForFavoriteFolderItems(m_activeDataAccountId);
                    m_state = DATA_BELT_STATES.HOME_FOLDER;
                } else {
                    // The top element is re-read so the header shows current database values
                    // rather than those stored when it was pushed.
                    FolderDataItem currentFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, m_folderExploreStack.lastElement()
                            .getId());
                    // reset clears the stack, so the recursive call takes the empty-stack home
                    // branch and does not recurse again.
                    if (currentFolder == null) {
                        Log.e("DataBeltHandler::refreshDataBeltView:", "folder not found in database. navigating to homefolder");
                        // we happen to land into unknown directory. lets navigate to home folder.
                        reset();
                        refreshDataBeltView();
                        return;
                    }
                    // Tells the backplane which folder is now on screen before the header is
                    // filled.
                    m_dataBackPlane.notifyCurrentNavigatedFolder(currentFolder);
                    m_dataFoldername.setText(currentFolder.getDisplayName());
                    m_dataFolderLastModified.setText(DataUtils.getFormattedDate(currentFolder));
                    m_dataFolderLastModifiedBy.setText(DataUtils.getFormattedName(currentFolder));
                    m_dataFolderSize.setText(DataUtils.getFormattedSize(currentFolder));
                    m_dataFolderPermissions.setText(DataUtils.getFormattedPermissions(currentFolder));
                    m_databeltHeader.setVisibility(View.VISIBLE);
                    m_dataBeltHeaderRight.setVisibility(View.VISIBLE);
                    setLabelVisibility(View.VISIBLE);

                    // Upload and invite follow the folder's own permissions here, but the
                    // root-folder flag rule further down can hide invite again.
                    if (currentFolder.canUpload()) {
                        m_dataUploadToFolderButton.setVisibility(View.VISIBLE);
                    } else {
                        m_dataUploadToFolderButton.setVisibility(View.GONE);
                    }

                    if (currentFolder.canManagePermissions()) {
                        m_dataInviteToFolderButton.setVisibility(View.VISIBLE);
                    } else {
                        m_dataInviteToFolderButton.setVisibility(View.GONE);
                    }

                    c = m_fmdDb.getCursorForDataItemsUnderFolderId(m_activeDataAccountId, currentFolder.getId());
                    // TODO: re-verify the below logic to check for mydocs empty case.
                    if (m_folderExploreStack.size() == 1 && currentFolder.getId().equals(DataUtils.getFmdFolder(m_activity))) {
                        if (c != null && c.getCount() == 0) {
                            String emptyMsg = m_activity.getString(com.pelvaro.Receiver.R.string.strFmdEmptyMyDocsMessage);
                            String formattedText = String.format(emptyMsg, currentFolder.getDisplayName());
                            m_dataEmptyMyDocsMessage.setText(formattedText);
                            m_dataEmptyMyDocs.setVisibility(View.VISIBLE);
                        }
                    }
                    // Promoting to SUB_FOLDER lets a HOME_FOLDER state with a non-empty stack, as
                    // left by startSharedFolderMode for a favorite, render as a sub folder.
                    m_state = DATA_BELT_STATES.SUB_FOLDER;
                }

                // In both folder states the folder button background is hidden; only offline mode
                // shows it.
                m_dataFolderButtonBackground.setVisibility(View.INVISIBLE);
            } else if (m_state == DATA_BELT_STATES.SHARED_FOLDER) {
                // current directory is the one we are accessing from
                // either invite event or from shared folder data UI.
                FolderDataItem currentFolder = (FolderDataItem) m_fmdDb
                        .getDataItemWithId(m_activeDataAccountId, m_folderExploreStack.lastElement().getId());
                // In shared mode the stack top is the folder being shown; upload and invite are
                // hidden whatever its permissions say.
                m_dataBackPlane.notifyCurrentNavigatedFolder(currentFolder);
                m_dataFoldername.setText(currentFolder.getDisplayName());
                m_dataFolderLastModified.setText(DataUtils.getFormattedDate(currentFolder));
                m_dataFolderLastModifiedBy.setText(DataUtils.getFormattedName(currentFolder));
                m_dataFolderSize.setText(DataUtils.getFormattedSize(currentFolder));
                m_dataFolderPermissions.setText(DataUtils.getFormattedPermissions(currentFolder));
                m_databeltHeader.setVisibility(View.VISIBLE);
                m_dataBeltHeaderRight.setVisibility(View.VISIBLE);
                setLabelVisibility(View.VISIBLE);
                m_dataInviteToFolderButton.setVisibility(View.GONE);
                m_dataUploadToFolderButton.setVisibility(View.GONE);
                c = m_fmdDb.getCursorForDataItemsUnderFolderId(m_activeDataAccountId, currentFolder.getId());
                m_dataFolderButtonBackground.setVisibility(View.INVISIBLE);
            } else if (m_state == DATA_BELT_STATES.OFFLINE) {
                // Offline mode shows the download queue title with blank permissions, hides the
                // label sections except the empty row, and lists favorite file items.
                m_databeltHeader.setVisibility(View.VISIBLE);
                m_dataBeltHeaderRight.setVisibility(View.VISIBLE);
                m_dataFoldername.setText(com.pelvaro.Receiver.R.string.strFmdDownloadQueueMsg);
                m_dataFolderPermissions.setText("");
                setLabelVisibility(View.INVISIBLE);
                m_dataFolderLastModifiedBySection.setVisibility(View.GONE);
                m_dataFolderEmptyRow1Section.setVisibility(View.VISIBLE);
                c = m_fmdDb.getCursorForFavoriteFileItems(m_activeDataAccountId);
                m_dataFolderButtonBackground.setVisibility(View.VISIBLE);
            }

            // setup fly up/down only for found cases.
            if (m_lastClickedFolderItemGridView != null && m_lastClickedFolderItemGridView.getTag() != null) {
                if (m_state == DATA_BELT_STATES.SUB_FOLDER || m_state == DATA_BELT_STATES.SHARED_FOLDER || m_state == DATA_BELT_STATES.OFFLINE) {
                    ViewHolder holder = (ViewHolder) m_lastClickedFolderItemGridView.getTag();
                    m_dataUpdateUI.flyOnDataForwardNavigation(m_lastClickedFolderItemGridView, holder.icon.getDrawable());
                    m_lastClickedFolderItemGridView = null;
                }
            }
            // Set only when a back move waited for a fetch; clearing it after the animation keeps
            // later refreshes from replaying it.
            if (m_lastPoppedFolder != null) {
                m_dataUpdateUI.flyOnDataBackwardNavigation(m_dataFolderButton, m_dataFolderButton.getDrawable());
                m_lastPoppedFolder = null;
            }

            refreshBackground();

            // The options menu is invalidated through HoneycombHelper only on SDK 11 and later.
            if (Build.VERSION.SDK_INT >= 11) {
                HoneycombHelper.invalidateOptionsMenu(m_activity);
            }

            // The root is the stack bottom re-read from the database. Bit 2 of its dataFlag picks
            // the layout: dataFlag 3 has the bit, so invite is hidden and permissions shown;
            // dataFlag 1 lacks it, so send is shown and permissions hidden.
            FolderDataItem rootFolder = getCurrentRootOfNavigationStack();
            // Changes for making permission button visibility as per root folder node.
            if (m_state == DATA_BELT_STATES.SHARED_FOLDER || m_state == DATA_BELT_STATES.SUB_FOLDER) {

                if (rootFolder != null) {
                    // Despite its name this reads the stack top, the folder being shown, whose
                    // download and upload rights pick the folder icon.
                    FolderDataItem toplevelFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId,
                            m_folderExploreStack.lastElement().getId());

                    if ((rootFolder.dataFlag & 2) == 2) {
                        m_dataInviteToFolderButton.setVisibility(View.GONE);
                        m_dataFolderPermissions.setVisibility(View.VISIBLE);
                        m_dataFolderLastModifiedBySection.setVisibility(View.VISIBLE);
                        m_dataFolderEmptyRow1Section.setVisibility(View.GONE);
                    } else {
                        m_dataSendFolderButton.setVisibility(View.VISIBLE);
                        m_dataFolderPermissions.setVisibility(View.GONE);
                        m_dataFolderLastModifiedBySection.setVisibility(View.GONE);
                        m_dataFolderEmptyRow1Section.setVisibility(View.VISIBLE);
                    }

                    // Example: root dataFlag 2 and a shown folder with candownload and canupload
                    // true gives the read-write icon; if either right is false, or the bit is
                    // clear, the read icon is used.
                    if ((rootFolder.dataFlag & 2) == 2 && toplevelFolder != null
                            && toplevelFolder.candownload && toplevelFolder.canupload) {
                        m_dataFolderButton.setImageResource(R.drawable.ic_fmd_shared_folder_read_write);
                    } else {
                        m_dataFolderButton.setImageResource(R.drawable.ic_fmd_shared_folder_read);
                    }
                }

            } else if (m_state == DATA_BELT_STATES.OFFLINE) {
                m_dataFolderButton.setImageResource(R.drawable.ic_fmd_offline_inactive);
            }

            // A null cursor leaves the grid's current adapter and rows untouched.
            if (c != null) {
                if (m_dataAdapter != null) {
                    m_dataAdapter.changeCursor(c);
                    m_dataAdapter.notifyDataSetChanged();
                } else {
                    // The adapter reads its column indexes from this first cursor, so later
                    // cursors passed through changeCursor have to share the same column names.
                    m_dataAdapter = new DataBeltAdapter(m_activity, c, this);
                    m_dataGridView.setAdapter(m_dataAdapter);
                }
            }

            // Scans the current folder's items in database order and uses the index directly as
            // the grid position; for children [a, b, c] and a search on b, position 1 is selected.
            if (m_searchedDataItem != null && m_folderExploreStack.size() > 0) {
                FolderDataItem currentFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, m_folderExploreStack.lastElement()
                        .getId());
                ArrayList<DataItem> dataItems = m_fmdDb.getDataItemsUnderFolderId(m_activeDataAccountId, currentFolder.getId());
                // just compare ids and set selection on grid.
                int i = 0;
                boolean isSearchItemFound = false;
                for (DataItem item : dataItems) {
                    if (item.getId().equals(m_searchedDataItem.getId())) {
                        isSearchItemFound = true;
                        break;
                    }
                    i++;
                }
                // Cleared whether or not the item was found, so each dynamic navigation tries the
                // highlight once.
                m_searchedDataItem = null;
                if (isSearchItemFound) {
                    // now highlight the found item in the grid view.
                    final int position = i;
                    // setSelection is posted so it runs after this refresh returns and the new
                    // cursor has been handed to the grid.
                    m_dataGridView.post(new Runnable() {

                        public void run() {
                            m_dataGridView.setSelection(position);

                        }
                    });
                    // The adapter paints this position blue in getView; the else branch below sets
                    // -1 so no cell is painted.
                    m_dataAdapter.setCurrentSelection(position);
                }
            } else {
                m_dataAdapter.setCurrentSelection(-1);
            }
        }
    }

    /**
     * The four label sections are always shown or hidden together through this helper.
     */
    private void setLabelVisibility(int visibility) {
        m_dataFolderLastModifiedSection.setVisibility(visibility);
        m_dataFolderLastModifiedBySection.setVisibility(visibility);
        m_dataFolderSizeSection.setVisibility(visibility);
        m_dataFolderActionsSection.setVisibility(visibility);
    }

    /**
     * Picks the header background by orientation, then the root background by orientation and
     * whether the belt is in shared mode; it can be called on its own because it reads only the
     * current configuration and state.
     */
    public void refreshBackground() {
        Configuration newConfig = m_activity.getResources().getConfiguration();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (m_databeltHeader != null) {
                m_databeltHeader.setBackgroundResource(R.drawable.fmd_belt_background_portrait);
            }
        } else {
            if (m_databeltHeader != null) {
                m_databeltHeader.setBackgroundResource(R.drawable.fmd_belt_background_landscape);
            }
        }

        if (m_state == DATA_BELT_STATES.SHARED_FOLDER) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (m_rootView != null) {
                    m_rootView.setBackgroundResource(R.drawable.fmd_belt_background_800x1176);
                }
            } else {
                if (m_rootView != null) {
                    m_rootView.setBackgroundResource(R.drawable.fmd_belt_background_1280x696);
                }
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (m_rootView != null) {
                    m_rootView.setBackgroundResource(R.drawable.green_bubbles_800x1176);
                }
            } else {
                if (m_rootView != null) {
                    m_rootView.setBackgroundResource(R.drawable.green_bubbles_1280x696);
                }
            }

        }
    }

    /**
     * Returns true when it acted. For a stack [A, B, C] in SUB_FOLDER, C is popped; if B was
     * already fetched the view redraws at once, otherwise C is kept in m_lastPoppedFolder and B is
     * fetched. HOME_FOLDER returns false.
     */
    public boolean performMoveBack() {
        boolean moveBackSuccess = false;
        if (m_state == DATA_BELT_STATES.SUB_FOLDER) {
            // lets go back in the tree
            if (m_folderExploreStack.size() > 0) {
                m_lastPoppedFolder = m_folderExploreStack.pop();
                if (m_folderExploreStack.size() > 0) {
                    // Gives the database copy of the new top, or the stack element with its detail
                    // fields blanked if the database lacks it.
                    FolderDataItem currentTop = getUpdatedNavigationStackTopElement();
                    // if the folder is not already fetched, call fetch.
                    if (currentTop != null && !m_dataItemsDbHelper.isFolderFetched(m_activeDataAccountId, currentTop.getId())) {
                        currentTop.checkForFolderUpdate = true;
                        // Drawing waits for the listing callback; on failure the remembered folder
                        // is pushed back so the stack stays as it was.
                        m_dataBackPlane.requestDataAction(currentTop);
                    } else {
                        // Cleared before the refresh because the animation is played here
                        // directly, so refreshDataBeltView must not play it a second time.
                        m_lastPoppedFolder = null;
                        m_dataUpdateUI.flyOnDataBackwardNavigation(m_dataFolderButton, m_dataFolderButton.getDrawable());
                        refreshDataBeltView();
                    }
                } else {
                    m_lastPoppedFolder = null;
                    m_dataUpdateUI.flyOnDataBackwardNavigation(m_dataFolderButton, m_dataFolderButton.getDrawable());
                    // After popping the last element the refresh finds an empty stack and shows
                    // home.
                    refreshDataBeltView();
                }
                // True even when the move only started a fetch whose result is still pending.
                moveBackSuccess = true;
            }

        } else if (m_state == DATA_BELT_STATES.SHARED_FOLDER) {
            if (m_folderExploreStack.size() > 0) {
                // With one element the stack base is showing, so back leaves shared mode, which
                // also clears the stack, instead of popping.
                if (m_folderExploreStack.size() == 1) {
                    // we are trying to move back to base folder. exit
                    // shared folder mode.
                    exitSharedFolderMode();
                } else {
                    m_lastPoppedFolder = m_folderExploreStack.pop();
                    if (m_folderExploreStack.size() > 0) {
                        FolderDataItem currentTop = getUpdatedNavigationStackTopElement();
                        // if the folder is not already fetched, call fetch.
                        if (currentTop != null && !m_dataItemsDbHelper.isFolderFetched(m_activeDataAccountId, currentTop.getId())) {
                            currentTop.checkForFolderUpdate = true;
                            m_dataBackPlane.requestDataAction(currentTop);
                        } else {
                            m_lastPoppedFolder = null;
                            m_dataUpdateUI.flyOnDataBackwardNavigation(m_dataFolderButton, m_dataFolderButton.getDrawable());
                            refreshDataBeltView();
                        }
                    } else {
                        m_lastPoppedFolder = null;
                        m_dataUpdateUI.flyOnDataBackwardNavigation(m_dataFolderButton, m_dataFolderButton.getDrawable());
                        refreshDataBeltView();
                    }
                }
                moveBackSuccess = true;
            }
        } else if (m_state == DATA_BELT_STATES.OFFLINE) {
            exitOfflineDataMode();
            moveBackSuccess = true;
        }
        return moveBackSuccess;
    }

    /**
     * Moves the file data belt to offline state.
     */
    public void startOfflineDataMode() {
        // Calling this while already offline leaves offline mode, so the call toggles; on entry
        // the data blade is collapsed after the redraw.
        if (m_state != DATA_BELT_STATES.OFFLINE) {
            m_state = DATA_BELT_STATES.OFFLINE;
            refreshDataBeltView();
            m_dataUpdateUI.requestDataBladeCollapse();
        } else {
            exitOfflineDataMode();
        }
    }

    /**
     * Only leaves OFFLINE; the stack is not cleared, so a non-empty stack is drawn as its top
     * folder and the state becomes SUB_FOLDER.
     */
    public void exitOfflineDataMode() {
        if (m_state == DATA_BELT_STATES.OFFLINE) {
            m_state = DATA_BELT_STATES.HOME_FOLDER;
            refreshDataBeltView();
        }
    }

    /**
     * Moves the file data belt to shared folder state.
     * 
     * @param dataItem the shared folder item.
     */
    public void startSharedFolderMode(DataItem dataItem) {
        // Home is drawn first, then the item is pushed and fetched. A favorite item is handled as
        // normal navigation from HOME_FOLDER, promoted to SUB_FOLDER when drawn; any other item
        // becomes the only stack element in SHARED_FOLDER. The item is cast to FolderDataItem, so
        // it must be a folder.
        reset();
        refreshDataBeltView();
        m_state = DATA_BELT_STATES.SHARED_FOLDER;

        if (dataItem.isFavorite) {
            m_state = DATA_BELT_STATES.HOME_FOLDER;
            // we will be navigating into an already favorite folder.
            m_lastPoppedFolder = null;
            m_lastClickedFolderItemGridView = null;
            m_lastClickedFileItemGridView = null;
            m_folderExploreStack.push(dataItem);
            ((FolderDataItem) dataItem).checkForFolderUpdate = true;
            m_dataBackPlane.requestDataAction(dataItem);
        } else {
            // this is for shared folder case. reset existing items and set the new one.
            m_folderExploreStack.clear();
            m_lastPoppedFolder = null;
            m_lastClickedFolderItemGridView = null;
            m_lastClickedFileItemGridView = null;
            m_folderExploreStack.push(dataItem);
            ((FolderDataItem) dataItem).checkForFolderUpdate = true;
            m_dataBackPlane.requestDataAction(dataItem);
        }
        // Both branches request the listing before the collapse, so drawing follows later through
        // onDataListAvailable.
        m_dataUpdateUI.requestDataBladeCollapse();
    }

    /**
     * Unlike exitOfflineDataMode, this clears the stack, so the refresh lands on the home
     * favorites.
     */
    public void exitSharedFolderMode() {
        if (m_state == DATA_BELT_STATES.SHARED_FOLDER) {
            m_state = DATA_BELT_STATES.HOME_FOLDER;
            m_folderExploreStack.clear();
            refreshDataBeltView();
        }
    }

    /**
     * Returns the top most element of folder hierarchy. Useful for determining the user permissions to the current navigated folder.
     */
    public FolderDataItem getCurrentRootOfNavigationStack() {
        // Returns null when the stack is empty or the root's id has no database row, and
        // refreshDataBeltView then skips the root-flag rules.
        FolderDataItem rootFolder = null;
        if (m_folderExploreStack.size() > 0) {
            rootFolder = (FolderDataItem) m_folderExploreStack.firstElement();
            if (rootFolder != null) {
                rootFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, rootFolder.id);
            }
        }
        return rootFolder;
    }

    /**
     * The folder argument is ignored; the view is redrawn from whatever the stack top is.
     */
    public void onDataListAvailable(FolderDataItem folderDataItem) {
        // we can get empty data item folder here for share file case.
        refreshDataBeltView();
    }

    /**
     * Undoes the navigation that caused the fetch, without redrawing. Clicking into C from [A, B]
     * gives [A, B, C]; if C fails, C is popped. A back move from [A, B, C] waiting on B keeps C
     * remembered; if B fails, C is pushed back.
     */
    public void onDataListingFailed(FolderDataItem folderDataItem) {
        m_searchedDataItem = null;
        m_lastClickedFolderItemGridView = null;
        if (folderDataItem != null && m_folderExploreStack != null) {
            if (m_lastPoppedFolder != null) {
                m_folderExploreStack.push(m_lastPoppedFolder);
                m_lastPoppedFolder = null;
            } else if (m_folderExploreStack.size() > 0) {
                DataItem topDataItem = m_folderExploreStack.lastElement();
                if (topDataItem.getId().equals(folderDataItem.getId())) {
                    // lets unwind.
                    if (m_state == DATA_BELT_STATES.SHARED_FOLDER && m_folderExploreStack.size() == 1) {
                        exitSharedFolderMode();
                    } else {
                        m_folderExploreStack.pop();
                    }
                }
            }
        }
    }

    /**
     * Draws home, stores unknown ancestor folders, loads the hierarchy into the stack with index 0
     * at the bottom, fetches the last folder, and keeps a file search item for highlighting once
     * the listing arrives.
     */
    public void onNavigationToDynamicFolderSuccess(ArrayList<FolderDataItem> folderHierarchy, DataItem searchItem, boolean isSubscribedFolder) {
        // need to persist the folder hierarchy information too.
        reset();
        refreshDataBeltView();

        persistFolderHierarchy(folderHierarchy);

        // A subscribed folder is browsed as a normal sub folder; otherwise shared-folder rules
        // hide upload and invite.
        if (isSubscribedFolder) {
            m_state = DATA_BELT_STATES.SUB_FOLDER;
        } else {
            m_state = DATA_BELT_STATES.SHARED_FOLDER;
        }

        for (FolderDataItem dataItem : folderHierarchy) {
            m_folderExploreStack.add(dataItem);
        }
        // This is the last hierarchy entry, either its database copy or the entry with blanked
        // fields.
        FolderDataItem folderItem = getUpdatedNavigationStackTopElement();
        folderItem.checkForFolderUpdate = true;
        m_dataBackPlane.requestDataAction(folderItem);

        // this is also a file navigation case. mark as found/ selected.
        if (searchItem instanceof FileDataItem) {
            m_searchedDataItem = (FileDataItem) searchItem;
        } else {
            m_searchedDataItem = null;
        }
        // last task: collapse file belt.
        m_dataUpdateUI.requestDataBladeCollapse();
    }

    /**
     * Walks from the last entry down to index 1, so the entry at index 0 is never inserted. For
     * [Root, X, Y], a missing Y gets parent X and a missing X gets parent Root. Rows already
     * present are left as they are; null or empty input does nothing.
     */
    private void persistFolderHierarchy(ArrayList<FolderDataItem> folderHierarchy) {
        if (folderHierarchy != null && folderHierarchy.size() > 0) {
            for (int i = folderHierarchy.size() - 1; i > 0; i--) {
                FolderDataItem dataItem = folderHierarchy.get(i);
                // dont fetch if present. else create/update ?
                FolderDataItem updatedFolderItem = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, dataItem.getId());
                if (updatedFolderItem == null) {
                    // create folder item and add it to db.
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
                    // The parent id comes from the entry before it in the list, which is what
                    // links the inserted rows into one chain.
                    dataItem.parentid = folderHierarchy.get(i - 1).id;

                    m_fmdDb.addDataItem(m_activeDataAccountId, dataItem);
                }
            }
        }

    }

    /**
     * Drops any pending search highlight and reports the failed search item to the UI; the stack
     * and state are left unchanged.
     */
    public void onNavigationToDynamicFolderFailure(FolderDataItem folderItem, DataItem searchItem) {
        m_searchedDataItem = null;
        m_dataUpdateUI.onDataDynamicNavigationFailedForSearchFileItem(searchItem);
    }

    /**
     * Returns null on an empty stack. When the database has no row, the stack element itself is
     * blanked in place, so later reads of that element see every permission as false.
     */
    private FolderDataItem getUpdatedNavigationStackTopElement() {
        FolderDataItem topElement = null;
        if (m_folderExploreStack != null && m_folderExploreStack.size() > 0) {
            topElement = (FolderDataItem) m_folderExploreStack.lastElement();
            FolderDataItem updatedFolderItem = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, topElement.getId());
            if (updatedFolderItem != null) {
                topElement = updatedFolderItem;
            } else {
                /*
                 * topElement could be a share folder which is not added in  db. Need to handle this case.
                 */
                // just nullify all fields except id and name.
                topElement.progenyeditdate = "";
                topElement.candelete = false;
                topElement.candownload = false;
                topElement.canmanagepermissions = false;
                topElement.canupload = false;
                topElement.canview = false;
                topElement.checkForFolderUpdate = false;
                topElement.creationdate = "";
                topElement.creatorfname = "";
                topElement.creatorlname = "";
                topElement.creatorname = "";
                topElement.dataFlag = 0;
                topElement.details = "";
                topElement.filecount = "";
                topElement.filename = "";
                topElement.grandparentid = "";
            }
        }
        return topElement;
    }

    /**
     * Public entry point for owners that need a redraw, for example after setActiveDataAccount.
     */
    public void refreshDataBelt() {
        refreshDataBeltView();
    }

    /**
     * Detaching the adapter makes the next refresh build a new adapter from a fresh cursor;
     * pending animations and search highlights are not touched.
     */
    public void reset() {
        m_folderExploreStack.clear();
        m_dataGridView.setAdapter(null);
        m_dataAdapter = null;
        m_databeltHeader.setVisibility(View.INVISIBLE);
        m_dataBeltHeaderRight.setVisibility(View.INVISIBLE);
        m_state = DATA_BELT_STATES.HOME_FOLDER;
        m_dataNotLoggedIn.setVisibility(View.GONE);
        m_dataEmptyMyDocs.setVisibility(View.GONE);
    }

    /**
     * Inflates a menu chosen by state and removes entries that do not apply. In SUB_FOLDER a
     * queued file loses both favorite entries, a file not yet offline keeps only add, and an
     * offline file keeps only remove. The item is stored for onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        DataItem dataItem = m_fmdDb.getDataItemFromCursorInPosition(m_dataAdapter.getCursor(), adapterInfo.position);
        MenuInflater inflator = m_activity.getMenuInflater();
        menu.setHeaderTitle(DataUtils.formatBuilderTitletext(dataItem.getDisplayName()));
        m_contextSelectedDataItem = dataItem;

        if (m_state == DATA_BELT_STATES.HOME_FOLDER) {
            inflator.inflate(R.menu.fmdsharedfolderscontextmenu, menu);
            // The getFmdFolder folder and the Downloads tile cannot be unsubscribed, so their menu
            // keeps the other entries only.
            if (dataItem.getId().equals(DataUtils.getFmdFolder(m_activity)) || (dataItem.getId().equalsIgnoreCase(DOWNLOADS))) {
                menu.removeItem(R.id.unsubscribeFolder);
            }
        } else if (m_state == DATA_BELT_STATES.SUB_FOLDER) {

            inflator.inflate(R.menu.fmdcontextmenutablet, menu);
            // The shown folder's canDelete decides whether files in it keep the delete entry.
            FolderDataItem currentFolder = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, m_folderExploreStack.lastElement().getId());

            if (dataItem instanceof FileDataItem) {

                String extension = DataFileUtil.getFileExtension(dataItem.getFileName());
                if (extension != null) {

                    // A null MIME type means the platform map does not know the extension, so view
                    // is removed; edit stays only if the profile has an application registered for
                    // the extension.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType == null) {
                        menu.removeItem(R.id.viewFile);
                    }
                    Cursor extPubAppsCursor = m_fmdDb.getApplicationByExtension(m_fmdDb.getDataAccount(m_activeDataAccountId).getProfileId(), extension);
                    if (extPubAppsCursor.getCount() == 0) {
                        menu.removeItem(R.id.editFile);
                    }
                    // The application cursor is only counted, then closed here.
                    extPubAppsCursor.close();

                } else {
                    menu.removeItem(R.id.editFile);
                    menu.removeItem(R.id.viewFile);
                }

                // in subfolder mode, we can add and remove items to fmd favorites
                if (m_callback.isItemQueuedForDownload(dataItem)) {
                    menu.removeItem(R.id.addToDataFavorites);
                    menu.removeItem(R.id.removeFromDataFavorites);
                } else if (DataFileUtil.isFileAvailableOffline(m_activity, (FileDataItem) dataItem) == false) {
                    menu.removeItem(R.id.removeFromDataFavorites);
                } else {
                    menu.removeItem(R.id.addToDataFavorites);
                }

                // delete option should also be removed if the file is in queue for downloading.
                if (m_callback.isItemQueuedForDownload(dataItem)) {
                    menu.removeItem(R.id.deleteData);
                } else if (currentFolder.canDelete() == false) {
                    menu.removeItem(R.id.deleteData);
                }

            } else {

                // exclude files only menu options.
                menu.removeItem(R.id.viewFile);
                menu.removeItem(R.id.editFile);
                menu.removeItem(R.id.removeFromDataFavorites);
                menu.removeItem(R.id.addToDataFavorites);
                menu.removeItem(R.id.fileShare);
                menu.removeItem(R.id.copyFileLinkfromFavorites);
                menu.removeItem(R.id.deleteData);
                menu.removeItem(R.id.fileInfo);

            }
        } else if (m_state == DATA_BELT_STATES.SHARED_FOLDER) {
            inflator.inflate(R.menu.fmdunsubscribedfoldercontextmenu, menu);
            if (dataItem instanceof FileDataItem) {

                String extension = DataFileUtil.getFileExtension(dataItem.getFileName());
                if (extension != null) {

                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType == null) {
                        menu.removeItem(R.id.viewFile);
                    }
                    Cursor extPubAppsCursor = m_fmdDb.getApplicationByExtension(m_fmdDb.getDataAccount(m_activeDataAccountId).getProfileId(), extension);
                    if (extPubAppsCursor.getCount() == 0) {
                        menu.removeItem(R.id.editFile);
                    }
                    extPubAppsCursor.close();

                } else {
                    menu.removeItem(R.id.editFile);
                    menu.removeItem(R.id.viewFile);
                }
            } else {
                // A folder inside shared mode gets an empty menu.
                menu.clear();

            }
        } else if (m_state == DATA_BELT_STATES.OFFLINE) {

            inflator.inflate(R.menu.fmdofflinecontextmenu, menu);
            if (dataItem instanceof FileDataItem) {

                String extension = DataFileUtil.getFileExtension(dataItem.getFileName());
                if (extension != null) {

                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType == null) {
                        menu.removeItem(R.id.viewFile);
                    }

                } else {
                    menu.removeItem(R.id.viewFile);
                }

            }

            // Offline mode keeps remove-from-favorites only for files that are not queued and are
            // already stored offline.
            if (m_callback.isItemQueuedForDownload(dataItem)) {
                menu.removeItem(R.id.removeFromDataFavorites);
            } else if (DataFileUtil.isFileAvailableOffline(m_activity, (FileDataItem) dataItem) == false) {
                menu.removeItem(R.id.removeFromDataFavorites);
            }

        }

    }

    /**
     * Re-reads the stored item by id, falling back to stream id, and shows the not-found error
     * when neither exists or no adapter or item is set. bResult is never changed, so the method
     * returns false on every path, and the stored item is cleared on every path.
     */
    public boolean onContextItemSelected(MenuItem item) {

        boolean bResult = false;
        if (m_dataAdapter != null && m_contextSelectedDataItem != null) {
            DataItem selectedItem = m_fmdDb.getDataItemWithId(m_activeDataAccountId, m_contextSelectedDataItem.getId());
            if (selectedItem == null) {
                selectedItem = m_fmdDb.getDataItemWithStreamId(m_activeDataAccountId, m_contextSelectedDataItem.getStreamId());
            }

            if (selectedItem == null) {
                handleFileDeletedError();
                m_contextSelectedDataItem = null;
                return bResult;
            }

            final DataItem dataItem = (DataItem) selectedItem;
            if (m_state == DATA_BELT_STATES.HOME_FOLDER) {
                if (item.getItemId() == R.id.unsubscribeFolder) {
                    DataItem itemTobeRemoved = dataItem;

                    DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // as confirmation is provided by user .. initiate the callback.
                            m_dataBackPlane.notifyDataSharedFolderUnsubscribed(itemTobeRemoved);
                        }
                    };

                    DialogInterface.OnClickListener negetiveBtnListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };

                    // show the confirmation dialog and take user action.
                    if (m_activity != null && !m_activity.isFinishing()) {

                        // Unsubscribing needs the network: online shows a confirmation naming the
                        // folder in quotes and notifies the backplane on confirm; offline shows
                        // the network alert. The negative button does nothing.
                        if(Platform.isConnectedOrConnecting(m_activity))
                        
                            ReceiverAlertHandler.showDialog(m_activity, //Activity
                                                            null, //Title
                                                            "\"" + dataItem.getDisplayName() + "\"" + " " + m_activity.getString(com.pelvaro.Receiver.R.string.strFmdUnsubscribeMessage), //Message
                                                            positiveBtnListener, //Okay Button Listener
                                                            com.pelvaro.Receiver.R.string.strRemove, //Okay Button string resource
                                                            negetiveBtnListener, //Cancel Button Lisnter
                                                            R.string.strCancel, //Cancel Button string resource
                                                            null, //Destructive Button Listener
                                                            0); //Destructive Button Resource
                        
                        else
                            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage, null);
                    }
                }
            } else if (m_state == DATA_BELT_STATES.SUB_FOLDER || m_state == DATA_BELT_STATES.SHARED_FOLDER || m_state == DATA_BELT_STATES.OFFLINE) {
                // lets verify the permissions before doing any action.
                boolean canDownload = m_fmdDb.checkDownloadPermissionForDataItem(m_activeDataAccountId, dataItem);
                // Both permissions are checked on the re-read item before any branch, so each menu
                // choice uses current database rights rather than those seen when the menu was
                // built.
                boolean canDelete = m_fmdDb.checkDeletePermissionForDataItem(m_activeDataAccountId, dataItem);

                // Removing a favorite asks for confirmation with a fixed message and checks
                // neither download permission nor connectivity.
                if (item.getItemId() == R.id.removeFromDataFavorites) {
                    // remove need not have any download permission. Pre-existing downloads can be removed.
                    DataItem itemTobeRemoved = dataItem;

                    DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // as confirmation is provided by user .. initiate the callback.
                            m_dataBackPlane.notifyDataFavoriteRemoved(itemTobeRemoved);
                        }
                    };

                    DialogInterface.OnClickListener negetiveBtnListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };

                    // show the confirmation dialog and take user action.

                    if (m_activity != null && !m_activity.isFinishing()) {
                      
                        ReceiverAlertHandler.showDialog(m_activity, //Activity
                                                        0, //Title
                                                        com.pelvaro.Receiver.R.string.strFmdRemoveFavoritesConfirmationDialogMessage, //Message
                                                        positiveBtnListener, //Okay Button Listener
                                                        com.pelvaro.Receiver.R.string.strRemove, //Okay Button string resource
                                                        negetiveBtnListener, //Cancel Button Lisnter
                                                        R.string.strCancel, //Cancel Button string resource
                                                        null, //Destructive Button Listener
                                                        0); //Destructive Button Resource
                                               
                       
                    }

                } else if (item.getItemId() == R.id.addToDataFavorites) {
                    // With enough free offline space the favorite is created and the icon flies.
                    // Otherwise a file over 524288000 bytes reports the offline limit; below it,
                    // usable space U leads to device-storage-limited when U < 524288000 − U. U =
                    // 100,000,000 gives 424,288,000 > U, so storage-limited; U = 300,000,000 gives
                    // 224,288,000 < U, so quota exceeded.
                    if (canDownload) {

                        long requiredSizeInBytes = dataItem.getSizeInBytes();
                        long availableSizeInBytes = DataSequentialDownloadUploadQueueManager.getCurrentFreeSizeinOfflineFolder(m_activity);
                        if (availableSizeInBytes >= requiredSizeInBytes) {
                            m_dataBackPlane.notifyDataFavoriteCreated(dataItem);
                            if (m_lastClickedFileItemGridView != null) {
                                ViewHolder holder = (ViewHolder) m_lastClickedFileItemGridView.getTag();
                                m_dataUpdateUI.flyOnDataFileSelectedForDownload(m_lastClickedFileItemGridView, holder.icon.getDrawable());
                                m_lastClickedFileItemGridView = null;
                            }
                        } else {
                            if (requiredSizeInBytes > 524288000L) {
                                m_dataUpdateUI.onDataFileExceedsOfflineLimit();
                            } else {

                                long usableSpace = DataFileUtil.getUsableSpaceinFolder(m_activity, DataFileUtil.FOLDER_TYPE.OFFLINE);

                                if (usableSpace < (524288000L - usableSpace))
                                    m_dataUpdateUI.onDeviceStorageLimited();
                                else
                                    m_dataUpdateUI.onOfflineQuotaExceeded();

                            }
                        }
                    } else {
                        // show no download permission callback.
                        m_dataUpdateUI.onDataNoDownloadPermission();
                    }
                } else if (item.getItemId() == R.id.viewFile) {
                    // Viewing goes through the same backplane request used for opening folders,
                    // gated only on download permission.
                    if (canDownload) {
                        m_dataBackPlane.requestDataAction(dataItem);
                    } else {
                        // show no download permission callback.
                        m_dataUpdateUI.onDataNoDownloadPermission();
                    }

                } else if (item.getItemId() == R.id.editFile) {
                    // Tablets open the file for editing directly; other devices need full access
                    // per isCDMFullAccessEnabled, or the user is shown the access prompt for the
                    // file.
                    if (canDownload) {
                        if (Platform.isTabletDevice(m_activity)) {
                            m_dataBackPlane.requestFileAction(dataItem, true);
                        } else {
                            if (isCDMFullAccessEnabled()) {
                                m_dataBackPlane.requestFileAction(dataItem, true);
                            } else {
                                m_dataUpdateUI.onCDMAccessRequestPrompt((FileDataItem) dataItem);
                            }
                        }
                    } else {
                        // show no download permission callback.
                        m_dataUpdateUI.onDataNoDownloadPermission();
                    }
                } else if (item.getItemId() == R.id.fileShare) {

                    // Sharing a file needs the network; offline shows the alert unless the
                    // activity is finishing.
                    if(Platform.isConnectedOrConnecting(m_activity))
                    
                        m_dataUpdateUI.onDataFileAndFolderSendPromptRequest((FileDataItem) dataItem);
                    else if (m_activity != null && !m_activity.isFinishing())
                    	ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage, null);

                } else if (item.getItemId() == R.id.copyFileLinkfromFavorites) {

                    
                    // The link request sends a fixed parameter map and true as its last argument;
                    // offline shows the network alert instead.
                    if(Platform.isConnectedOrConnecting(m_activity))
                    {
                        // lets fill the codes for copying file link to clipboard.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("requireuserinfo", "0");
                        map.put("notifyOnDownload", "0");
                        map.put("maxdownloads", "-1");
                        m_dataBackPlane.requestFileShare(dataItem, map, true);
                    }
                    else if (m_activity != null && !m_activity.isFinishing())
                    {
                        ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage, null);
                    }
                } else if (item.getItemId() == R.id.deleteData) {
                    // Delete checks the permission first and then connectivity, so the
                    // no-permission callback appears even offline.
                    if (canDelete) {
                        if(Platform.isConnectedOrConnecting(m_activity))
                            m_dataBackPlane.requestDelete(dataItem);
                        else if(m_activity != null && !m_activity.isFinishing())
                            ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.networkNotAvailableMessage, null);
                    } else {

                        m_dataUpdateUI.onDataNoDeletePermission();
                    }
                } else if (item.getItemId() == R.id.fileInfo) {

                    // File information is shown from the re-read item without any permission or
                    // network check.
                    m_dataUpdateUI.showDataFileInformation(dataItem);
                }

            }
        } else {
            handleFileDeletedError();
        }
        m_contextSelectedDataItem = null;

        return bResult;
    }

    /**
     * Reads the first row of the profile's settings cursor and returns true only when
     * sdCardAccessLevel is 1; no rows or any other value gives false. The cursor is closed on both
     * return paths.
     */
    private boolean isCDMFullAccessEnabled() {
        boolean hasFullAccess = true;
        // is CDM access check is enabled and it is not full access for the profile id then send the callback.
        // here we try to fetch the info from db.
        Cursor cdmCursor = m_fmdDb.getSdCardSettingsCursor(m_fmdDb.getDataAccount(m_activeDataAccountId).getProfileId());
        if (cdmCursor.getCount() > 0) {
            cdmCursor.moveToFirst();
            int cdmAccessVal = cdmCursor.getInt(cdmCursor.getColumnIndex("sdCardAccessLevel"));
            if (cdmAccessVal == 1) {
                // there is full access to CDM.
                cdmCursor.close();
                return hasFullAccess;
            }
        }

        cdmCursor.close();
        return false;
    }

    /**
     * The adapter reads this during bindView to choose folder icons.
     */
    public DATA_BELT_STATES getCurrentBeltState() {
        return m_state;
    }

    /**
     * Only stores the id; nothing is redrawn until the next refresh, and every later database
     * lookup uses the new value.
     */
    public void setActiveDataAccount(int accountId) {
        m_activeDataAccountId = accountId;
    }

    /**
     * Any favorite change redraws the belt so offline markers and lists match the database.
     */
    public void onDataFavoriteCreated(DataItem dataItem) {
        // item can be either file or folder.
        refreshDataBeltView();
    }

    public void onDataFavoriteRemoved(DataItem dataItem) {
        // Just refresh belt ui on this, so that if needed
        // items get removed.
        refreshDataBeltView();
    }

    /**
     * Subscription changes alter the home list of favorite folders, so the belt is redrawn.
     */
    public void onDataSharedFolderSubcribed(DataItem dataItem) {
        refreshDataBeltView();
    }

    public void onDataSharedFolderUnsubscribed(DataItem dataItem) {
        refreshDataBeltView();
    }

    /* callbacks to the owner of the belt. */
    public interface DataBeltHandlerCallback {

        /**
         * Used to trim favorite and delete menu entries and to pick the animated downloading
         * overlay in the grid.
         */
        boolean isItemQueuedForDownload(DataItem dataItem);

        /**
         * Called from the upload button, which is shown only when the shown folder allows uploads.
         */
        void onUploadToFolderRequested();

    }

    /* callback object */
    private DataBeltHandlerCallback m_callback;

    /**
     * -1 matches no grid position, so after notifyDataSetChanged every cell's background is reset
     * in getView.
     */
    private void clearSearchItemFocused() {
        // first clear the search selection to normal.
        if (m_dataAdapter != null) {
            m_dataAdapter.setCurrentSelection(-1);
            m_dataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown when the chosen item has no database row or no adapter or stored item exists; skipped
     * while the activity is finishing.
     */
    private void handleFileDeletedError() {

        if (m_activity != null && !m_activity.isFinishing()) {
           ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, com.pelvaro.Receiver.R.string.strFmdGenericFileNotFoundError);
        }

    }

    /**
     * Inner adapter that reads DOWNLOADS and the owner callback from the enclosing handler; column
     * indexes are resolved once in the constructor and reused for every later cursor.
     */
    public class DataBeltAdapter extends CursorAdapter {
        private Context m_context;
        private DataBeltHandler m_dataBeltHandler;
        private int m_currentSelectedItem;

        private int m_fTypeColumnIndex;
        private int m_displayNameColumnIndex;
        private int m_fileIdColumnIndex;
        private int m_isDirColumnIndex;
        private int m_dataFlagColumnIndex;
        private int m_canDownloadColumnIndex;
        private int m_canUploadColumnIndex;

        public DataBeltAdapter(Context context, Cursor c, DataBeltHandler dataBeltHandler) {
            // The third argument enables automatic requery, so the cursor is refreshed when its
            // content changes.
            super(context, c, true);
            m_context = context;
            m_dataBeltHandler = dataBeltHandler;
            m_currentSelectedItem = -1;
            m_fTypeColumnIndex = c.getColumnIndex("fileType");
            m_displayNameColumnIndex = c.getColumnIndex("displayName");
            m_fileIdColumnIndex = c.getColumnIndex("_id");
            m_isDirColumnIndex = c.getColumnIndex("isDir");
            m_dataFlagColumnIndex = c.getColumnIndex("fileFlags");
            m_canDownloadColumnIndex = c.getColumnIndex("canDownload");
            m_canUploadColumnIndex = c.getColumnIndex("canUpload");
        }

        /**
         * The Downloads tile gets the offline icon and queue title. Folders get an icon from flags
         * and rights and a plain box; files get an icon by extension and an overlay for offline,
         * queued or neither.
         */
        @Override
        public void bindView(View rowView, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.name.setText(cursor.getString(m_displayNameColumnIndex));

            int isDir = cursor.getInt(m_isDirColumnIndex);
            String fileid = cursor.getString(m_fileIdColumnIndex);

            if (fileid.equalsIgnoreCase(DOWNLOADS)) {
                // icon should be prepared.
                holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_offline_inactive));
                holder.name.setText(m_context.getString(com.pelvaro.Receiver.R.string.strFmdDownloadQueueMsg));
                holder.offlineOverlay.setBackgroundResource(R.drawable.tablet_cr_home_app_icon_box);
            } else {

                // In HOME_FOLDER, a folder other than getFmdFolder with fileFlags 2, canDownload 1
                // and canUpload 1 gets the read-write icon, while fileFlags 1 gets the read icon;
                // outside home every folder gets the read icon.
                if (isDir == 1) {
                    int dataFlag = cursor.getInt(m_dataFlagColumnIndex);
                    boolean canDownload;
                    if (cursor.getInt(m_canDownloadColumnIndex) == 1) {
                        canDownload = true;
                    } else {
                        canDownload = false;
                    }

                    boolean canUpload;
                    if (cursor.getInt(m_canUploadColumnIndex) == 1) {
                        canUpload = true;
                    } else {
                        canUpload = false;
                    }

                    if (m_dataBeltHandler.getCurrentBeltState() == DATA_BELT_STATES.HOME_FOLDER) {

                        if (!fileid.equals(DataUtils.getFmdFolder(m_context)) && ((dataFlag & 2) == 2)
                                && canDownload && canUpload) {
                            holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read_write));
                        } else {
                            holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read));
                        }

                    } else {
                        holder.icon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.ic_fmd_shared_folder_read));
                    }

                } else if (isDir == 0) {
                    String extension = cursor.getString(m_fTypeColumnIndex);
                    holder.icon.setImageDrawable(DataUtils.getDrawableIconForExtension(m_context, extension));
                }

                if (isDir == 1) {
                    holder.offlineOverlay.setBackgroundResource(R.drawable.tablet_cr_home_app_icon_box);
                } else if (isDir == 0) {
                    // Offline availability is checked before the queue, so a file already stored
                    // shows the offline overlay even if it is also queued.
                    if (DataFileUtil.isFileAvailableOffline(m_context, fileid)) {
                        holder.offlineOverlay.setBackgroundResource(R.drawable.fmd_offlineoverlay);
                    } else if (m_callback.isItemQueuedForDownload(new FileDataItem(fileid))) {
                        holder.offlineOverlay.setBackgroundResource(R.drawable.ic_fmd_downloading);
                        // start the animation.
                        AnimationDrawable animation = (AnimationDrawable) holder.offlineOverlay.getBackground();
                        animation.start();
                    } else {
                        holder.offlineOverlay.setBackgroundResource(R.drawable.tablet_cr_home_app_icon_box);
                    }
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; the ViewHolder tag set below is what bindView and the fly
            // animations read back.
            View rowView = LayoutInflater.from(m_context).inflate(R.layout.datagridviewitem, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.tablet_cr_home_grid_data_name);
            holder.icon = (ImageView) rowView.findViewById(R.id.tablet_cr_home_grid_data_icon);
            holder.offlineOverlay = (ImageView) rowView.findViewById(R.id.tablet_cr_home_grid_data_icon_box);
            rowView.setTag(holder);
            bindView(rowView, m_context, cursor);
            return rowView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View renderer = super.getView(position, convertView, parent);

            // Recycled views may carry the blue background, so every other position is reset to no
            // background.
            if (position == m_currentSelectedItem) {
                renderer.setBackgroundResource(com.pelvaro.Receiver.R.color.search_found_blue);
            } else {
                renderer.setBackgroundResource(0);
            }
            return renderer;
        }

        /**
         * Only stores the position; the grid repaints it on the next getView, which
         * clearSearchItemFocused triggers with notifyDataSetChanged.
         */
        public void setCurrentSelection(int currSelection) {
            m_currentSelectedItem = currSelection;
        }
    }
}
