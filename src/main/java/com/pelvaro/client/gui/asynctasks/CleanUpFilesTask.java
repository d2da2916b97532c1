package com.pelvaro.client.gui.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.gui.asynctasks.parameters.CleanUpFilesTaskParams;

import java.io.File;
import java.util.Date;

/**
 * AsyncTask that deletes files older than one day from a given directory. An
 * error is printed to the error log for each file that could not be deleted.
 */
public class CleanUpFilesTask extends AsyncTask<CleanUpFilesTaskParams, Void, Void> {

	private static final String TAG = "CleanUpFilesTask";

	/** Max duration in milliseconds for files to remain on device (24 hours) */
	private static final int TIME_TO_REMAIN_ON_DEVICE = 86400000;

	@Override
	protected Void doInBackground(CleanUpFilesTaskParams... params) {
		// Only the first parameter object is used; any further ones are ignored.
		CleanUpFilesTaskParams taskParameters = params[0];
		File fDirectory = taskParameters.getDirectory();
		if(fDirectory != null) {
			Log.i(TAG, "Deleting old files from: " + fDirectory.getAbsolutePath());
			// listFiles returns null when the path is not a directory or cannot be read, so
			// nothing is deleted in that case. It is called twice, so the loop works on a fresh
			// listing.
			if (fDirectory.listFiles() != null) {
				Date now = new Date();
				for (File f : fDirectory.listFiles()) {
					Date fileDate = new Date(f.lastModified());
					// Only files modified more than 86400000 ms (24 hours) ago are removed. A
					// failed delete is logged and the loop goes on to the next file.
					if ((now.getTime() - fileDate.getTime()) > TIME_TO_REMAIN_ON_DEVICE) {
						if (!f.delete()) {
							Log.e(TAG, "Failed to delete file: " + f.getAbsolutePath());
						}
					}
				}
			}
		}
		return null;
	}
}
