/*
 * Receives the id of a download whose cancel button was pressed.
 */
package com.pelvaro.client.data.queuemanager;

public interface DownloadQueueAdapterCallback {
    public void onDownloadCancelled(String objectDataValue);
}
