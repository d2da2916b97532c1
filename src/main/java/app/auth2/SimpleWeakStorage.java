/*
 * Persists one opaque byte blob for the authentication library in a single file in the app's files
 * directory. The blob is encrypted with an AndroidKeystoreCipher on save and decrypted on load.
 * The cipher sits in a static field that each constructor replaces and the static helpers read, so
 * the most recently built instance's cipher serves all of them. Loading with no file yields null
 * and storing null deletes the file. Read, write and cipher errors surface as
 * SecureStorageException.
 */
package app.auth2;

import android.content.Context;

import com.pelvaro.auth.exceptions.SecureStorageException;
import com.pelvaro.client.Receiver.repository.keystore.AndroidKeystoreCipher;
import com.pelvaro.client.Receiver.util.AppLogger;

import citrix.auth.api.SecureStorage2;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class SimpleWeakStorage implements SecureStorage2 {
    private static AndroidKeystoreCipher cachedstorage;
    private final Context context;

    public SimpleWeakStorage(final Context context) {
        this.context = context;
        cachedstorage = new AndroidKeystoreCipher(context);
    }

    public static void deleteFile(final Context context) {
        AppLogger.verbose("SimpleWeakStorage", "deleting the file if present.");
        if (fileExists(context)) {
            // A failed delete is only logged; callers get no signal and the old blob stays on
            // disk.
            final boolean isFileDeleted = getDataFile(context).delete();
            if (isFileDeleted) {
                AppLogger.verbose("SimpleWeakStorage", "SimpleWeakStorage deleted the file AuthManData.bin");
            } else {
                AppLogger.verbose("SimpleWeakStorage", "SimpleWeakStorage did not the file AuthManData.bin");
            }

        }
    }

    private static boolean fileExists(final Context context) {
        final File file = getDataFile(context);
        final boolean fileExists = file.exists();
        AppLogger.verbose("SimpleWeakStorage", "File '" + file.getAbsoluteFile() + "' exists : " + fileExists);
        return fileExists;
    }

    private static File getDataFile(final Context context) {
        // The path is rebuilt on every call from getFilesDir, so it follows whichever context is
        // passed in.
        final String strFileName = context.getFilesDir().getAbsoluteFile().getAbsolutePath() + "/AuthManData.bin";
        return new File(strFileName);
    }

    private static byte[] loadEncrypted(final Context context) throws SecureStorageException {
        try {
            final File file = getDataFile(context);
            byte[] encodedBytes = FileUtils.readFileToByteArray(file);
            // Any exception here, from reading or decrypting, is rewrapped so callers see only
            // SecureStorageException.
            encodedBytes = cachedstorage.decrypt(encodedBytes);
            return encodedBytes;
        } catch (Exception ex) {
            throw new SecureStorageException("load failed", ex);
        }
    }

    private static void saveEncrypted(final Context context, final byte[] data) throws SecureStorageException {
        AppLogger.verbose("SimpleWeakStorage", "saving to file.");
        try {
            final File file = getDataFile(context);
            // Commons IO overwrites an existing file, so each save replaces the whole blob.
            FileUtils.writeByteArrayToFile(file, cachedstorage.encrypt(data));
        } catch (Exception ex) {
            throw new SecureStorageException("Save failed", ex);
        }
    }

    @Override
    public byte[] loadSecureData() throws SecureStorageException {
        // Locks the same monitor as storeSecureData, so a load never interleaves with a store on
        // this object; the static deleteFile takes no lock.
        synchronized (this) {
            AppLogger.verbose("SimpleWeakStorage", "load called");
            byte[] data = null;
            if (fileExists(context)) {
                data = loadEncrypted(context);
            }
            return data;
        }
    }

    // A null payload removes the stored file.
    @Override
    public synchronized void storeSecureData(final byte[] data) throws SecureStorageException {
        AppLogger.verbose("SimpleWeakStorage", "save called");
        if (data == null) {
            deleteFile(context);
        } else {
            saveEncrypted(context, data);
        }
    }
}
