/*
 * Groups the listener interfaces through which the data layer reports results to screens and
 * handlers. They cover account setup, errors and links, setting changes, folder listing, UI
 * updates, favorites, dynamic navigation, search and shared folders. Most interfaces pair a
 * success method with a failure method, so an implementer can react to either outcome. Interfaces
 * nested in an interface are implicitly public and static, so the explicit modifiers change
 * nothing.
 */
package com.pelvaro.client.data;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelvaro.client.data.dataasynctasks.DataAsyncTasks;

import java.io.File;
import java.util.ArrayList;

public interface DataCallbacks
{
    static public interface DataAccountConfigurationListener
    {
        public void onDataAccountConfigured(int accountId);

        public void onDataAccountConfigureFailure();
    }

    /**
     * requestDataCredentialsPrompt and requestDataSSOSamlToken have the same signatures here as in
     * DataUpdateUI, so a class that implements both interfaces provides each method only once.
     */
    static public interface DataIntentListener
    {
        public void onDataError(DataAsyncTasks failedTaskHandle);

        public void onDataSaved();

        public void onDataLinkFetched(ArrayList<String> fmdDownloadUrls, ArrayList<DataItem> dataItems);

        public void onActiveDataAccountChanged(int activeAccount);

        public void requestDataCredentialsPrompt();

        public void requestDataSSOSamlToken(boolean forceGenerate);
    }

    static public interface DataSettingChangeListener
    {
        public void onDataSettingChanged(String serviceURL, String settingName, String settingValue, boolean isIncremental);
    }

    public interface DataListListener
    {
        public void onDataListAvailable(FolderDataItem listedFolder);

        public void onDataListingFailed(FolderDataItem listedFolder);
    }

    /**
     * The widest interface: it carries listing, sync, offline-storage, permission, upload and
     * navigation-animation events to the hosting screen. DataBladeHandler keeps its
     * implementation, but only passes it along.
     */
    static public interface DataUpdateUI
    {
        public void onActiveDataAccountChanged(int activeAccount);

        public void onDataInitialLoad();

        public void onDataListSuccess();

        public void onDataListCancelled();

        public void onDataCancelled(DataAsyncTasks failedTaskHandle);

        public void onDataError(DataAsyncTasks failedTaskHandle);

        public void onDataSettingChanged();

        public void onDataAccountAuthenticated();

        public void onDataAccountInfoFetchSuccess(ArrayList<DataAccount> accountList);

        public void onDataAccountInfoFetchFailure();

        public void onDataCurrentAccountWiped();

        public void onDataFileExceedsOfflineLimit();

        public void onOfflineQuotaExceeded();

        public void onDeviceStorageLimited();

        public void requestStartNextSyncCycle();

        public void showDataChoosePublishedApplicationPrompt(Cursor latestListedCursor, File file, FileDataItem dataItem);

        public void onDataOfflineMode();

        public void requestDataBladeCollapse();

        public void requestStopDataSyncEngine();

        public void requestDataCredentialsPrompt();

        public void requestDataSSOSamlToken(boolean forceGenerate);

        public void onCDMAccessRequestPrompt(final FileDataItem dataItem);

        public void onDataNoDeletePermission();

        public void onDataNoDownloadPermission();

        public void onDataFileRemovedFromOffline(DataItem dataItem);

        public void onDataFileMarkedForOffline(DataItem dataItem);

        public void requestStopDataQueueManager();

        public void onDataDynamicNavigationFailedForSearchFileItem(DataItem dataItem);

        public void flyOnDataForwardNavigation(View navigatedItem, Drawable drawable);

        public void flyOnDataBackwardNavigation(View navigatedItem, Drawable drawable);

        public void flyOnDataFileSelectedForDownload(View selectedItem, Drawable drawable);

        public void onDataRequestedForUpload(FolderDataItem parentFolderItem, String localFilePath, boolean isVpiCheckRequired);

        public void onDataListItemUpdated();

        public void onDataRemoteWipe(boolean isRemoteWipePending, DataAccount dataAccount);

        public void onDataOverwriteFileOnUploadPrompt();

        public void showDataFileInformation(DataItem fileInfoDataItem);

        public void onDataFileAndFolderSendPromptRequest(DataItem dataItem);

        public void onDataFolderSharePromptRequest(DataItem dataItem);

    }

    public interface DataFavoriteChangeListener
    {
        public void onDataFavoriteCreated(DataItem favoriteSesItem);

        public void onDataFavoriteRemoved(DataItem removedSesItem);
    }

    /**
     * The attach flag and attachToDataItem are passed through unchanged on success, and the
     * failure case still reports the folder that was the starting point.
     */
    public interface DataDynamicFolderNavigationListener
    {
        public void onNavigationToDynamicFolderSuccess(ArrayList<FolderDataItem> parentFolderItems, DataItem attachToDataItem, boolean attach);

        public void onNavigationToDynamicFolderFailure(FolderDataItem sourceFolderItem, DataItem attachToDataItem);
    }

    /**
     * A null list is what DataBladeHandler treats as "still waiting", while an empty list counts
     * as a completed search with no matches.
     */
    public interface DataSearchAvailableListener
    {
        public void onDataSearchAvailable(ArrayList<DataItem> searchFileItems);

        public void onDataSearchFailure();
    }

    /**
     * Either call makes DataBladeHandler redraw its list, so the favorite icons follow the new
     * subscription state.
     */
    public interface DataSharedFolderSubcriptionChangeListener
    {
        public void onDataSharedFolderSubcribed(DataItem dataItem);

        public void onDataSharedFolderUnsubscribed(DataItem dataItem);
    }

    /**
     * Both methods take no arguments, so implementers read the current shared folders from the
     * database themselves. DataBladeHandler redraws in either case.
     */
    public interface DataSharedFoldersListener
    {
        public void onDataSharedFoldersAvailable();

        public void onDataSharedFoldersFailed();
    }
}
