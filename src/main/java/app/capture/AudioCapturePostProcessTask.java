/*
 * Post-processes a finished audio recording on a background thread and reports the outcome on the
 * main thread. processCapture takes the file path, output directory and a numeric id from the
 * first DownloadRecord and keeps them in fields. It then calls writeMetadata, which reads duration
 * and MIME type, writes a text metadata file, and puts encoding and duration into the shared
 * session. processCapture adds status, normalized paths, size and quality. onPostExecute passes
 * that session to notifyListener, which chooses the listener method by status code.
 */
package app.capture;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import app.capture2.DownloadRecord;
import capture.AudioCaptureSession;
import com.pelvaro.util.LogFacade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioCapturePostProcessTask extends AsyncTask {

    private String filePath = null;
    private File outputDir = null;
    private String captureId = null;
    private AudioCaptureListener listener = null;
    /**
     * One session per task, created in the constructor and filled by writeMetadata and
     * processCapture; the same object is returned and later delivered to the listener.
     */
    private AudioCaptureSession result = null;


    public AudioCapturePostProcessTask(AudioCaptureListener listener) {
        this.listener = listener;
        this.result = new AudioCaptureSession();
    }

    /**
     * Needs filePath, outputDir and captureId already set by processCapture. Returns the metadata
     * file's absolute path, or null when duration or MIME type is missing or the file cannot be
     * opened. When duration or MIME type is missing, encoding and duration in the result are left
     * unset.
     */
    private String writeMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        String retValue = null;

        if (duration != null && mimeType != null) {
            String fullFilePath = captureId;
            File outFile = new File(outputDir, fullFilePath + "_metadata.txt");

            try (PrintWriter outStream = new PrintWriter(outFile)) {
                outStream.append("Capture ID: " + captureId);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm Z", Locale.ENGLISH);
                outStream.append("\nDate: " + sdf.format(new Date()));
                outStream.append("\nDuration: " + duration + " ms");    // milliseconds
                outStream.append("\nMIME type: " + mimeType);
                retValue = outFile.getAbsolutePath();
                LogFacade.logVerbose("PostProcessAudioCaptureTask", "Metadata written to file.");
            } catch (FileNotFoundException ex) {
                LogFacade.logError("PostProcessAudioCaptureTask", ex.getMessage());
            }

            // Encoding stays 0 when the extension is null or no branch matches; the extension
            // checks run before the MIME checks, and the MIME checks are reached only with a
            // non-null extension.
            int audioFormat = 0;
            String fileExtension = CapturePathUtils.getFileExtension(filePath);
            if (fileExtension != null) {
                if (fileExtension.equalsIgnoreCase(".mp3")) {
                    audioFormat = 2;
                } else if (fileExtension.equalsIgnoreCase(".3gpp") || fileExtension.equalsIgnoreCase(".3ga")) {
                    audioFormat = 3;
                } else if (fileExtension.equalsIgnoreCase(".wav")) {
                    audioFormat = 4;
                } else if (fileExtension.equalsIgnoreCase(".aac")) {
                    audioFormat = 5;
                } else if (mimeType.equalsIgnoreCase("audio/mp4")) {
                    audioFormat = 1;
                } else if (mimeType.equalsIgnoreCase("audio/amr")) {
                    audioFormat = 6;
                } else if (mimeType.equalsIgnoreCase("audio/amr-wb")) {
                    audioFormat = 7;
                }
            }

            result.getAudioProperties().setEncoding(audioFormat);
            // Rounds milliseconds to whole seconds: a duration string of 2500 gives 2.5, which
            // rounds to 3.
            result.getAudioProperties().setDuration((int) Math.round(Double.parseDouble(duration) / 1000D)); // seconds
        }
        return retValue;
    }

    protected AudioCaptureSession processCapture(DownloadRecord... params) {
        DownloadRecord audio = params[0];
        // A value of -1 marks the record as unusable below; otherwise it becomes the capture id in
        // hex, e.g. 255 becomes ff, which names the metadata file.
        long captureId = audio.getSize();
        filePath = audio.getName();
        outputDir = audio.getFile();

        if (captureId != -1 && filePath != null && outputDir != null) {
            // Set up the capture context details
            this.captureId = Long.toHexString(captureId);
            // A null metadata path is only logged; the capture still counts as successful and the
            // null passes through normalizeStoragePath unchanged.
            String metadataPath = writeMetadata();
            if (metadataPath == null) {
                LogFacade.logVerbose("PostProcessAudioCaptureTask", "No metadata file created.");
            }

            result.setStatus(0); // CMP_CAPTURE_NO_ERROR
            result.getFiles().setCaptureFilePath(CapturePathUtils.normalizeStoragePath(filePath));
            result.getFiles().setMetadataFilePath(CapturePathUtils.normalizeStoragePath(metadataPath));
            // Byte length narrowed to int; File.length() gives 0 for a missing file.
            result.getAudioProperties().setFileSize((int) (new File(filePath)).length());
            result.getAudioProperties().setQuality(100);
            return result;
        } else {
            LogFacade.logError("PostProcessAudioCaptureTask", "Parameters for Audio Capture post-processing were invalid.");
            result.setStatus(3); // CMP_ERROR_CAPTURE_AUDIO
            return result;
        }
    }

    /**
     * Runs on the main thread via onPostExecute. Status 0 goes to onAudioCaptureSuccess and 3 to
     * onAudioCaptureError, both with data type 20; any other status is only logged and the
     * listener is not called.
     */
    protected void notifyListener(AudioCaptureSession capture) {
        int errorCode = capture.getStatus();
        if (errorCode == 0) {
            LogFacade.logVerbose("PostProcessAudioCaptureTask", "onPostExecute errorCode = CMP_CAPTURE_NO_ERROR");
            this.listener.onAudioCaptureSuccess(errorCode, 20, capture.getFiles(), capture.getAudioProperties());
        } else if (errorCode == 3) {
            LogFacade.logVerbose("PostProcessAudioCaptureTask", "onPostExecute errorCode = CMP_ERROR_CAPTURE_AUDIO");
            this.listener.onAudioCaptureError(errorCode, 20);
        } else {
            LogFacade.logVerbose("PostProcessAudioCaptureTask", "onPostExecute errorCode = " + errorCode);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.processCapture((DownloadRecord[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.notifyListener((AudioCaptureSession) result);
    }

}
