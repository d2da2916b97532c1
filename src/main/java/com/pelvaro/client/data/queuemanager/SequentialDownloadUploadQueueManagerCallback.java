/*
 * Callback through which a queue manager reports that it failed.
 */
package com.pelvaro.client.data.queuemanager;

public interface SequentialDownloadUploadQueueManagerCallback
{
    public void onManagerFailure();
}
