/*
 * Connects UI code to data back ends within one process. Components register listeners for each
 * event kind and receive fan-out notifications, while request calls go to whichever DataCore is
 * currently active. Cores are kept in a list used as a stack, and resumeDataCore and
 * removeDataCore make the last entry the operations handler as well as the favorites and
 * subscription provider. Favorite and subscription events reach that provider first and then the
 * listeners, but only while a provider is set. None of the methods synchronize.
 */
package com.pelvaro.client.data;

import android.net.Uri;

import com.pelvaro.client.data.DataCallbacks.DataAccountConfigurationListener;
import com.pelvaro.client.data.DataCallbacks.DataDynamicFolderNavigationListener;
import com.pelvaro.client.data.DataCallbacks.DataFavoriteChangeListener;
import com.pelvaro.client.data.DataCallbacks.DataListListener;
import com.pelvaro.client.data.DataCallbacks.DataSearchAvailableListener;
import com.pelvaro.client.data.DataCallbacks.DataSettingChangeListener;
import com.pelvaro.client.data.DataCallbacks.DataSharedFolderSubcriptionChangeListener;
import com.pelvaro.client.data.DataCallbacks.DataSharedFoldersListener;
import com.pelvaro.client.pnagent.PNAgentCallbacks;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single-constant enum, so INSTANCE is the only backplane, and the JVM creates it when the class
 * is first initialized.
 */
public enum DataBackplane {
    INSTANCE;

    /**
     * Listener lists allow duplicates: a listener added twice is notified twice, and remove drops
     * only one occurrence. A listener must not add itself to or remove itself from the same list
     * during a notify call, because the for-each iterator over ArrayList then throws
     * ConcurrentModificationException.
     */
    private ArrayList<DataListListener> m_dataListListeners = new ArrayList<DataListListener>();
    private ArrayList<DataSharedFoldersListener> m_dataSharedFolderListeners = new ArrayList<DataSharedFoldersListener>();
    private ArrayList<DataSharedFolderSubcriptionChangeListener> m_dataSharedFolderChangeListeners = new ArrayList<DataSharedFolderSubcriptionChangeListener>();
    private ArrayList<DataDynamicFolderNavigationListener> m_dataDynamicFolderNavigationListeners = new ArrayList<DataDynamicFolderNavigationListener>();
    private ArrayList<DataSettingChangeListener> m_dataSettingChangeListeners = new ArrayList<DataSettingChangeListener>();
    private ArrayList<DataSearchAvailableListener> m_dataSearchAvailableListeners = new ArrayList<DataSearchAvailableListener>();
    private ArrayList<DataFavoriteChangeListener> m_dataFavoriteChangeListeners = new ArrayList<DataFavoriteChangeListener>();
    private ArrayList<DataAccountConfigurationListener> m_dataAccountConfigurationListeners = new ArrayList<DataAccountConfigurationListener>();
    /**
     * Stack of registered cores with the most recently selected one last. After resumeDataCore or
     * removeDataCore, the three fields below all point at that last entry.
     */
    private ArrayList<DataCore> m_dataCores = new ArrayList<DataCore>();
    /**
     * Target of every request method. While it is null, those requests are silently dropped and
     * requestCDMAccess returns false.
     */
    private DataOperationsHandler m_dataOperationHandler;
    /**
     * The one favorites provider, called before the favorite listeners. While it is null,
     * notifyDataFavoriteCreated and notifyDataFavoriteRemoved do nothing at all.
     */
    private DataFavoriteChangeListener m_dataFavoriteChangeProvider;
    private DataSharedFolderSubcriptionChangeListener m_dataSharedFolderSubscriptionChangeProvider;
    private PNAgentCallbacks.ExitListener m_exitListener;

    /**
     * Clears every listener list, the handler and both providers, but leaves m_dataCores and
     * m_exitListener in place. A later resumeDataCore or removeDataCore can therefore restore the
     * handler and providers from the remaining cores.
     */
    public void close() {
        this.m_dataListListeners.clear();
        this.m_dataSharedFolderListeners.clear();
        this.m_dataSharedFolderChangeListeners.clear();
        this.m_dataDynamicFolderNavigationListeners.clear();
        this.m_dataSettingChangeListeners.clear();
        this.m_dataSearchAvailableListeners.clear();
        this.m_dataFavoriteChangeListeners.clear();
        this.m_dataAccountConfigurationListeners.clear();
        this.m_dataOperationHandler = null;
        this.m_dataFavoriteChangeProvider = null;
        this.m_dataSharedFolderSubscriptionChangeProvider = null;
    }

    /**
     * Listeners are notified in the order they were added.
     */
    public void addDataListListener(DataListListener listener) {
        this.m_dataListListeners.add(listener);
    }

    public void removeDataListListener(DataListListener listener) {
        this.m_dataListListeners.remove(listener);
    }

    public void addDataSharedFoldersListener(DataSharedFoldersListener listener) {
        this.m_dataSharedFolderListeners.add(listener);
    }

    public void removeDataSharedFoldersListener(DataSharedFoldersListener listener) {
        this.m_dataSharedFolderListeners.remove(listener);
    }

    public void addDataSharedFoldersSubcriptionChangeListener(DataSharedFolderSubcriptionChangeListener listener) {
        this.m_dataSharedFolderChangeListeners.add(listener);
    }

    public void removeDataSharedFoldersSubcriptionChangeListener(DataSharedFolderSubcriptionChangeListener listener) {
        this.m_dataSharedFolderChangeListeners.remove(listener);
    }

    public void addDataDynamicFolderNavigationListener(DataDynamicFolderNavigationListener listener) {
        this.m_dataDynamicFolderNavigationListeners.add(listener);
    }

    public void removeDataDynamicFolderNavigationListener(DataDynamicFolderNavigationListener listener) {
        this.m_dataDynamicFolderNavigationListeners.remove(listener);
    }

    public void addDataSearchAvailableListener(DataSearchAvailableListener listener) {
        this.m_dataSearchAvailableListeners.add(listener);
    }

    public void removeDataSearchAvailableListener(DataSearchAvailableListener listener) {
        this.m_dataSearchAvailableListeners.remove(listener);
    }

    public void addDataSettingChangeListener(DataSettingChangeListener listener) {
        this.m_dataSettingChangeListeners.add(listener);
    }

    public void removeDataSettingChangeListener(DataSettingChangeListener listener) {
        this.m_dataSettingChangeListeners.remove(listener);
    }

    /**
     * Replaces rather than adds, and resumeDataCore or removeDataCore overwrite this value again
     * whenever they select a core.
     */
    public void setFavoritesProvider(DataFavoriteChangeListener listener) {
        this.m_dataFavoriteChangeProvider = listener;
    }

    public void setSharedFolderSubscriptionChangeProvider(DataSharedFolderSubcriptionChangeListener listener) {
        this.m_dataSharedFolderSubscriptionChangeProvider = listener;
    }

    public void addDataFavoriteChangeListener(DataFavoriteChangeListener listener) {
        this.m_dataFavoriteChangeListeners.add(listener);
    }

    public void removeDataFavoriteChangeListener(DataFavoriteChangeListener listener) {
        this.m_dataFavoriteChangeListeners.remove(listener);
    }

    public void addDataAccountConfigurationListener(DataAccountConfigurationListener listener) {
        this.m_dataAccountConfigurationListeners.add(listener);
    }

    public void removeDataAccountConfigurationListener(DataAccountConfigurationListener listener) {
        this.m_dataAccountConfigurationListeners.remove(listener);
    }

    public void setExitListener(PNAgentCallbacks.ExitListener listener) {
        this.m_exitListener = listener;
    }

    /**
     * Does nothing when no exit listener is set. Because close does not clear the exit listener,
     * exit still reaches it after close.
     */
    public void exit() {
        if (this.m_exitListener != null) {
            this.m_exitListener.exit();
        }
    }

    /**
     * Delivers on the caller's thread in registration order. An exception thrown by one listener
     * stops delivery to the listeners after it.
     */
    public void notifyDataListavailableListeners(FolderDataItem folderDataItem) {
        for (DataListListener listener : this.m_dataListListeners) {
            listener.onDataListAvailable(folderDataItem);
        }
    }

    public void notifyDataListingFailedListeners(FolderDataItem folderDataItem) {
        for (DataListListener listener : this.m_dataListListeners) {
            listener.onDataListingFailed(folderDataItem);
        }
    }

    public void notifyDataSharedFoldersAvailableListeners() {
        for (DataSharedFoldersListener listener : this.m_dataSharedFolderListeners) {
            listener.onDataSharedFoldersAvailable();
        }
    }

    public void notifyDataSharedFoldersFailedListeners() {
        for (DataSharedFoldersListener listener : this.m_dataSharedFolderListeners) {
            listener.onDataSharedFoldersFailed();
        }
    }

    /**
     * The provider runs first and the listeners run after it. With no provider set, the event is
     * dropped for the listeners too, even when some are registered.
     */
    public void notifyDataSharedFolderSubscribed(DataItem dataItem) {
        if (this.m_dataSharedFolderSubscriptionChangeProvider != null) {
            this.m_dataSharedFolderSubscriptionChangeProvider.onDataSharedFolderSubcribed(dataItem);
            for (DataSharedFolderSubcriptionChangeListener listener : this.m_dataSharedFolderChangeListeners) {
                listener.onDataSharedFolderSubcribed(dataItem);
            }
        }
    }

    /**
     * Same gating and order as notifyDataSharedFolderSubscribed.
     */
    public void notifyDataSharedFolderUnsubscribed(DataItem dataItem) {
        if (this.m_dataSharedFolderSubscriptionChangeProvider != null) {
            this.m_dataSharedFolderSubscriptionChangeProvider.onDataSharedFolderUnsubscribed(dataItem);
            for (DataSharedFolderSubcriptionChangeListener listener : this.m_dataSharedFolderChangeListeners) {
                listener.onDataSharedFolderUnsubscribed(dataItem);
            }
        }
    }

    /**
     * Passes the same folderHierarchy list to every listener, so a listener that changes it
     * changes what later listeners receive.
     */
    public void notifyDataNavigationToDynamicFolderSuccess(ArrayList<FolderDataItem> folderHierarchy, DataItem searchItem, boolean isSubscribedFolder) {
        for (DataDynamicFolderNavigationListener listener : this.m_dataDynamicFolderNavigationListeners) {
            listener.onNavigationToDynamicFolderSuccess(folderHierarchy, searchItem, isSubscribedFolder);
        }
    }

    public void notifyDataNavigationToDynamiFolderFailure(FolderDataItem folderItem, DataItem searchItem) {
        for (DataDynamicFolderNavigationListener listener : this.m_dataDynamicFolderNavigationListeners) {
            listener.onNavigationToDynamicFolderFailure(folderItem, searchItem);
        }
    }

    public void notifyDataSearchavailableListeners(ArrayList<DataItem> dataItems) {
        for (DataSearchAvailableListener listener : this.m_dataSearchAvailableListeners) {
            listener.onDataSearchAvailable(dataItems);
        }
    }

    public void notifyDataSearchFailure() {
        for (DataSearchAvailableListener listener : this.m_dataSearchAvailableListeners) {
            listener.onDataSearchFailure();
        }
    }

    /**
     * Hands the user name and password strings unchanged to every registered settings listener.
     */
    public void notifyDataSettingChangeListeners(String uname, String passwd, String subDomain, boolean AccountToBeRetained) {
        for (DataSettingChangeListener listener : this.m_dataSettingChangeListeners) {
            listener.onDataSettingChanged(uname, passwd, subDomain, AccountToBeRetained);
        }
    }

    /**
     * Same gating as the subscription events: without a favorites provider, none of the favorite
     * listeners hear about the change.
     */
    public void notifyDataFavoriteCreated(DataItem dataItem) {
        if (this.m_dataFavoriteChangeProvider != null) {
            this.m_dataFavoriteChangeProvider.onDataFavoriteCreated(dataItem);
            for (DataFavoriteChangeListener listener : this.m_dataFavoriteChangeListeners) {
                listener.onDataFavoriteCreated(dataItem);
            }
        }
    }

    public void notifyDataFavoriteRemoved(DataItem dataItem) {
        if (this.m_dataFavoriteChangeProvider != null) {
            this.m_dataFavoriteChangeProvider.onDataFavoriteRemoved(dataItem);
            for (DataFavoriteChangeListener listener : this.m_dataFavoriteChangeListeners) {
                listener.onDataFavoriteRemoved(dataItem);
            }
        }
    }

    public void notifyDataAccountConfigured(int accountId) {
        for (DataAccountConfigurationListener listener : this.m_dataAccountConfigurationListeners) {
            listener.onDataAccountConfigured(accountId);
        }
    }

    public void notifyDataAccountConfigureFailure() {
        for (DataAccountConfigurationListener listener : this.m_dataAccountConfigurationListeners) {
            listener.onDataAccountConfigureFailure();
        }
    }

    public void setDataOperationsHandler(DataOperationsHandler dataOperationsHandler) {
        this.m_dataOperationHandler = dataOperationsHandler;
    }

    /**
     * Appends without activating. The new core does not become the handler or a provider until
     * resumeDataCore or removeDataCore selects it.
     */
    public void addDataCore(DataCore dataCore) {
        this.m_dataCores.add(dataCore);
    }

    /**
     * Moves an already registered core to the end of the stack and makes it the handler and both
     * providers. A null or unregistered core changes nothing, because remove returns false.
     * Example: with cores [A, B, C], resumeDataCore(A) leaves [B, C, A] with A active.
     */
    public void resumeDataCore(DataCore dataCore) {
        if ((dataCore != null) && (this.m_dataCores.size() > 0) && (this.m_dataCores.remove(dataCore))) {
            this.m_dataCores.add(dataCore);
            // Reads back the last entry, which is the core just appended.
            DataCore instance = this.m_dataCores.get(this.m_dataCores.size() - 1);
            this.m_dataOperationHandler = instance;
            this.m_dataFavoriteChangeProvider = instance;
            this.m_dataSharedFolderSubscriptionChangeProvider = instance;
        }
    }

    /**
     * Removes the core if present, then re-selects the last remaining core, or clears the handler
     * and both providers when none remain. Example: with [A, B], removing B makes A active,
     * removing A keeps B active, and passing null just re-selects B.
     */
    public void removeDataCore(DataCore datacore) {
        if (datacore != null) {
            this.m_dataCores.remove(datacore);
        }
        if (this.m_dataCores.size() > 0) {
            DataCore instance = this.m_dataCores.get(this.m_dataCores.size() - 1);
            this.m_dataOperationHandler = instance;
            this.m_dataFavoriteChangeProvider = instance;
            this.m_dataSharedFolderSubscriptionChangeProvider = instance;
        } else {
            this.m_dataOperationHandler = null;
            this.m_dataFavoriteChangeProvider = null;
            this.m_dataSharedFolderSubscriptionChangeProvider = null;
        }
    }

    /**
     * Each request method from here on forwards to the active handler only when one is set;
     * otherwise it returns without any signal to the caller.
     */
    public void requestDataListRefresh() {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.refreshCurrentFolder();
        }
    }

    public void requestDataAction(DataItem dataItem) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.performDataAction(dataItem);
        }
    }

    public void requestFileAction(DataItem dataItem, boolean isEdit) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.performFileAction(dataItem, isEdit);
        }
    }

    /**
     * The String path overload calls uploadFile, while the Uri overload at the end calls
     * performFileUpload.
     */
    public void requestFileUpload(String localFilePath) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.uploadFile(localFilePath);
        }
    }

    public void requestFolderCreate(String folderName) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.addFolder(folderName);
        }
    }

    public void requestFileSearch(String searchKey) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.performSearch(searchKey);
        }
    }

    public void requestRemoteWipe() {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.performRemoteWipe();
        }
    }

    /**
     * The email map is passed through by reference, so changes the handler makes to it are visible
     * to the caller.
     */
    public void requestFileShare(DataItem dataItem, HashMap<String, String> possibleUserEmailIDs, boolean isSendLinkvia) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.fileShare(dataItem, possibleUserEmailIDs, isSendLinkvia);
        }
    }

    public void requestFetchThumbnail(DataItem dataItem, int requestedTyped) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.fetchThumbnail(dataItem, requestedTyped);
        }
    }

    public void requestFetchSubDomains(String uname, String userPassword) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.fetchSubDomains(uname, userPassword);
        }
    }

    /**
     * Returns false when no core is active, so a caller cannot tell a refusal apart from having no
     * handler.
     */
    public boolean requestCDMAccess() {
        if (this.m_dataOperationHandler != null) {
            return this.m_dataOperationHandler.rquestCDMAccess();
        }

        return false;
    }

    public void requestDelete(DataItem dataItem) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.delete(dataItem);
        }
    }

    public void requestSharedFolders() {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.getSharedFolders();
        }
    }

    public void requestFavoriteFolder(DataItem dataItem, boolean setFavorite) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.setFavoriteFolder(dataItem, setFavorite);
        }
    }

    public void requestDynamicNavigationToFolder(DataItem item) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.fetchFolderBreadCrumbs(item);
        }
    }

    /**
     * Goes to the active handler, not to any listener list, and is dropped when no handler is set.
     */
    public void notifyCurrentNavigatedFolder(FolderDataItem currentFolderItem) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.setCurrentNavigatedFolder(currentFolderItem);
        }
    }

    public void requestAuthIdRefetch() {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.performAuthIdRefetch();
        }
    }

    public void requestDataLink(ArrayList<DataItem> selectedDataItems, HashMap<String, String> emailids) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.getDataLink(selectedDataItems, emailids);
        }
    }

    /**
     * Overload for content given as a Uri together with a file name, forwarded to
     * performFileUpload rather than uploadFile.
     */
    public void requestFileUpload(Uri fileUri, String fileName) {
        if (this.m_dataOperationHandler != null) {
            this.m_dataOperationHandler.performFileUpload(fileUri, fileName);
        }
    }
}
