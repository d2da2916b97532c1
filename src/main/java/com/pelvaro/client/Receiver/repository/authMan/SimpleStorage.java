/*
 * Implements SecureStorage by keeping one byte blob in a single file under the app's internal
 * files directory. Saving null deletes the file, and loading returns null when the file is absent.
 * Read and write failures are wrapped in SecureStorageException, while a failed delete is only
 * logged.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;
import android.util.Log;

import com.pelvaro.auth.SecureStorage;
import com.pelvaro.auth.exceptions.SecureStorageException;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class SimpleStorage implements SecureStorage {
    private final static String LogTag = "SimpleWeakStorage";
    private static final String AUTH_DATA_FILE_NAME = "AuthManData.bin";
    private final Context mContext;

    public SimpleStorage(Context context) {
        mContext = context;
    }

    @Override
    public synchronized void save(byte[] bytes) throws SecureStorageException {
        Log.d(LogTag, "save called");
        if (bytes == null) {
            deleteDataFile(mContext);
        } else {
            storeDataToFile(mContext, bytes);
        }
    }

    @Override
    public synchronized byte[] load() throws SecureStorageException {
        Log.d(LogTag, "load called");
        byte[] fileData = null;
        if (doesDataFileExist(mContext)) {
            fileData = loadDataFileBytes(mContext);
        }

        return fileData;
    }

    private static byte[] loadDataFileBytes(Context context) throws SecureStorageException {
        byte[] bytes;
        try {
            bytes = FileUtils.readFileToByteArray(getFile(context));
        } catch (Exception ex) {
            throw new SecureStorageException("load failed", ex);
        }
        return bytes;
    }

    /**
     * FileUtils creates the file or replaces its contents, so each save replaces the previous data
     * completely.
     */
    private static void storeDataToFile(Context context, byte[] data) throws SecureStorageException {
        Log.d(LogTag, "saving to file.");
    	// Write bytes from the specified byte array to a file, creating or overwriting it as necessary
        try { FileUtils.writeByteArrayToFile(getFile(context), data); }
        catch(Exception ex) { throw new SecureStorageException("Save failed", ex); }
    }

    /**
     * Public and static, so it can clear the file without an instance. It declares no exception; a
     * false result from delete is only logged, leaving the caller unaware of the failure.
     */
    public static void deleteDataFile(Context c) {
        Log.d(LogTag, "deleting the file if present.");
        if (doesDataFileExist(c)) {
            File file = getFile(c);
            boolean result = file.delete();
            if(result){
                Log.d(LogTag, "SimpleWeakStorage deleted the file " + AUTH_DATA_FILE_NAME);
            }
            else{
                Log.d(LogTag, "SimpleWeakStorage did not the file " + AUTH_DATA_FILE_NAME);
            }
        }
    }

    private static boolean doesDataFileExist(Context c) {
        File file = getFile(c);
        boolean exists = file.exists();
        Log.d(LogTag, "File '" + file.getAbsoluteFile() + "' exists : " + exists);
        return exists;
    }

    /**
     * Builds the path from Context.getFilesDir, so the file is private app storage and every call
     * resolves to the same location.
     */
    private static File getFile(Context context) {
        String path = context.getFilesDir().getAbsoluteFile().getAbsolutePath();
        File file = new File(path + "/" + AUTH_DATA_FILE_NAME);
        return file;
    }
}
