/*
 * Callback for store validation: success and failure each receive the
 * ServiceRecordValidationResult, while cancellation carries no result.
 */
package com.pelvaro.client.deliveryservices.servicerecord.asynctasks;

import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.results.ServiceRecordValidationResult;

public interface ServiceRecordValidationCallback
{
  void onServiceRecordValidationSucceeded(ServiceRecordValidationResult result);
  void onServiceRecordValidationFailed(ServiceRecordValidationResult result);
  void onServiceRecordValidationCancelled();
}
