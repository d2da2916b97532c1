/*
 * Post-processes a captured picture in the background: it resizes or recompresses the picture as
 * the request asks, writes a thumbnail and a text metadata file, and reports the outcome to a
 * listener on the main thread. processPicture stores the request, picture path, output directory
 * and hex capture id in fields that the three writer methods read, so it must set them first. The
 * writers fill picture properties into one shared session, and processPicture sets the status and
 * normalized file paths. When a new image was written, the original is deleted and the processed
 * file is renamed without its suffix before success is reported.
 */
package app.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;

import app.capture2.PictureCaptureRecord;
import capture.PictureCaptureSession;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.util.LogFacade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PicturePostProcessTask extends AsyncTask {

    /**
     * Request, paths and capture id are set by processPicture and read by the writer methods; they
     * stay null until then.
     */
    private MRVCCmdCapturePictureRequest request = null;
    private String picturePath = null;
    private File outputDir = null;
    private String captureId = null;
    private PictureCaptureListener listener = null;
    /**
     * One session per task; the writers and processPicture fill it, and the same object reaches
     * notifyListener.
     */
    private PictureCaptureSession result = null;


    public PicturePostProcessTask(PictureCaptureListener listener) {
        this.listener = listener;
        this.result = new PictureCaptureSession();
    }

    /**
     * Reads EXIF tags from the original picture and writes them as labelled lines to a file named
     * with the capture id plus _metadata.txt in outputDir. A non-null argument names a file whose
     * decoded bounds replace the EXIF width and height, so a resized image reports its own size.
     * Returns the file's absolute path, or null when EXIF cannot be read or the file cannot be
     * opened.
     */
    private String writeExifMetadata(String thumbnailPath) {
        // First, the optional EXIF metadata is written if available
        String metadataPath = null;
        ExifInterface inFormation = null;
        try {
            inFormation = new ExifInterface(picturePath);
        } catch (IOException e) {
            LogFacade.logError("PostProcessPictureCaptureTask", e.getMessage());
        }

        if (inFormation != null) {
            String fullFilePath = captureId;
            File metadataFile = new File(outputDir, fullFilePath + "_metadata.txt");

            String cameraMake = inFormation.getAttribute(ExifInterface.TAG_MAKE);
            String cameraModel = inFormation.getAttribute(ExifInterface.TAG_MODEL);
            String aperture = inFormation.getAttribute(ExifInterface.TAG_F_NUMBER);
            String exposureTime = inFormation.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            String flash = inFormation.getAttribute(ExifInterface.TAG_FLASH);
            String focalLength = inFormation.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            String iso = inFormation.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
            String imageWidth = inFormation.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            String imageHeight = inFormation.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);

            if (thumbnailPath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                // Bounds-only decode: just outWidth and outHeight are filled and no pixels are
                // loaded.
                BitmapFactory.decodeFile(thumbnailPath, options);
                imageWidth = Integer.toString(options.outWidth);
                imageHeight = Integer.toString(options.outHeight);
            }

            try (PrintWriter outStream = new PrintWriter(metadataFile)) {
                outStream.append("Capture ID: ").append(captureId);
                outStream.append("\nImage size: ").append(imageWidth).append(" x ").append(imageHeight);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm Z", Locale.ENGLISH);
                outStream.append("\nCreate Date: ").append(sdf.format(new Date()));
                // A missing tag gives an empty value, so each of these labels is written whether
                // or not its tag exists; the F prefix and the unit suffixes are added only when a
                // value is present.
                outStream.append("\nCamera Make: ").append((cameraMake == null) ? "" : cameraMake);
                outStream.append("\nCamera Model: ").append((cameraModel == null) ? "" : cameraModel);
                outStream.append("\nAperture: ").append((aperture == null) ? "" : "F" + aperture);
                outStream.append("\nExposure Time: ").append((exposureTime == null) ? "" : exposureTime + " s");
                outStream.append("\nFlash: ").append((flash == null) ? "" : flash);
                outStream.append("\nFocal Length: ").append((focalLength == null) ? "" : focalLength + " mm");
                outStream.append("\nISO Speed: ").append((iso == null) ? "" : iso);

                metadataPath = metadataFile.getAbsolutePath();
                LogFacade.logVerbose("PostProcessPictureCaptureTask", "Metadata written to file.");
            } catch (FileNotFoundException ex) {
                LogFacade.logError("PostProcessPictureCaptureTask", ex.getMessage());
            }
        }
        return metadataPath;
    }

    /**
     * Chooses the thumbnail size from the request's thumbnail type and writes the thumbnail to a
     * file named with the capture id plus _thumbnail.jpg. It then records the type and the
     * requested width and height in the picture properties. Returns the thumbnail path, or null
     * for type 1 without an embedded thumbnail, for an unknown type, or when writing fails.
     */
    private String writeThumbnail() {
        String thumnailPath = null;

        int thumbnailType = request.getThumbnailType();
        int thumbnailWidth = 0;
        int thumbnailHeight = 0;
        // Type 1 re-encodes the embedded EXIF thumbnail as JPEG at quality 100; width and height
        // stay 0, so the resize block below is skipped.
        if (thumbnailType == 1) {
            // Use the APP1 (EXIF) thumbnail embedded in the picture
            ExifInterface inFormation = null;
            try {
                inFormation = new ExifInterface(picturePath);
            } catch (IOException e) {
                LogFacade.logError("PostProcessPictureCaptureTask", e.getMessage());
            }

            if (inFormation != null) {
                byte[] thumbnail = inFormation.getThumbnail();
                if (thumbnail != null) {
                    String fileName = captureId + "_thumbnail.jpg";
                    File thumbFile = new File(outputDir, fileName);
                    try {
                        FileOutputStream outStream = new FileOutputStream(thumbFile.getAbsolutePath());
                        Bitmap thumbAsBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                        thumbAsBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        thumnailPath = thumbFile.getAbsolutePath();
                        outStream.close();
                    } catch (FileNotFoundException ex) {
                        LogFacade.logError("PostProcessPictureCaptureTask", ex.getMessage());
                    } catch (IOException ex) {
                        LogFacade.logError("PostProcessPictureCaptureTask", ex.getMessage());
                    }
                }
            }
        } else if (thumbnailType == 2) {
            // 100x100 pixel thumbnail
            thumbnailWidth = 100;
            thumbnailHeight = 100;
        } else if (thumbnailType == 3) {
            // 200x200 pixel thumbnail
            thumbnailWidth = 200;
            thumbnailHeight = 200;
        } else if (thumbnailType == 4) {
            // 300x300 pixel thumbnail
            thumbnailWidth = 300;
            thumbnailHeight = 300;
        } else if (thumbnailType == 5) {
            // server wants specific pixel dimensions for the thumbnail
            thumbnailWidth = request.getThumbnailWidth();
            thumbnailHeight = request.getThumbnailHeight();
            // Cap each requested side at 300 pixels
            thumbnailWidth = Math.min(thumbnailWidth, 300);
            thumbnailHeight = Math.min(thumbnailHeight, 300);
        }

        // If thumb nail needs resizing
        if (thumbnailWidth > 0 && thumbnailHeight > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // Full decode without the bounds-only flag: the whole picture is loaded, and outWidth
            // and outHeight are filled for the ratio below.
            Bitmap thumbAsBitmap = BitmapFactory.decodeFile(picturePath, options);

            // keep the picture's aspect ratio at roughly the requested pixel area
            double oRatio = options.outWidth / (double) options.outHeight;
            // Matches the requested pixel area while keeping the original aspect ratio, so the
            // sides differ from the request. Example: a 4000 by 3000 picture with type 2 gives
            // ratio 1.333 and multiplier sqrt(10000 / 1.333) = 86.6, so the thumbnail is 115 by
            // 87.
            double multiplier = Math.sqrt((thumbnailWidth * thumbnailHeight) / oRatio);
            int tWidth = (int) Math.round(multiplier * oRatio);
            int tHeight = (int) Math.round(multiplier);

            thumbAsBitmap = Bitmap.createScaledBitmap(thumbAsBitmap, tWidth, tHeight, true);

            String fileName = captureId + "_thumbnail.jpg";
            File thumbFile = new File(outputDir, fileName);

            try {
                FileOutputStream outStream = new FileOutputStream(thumbFile);
                thumbAsBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                thumnailPath = thumbFile.getAbsolutePath();
                outStream.close();
            } catch (FileNotFoundException ex) {
                LogFacade.logError("PostProcessPictureCaptureTask", ex.getMessage());
            } catch (IOException ex) {
                LogFacade.logError("PostProcessPictureCaptureTask", ex.getMessage());
            }

            LogFacade.logVerbose("PostProcessPictureCaptureTask", "Thumbnail written to file.");
        }
        // The recorded sides are the requested ones, e.g. 100 by 100 in the example above, not the
        // scaled ones; they are 0 for type 1 and for unknown types.
        result.getPictureProperties().setThumbnailType(thumbnailType);
        result.getPictureProperties().setThumbnailHeight(thumbnailHeight);
        result.getPictureProperties().setThumbnailWidth(thumbnailWidth);

        return thumnailPath;
    }

    /**
     * Produces the capture image the request asks for and returns its path, or null when
     * compression or writing fails. Quality outside 1 to 100 falls back to 100, and a requested
     * side of 0 or not smaller than the original keeps the original side. The returned path is
     * either the original picture or a file named with the capture id plus _processed.jpg in
     * outputDir. Size, quality, encoding and the chosen dimensions go into the picture properties.
     */
    private String writeProcessedImage() {
        String retValue = null;
        final int compressionQuality = 100;

        int desiredQuality = request.getQuality();
        if (desiredQuality < 1 || desiredQuality > 100) {
            desiredQuality = compressionQuality;
        }

        double reqHeight = request.getDesiredHeight();
        double reqWidth = request.getDesiredWidth();

        // A decoder is used in order to determine the original image properties
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // Bounds-only pass: the original size becomes known without loading pixels.
        options.inJustDecodeBounds = true;
        Bitmap realImage = BitmapFactory.decodeFile(picturePath, options);

        double oHeight = options.outHeight;
        if (reqHeight == 0 || reqHeight >= oHeight) {
            // use original size
            reqHeight = oHeight;
        }
        double oWidth = options.outWidth;
        if (reqWidth == 0 || reqWidth >= oWidth) {
            // use original size
            reqWidth = oWidth;
        }

        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        if (request.getEncoding() != 1) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }

        // Returning the original path unchanged is how processPicture knows to skip deletion and
        // renaming. Example: no size requested, quality 100 and a name ending in .jpg take this
        // branch, while quality 80 on the same file does not.
        if (reqHeight == oHeight && reqWidth == oWidth && desiredQuality == compressionQuality && picturePath.endsWith(".jpg")) {
            // Desired height and width is the same as original, image is already JPEG
            // encoded and no compression will be applied. No need to process the image.
            // This allows APP1 (EXIF) data to be preserved.
            retValue = picturePath;
        } else {
            // Desired height/width is different from the original. Bitmap will need to be resized.
            double oRatio = oWidth / oHeight;
            // Keeps the original aspect ratio and matches the requested pixel area rather than
            // each side. Example: for 4000 by 3000 with 800 by 800 requested, the ratio is 1.333
            // and the multiplier is sqrt(640000 / 1.333) = 692.8, giving a bitmap of 924 by 693
            // after rounding.
            double multiplier = Math.sqrt((reqWidth * reqHeight) / oRatio);
            reqWidth = multiplier * oRatio;
            reqHeight = multiplier;

            // New options without the bounds-only flag, so this decode loads the full bitmap for
            // scaling.
            options = new BitmapFactory.Options();
            options.inPurgeable = true;
            realImage = BitmapFactory.decodeFile(picturePath, options);
            realImage = Bitmap.createScaledBitmap(realImage, (int) Math.round(reqWidth), (int) Math.round(reqHeight), true);

            try {
                String fullFilePath = captureId + "_processed.jpg";
                File outFile = new File(outputDir, fullFilePath);
                FileOutputStream outStream = new FileOutputStream(outFile);

                // A false return is only logged; retValue stays null, and processPicture then
                // reports status 1.
                if (realImage.compress(compressFormat, desiredQuality, outStream)) {
                    retValue = outFile.getAbsolutePath();
                    LogFacade.logInfo("PostProcessPictureCaptureTask", "Compressed capture to file: " + retValue);
                } else {
                    LogFacade.logError("PostProcessPictureCaptureTask", "Failed to compress the bitmap to file: " + outFile.getAbsolutePath());
                }

                outStream.flush();
                outStream.close();
            } catch (IOException ex) {
                LogFacade.logError("PostProcessPictureCaptureTask", ex.getMessage());
            }
        }

        CapturedPictureProperties params = result.getPictureProperties();
        // Size is 0 when no image was produced, otherwise the byte length narrowed to int.
        // Encoding is recorded as 1 and camera selection as 0 on every path.
        params.setFileSize(retValue != null ? (int) (new File(retValue)).length() : 0);
        params.setQuality(desiredQuality);
        params.setCameraSelection(0);
        params.setEncoding(1);
        // The cast truncates, so the 924 by 693 example above is recorded as 923 by 692.
        params.setWidth((int) reqWidth);
        params.setHeight((int) reqHeight);

        return retValue;
    }

    /**
     * Needs a non-null request, picture path and output directory, otherwise the status is 1. The
     * processed image is written first, then the thumbnail and metadata; both of these read the
     * original picture, so they must finish before it is deleted below.
     */
    protected PictureCaptureSession processPicture(PictureCaptureRecord... params) {
        PictureCaptureRecord picture = params[0];
        request = picture.getRequest();
        picturePath = picture.getName();
        outputDir = picture.getFile();

        if (request != null && picturePath != null && outputDir != null) {
            // Set up the capture context details
            captureId = Long.toHexString(request.getCaptureId());
            // A null path means no image could be written; status 1 is returned before any
            // thumbnail or metadata file is made.
            String processedImagePath = writeProcessedImage();

            if (processedImagePath == null) {
                result.setStatus(1); // CMP_ERROR_CAPTURE_PICTURE
                return result;
            }

            String thumbnailPath = writeThumbnail();
            // Holds only when writeProcessedImage took its unchanged branch and returned the
            // original path.
            if (processedImagePath.equals(picturePath)) {
                // The original file is used unchanged, so its EXIF dimensions apply
                String metadataPath = writeExifMetadata(null);
                result.setStatus(0); // CMP_CAPTURE_NO_ERROR
                result.getFiles().setCaptureFilePath(CapturePathUtils.normalizeStoragePath(processedImagePath));
                result.getFiles().setMetadataFilePath(CapturePathUtils.normalizeStoragePath(metadataPath));
                result.getFiles().setThumbnailFilePath(CapturePathUtils.normalizeStoragePath(thumbnailPath));
            } else {
                // The image was resized into a new file: metadata takes the dimensions of that file,
                // then the original is deleted and the processed file loses its "_processed" suffix.
                String metadataPath = writeExifMetadata(processedImagePath);

                // Example: with capture id 1a, outputDir/1a_processed.jpg is renamed to
                // outputDir/1a.jpg once the original picture has been deleted.
                File originalFile = new File(picturePath);
                File processedFile = new File(processedImagePath);

                if (originalFile.exists() && processedFile.exists()) {
                    if (originalFile.delete()) {
                        LogFacade.logVerbose("PostProcessPictureCaptureTask", "Deleted file: " + picturePath);
                    } else {
                        LogFacade.logError("PostProcessPictureCaptureTask", "Failed to delete file: " + picturePath);
                        // A failed delete or rename ends with status 1, even though the thumbnail
                        // and metadata files were already written.
                        result.setStatus(1);
                        return result;
                    }

                    String finalName = processedImagePath.replace("_processed", "");
                    File finalFile = new File(finalName);
                    if (processedFile.renameTo(finalFile)) {
                        LogFacade.logVerbose("PostProcessPictureCaptureTask", "Renamed file to: " + finalName);
                    } else {
                        LogFacade.logError("PostProcessPictureCaptureTask", "Failed to rename file to: " + finalName);
                        result.setStatus(1);
                        return result;
                    }

                    result.setStatus(0);
                    result.getFiles().setCaptureFilePath(CapturePathUtils.normalizeStoragePath(finalName));
                    result.getFiles().setMetadataFilePath(CapturePathUtils.normalizeStoragePath(metadataPath));
                    result.getFiles().setThumbnailFilePath(CapturePathUtils.normalizeStoragePath(thumbnailPath));
                } else {
                    LogFacade.logError("PostProcessPictureCaptureTask", "Could not find expected files: " + picturePath + " and " + processedImagePath);
                    result.setStatus(1);
                }
            }
            return result;
        } else {
            LogFacade.logError("PostProcessPictureCaptureTask", "Parameters for Picture Capture post-processing were invalid.");
            result.setStatus(1);
            return result;
        }
    }

    /**
     * Runs on the main thread via onPostExecute. Status 0 calls onPictureCaptureSuccess and 1
     * calls onPictureCaptureError, both with data type 20; any other status is only logged.
     */
    protected void notifyListener(PictureCaptureSession capture) {
        int errorCode = capture.getStatus();
        if (errorCode == 0) {
            LogFacade.logVerbose("PostProcessPictureCaptureTask", "onPostExecute errorCode = CMP_CAPTURE_NO_ERROR");
            this.listener.onPictureCaptureSuccess(errorCode, 20, capture.getFiles(), capture.getPictureProperties());
        } else if (errorCode == 1) {
            LogFacade.logVerbose("PostProcessPictureCaptureTask", "onPostExecute errorCode = CMP_ERROR_CAPTURE_PICTURE");
            this.listener.onPictureCaptureError(errorCode, 20);
        } else {
            LogFacade.logVerbose("PostProcessPictureCaptureTask", "onPostExecute errorCode = " + errorCode);
        }
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // Background entry point; the arguments must arrive as a PictureCaptureRecord array, and
        // only the first record is used.
        return this.processPicture((PictureCaptureRecord[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.notifyListener((PictureCaptureSession) result);
    }
}
