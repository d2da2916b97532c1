package com.pelvaro.client.profilemanager;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/** The following API provides the ability to cache the raw data returned by the server to a file
 * i.e currently the raw xml data to a file and also read it back from the cache file
 */
public class AppListCacheFileManager {

	private static final int READ_SIZE = 16384;
	private String m_cacheFileName;
	private Context m_context;
	
	/**
	 * Generate a filename for storing application enumeration data to a cache file.
	 * Uses the supplied profile name and a random integer to generate the file name.
	 * 
	 * @param profileName the profile name to use in generating the cache file name
	 * @return the generated cache file name
	 */
	public static String generateAppListCacheFilename(String profileName) { 
	// We use the profile name and an integer to generate the file name.
	// It can have any extension as the file will be internal to our application,
	// but xml is used to help when checking the contents of the file for development purposes.
		String sanitizedName = profileName.replace('\\', '-').replace('/', '-');
		// Java's Random is not guaranteed to give distinct values, so two names generated for the
		// same profile can coincide; the separators are already replaced, so only this number
		// tells them apart.
		Random randomGenerator = new Random();
		int randomInt = randomGenerator.nextInt();
		// The int can be negative, so a name may read "name--123.applist.xml"; the double dash is
		// expected.
		return sanitizedName + "-" + randomInt + ".applist.xml";
	}

	/** Creates an AppListCacheFileManager
	
	 * @param context the Context for file operations
	 * @param cacheFileName the name of the cache file
	 */
	public AppListCacheFileManager(Context context, String cacheFileName) { 
		m_context = context;
		m_cacheFileName = cacheFileName;
	}

	/**
	 * Returns an InputStream which can be used to read the cache file from the beginning.
	 * 
	 * @return an InputStream which can be used to read the cache file from the beginning
	 */
	public InputStream getInputStreamForCacheFile() {
		InputStream stream;
		
		// On a missing file, null is returned and the stack trace printed, so callers must check
		// for null before reading.
		stream = null;
		try {
			stream = m_context.openFileInput(m_cacheFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		return stream;
	}
	
	/**
	 * Deletes the application enumeration cache file. Returns success or failure.
	 * 
	 * @return true if cache file was removed, false otherwise
	 */
	public boolean deleteApplistCacheFile() { 
		// The underlying call returns false when no file by this name exists, so a repeated delete
		// reports failure.
		return m_context.deleteFile(m_cacheFileName);
	}

	/**
	 * Creates an application enumeration cache file and fills it with data read 
	 * from the supplied InputStream.
	 * The InputStream is read from current position to end and written directly to the cache file. 
	 * If the cache file already exists, it is overwritten, i.e. previous content is lost.
	 * 
	 * @param appEnumXmlStream supplies the xml data to be written to the cache file
	 * @return true on success
	 */
	public boolean createFromInputStream(InputStream appEnumXmlStream) {
		OutputStream outputStream;
		int nbrRead;
		byte[] b;
		boolean bResult = false;

		try {
			// MODE_PRIVATE truncates any existing file before the copy starts.
			outputStream = m_context.openFileOutput(m_cacheFileName, Context.MODE_PRIVATE);
			b = new byte[READ_SIZE];
			do {
				// read may return fewer than READ_SIZE bytes, so only nbrRead bytes are written
				// from the buffer.
				nbrRead = appEnumXmlStream.read(b);
				if (nbrRead != -1) {
					outputStream.write(b, 0, nbrRead);
				}
			} while(nbrRead != -1);
			// This is reached only after read has returned -1 with no IOException; a failure part
			// way through leaves a truncated file and returns false.
			bResult = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		return bResult;
	}
}
