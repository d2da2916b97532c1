/*
 * Receives the queued upload task whose cancel button was pressed.
 */
package com.pelvaro.client.data.queuemanager;

public interface UploadQueueAdapterCallback {
    public void onUploadCancelled(SequentialUploadQueueTask sequentialUploadQueueTask);
}
