/*
 * Post-processes a picture file captured for a remote device's capture command on a background
 * thread, then reports the outcome to a callback on the UI thread. doInBackground first reads the
 * command, the original file path and the output directory into fields that every helper reads. It
 * then runs postProcessCapturedPicture, createThumbnailFile and createMetadataFile in that order,
 * and each helper writes into the shared results object. The thumbnail and metadata steps read the
 * original file, so the original can only be deleted after both have run. Only then is the
 * re-encoded file renamed into the original's place.
 */
package com.pelvaro.client.gui.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.gui.asynctasks.parameters.PostProcessPictureCaptureTaskParams;
import com.pelvaro.client.gui.asynctasks.results.PostProcessPictureCaptureTaskResults;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asynchronous task to post-process the picture captured by the remote device and generates
 * any files requested by the remote device (e.g. thumbnail and/or meta-data files).
 */
public class PostProcessPictureCaptureTask extends AsyncTask <PostProcessPictureCaptureTaskParams, Void, PostProcessPictureCaptureTaskResults>
{

	private static final String TAG = "PostProcessPictureCaptureTask";

	//File extension used for the processed capture and thumbnail files.
	private static final String CAPTURE_EXTENSION_JPG = ".jpg";
	/**
	 * Side lengths of the square box for each fixed thumbnail size. The thumbnail code uses only
	 * their product as a pixel area, e.g. small gives 100 * 100 = 10000 pixels. The large value
	 * also caps custom sizes.
	 */
	private static final int THUMBNAIL_SMALL_LENGTH = 100;
	private static final int THUMBNAIL_MEDIUM_LENGTH = 200;
	private static final int THUMBNAIL_LARGE_LENGTH = 300;

	/**
	 * Notified from onPostExecute, which runs on the UI thread.
	 */
	private AsyncTaskCallbackInterfaces.PostProcessPictureCaptureCallbacks m_completionCallback = null;

	/**
	 * These four fields are set at the start of doInBackground and read by every helper, so the
	 * helpers must not run before that point.
	 */
	private MRVCCmdCapturePictureRequest m_capturePictureCmd = null;
	private String m_originalCaptureFilePath = null;
	private File m_outputDirectory = null;
	private String m_captureId = null;

	/**
	 * Created once in the constructor and filled step by step by the helpers, then handed to
	 * onPostExecute.
	 */
	private PostProcessPictureCaptureTaskResults results = null;

	public PostProcessPictureCaptureTask(AsyncTaskCallbackInterfaces.PostProcessPictureCaptureCallbacks completionCallback)
	{
		m_completionCallback = completionCallback;
		results = new PostProcessPictureCaptureTaskResults();
	}

	@Override
	protected PostProcessPictureCaptureTaskResults doInBackground(PostProcessPictureCaptureTaskParams... params)
	{
		// Only the first parameter object is used. An empty array throws here.
		PostProcessPictureCaptureTaskParams taskParameters = params[0];

		// Get the input parameters
		m_capturePictureCmd =  taskParameters.getCapturePictureCmd();
		m_originalCaptureFilePath =  taskParameters.getPictureCaptureFilePath();
		m_outputDirectory = taskParameters.getOutputDirectory();

		// Status 1 is the error code and 0 is success, as the inline comments show.
		if (m_capturePictureCmd == null || m_originalCaptureFilePath == null || m_outputDirectory == null)
		{
			Log.e(TAG, "Parameters for Picture Capture post-processing were invalid.");
			results.setStatus(1); // CMP_ERROR_CAPTURE_PICTURE
			return results;
		}

		// The hex id names every output file, e.g. id 255 gives ff_processed.jpg, ff_thumbnail.jpg
		// and ff_metadata.txt.
		m_captureId = Long.toHexString(m_capturePictureCmd.getCaptureId());

		// A null path means re-encoding failed. The original path itself means no re-encoding was
		// needed.
		String finalCaptureFilePath = postProcessCapturedPicture();
		if (finalCaptureFilePath == null)
		{
			results.setStatus(1); // CMP_ERROR_CAPTURE_PICTURE
			return results;
		}
		else
		{
			// Runs while the original still exists because it decodes the original. A null
			// thumbnail path does not change the status.
			String thumbnailFilePath = createThumbnailFile();

			// The original is kept as the final file, so the metadata takes the image size from
			// its EXIF tags, which is why null is passed.
			if(finalCaptureFilePath.equals(m_originalCaptureFilePath)){
				//we just need to create a metadata file
				String metaFilePath = createMetadataFile(null);
				results.setStatus(0); // CMP_CAPTURE_NO_ERROR
				results.getCapturedFiles().setCaptureFilePath(PostProcessCaptureTaskUtils.changeMountPoint(finalCaptureFilePath));
				results.getCapturedFiles().setMetadataFilePath(PostProcessCaptureTaskUtils.changeMountPoint(metaFilePath));
				results.getCapturedFiles().setThumbnailFilePath(PostProcessCaptureTaskUtils.changeMountPoint(thumbnailFilePath));
			}
			else {
				// Passing the processed path makes the metadata report the re-encoded size. The
				// EXIF tags still come from the original, so this must run before the delete
				// below.
				String metaFilePath = createMetadataFile(finalCaptureFilePath);
				File originalCaptureFile = new File (m_originalCaptureFilePath);
				File processedCaptureFile = new File (finalCaptureFilePath);
				// Both files must be present before the swap. Otherwise the task fails without
				// touching either file.
				if (originalCaptureFile.exists() && processedCaptureFile.exists()) {
					// If the delete fails, the processed file stays on disk under its _processed
					// name and the task fails.
					if (!originalCaptureFile.delete()){
						Log.e(TAG, "Failed to delete file: " + m_originalCaptureFilePath);
						results.setStatus(1); // CMP_ERROR_CAPTURE_PICTURE
						return results;
					} else {
						Log.d(TAG, "Deleted file: " + m_originalCaptureFilePath);
						// Removes every _processed occurrence in the full path, not only in the
						// file name, e.g. .../ff_processed.jpg becomes .../ff.jpg.
						finalCaptureFilePath = finalCaptureFilePath.replace("_processed", "");
						// A failed rename leaves the processed file under its old name, while the
						// original is already deleted.
						if (processedCaptureFile.renameTo(new File(finalCaptureFilePath))) {
							Log.d(TAG, "Renamed file to: " + finalCaptureFilePath);
							results.setStatus(0);
							results.getCapturedFiles().setCaptureFilePath(PostProcessCaptureTaskUtils.changeMountPoint(finalCaptureFilePath));
							results.getCapturedFiles().setMetadataFilePath(PostProcessCaptureTaskUtils.changeMountPoint(metaFilePath));
							results.getCapturedFiles().setThumbnailFilePath(PostProcessCaptureTaskUtils.changeMountPoint(thumbnailFilePath));
						} else {
							Log.e(TAG, "Failed to rename file to: " + finalCaptureFilePath);
							results.setStatus(1); // CMP_ERROR_CAPTURE_PICTURE
						}
					}
				} else {
					Log.e(TAG, "Could not find expected files: " + m_originalCaptureFilePath + " and " + finalCaptureFilePath);
					results.setStatus(1); // CMP_ERROR_CAPTURE_PICTURE
				}
			}
			return results;
		}
	}

	//We return success or failure depending upon the state of the capture and meta files.
	@Override
	protected void onPostExecute(PostProcessPictureCaptureTaskResults result) {
		// Status 0 calls the success callback with the file paths and picture properties gathered
		// by the helpers, and 1 calls the failure callback. Any other value is only logged and no
		// callback is called.
		int status = result.getStatus();
		if (status == 0) {
			Log.d(TAG, "onPostExecute errorCode = CMP_CAPTURE_NO_ERROR");
			m_completionCallback.onPostProcessPictureCaptureTaskSuccess(status, 20, result.getCapturedFiles(), result.getCapturedPictureProperties());
		}
		else if (status == 1) {
			Log.d(TAG, "onPostExecute errorCode = CMP_ERROR_CAPTURE_PICTURE");
			m_completionCallback.onPostProcessPictureCaptureTaskFailure(status, 20);
		}
		else {
			Log.d(TAG, "onPostExecute errorCode = " + status);
		}
	}

	/**
	 * Writes <id>_metadata.txt from the original's EXIF tags and returns its absolute path. It
	 * returns null if the EXIF data cannot be opened or the file cannot be created.
	 */
	private String createMetadataFile(String procCaptureFilePath)
	{
		String metadataFilePath = null;
		PrintWriter pictureWriter = null;

		ExifInterface exifInterface = null;
		try
		{
			// An IOException here is only logged, and the method then returns null without writing
			// anything.
			exifInterface = new ExifInterface(m_originalCaptureFilePath);
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
		}

		if (exifInterface != null)
		{
			StringBuilder sbFileName = new StringBuilder();
			sbFileName.append(m_captureId);
			sbFileName.append("_metadata");
			sbFileName.append(".txt");
			File pictureMetadataFile = new File(m_outputDirectory, sbFileName.toString());

			String make = exifInterface.getAttribute(ExifInterface.TAG_MAKE);	//Mfr only
			String model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);	//Model only
			String aperture = exifInterface.getAttribute(ExifInterface.TAG_APERTURE);
			String exposureTime = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
			String flash = exifInterface.getAttribute(ExifInterface.TAG_FLASH);
			String focalLength = exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			String isoSpeed = exifInterface.getAttribute(ExifInterface.TAG_ISO);
			String width = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			String height = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);

			// EXIF width and length describe the original, so for a re-encoded file the size comes
			// from decoding only that file's header bounds, without loading pixels.
			if (procCaptureFilePath != null)
			{
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				bmOptions.inPurgeable = true;   
				BitmapFactory.decodeFile(procCaptureFilePath, bmOptions);
				width = Integer.toString(bmOptions.outWidth);
				height = Integer.toString(bmOptions.outHeight);
			}

			try
			{
				// Opening the file this way replaces any earlier metadata file of the same name.
				// PrintWriter does not throw on write errors, so the path below is set once the
				// file opens.
				pictureWriter = new PrintWriter(pictureMetadataFile);
				pictureWriter.append("Capture ID: ").append(m_captureId);
				pictureWriter.append("\nImage size: ").append(width).append(" x ").append(height);

				// Create Date is the time this file is written, not a date from the EXIF tags. The
				// pattern gives year/month/day, hour:minute and a numeric zone offset.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm Z", Locale.ENGLISH);
				Date now = new Date();
				pictureWriter.append("\nCreate Date: ").append(dateFormat.format(now));

				// Each label is always written. A missing tag leaves an empty value, and units or
				// prefixes are added only when the tag exists.
				pictureWriter.append("\nCamera Make: ").append((make != null ? make : ""));
				pictureWriter.append("\nCamera Model: ").append((model != null ? model : ""));
				pictureWriter.append("\nAperture: ").append((aperture != null ? "F"+aperture : ""));
				pictureWriter.append("\nExposure Time: ").append((exposureTime != null ? exposureTime+" s" : ""));
				pictureWriter.append("\nFlash: ").append((flash != null ? flash : ""));
				pictureWriter.append("\nFocal Length: ").append((focalLength != null ? focalLength+" mm" : ""));
				pictureWriter.append("\nISO Speed: ").append((isoSpeed != null ? isoSpeed : ""));
				metadataFilePath = pictureMetadataFile.getAbsolutePath();
				Log.d(TAG,"Metadata written to file.");
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, e.getMessage());
			}
			finally
			{
				// Closing in finally flushes and releases the file even when an exception was
				// thrown.
				if (pictureWriter != null)
				{
					pictureWriter.close();
				}
			}
		}
		return metadataFilePath;
	}

	/**
	 * Writes <id>_thumbnail.jpg and returns its path, or null if none is written. Type 1
	 * re-encodes the thumbnail embedded in the EXIF data. Types 2 to 4 use the fixed boxes, type 5
	 * uses the requested size capped at 300 per side, and any other type makes no thumbnail.
	 */
	private String createThumbnailFile()
	{
		String thumbnailFilePath = null;
		int widthThumbnail = 0;
		int heightThumbnail = 0;

		int thumbnailType = m_capturePictureCmd.getThumbnailType();
		switch(thumbnailType)
		{
		case 2:
			widthThumbnail = THUMBNAIL_SMALL_LENGTH;
			heightThumbnail = THUMBNAIL_SMALL_LENGTH;
			break;
		case 3:
			widthThumbnail = THUMBNAIL_MEDIUM_LENGTH;
			heightThumbnail = THUMBNAIL_MEDIUM_LENGTH;
			break;
		case 4:
			widthThumbnail = THUMBNAIL_LARGE_LENGTH;
			heightThumbnail = THUMBNAIL_LARGE_LENGTH;
			break;
		// The width and height stay 0 here, so the scaling block below is skipped and the
		// properties report a 0 x 0 thumbnail.
		case 1:
			//parse the original capture file for thumbnail
			ExifInterface exifInterface = null;
			try
			{
				exifInterface = new ExifInterface(m_originalCaptureFilePath);
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
			}
			if (exifInterface != null)
			{
				// Returns null when the picture carries no embedded thumbnail, and then no file is
				// written.
				byte[] thumbnailArray = exifInterface.getThumbnail();

				// The picture may carry no embedded thumbnail
				if (thumbnailArray != null)
				{
					//re-encode the embedded thumbnail into its own file
					StringBuilder sbFileName = new StringBuilder();
					sbFileName.append(m_captureId);
					sbFileName.append("_thumbnail");
					sbFileName.append(CAPTURE_EXTENSION_JPG);
					File pictureThumbnailFile = new File(m_outputDirectory, sbFileName.toString());

					try
					{
						FileOutputStream thumbnailOut = new FileOutputStream(pictureThumbnailFile.getAbsolutePath());
						Bitmap bitMap = BitmapFactory.decodeByteArray( thumbnailArray, 0, thumbnailArray.length);
						// Re-encodes the embedded thumbnail at full JPEG quality.
						bitMap.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailOut);
						thumbnailFilePath = pictureThumbnailFile.getAbsolutePath();
						thumbnailOut.close();
					}
					catch (FileNotFoundException e)
					{
						Log.e(TAG, e.getMessage());
					}
					catch (IOException e)
					{
						Log.e(TAG, e.getMessage());
					}
				}
			}
			break;
		case 5:
			// Only an upper bound is applied. A zero or negative value skips the thumbnail through
			// the check below.
			widthThumbnail = m_capturePictureCmd.getThumbnailWidth();
			heightThumbnail = m_capturePictureCmd.getThumbnailHeight();
			//limit thumbnail sizes
			if (widthThumbnail > THUMBNAIL_LARGE_LENGTH)
			{
				widthThumbnail = THUMBNAIL_LARGE_LENGTH;
			}
			if (heightThumbnail > THUMBNAIL_LARGE_LENGTH)
			{
				heightThumbnail = THUMBNAIL_LARGE_LENGTH;
			}
			break;
		default:
			// do not generate a thumbnail
			break;
		}

		if (widthThumbnail > 0 && heightThumbnail > 0)
		{
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inPurgeable = true;
			// Decodes the whole original into memory, and its dimensions fill outWidth and
			// outHeight.
			Bitmap originalBitmap = BitmapFactory.decodeFile(m_originalCaptureFilePath, bmOptions);

			//We scale it to the requested pixel area, keeping the original aspect ratio
			double ratio = ((double)bmOptions.outWidth / (double)bmOptions.outHeight);
			int maxAreaPixels = widthThumbnail * heightThumbnail;

			// The box is used as a pixel area at the original's aspect ratio. For example,
			// 4000x3000 has ratio 1.333, and small gives area 10000, so the height is sqrt(7500) =
			// 86.6, rounded to 87, and the width is 115.5, rounded to 115.
			double newThumbnailHeight = Math.sqrt((maxAreaPixels / ratio));
			double newThumbnailWidth = newThumbnailHeight * ratio;

			Bitmap newThumbnailBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)Math.round(newThumbnailWidth), (int)Math.round(newThumbnailHeight), true);

			StringBuilder sbFileName = new StringBuilder();
			sbFileName.append(m_captureId);
			sbFileName.append("_thumbnail");
			sbFileName.append(CAPTURE_EXTENSION_JPG);
			// Same name as the embedded-thumbnail case, so any earlier thumbnail file is
			// overwritten.
			File pictureThumbnailFile = new File(m_outputDirectory, sbFileName.toString());

			//Convert the new Bitmap into the JPEG file
			try
			{
				FileOutputStream fout = new FileOutputStream(pictureThumbnailFile);

				newThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				thumbnailFilePath = pictureThumbnailFile.getAbsolutePath();
				fout.close();
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, e.getMessage());
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
			}
			// Logged even when writing the file failed.
			Log.d(TAG,"Thumbnail written to file.");
		}


		// Records the requested box, after type 5 clamping, and not the scaled bitmap's actual
		// size.
		results.getCapturedPictureProperties().setThumbnailType(thumbnailType);
		results.getCapturedPictureProperties().setThumbnailHeight(heightThumbnail);
		results.getCapturedPictureProperties().setThumbnailWidth(widthThumbnail);

		return thumbnailFilePath;
	}

	//Take the captured picture and compress it according to the parameters set by the remote device.
	//Returns the path of the resulting file, or null if post-processing failed.
	private String postProcessCapturedPicture()
	{
		String finalPicturePath = null;

		// Out-of-range quality falls back to full quality, e.g. 0 or 150 becomes 100.
		int reqQuality = m_capturePictureCmd.getQuality();
		if (reqQuality < 1 || reqQuality > 100)
		{
			reqQuality = 100;
		}

		double reqHeight = m_capturePictureCmd.getDesiredHeight();
		double reqWidth = m_capturePictureCmd.getDesiredWidth();

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inPurgeable = true;
		bmOptions.inJustDecodeBounds = true;
		// Reads only the header, so no pixel memory is used for this size check.
		BitmapFactory.decodeFile(m_originalCaptureFilePath, bmOptions);
		double originalBitmapHeight = bmOptions.outHeight;
		double originalBitmapWidth = bmOptions.outWidth;

		// 0 means keep the original size, and larger values are clamped, so the picture is never
		// enlarged.
		if (reqHeight == 0.0 || reqHeight >= originalBitmapHeight)
		{
			// Don't grow this beyond the original size!
			reqHeight = originalBitmapHeight;
		}

		if (reqWidth == 0.0 || reqWidth >= originalBitmapWidth)
		{
			// Don't grow this beyond the original size!
			reqWidth = originalBitmapWidth;
		}

		// Make sure the output file gets the correct extension
		String reqFileExtension = null;
		Bitmap.CompressFormat reqFileFormat = null;
		// Both branches choose JPEG, so every encoding value produces a .jpg file.
		switch (m_capturePictureCmd.getEncoding())
		{
		case 1:
			reqFileExtension = CAPTURE_EXTENSION_JPG;
			reqFileFormat = Bitmap.CompressFormat.JPEG;
			break;
		default:
			reqFileExtension = CAPTURE_EXTENSION_JPG;
			reqFileFormat = Bitmap.CompressFormat.JPEG;
			break;
		}

		// If there's no compression requested, don't perform this post-processing step...
		if ((reqHeight != originalBitmapHeight) ||
				(reqWidth != originalBitmapWidth) ||
				(reqQuality != 100) ||
				(!m_originalCaptureFilePath.endsWith(reqFileExtension)) )
		{
			// Since we might not be able to obtain exactly the requested dimensions,
			// we have to work out the aspect ratio (original capture ratio).
			// Having determined this, we scale to the requested pixel area while keeping that ratio.
			double originalAspectRatio = originalBitmapWidth / originalBitmapHeight;

			// The requested box becomes a pixel area at the original's ratio, so one side can
			// exceed its request. For example, 4000x3000 requested at 1000x1000 gives area 1e6 and
			// height sqrt(750000) = 866.0, so the width becomes 1154.7, which rounds to 1155. When
			// only the extension differs, the area equals the original and only the format
			// changes.
			double maxAreaPixels = reqWidth * reqHeight;
			double newHeightPixels = Math.sqrt(maxAreaPixels / originalAspectRatio);
			double newWidthPixels = newHeightPixels * originalAspectRatio;
			reqHeight = newHeightPixels;
			reqWidth = newWidthPixels;

			// Scale the image to the requested size
			BitmapFactory.Options origBitmapOptions = new BitmapFactory.Options();
			origBitmapOptions.inPurgeable = true;
			// Full decode of the original into memory before scaling.
			Bitmap originalBitmap = BitmapFactory.decodeFile(m_originalCaptureFilePath, origBitmapOptions);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)Math.round(reqWidth), (int)Math.round(reqHeight), true);

			// Save the scaled version of the image (so we can compress the final result)
			try
			{
				StringBuilder postProcessedPictureFileName = new StringBuilder();
				postProcessedPictureFileName.append(m_captureId);
				postProcessedPictureFileName.append("_processed");

				String fileExtension = reqFileExtension;
				postProcessedPictureFileName.append(fileExtension);

				File postProcessedPictureFile = new File(m_outputDirectory, postProcessedPictureFileName.toString());
				// Replaces any earlier processed file for the same id.
				FileOutputStream fout = new FileOutputStream(postProcessedPictureFile);

				// Attempt to compress the bitmap to the output file
				if (scaledBitmap.compress(reqFileFormat, reqQuality, fout))
				{
					finalPicturePath = postProcessedPictureFile.getAbsolutePath();
					Log.i(TAG, "Compressed capture to file: " + finalPicturePath);
				}
				else
				{
					Log.e(TAG, "Failed to compress the bitmap to file: " + postProcessedPictureFile.getAbsolutePath());
				}

				// If close throws after a successful compress, the path is already set and is
				// still returned.
				fout.flush();
				fout.close();

				// Now we can use the compressed file with the correct metadata for the rest of the process.
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
		else
		{
			// Returning the original path unchanged tells doInBackground that no new file exists.
			finalPicturePath = m_originalCaptureFilePath;
		}

		CapturedPictureProperties picProperties = results.getCapturedPictureProperties();
		// The size is that of the file before any rename, cast to int, and 0 when processing
		// failed.
		picProperties.setFileSize((finalPicturePath != null) ? (int) (new File(finalPicturePath).length()) : 0);
		picProperties.setQuality(reqQuality);
		// Camera selection and encoding are reported as fixed values, whatever the command asked
		// for.
		picProperties.setCameraSelection(0);
		picProperties.setEncoding(1);
		// Truncates rather than rounds, so it can differ by one from the scaled bitmap, e.g.
		// 1154.7 is reported as 1154 while the bitmap is 1155 wide.
		picProperties.setWidth((int) (reqWidth));
		picProperties.setHeight((int) (reqHeight));

		return finalPicturePath;
	}
}
