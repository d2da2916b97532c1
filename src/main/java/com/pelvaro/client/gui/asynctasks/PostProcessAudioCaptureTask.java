package com.pelvaro.client.gui.asynctasks;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.gui.asynctasks.parameters.PostProcessAudioCaptureTaskParams;
import com.pelvaro.client.gui.asynctasks.results.PostProcessAudioCaptureTaskResults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * AsyncTask used for Audio Capture post-processing </br> Expects an instance of
 * PostProcessAudioCaptureTaskParams as parameters to the
 * <code>execute()</code> call</br> Returns an instance of
 * PostProcessAudioCaptureTaskResults in <code>onPostExecute()</code>
 */
public class PostProcessAudioCaptureTask extends AsyncTask<PostProcessAudioCaptureTaskParams, Void, PostProcessAudioCaptureTaskResults> {

	// Logging
	private static final String TAG = "PostProcessAudioCaptureTask";

	// Completion callback
	private AsyncTaskCallbackInterfaces.PostProcessAudioCaptureCallbacks m_completionCallback = null;

	// File paths
	private String m_originalCaptureFilePath = null;
	private File m_outputDirectory = null;
	private String m_hexCaptureId = null;

	// Results
	private PostProcessAudioCaptureTaskResults results = null;

	/**
	 * Constructor
	 */
	public PostProcessAudioCaptureTask(AsyncTaskCallbackInterfaces.PostProcessAudioCaptureCallbacks completionCallback) {
		// Set the completion callback
		m_completionCallback = completionCallback;

		// Instantiate task results
		results = new PostProcessAudioCaptureTaskResults();
	}

	@Override
	protected PostProcessAudioCaptureTaskResults doInBackground(PostProcessAudioCaptureTaskParams... params) {
		PostProcessAudioCaptureTaskParams taskParameters = params[0];

		final long captureId = taskParameters.getCaptureId();
		m_originalCaptureFilePath = taskParameters.getAudioCaptureFilePath();
		m_outputDirectory = taskParameters.getOutputDirectory();

		// A capture ID of -1 or a missing path is treated as invalid input and returns status 3,
		// which onPostExecute reports as a failure.
		if (captureId == -1 || m_originalCaptureFilePath == null || m_outputDirectory == null) {
			// Invalid parameters
			Log.e(TAG, "Parameters for Audio Capture post-processing were invalid.");
			results.setStatus(3);
			return results;
		}

		// Calculate file names from the capture ID
		m_hexCaptureId = Long.toHexString(captureId);

		// Produce a metadata file
		final String metaFilePath = createMetadataFile();
		// A missing metadata file does not fail the task; the status is still 0 and the metadata
		// path stays null.
		if (metaFilePath == null) {
			Log.d(TAG, "No metadata file created.");
		}

		/*
		 * Set the task results
		 */
		// Status
		results.setStatus(0);

		// Captured files
		final String surfaceRes1080pUri = PostProcessCaptureTaskUtils.changeMountPoint(m_originalCaptureFilePath);
		results.getCapturedFiles().setCaptureFilePath(surfaceRes1080pUri);

		final String metadataFileUri = PostProcessCaptureTaskUtils.changeMountPoint(metaFilePath);
		results.getCapturedFiles().setMetadataFilePath(metadataFileUri);

		// Captured audio properties
		final File audio = new File(m_originalCaptureFilePath);
		// The cast to int truncates the size of files of 2 GB or more. A missing file reports 0.
		results.getCapturedAudioProperties().setFileSize((int) audio.length());
		results.getCapturedAudioProperties().setQuality(100);

		return results;
	}

	protected void onPostExecute(PostProcessAudioCaptureTaskResults result) {
		int errorCode = result.getStatus();
		// Any status other than 0 or 3 is only logged, and no callback is invoked.
		if (errorCode == 0) {
			Log.d(TAG, "onPostExecute errorCode = CMP_CAPTURE_NO_ERROR");
			m_completionCallback.onPostProcessAudioCaptureTaskSuccess(errorCode, 20,
					result.getCapturedFiles(), result.getCapturedAudioProperties());
		} else if (errorCode == 3) {
			Log.d(TAG, "onPostExecute errorCode = CMP_ERROR_CAPTURE_AUDIO");
			m_completionCallback.onPostProcessAudioCaptureTaskFailure(errorCode, 20);
		}

		else {
			Log.d(TAG, "onPostExecute errorCode = " + errorCode);
		}
	}

	/**
	 * Reads a selection of metadata from the audio file and writes it into a
	 * new metadata file.
	 * 
	 * @return The path to the metadata file if it is created; otherwise,
	 *         <code>null</code>.
	 */
	private String createMetadataFile() {
		// Retrieve metadata from the audio file using the
		// MediaMetadataRetriever
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(m_originalCaptureFilePath);

		final String tag_duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		final String tag_mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

		// Encoding and duration are set only after both tags are read. If either tag is missing,
		// both properties keep their defaults.
		if (tag_duration == null || tag_mime == null) {
			// No metadata has been retrieved
			return null;
		}

		String metadataFilePath = null;

		// Create a file to store the metadata in
		final File audioMetadataFile = new File(m_outputDirectory, m_hexCaptureId + PostProcessCaptureTaskUtils.CAPTURE_METADATA_FILE_NAME_SUFFIX
				+ PostProcessCaptureTaskUtils.CAPTURE_METADATA_FILE_EXTENSION);
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(audioMetadataFile);

			// Write the retrieved metadata into the new metadata file
			pw.append("Capture ID: " + m_hexCaptureId);
			// The English locale and the time zone offset keep the date text the same on any
			// device, for example 2024/01/31 14:05 +0000.
			final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm Z", Locale.ENGLISH);
			final Date date = new Date();
			pw.append("\nDate: " + format.format(date));
			pw.append("\nDuration: " + tag_duration + " ms");
			pw.append("\nMIME type: " + tag_mime);
			metadataFilePath = audioMetadataFile.getAbsolutePath();
			Log.d(TAG, "Metadata written to file.");
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (pw != null) pw.close();
		}

		// Some of the metadata gathered determines certain values in the
		// captured audio properties
		final String fileExt = PostProcessCaptureTaskUtils.getFileExtension(m_originalCaptureFilePath);

		// The file extension is checked before the MIME type, so an .mp3 file maps to 2 whatever
		// its MIME type is. The MIME type decides only for unrecognised extensions. A path with no
		// extension leaves the encoding at 0.
		int encoding = 0;
		if (fileExt != null) {
			if (fileExt.equalsIgnoreCase(".mp3")) {
				encoding = 2;
			} else if (fileExt.equalsIgnoreCase(".3gpp")) {
				encoding = 3;
			} else if (fileExt.equalsIgnoreCase(".3ga")) {
				encoding = 3;
			} else if (fileExt.equalsIgnoreCase(".wav")) {
				encoding = 4;
			} else if (fileExt.equalsIgnoreCase(".aac")) {
				encoding = 5;
			} else if (tag_mime.equalsIgnoreCase("audio/mp4")) {
				encoding = 1;
			} else if (tag_mime.equalsIgnoreCase("audio/amr")) {
				encoding = 6;
			} else if (tag_mime.equalsIgnoreCase("audio/amr-wb")) {
				encoding = 7;
			}
		}
		results.getCapturedAudioProperties().setEncoding(encoding);
		// The duration in milliseconds is rounded to whole seconds, so 2500 ms becomes 3.
		results.getCapturedAudioProperties().setDuration((int) Math.round(Double.parseDouble(tag_duration) / 1000.0));

		return metadataFilePath;
	}
}
