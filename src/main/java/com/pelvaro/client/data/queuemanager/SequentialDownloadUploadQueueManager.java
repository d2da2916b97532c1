/*
 * Contract for a manager of download and upload queues: callers add files to download or to upload
 * into a parent folder, ask whether an item is queued or any transfer is running, get views of
 * either queue or both, and resume, stop or close the manager.
 */
package com.pelvaro.client.data.queuemanager;

import android.view.View;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.FolderDataItem;

public interface SequentialDownloadUploadQueueManager {

    public void close();

    public void addToDownloadQueue(FileDataItem fileDataItem);

    public void addToUploadQueue(FolderDataItem parentFolderDataItem, String filePath, boolean isForceOverwriteData);

    public boolean isFileItemQueuedForDownload(DataItem dataItem);

    public boolean isUploadsOrDownloadsInProgress();

    View getDownloadQueueView();

    View getUploadQueueView();

    View getUploadsAndDownloadsQueueView();

    public void resumeManager();

    public void stopDownloadUploadManager();
}
