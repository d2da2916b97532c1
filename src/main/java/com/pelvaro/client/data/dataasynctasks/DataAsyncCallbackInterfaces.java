/*
 * Groups the callback contracts that data tasks use to report back, one nested interface per task.
 * Each interface has success, failure and cancelled methods. Success receives a
 * DataAsyncTaskResult plus whatever the task produced, and no cancelled method receives a
 * DataAsyncTaskResult. AuthenticationTask and CreateFolderTask in this package call these from
 * onPostExecute, choosing success or failure by the completion status.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.graphics.Bitmap;

import com.pelvaro.client.data.DataAccount;
import com.pelvaro.client.data.DataFileUtil;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.data.SFAclList;
import com.pelvaro.client.data.SFContacts;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public interface DataAsyncCallbackInterfaces
{
    /**
     * AuthenticationTask calls the success method for STATUS_SUCCESS or STATUS_DEVICE_TO_BE_WIPED.
     * It passes the active account and, as the list argument, the accounts it wiped during the
     * run, which is empty when nothing was wiped.
     */
    public interface AuthenticationTask
    {
        public void onAuthenticationTaskSuccess(DataAsyncTaskResult taskResult,DataAccount activeAccount, ArrayList<DataAccount> dataAccounts );
        public void onAuthenticationTaskFailure(DataAsyncTaskResult taskResult);
        public void onAuthenticationTaskCancelled();
    }
    public interface RemoteWipeTask
    {
        public void onRemoteWipeTaskSuccess(DataAsyncTaskResult taskResult,ArrayList<DataAccount> dataAccounts);
        public void onRemoteWipeTaskFailure(DataAsyncTaskResult taskResult);
        public void onRemoteWipeTaskCancelled();
    }
    public interface AccountInfoFetchTask
    {
        public void onAccountInfoFetchTaskSuccess(ArrayList<DataAccount> dataAccounts,DataAsyncTaskResult taskResult);
        public void onAccountInfoFetchTaskFailure(DataAsyncTaskResult taskResult);
        public void onAccountInfoFetchTaskCancelled();
    }
    public interface RefreshFolderTask
    {
        public void onRefreshFolderTaskSuccess(DataAsyncTaskResult taskResult, ArrayList<DataItem> dataItems,
                FolderDataItem parent );
        public void onRefreshFolderTaskFailure(DataAsyncTaskResult taskResult);
        public void onRefreshFolderTaskCancelled();
    }
    public interface FileSyncTask
    {
        public void onFileSyncTaskSuccess(DataAsyncTaskResult taskResult, FileDataItem fileItem);
        public void onFileSyncTaskFailure(DataAsyncTaskResult taskResult);
        public void onFileSyncTaskCancelled();
    }
    /**
     * onGetFileSuccess takes two FileDataItem arguments, an offline flag and a
     * DataFileUtil.FOLDER_TYPE. Failure and cancellation also receive the item, so the receiver
     * can tell which request ended.
     */
    public interface GetFileTask
    {
        public void onGetFileSuccess(DataAsyncTaskResult taskResult, FileDataItem item, boolean isOfflineFile, DataFileUtil.FOLDER_TYPE folderType, FileDataItem dataItem);
        public void onGetFileFailure(DataAsyncTaskResult taskResult, FileDataItem dataItem);
        public void onGetFileCancelled(FileDataItem dataItem);

    }
    public interface SearchFileTask
    {
        public void onSearchFileSuccess(ArrayList<DataItem> items, DataAsyncTaskResult taskResult);
        public void onSearchFileFailure(DataAsyncTaskResult taskResult);
        public void onSearchFileCancelled();
    }
    public interface FileShareTask
    {
        public void onFileShareTaskSuccess(String shareLink,DataAsyncTaskResult taskResult);
        public void onFileShareTaskFailure(DataAsyncTaskResult taskResult);
        public void onFileShareTaskCancelled();
    }
    /**
     * Failure here carries the item and an actionDone flag, unlike most failure methods, which
     * receive only the result.
     */
    public interface FavoriteFolderTask
    {
        public void onFavoriteFolderTaskSuccess(DataAsyncTaskResult taskResult,  DataItem dataItem);
        public void onFavoriteFolderTaskFailure(DataAsyncTaskResult taskResult, DataItem dataItem, boolean actionDone);
        public void onFavoriteFolderTaskCancelled();
    }
    /**
     * These callbacks identify an upload by its parent folder and file name rather than by a data
     * item, and cancellation receives both.
     */
    public interface UploadFileTask
    {
        public void onUploadFileSuccess(FolderDataItem parent,String fileName, DataAsyncTaskResult taskResult);
        public void onUploadFileFailure(FolderDataItem parent,String fileName, DataAsyncTaskResult taskResult);
        public void onUploadFileCancelled(FolderDataItem parent,String fileName);
    }
    public interface DataLinkTask
    {
        public void onDataLinkTaskSuccess(ArrayList<String> dataLinks,ArrayList<DataItem> dataItems, DataAsyncTaskResult taskResult);
        public void onDataLinkTaskFailure(DataAsyncTaskResult taskResult);
        public void onDataLinkTaskCancelled();
    }
    public interface ThumbnailFetchTask
    {
        public void onThumbnailFetchTaskSuccess(Bitmap thumbNail, DataItem item,DataAsyncTaskResult taskResult);
        public void onThumbnailFetchTaskFailure(DataAsyncTaskResult taskResult);
        public void onThumbnailFetchTaskCancelled();
    }
    /**
     * Has two success overloads: one for a single FileDataItem, and a batch form that delivers a
     * String-keyed map of FileDataItem alongside two FileDataItem lists.
     */
    public interface GetFileInfoTask
    {
        public void onGetFileInfoTaskSuccess(FileDataItem fileItem,DataAsyncTaskResult taskResult);
        public void onGetFileInfoTaskSuccess(HashMap<String, FileDataItem> fileInfoMap, ArrayList<FileDataItem> fileUrls, ArrayList<FileDataItem> localFileUrls, DataAsyncTaskResult taskResult);
        public void onGetFileInfoTaskFailure(DataAsyncTaskResult taskResult);
        public void onGetFileInfoTaskCancelled();
    }
    public interface GetFolderInfoTask
    {
        public void onGetFolderInfoTaskSuccess(FolderDataItem fileItem,DataAsyncTaskResult taskResult);
        public void onGetFolderInfoTaskFailure(DataAsyncTaskResult taskResult);
        public void onGetFolderInfoTaskCancelled();
    }
    public interface DisplaySharedFoldersTask
    {
        public void onDisplaySharedFoldersTaskSuccess(DataAsyncTaskResult taskResult,ArrayList<DataItem> dataItems);
        public void onDisplaySharedFoldersTaskFailure(DataAsyncTaskResult taskResult);
        public void onDisplaySharedFoldersTaskCancelled();
    }
    public interface GetContactsTask
    {
        public void onGetContactsTaskSuccess(ArrayList<SFContacts> contacts, DataAsyncTaskResult taskResult);
        public void onGetContactsTaskFailure(DataAsyncTaskResult taskResult);
        public void onGetContactsTaskCancelled();
    }
    /**
     * Like GetFileInfoTask, this interface has two success forms, one taking a list of SFAclList
     * and one taking a single SFAclList.
     */
    public interface FolderShareTask
    {
        public void onFolderShareTaskSuccess(ArrayList<SFAclList> diffAclList, DataAsyncTaskResult results);
        public void onFolderShareTaskSuccess(SFAclList diffAcl, DataAsyncTaskResult results);
        public void onFolderShareTaskFailure(DataAsyncTaskResult taskResult);
        public void onFolderShareTaskCancelled();
    }
    public interface DeleteTask
    {
        public void onDeleteTaskSuccess( DataAsyncTaskResult taskResult,DataItem dataItem);
        public void onDeleteTaskFailure(DataAsyncTaskResult taskResult);
        public void onDeleteTaskCancelled();
    }
    public interface FolderBreadCrumbsTask
    {
        public void onFolderBreadCrumbsTaskSuccess(DataItem dataItem, ArrayList<FolderDataItem> folderItems, DataAsyncTaskResult taskResult);
        public void onFolderBreadCrumbsTaskFailure(DataAsyncTaskResult taskResult);
        public void onFolderBreadCrumbsTaskCancelled();
    }
    /**
     * CreateFolderTask in this package calls onCreateFolderSuccess only for STATUS_SUCCESS and
     * onCreateFolderFailure for every other status. Success receives nothing beyond the result.
     */
    public interface CreateFolderTask
    {
        public void onCreateFolderSuccess(DataAsyncTaskResult results);
        public void onCreateFolderFailure(DataAsyncTaskResult taskResult);
        public void onCreateFolderCancelled();
    }
    /**
     * Every method here, including the cancelled one, also receives the folder and a
     * TaskParamsBuilder.
     */
    public interface DownloadAndParseDataFoldersTask
    {
        public void onDownloadAndParseDataFoldersSuccess(DataAsyncTaskResult results, ArrayList<DataItem> dataItems, FolderDataItem parentFolder,
            TaskParamsBuilder taskBuilder);
        public void onDownloadAndParseDataFoldersFailure(DataAsyncTaskResult taskResult, FolderDataItem folderDataItem,TaskParamsBuilder taskBuilder);
        public void onDownloadAndParseDataFoldersCancelled(FolderDataItem folder,TaskParamsBuilder taskParamsBuilder);
    }
}
