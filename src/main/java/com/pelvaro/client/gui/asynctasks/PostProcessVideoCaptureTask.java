/*
 * Turns a finished video recording into result data on a background thread. doInBackground checks
 * the inputs, then calls createMetadataFile, which reads the recording with
 * MediaMetadataRetriever, writes a text summary named after the hex capture id into the output
 * directory, and stores duration, height, width and encoding in the shared results object.
 * doInBackground then adds the status, the file paths, the file size and the quality.
 * onPostExecute runs on the UI thread and reports status 0 as success and status 2 as failure to
 * the callback, passing 20 as the capture type. createMetadataFile depends on the fields that
 * doInBackground assigns first.
 */
package com.pelvaro.client.gui.asynctasks;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.gui.asynctasks.parameters.PostProcessVideoCaptureTaskParams;
import com.pelvaro.client.gui.asynctasks.results.PostProcessVideoCaptureTaskResults;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PostProcessVideoCaptureTask extends AsyncTask<PostProcessVideoCaptureTaskParams, Void, PostProcessVideoCaptureTaskResults>
{
	private static final String TAG = "PostProcessVideoCaptureTask";

	private AsyncTaskCallbackInterfaces.PostProcessVideoCaptureCallbacks m_completionCallback = null;
	private String m_originalCaptureFilePath = null;
	private File m_outputDirectory = null;
	private String m_hexCaptureId = null;
	/**
	 * Created once in the constructor and filled in by both doInBackground and createMetadataFile;
	 * an AsyncTask instance runs only once, so it is never reset.
	 */
	private PostProcessVideoCaptureTaskResults results = null;

	public PostProcessVideoCaptureTask(AsyncTaskCallbackInterfaces.PostProcessVideoCaptureCallbacks completionCallback)
	{
		m_completionCallback = completionCallback;
		results = new PostProcessVideoCaptureTaskResults();
	}

	@Override
	protected PostProcessVideoCaptureTaskResults doInBackground(PostProcessVideoCaptureTaskParams... params)
	{
		// Only the first parameter object is used; any others are ignored.
		PostProcessVideoCaptureTaskParams taskParameters = params[0];
		long captureId = taskParameters.getCaptureId();
		int captureQuality = taskParameters.getCaptureQuality();

		m_originalCaptureFilePath = taskParameters.getVideoCaptureFilePath();
		m_outputDirectory = taskParameters.getOutputDirectory();

		// -1 is the default capture id in PostProcessVideoCaptureTaskParams, so an id that was
		// never set counts as invalid here.
		if(captureId != -1 && m_originalCaptureFilePath != null && m_outputDirectory != null)
		{
			// This must be set before createMetadataFile runs, because it names the output file;
			// for example, id 255 gives "ff" and the file "ff_metadata.txt".
			m_hexCaptureId = Long.toHexString(captureId);
			String metaFilePath = createMetadataFile();
			// A missing metadata file does not fail the task: the status is still 0, and the null
			// path is passed on as the metadata file path.
			if(metaFilePath == null)
			{
				Log.d(TAG, "No metadata file created.");
			}

			// 0 = CMP_CAPTURE_NO_ERROR
			results.setStatus(0);
			results.getCapturedFiles().setCaptureFilePath(PostProcessCaptureTaskUtils.changeMountPoint(m_originalCaptureFilePath));
			results.getCapturedFiles().setMetadataFilePath(PostProcessCaptureTaskUtils.changeMountPoint(metaFilePath));

			CapturedVideoProperties vidProperties = results.getCapturedVideoProperties();

			vidProperties.setCameraSelection(0);
			File captureFile = new File(m_originalCaptureFilePath);
			// File.length returns 0 when the file does not exist; the long result is narrowed to
			// int.
			vidProperties.setFileSize((int) captureFile.length());
			vidProperties.setQuality(captureQuality);
		}
		else
		{
			Log.e(TAG, "Parameters for Video Capture post-processing were invalid.");
			// 2 = CMP_ERROR_CAPTURE_VIDEO
			results.setStatus(2);
		}
		return results;
	}

	@Override
	protected void onPostExecute(PostProcessVideoCaptureTaskResults results)
	{
		int errorCode = results.getStatus();

		// Only 0 and 2 are ever set by doInBackground, so the final branch just logs.
		if(errorCode == 0)
		{
			Log.d(TAG, "onPostExecute errorCode = CMP_CAPTURE_NO_ERROR");
			// 20 identifies a video capture
			m_completionCallback.onPostProcessVideoCaptureTaskSuccess(errorCode, 20,
					results.getCapturedFiles(), results.getCapturedVideoProperties());
		}
		else if(errorCode == 2)
		{
			Log.d(TAG, "onPostExecute errorCode = CMP_ERROR_CAPTURE_VIDEO");
			m_completionCallback.onPostProcessVideoCaptureTaskFailure(errorCode, 20);
		}
		else
		{
			Log.d(TAG, "onPostExecute errorCode = " + errorCode);
		}
	}

	/**
	 * Returns the absolute path of the written summary, or null when duration or MIME type is
	 * missing or the file cannot be opened. In every case it also stores duration, height, width
	 * and encoding in results.
	 */
	private String createMetadataFile()
	{
		String metaFilePath = null;

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(m_originalCaptureFilePath);
		String tag_duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		String tag_mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		String tag_height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		String tag_width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String tag_bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		// Missing height, width or bitrate become "0", so the summary lines have a value and the
		// parseInt calls below get a number.
		if(tag_height == null )
		{
			tag_height = "0";
		}

		if(tag_width == null )
		{
			tag_width = "0";
		}

		if(tag_bitrate == null)
		{
			tag_bitrate = "0";
		}

		// The summary file is written only when both duration and MIME type were found.
		if(tag_duration != null && tag_mime != null)
		{	
			String fileName = m_hexCaptureId + "_metadata.txt";
			File videoMetadataFile = new File(m_outputDirectory, fileName);

			PrintWriter writer = null;
			try
			{
				// PrintWriter(File) creates or truncates the file and throws FileNotFoundException
				// if it cannot be opened.
				writer = new PrintWriter(videoMetadataFile);

				writer.append("Capture ID: " + m_hexCaptureId);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm Z", Locale.ENGLISH);
				String dateTime = dateFormat.format(new Date());
				writer.append("\nDate: " + dateTime);

				writer.append("\nDuration: " + tag_duration + " ms");
				writer.append("\nMIME type: " + tag_mime);
				writer.append("\nVideo height: " + tag_height);
				writer.append("\nVideo width: " + tag_width);
				writer.append("\nBitrate: " + tag_bitrate + " bps");

				// This is set only after every line is appended, so if the open fails, the method
				// returns null.
				metaFilePath = videoMetadataFile.getAbsolutePath();

				Log.d(TAG, "Metadata written to file.");
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, e.getMessage());
			}
			finally
			{
				// Closing the writer also flushes the appended text to the file.
				if(writer != null)
				{
					writer.close();
				}
			}
		}

		// The extension match ignores case and includes the dot: ".3gp" gives 4, ".mp4" gives 1,
		// and any other extension or none stays 0.
		int encoding = 0;
		String fileExtension = PostProcessCaptureTaskUtils.getFileExtension(m_originalCaptureFilePath);
		if(fileExtension != null && fileExtension.equalsIgnoreCase(".3gp"))
		{
			encoding = 4;
		}
		else if(fileExtension != null && fileExtension.equalsIgnoreCase(".mp4"))
		{
			encoding = 1;
		}

		//Capture duration is in milliseconds. Round self to nearest second.
		CapturedVideoProperties vidProperties = results.getCapturedVideoProperties();
		// Rounds milliseconds to whole seconds: "12600" gives 12.6 and then 13, "12400" gives 12,
		// and a missing duration gives 0.
		vidProperties.setDuration(tag_duration != null ? (int) Math.round(Double.parseDouble(tag_duration) / 1000) : 0);
		vidProperties.setHeight(Integer.parseInt(tag_height));
		vidProperties.setWidth(Integer.parseInt(tag_width));
		vidProperties.setEncoding(encoding);

		return metaFilePath;
	}
}
