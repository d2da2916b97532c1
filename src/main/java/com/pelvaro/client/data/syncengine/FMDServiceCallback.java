/*
 * Notifications that the bound UI side receives about transfer activity. They cover per-item
 * completion and failure for uploads and downloads, in-progress and complete transitions,
 * processed sync items, and an exceeded offline quota.
 */
package com.pelvaro.client.data.syncengine;

import com.pelvaro.client.data.queuemanager.SequentialDownloadQueueTask;
import com.pelvaro.client.data.queuemanager.SequentialUploadQueueTask;

public interface FMDServiceCallback {	
	public void onUploadQueueItemProcessed();
    public void onDownloadQueueItemProcessed();
    
    public void onUploadQueueItemFailure(SequentialUploadQueueTask task);
    public void onDownloadQueueItemFailure(SequentialDownloadQueueTask task);
    
    public void onUploadsInProgress();
    public void onUploadsComplete();
    public void onDownloadsInProgress();
	public void onDownloadsComplete();
	
	public void onSyncItemProcessed();
	public void onOfflineQuotaExceeded();
}
