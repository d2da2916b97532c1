/*
 * Callback contract through which the file-type query task delivers its finished
 * QueryFileTypeResult.
 */
package com.pelvaro.client.MimeHandler.asynctasks;

import com.pelvaro.client.MimeHandler.asynctasks.results.QueryFileTypeResult;

public interface QueryFileTaskCompletionCallback {
	public void onQueryFileTaskComplete(QueryFileTypeResult result);
}
