/*
 * Deletes, on a background thread, the entries of a directory last modified more than 86400000 ms
 * ago (24 × 60 × 60 × 1000, one day). Only the first FileRef is used, and the result is always
 * null.
 */
package app.capture;

import android.os.AsyncTask;

import app.capture2.FileRef;
import com.pelvaro.util.LogFacade;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class FileCleanupTask extends AsyncTask {

    protected Void cleanUpFiles(FileRef... params) {
        File fileRef = params[0].getFile();
        if (fileRef != null) {
            try {
                LogFacade.logInfo("CleanUpFilesTask", "CleanUpFilesTask: Starting cleanup process. Checking directory for files older than the retention period.");
                File[] files = fileRef.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read, so
                // nothing is deleted then.
                if (files == null) {
                    return null;
                }
                Date now = new Date();
                for (File file : files) {
                    Date lastModified = new Date(file.lastModified());
                    long diff = now.getTime() - lastModified.getTime();
                    // files older than one day are removed
                    if (diff > 86400000L && !file.delete()) {
                        LogFacade.logError("CleanUpFilesTask", "CleanUpFilesTask: Failed to delete files");
                    }
                }
            } catch (Exception e) {
                // Any exception ends the whole pass, so entries not yet visited remain.
                LogFacade.logError("CleanUpFilesTask", "Failed to delete files with exception: " + Arrays.toString(e.getStackTrace()));
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The arguments must arrive as a FileRef array.
        return this.cleanUpFiles((FileRef[]) params);
    }
}
