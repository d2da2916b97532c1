/*
 * Names each kind of background data task; every task result is tagged with one of these, and None
 * marks that no deferred task is pending.
 */
package com.pelvaro.client.data.dataasynctasks;

public enum DataAsyncTasks {
	DownloadAndParseDataFoldersTask, DisplaySharedFoldersTask, GetFileTask, FileSyncTask, UploadFileTask, 
	CreateFolderTask, SearchFileTask, RefreshFolderTask, RemoteWipeTask, AuthenticationTask,
	FileShareTask, ThumbnailFetchTask, AccountInfoFetchTask, GetFileInfoTask, GetFolderInfoTask,
	SFContactsFetchTask, FolderShareTask, DeleteTask, FavoriteFolderTask, FolderBreadCrumbsTask, DataLinkTask,
	None;
}
