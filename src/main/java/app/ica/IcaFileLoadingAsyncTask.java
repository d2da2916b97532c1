/*
 * Loads ICA launch text off the UI thread and hands the outcome to an IcaFileCallback.
 * doInBackground passes its arguments to loadIca, which reads only the first IcaFileSource, either
 * through its ContentResolver and Uri or by taking the path string as the text itself, and then
 * requires a [WFClient] line. The IcaFileResult carries the text and a FileType verdict, and
 * onPostExecute delivers it on the main thread through deliverResult. Rejected input is logged
 * line by line before its content is cleared.
 */
package app.ica;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.MimeHandler.asynctasks.FileType;
import com.pelvaro.util.LogFacade;
import listeners.IcaFileCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

public class IcaFileLoadingAsyncTask extends AsyncTask {
    private IcaFileCallback callback;

    public IcaFileLoadingAsyncTask(IcaFileCallback callback) {
        this.callback = callback;
    }

    /**
     * Dumps rejected input for diagnosis: the header reads "does contain" or "does not contain"
     * according to the section check, and every line follows at error level; if line reading
     * fails, the whole string is logged at once.
     */
    private void logIcaContents(String tag, String contents) {
        if (contents == null) {
            LogFacade.logError(tag, "No ICA file provided");
            return;
        }
        String message = "Invalid ICA file (does %scontain WFClient section)";
        String supplement = "";
        if (!containsWfClientSection(contents)) {
            supplement = "not ";
        }
        LogFacade.logError(tag, String.format(message, supplement));

        StringReader stringReader = new StringReader(contents);
        BufferedReader reader = new BufferedReader(stringReader);
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                LogFacade.logError(tag, line);
            }
        } catch (IOException ex) {
            LogFacade.logThrowable(tag, "Failed to output all ICA file lines", ex);
            LogFacade.logError(tag, contents);
        }
    }

    /**
     * Decodes the stream as UTF-8 and rejoins the lines with a newline after each one, so CRLF
     * input comes back as LF with a trailing newline. An IOException returns whatever was read so
     * far, possibly an empty string, and the stream is then closed as after a normal read.
     */
    private String readIcaFile(ContentResolver contentResolver, Uri uri) {
        StringBuilder content = new StringBuilder();
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            for (String line; (line = reader.readLine()) != null; ) {
                content.append(line);
                content.append("\n");
            }
        } catch (IOException ex) {
            LogFacade.logError("IcaFileLoadingAsyncTask", LogFacade.describeThrowable(ex));
        }

        if (inputStream != null) {
            ClientUtil.closeStream(inputStream);
        }

        return content.toString();
    }

    /**
     * Looks for a line equal to [WFClient], ignoring case but not whitespace: "[wfclient]"
     * matches, " [WFClient]" does not.
     */
    private boolean containsWfClientSection(String content) {
        StringReader stringReader = new StringReader(content);
        BufferedReader reader = new BufferedReader(stringReader);
        String line;
        try {
            do {
                line = reader.readLine();
                if (line == null) {
                    return false;
                }
            } while (!"[WFClient]".equalsIgnoreCase(line));
            return true;
        } catch (IOException ex) {
            LogFacade.logError("IcaFileLoadingAsyncTask", LogFacade.describeThrowable(ex));
            return false;
        }
    }

    /**
     * Only icaFileSources[0] is used, so an empty array throws. Missing content, including a
     * source with neither Uri nor path, or content without the section yields FILE_TYPE_INVALID
     * with null content. A SecurityException or IllegalStateException raised while reading maps to
     * its own FileType and leaves the content unset.
     */
    protected IcaFileResult loadIca(IcaFileSource... icaFileSources) {
        IcaFileSource source = icaFileSources[0];
        IcaFileResult result = new IcaFileResult();
        try {
            // a content URI takes precedence over inline ICA text
            if (source.getUri() != null) {
                result.setContent(readIcaFile(source.getResolver(), source.getUri()));
            } else if (source.getPath() != null) {
                result.setContent(source.getPath());
            }
            if (result.getContent() == null || !containsWfClientSection(result.getContent())) {
                LogFacade.logError("IcaFileLoadingAsyncTask", "Invalid ICA file received");
                logIcaContents("IcaFileLoadingAsyncTask", result.getContent());
                result.setContent(null);
                result.setFileType(FileType.FILE_TYPE_INVALID);
                return result;
            }
        } catch (SecurityException ex) {
            LogFacade.logError("IcaFileLoadingAsyncTask", LogFacade.describeThrowable(ex));
            result.setFileType(FileType.FILE_ACCESS_SECURITY_EXCEPTION);
            return result;
        } catch (IllegalStateException ex) {
            LogFacade.logError("IcaFileLoadingAsyncTask", LogFacade.describeThrowable(ex));
            result.setFileType(FileType.FILE_ACCESS_PENDING_MEDIA_EXCEPTION);
            return result;
        }
        result.setFileType(FileType.FILE_TYPE_ICA);
        return result;
    }

    protected void deliverResult(IcaFileResult result) {
        callback.onResult(result);
    }

    protected void callProgress(Void... values) {
        // Hands progress to AsyncTask's default handler, which does nothing.
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread, so the callback receives the result there.
        deliverResult((IcaFileResult) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        callProgress((Void[]) values);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs on the worker thread; its return value is what onPostExecute receives.
        return loadIca((IcaFileSource[]) objects);
    }
}
