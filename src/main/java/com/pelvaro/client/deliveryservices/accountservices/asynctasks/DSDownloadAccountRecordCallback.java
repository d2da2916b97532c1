/*
 * Receives account-record download outcomes: success and failure carry the task result,
 * cancellation carries nothing.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks;

import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSDownloadAccountRecordTaskResult;

public interface DSDownloadAccountRecordCallback {
    void onDownloadAccountRecordSucceeded(DSDownloadAccountRecordTaskResult result);

    void onDownloadAccountRecordFailed(DSDownloadAccountRecordTaskResult result);

    void onDownloadAccountRecordCancelled();
}
