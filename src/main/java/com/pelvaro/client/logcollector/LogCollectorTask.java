/*
 * Runs as a background task delegate that dumps the logcat buffer into a file inside a hidden
 * directory under the given base path. It returns a result carrying that file's Uri. The base path
 * comes from the first argument, so at least one argument is required.
 */
package com.pelvaro.client.logcollector;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogCollectorTask  extends IAsyncTask.DefaultDelegate<String, Void, LogCollectorTaskResult> {
    
    private static final String TAG = "LogCollectorTask";
    private static final String LogFileName = "logfile.txt";
    private static final String LogDirectoryName = ".logs";


    @Override
    public LogCollectorTaskResult doInBackground(IAsyncTask<String, Void, LogCollectorTaskResult> task, String... path) {

        String dirPath = path[0];
        LogCollectorTaskResult result = null;


        try {

            // "-d" makes logcat dump its buffer and exit instead of following it, which lets the
            // copy below reach end of stream; "-v time" adds timestamps.
            String cmdparams[]={"logcat", "-d", "-v", "time"};
            // Below API level 16 no file is written, but the result still reports status true with
            // a null Uri.
            if (Build.VERSION.SDK_INT >= 16) {

                String logDirPath = dirPath + "/" + LogDirectoryName;
                File logDir = new File(logDirPath);
                // exists() is checked first because mkdirs() returns false for a directory that
                // already exists.
                if (logDir.exists() || logDir.mkdirs()) {
                    File logFile = new File(logDir, LogFileName);
                    Process logprocess = Runtime.getRuntime().exec(cmdparams);
                    // Opening the stream truncates any earlier logfile.txt, so each run replaces
                    // the previous dump.
                    FileOutputStream logfile_stream = new FileOutputStream(logFile);
                    try
                    {
                        CtxIoUtils.copy(logprocess.getInputStream(), logfile_stream);
                    }
                    finally
                    {
                        // A failed close is only logged, so the result is still built with the
                        // file's Uri.
                        try {
                            logfile_stream.close();
                        }
                        catch(IOException e) {
                            Log.i(TAG, "Ignoring failure to close logfile stream: " + Log.getStackTraceString(e));
                        }
                    }

                    result = new LogCollectorTaskResult(Uri.fromFile(logFile), true);
                } else {
                    // The result stays null on this path.
                    Log.e(TAG, "Unable to create log file directory directory");
                }

            }else {
                result = new LogCollectorTaskResult(null, true);
                Log.d(TAG, "The capablity to filter logs is available only after Android 16");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Log Collection failed", e);

        }

        return result;
    }

}
