/*
 * Loads ICA file text off the UI thread and checks it before handing it back. doInBackground reads
 * the text from a content Uri if one is given, otherwise it uses the supplied string. It accepts
 * the text only if some line equals [WFClient], ignoring case. Invalid input is logged line by
 * line and returned as a null file marked FileTypeInvalid. onPostExecute then passes the result to
 * the completion callback.
 */
package com.pelvaro.client.MimeHandler.asynctasks;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.MimeHandler.IcaFileLoadingTaskCompletionCallback;
import com.pelvaro.client.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

/**
 * An AsyncTask implementation capable of loading a Citrix ICA file. This is done on the background
 * AsyncTask thread. The result of the background processing is provided to the instantiating
 * class using a {@link com.pelvaro.client.MimeHandler.IcaFileLoadingTaskCompletionCallback}.
 */
public class IcaFileLoadingAsyncTask extends AsyncTask<IcaFileLoadParams,Void,IcaFileLoadResult> {
    private static final String TAG = "IcaFileLoadingAsyncTask";
    private IcaFileLoadingTaskCompletionCallback completionCallback;

    public IcaFileLoadingAsyncTask( IcaFileLoadingTaskCompletionCallback icaFileLoadingTaskCompletionCallback )
    {
        this.completionCallback = icaFileLoadingTaskCompletionCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // not used
    }

    @Override
    protected IcaFileLoadResult doInBackground(IcaFileLoadParams... params) {
        // Only the first params object is read; any others are ignored.
        IcaFileLoadParams param = params[0];
        IcaFileLoadResult result = new IcaFileLoadResult();

        // The Uri takes precedence over icaFile. If both are null, result.icaFile stays null and
        // the input is treated as invalid.
        if(param.contentString != null)
        {
            // A read failure still returns whatever text was read, possibly empty. An empty string
            // has no [WFClient] line and so lands in the invalid branch.
            result.icaFile = createICAFile( param.contentResolver, param.contentString );
        }
        else if(param.icaFile != null)
        {
            result.icaFile = param.icaFile;
        }

        if ( result.icaFile != null && icaFileContainsWfClientSection( result.icaFile ) )
        {
            result.fileType = FileType.FileTypeICA;
        } 
        else 
        {
          Log.e(TAG, "Invalid ICA file received");

          LogIcaFile( TAG, result.icaFile );
          // Cleared so the callback receives null for any rejected file, whatever its source.
          result.icaFile = null;
          result.fileType = FileType.FileTypeInvalid;
        }

        return result;
    }

    private void LogIcaFile( String tag, String icaFile )
    {
        if(icaFile == null) {
            Log.e(tag, "No ICA file provided");
        }
        else
        {
            Log.e( tag, "Invalid ICA file (does " + ( icaFileContainsWfClientSection( icaFile ) ? "" : "not " ) + "contain WFClient section)" );

            // Output all lines.
            StringReader reader = new StringReader( icaFile );
            BufferedReader br = new BufferedReader( reader );
            try {
                String line;
                while( ( line = br.readLine() ) != null )
                {
                    Log.e( tag, line );
                }
            } catch (IOException e1) {
                // If reading lines fails, the whole text is logged in one call instead.
                Log.e(tag, "Failed to output all ICA file lines", e1);

                // Just out put the whole thing.
                Log.e( tag, icaFile );
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // not used
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(IcaFileLoadResult result) {
        // handed back to the class that registered
        this.completionCallback.onIcaFileLoadingTaskComplete( result );
    }

    /**
     * Create an ICA file given the data.
     * @param contentResolver
     * @param contentUri
     * @return an ICA file
     */
    private String createICAFile( ContentResolver contentResolver, Uri contentUri ) {
        InputStream stream = null;
        StringBuilder sb = new StringBuilder();

        try {
            stream = contentResolver.openInputStream(contentUri);
            InputStreamReader inputReader = new InputStreamReader(stream, "UTF-8");
            BufferedReader br = new BufferedReader(inputReader);

            String line;
            while ((line = br.readLine()) != null) {
                // Lines are rejoined with "\n", so "\r\n" endings become "\n" and every non-empty
                // file ends with a newline.
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The stream is closed whether or not reading succeeded.
        if(stream != null) {
            Util.closeInputStream(stream);
        }

        return sb.toString();
    }

    private boolean icaFileContainsWfClientSection( String icaFile )
    {
        StringReader stringReader = new StringReader( icaFile );
        BufferedReader br = new BufferedReader(stringReader);
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // The match is on the whole line, so a line with extra spaces, e.g. " [WFClient]",
                // does not count.
                if ("[WFClient]".equalsIgnoreCase(line)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
