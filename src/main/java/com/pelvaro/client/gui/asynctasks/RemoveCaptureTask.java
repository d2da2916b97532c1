/*
 * Deletes, on a background thread, each file in a directory whose absolute path contains the hex
 * form of the capture id, then reports the outcome to the callback on the UI thread. Success means
 * at least one file matched and was deleted, and no deletion failed. An invalid id or no matching
 * files gives failure.
 */
package com.pelvaro.client.gui.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.gui.asynctasks.parameters.RemoveCaptureTaskParams;
import com.pelvaro.client.gui.asynctasks.results.RemoveCaptureTaskResults;

import java.io.File;

public class RemoveCaptureTask extends AsyncTask<RemoveCaptureTaskParams, Void, RemoveCaptureTaskResults>
{
	private static final String TAG = "RemoveCaptureTask";
	/**
	 * The same -1 marker the parameter classes use for an unset capture id.
	 */
	private static final long INVALID_CAPTURE_ID = -1;

	private AsyncTaskCallbackInterfaces.RemoveCaptureCallbacks m_completionCallback = null;

	public RemoveCaptureTask(AsyncTaskCallbackInterfaces.RemoveCaptureCallbacks completionCallback)
	{
		m_completionCallback = completionCallback;
	}
	
	@Override
	protected RemoveCaptureTaskResults doInBackground(RemoveCaptureTaskParams... params)
	{
		RemoveCaptureTaskParams taskParameters = params[0];
		long captureId = taskParameters.getCaptureId();
		File directory = taskParameters.getDirectory();
		boolean success = false;
		
		if(captureId != INVALID_CAPTURE_ID)
		{
    		for (File f: directory.listFiles())
    		{
    			// This is a substring match on the whole path, directory included; for example, id
    			// 26 gives "1a", which matches any path containing "1a".
    			if (f.getAbsolutePath().contains(Long.toHexString(captureId)))
    			{
    			    boolean deleted = f.delete();
    				if (deleted == false)
    				{
    					Log.e(TAG, "Failed to delete file: "+f.getAbsolutePath());
    					success = false;
    					// Stops at the first failed deletion; files already deleted stay deleted
    					// and the result is failure.
    					break;
    				}
    				else
    				{
                        // Busy-waits, logging on each pass, until the file no longer shows as
                        // existing.
                        while(f.exists())
                        {
                        	Log.d(TAG, "Waiting for file to be deleted.");
                        }
    					Log.i(TAG, "Deleted file: "+f.getAbsolutePath());
					success = true;
					}
    			}
    		}
		}

		RemoveCaptureTaskResults result = new RemoveCaptureTaskResults(success);
		return result;
	}

	@Override
	protected void onPostExecute(final RemoveCaptureTaskResults result)
	{
		if(result.isSuccessfullyRemoved())
		{
			m_completionCallback.onRemoveCaptureTaskSuccess();
		}
		else
		{
			m_completionCallback.onRemoveCaptureTaskFailure();
		}
	}
}
