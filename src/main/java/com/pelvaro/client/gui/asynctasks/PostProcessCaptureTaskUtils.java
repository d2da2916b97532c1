package com.pelvaro.client.gui.asynctasks;

import android.os.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains functions and constants accessed by the capture post-processing
 * tasks.
 */
public class PostProcessCaptureTaskUtils {

	/** Matches the extension of a file extracted from a path to the file */
	private static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile("[^\\s]+(\\.\\w+)$");

	/** Suffixes appended to the various capture files */
	protected static final String CAPTURE_THUMBNAIL_FILE_NAME_SUFFIX = "_thumbnail";
	protected static final String CAPTURE_PROCESSED_FILE_NAME_SUFFIX = "_processed";
	protected static final String CAPTURE_METADATA_FILE_NAME_SUFFIX = "_metadata";
	protected static final String CAPTURE_METADATA_FILE_EXTENSION = ".txt";

	/**
	 * Replaces the external storage directory in the given path with
	 * /mnt/sdcard.
	 */
	protected static String changeMountPoint(String path) {
		String newPath = null;

		if (path != null) {
			// The storage path is used as a regular expression, and only its first match is
			// replaced. A null path gives null.
			newPath = path.replaceFirst(Environment.getExternalStorageDirectory().getPath(), "/mnt/sdcard");
		}
		return newPath;
	}

	/**
	 * Gets the extension of a file from its string path.
	 * 
	 * @param filePath
	 *            Path to the file.
	 * @return The extension of the file, if present; otherwise, null.
	 */
	protected static String getFileExtension(String filePath) {
		// The pattern requires at least one non-space character before the final dot-word suffix.
		// For "/a/b.mp3" it returns ".mp3", including the dot. A path that ends in whitespace or
		// has no suffix returns null.
		final Matcher m = FILE_EXTENSION_PATTERN.matcher(filePath);
		String fileExtension = null;
		if (m.find()) {
			fileExtension = m.group(1);
		}
		return fileExtension;
	}
}
