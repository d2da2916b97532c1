/*
 * Imports a token file handed to this activity by an intent, then passes a private copy on to
 * RSATokenFileHandler. onCreate starts a background thread, which copies the file named by the
 * intent's data URI into the app cache directory and starts RSATokenFileHandler with the cached
 * file's URI as its data. Whether the copy or launch succeeds or throws, the activity finishes
 * itself afterwards, so it shows no screen of its own.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.client.Receiver.ui.activities.softtoken.RSATokenFileHandler;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.File;
import java.net.URI;

import org.apache.commons.io.FileUtils;

public class SdtidFileHandler extends Activity
{

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        startImport();
    }

    /**
     * The file work runs on a new thread so that onCreate returns without waiting for disk reads
     * and writes.
     */
    private void startImport()
    {
        new Thread(() ->
        {
            // The activity is passed in so that the finally block in importAndFinish can close it
            // once the thread's work ends.
            importAndFinish(this);
        }).start();
    }

    private void importAndFinish(Activity activity)
    {
        try
        {
            Uri rsaFilePath = copyRsaFileToCache();
            launchRsaTokenHandler(rsaFilePath);
        }
        catch (Exception e)
        {
            AppLogger.info("SdtidFileHandler", "SdtidFileHandler failed to import RSA Token file: " + e.getMessage());
            AppLogger.info("SdtidFileHandler", AppLogger.stackTraceOf(e));
        }
        finally
        {
            activity.finish();
        }
    }

    /**
     * Returns a file URI for the cached copy, or null after logging if any step throws; the launch
     * in importAndFinish runs with whatever this returns.
     */
    protected Uri copyRsaFileToCache()
    {
        try
        {
            Uri sourceUri = getIntent().getData();
            AppLogger.verbose("SdtidFileHandler", "Source RSA file path URI is: " + sourceUri);
            // new File(URI) accepts only an absolute, hierarchical file-scheme URI; a content or
            // http URI throws here and ends in the null return.
            File sourceTokenFile = new File(new URI(sourceUri.toString()));
            AppLogger.verbose("SdtidFileHandler", "Source RSA file path File absolute path is: " + sourceTokenFile.getAbsoluteFile());
            byte[] rsaTokenData = FileUtils.readFileToByteArray(sourceTokenFile);
            // createTempFile adds a generated part between the prefix and the ".sdtid" suffix, so
            // repeated imports do not overwrite earlier cached copies.
            File cacheTokenFile = File.createTempFile("rsasoftoken", ".sdtid", getCacheDir());
            FileUtils.writeByteArrayToFile(cacheTokenFile, rsaTokenData);
            Uri cacheFileUri = Uri.fromFile(cacheTokenFile);
            AppLogger.verbose("SdtidFileHandler", "Cached RSA file path URI is: " + cacheFileUri);

            return cacheFileUri;
        }
        catch (Exception e)
        {
            AppLogger.info("SdtidFileHandler", "Failed to copy RSA file: " +  e.getMessage());
            AppLogger.info("SdtidFileHandler", AppLogger.stackTraceOf(e));

            return null;
        }
    }

    protected void launchRsaTokenHandler(Uri filePath)
    {
        Intent intent = new Intent(this, RSATokenFileHandler.class);
        intent.setData(filePath);
        startActivity(intent);
    }
}
