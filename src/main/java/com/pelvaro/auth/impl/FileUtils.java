/*
 * Static helpers that delete a file or read all of its bytes, logging failures instead of
 * throwing. Both do nothing for a null path: delete returns, and read returns null.
 */
package com.pelvaro.auth.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FileUtils {
	/**
	 * A missing file is logged rather than treated as an error, and any exception is caught and
	 * logged with the path.
	 */
	public static void deleteFile(String fileFullPath) {
		if (null == fileFullPath) {
			return;
		}

		try {
			File fileToDelete = new File(fileFullPath);
			String absoluteFilePath = fileToDelete.getAbsolutePath();
			if (fileToDelete.exists()) {
				if (fileToDelete.delete()) {
					AuthUtils.logDebugFormatted("Deleted the file '%s'", absoluteFilePath);
				}
				else {
					AuthUtils.logInfoFormatted("The file '%s' could not be deleted!", absoluteFilePath);
				}
			}
			else {
				AuthUtils.logDebugFormatted("File does not exist to delete: '%s'", absoluteFilePath);
			}
		}
		catch (Exception ex) {
			AuthUtils.logInfoFormatted("The file '%s' could not be deleted due to exception: %s", fileFullPath, ex);
		}
	}

	/**
	 * Returns the whole content, or null for a null path or any exception while opening or
	 * reading.
	 */
	public static byte[] readFileBytes(String fileFullPath) {
		if (null == fileFullPath) {
			return null;
		}
		
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			File fileToRead = new File(fileFullPath);
			bos = new ByteArrayOutputStream();
			is = new FileInputStream(fileToRead);
			// Reads in 4096-byte chunks until read returns -1, writing only the bytes each call
			// actually read.
			byte[] buf = new byte[4096];
			for (; ;) {
				int nread = is.read(buf);

				if (nread == -1) {
					break;
				}

				bos.write(buf, 0, nread);
			}
			byte[] bytes = bos.toByteArray();
			return bytes;
		}
		catch (Exception ex) {
			AuthUtils.logInfoFormatted("The file '%s' could not be read due to exception '%s'", fileFullPath, ex);
		}
		finally {
			// Runs on success and failure alike; errors on close are swallowed so they cannot
			// replace the result.
			if (null != bos) {
				try {
					bos.close();
				}
				catch (IOException ex) {
				}
			}
			if (null != is) {
				try {
					is.close();
				}
				catch (IOException ex) {
				}
			}
		}
		return null;
	}
}
