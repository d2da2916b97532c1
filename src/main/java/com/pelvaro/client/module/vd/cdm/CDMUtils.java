/*
 * Carries out client drive mapping file operations, sending each path either to plain java.io.File
 * calls or to Storage Access Framework DocumentFile handles. A path counts as external when its
 * third slash-separated token is a key of the shared static rootDocFiles map. getRootDocFiles
 * exposes that map so other code can register volume roots. External requests walk from that root
 * one token at a time to the target DocumentFile, and delete and rename then poll the file system
 * until the old path disappears.
 */
package com.pelvaro.client.module.vd.cdm;

import android.net.Uri;
import android.util.ArrayMap;
import android.webkit.MimeTypeMap;

import com.pelvaro.util.LogFacade;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.documentfile.provider.DocumentFile;

public class CDMUtils implements ICDMUtils {

    private static final String TAG = "CDMUtils";
    /**
     * Milliseconds that delete and rename wait for the old path to vanish, polled every 500 ms, so
     * at most 40 checks.
     */
    private static final int TIMEOUT_DELETE_RENAME = 20000;
    private static Map<String, DocumentFile> rootDocFiles = new ArrayMap<>();

    public enum StorageType {
        INTERNAL_STORAGE,
        EXTERNAL_STORAGE;
    }

    public enum CDMFileOperation {
        CREATE,
        WRITE,
        DELETE,
        RENAME
    }

    /**
     * Returns true once the path no longer exists, or false if it is still there when the time
     * runs out. The loop stops early as soon as a check finds it gone.
     */
    private boolean checkFileExists(String path, int TIMEOUT)
    {
        AtomicBoolean isFilPresent = new AtomicBoolean(true);
        File file = new File(path);
        while (file.exists() && isFilPresent.get() && TIMEOUT > 0) {
            try {
                Thread.sleep(500);
                TIMEOUT -= 500;
            }
            catch (InterruptedException ex) {
                LogFacade.logError(TAG, "Error message : "
                        + LogFacade.describeThrowable(ex));
            }
            isFilPresent.set(file.exists());
        }
        return !file.exists();
    }

    /**
     * Reuses an existing entry of that name instead of creating a second one. Returns null when
     * the parent cannot be reached or creation fails.
     */
    private Uri createFileInExternalStorage(String path, boolean isDirectory) {
        Uri uri = null;
        File file = new File(path);
        DocumentFile parent =  getReqExtStorageFSHandle(file.getParent(), CDMFileOperation.CREATE);
        DocumentFile fs = null;
        if (parent != null) {
            fs = parent.findFile(file.getName());
            if (fs == null) {
                fs = isDirectory ? parent.createDirectory(file.getName()) : parent
                        .createFile(getMimeType(path),
                                file.getName());
            }
        }
        return (fs != null) ? fs.getUri() : uri;
    }


    private boolean deleteFileInExternalStorage(String path) {

        boolean isFileDeleted = false;

        DocumentFile fs =  getReqExtStorageFSHandle(path, CDMFileOperation.DELETE);
        if (fs != null) {
            isFileDeleted = fs.delete();
            if(isFileDeleted)
                isFileDeleted = checkFileExists(path, TIMEOUT_DELETE_RENAME);
        }
        return isFileDeleted;
    }

    /**
     * Returns null when the extension is missing or unknown to MimeTypeMap.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private DocumentFile getReqExtStorageFSHandle(String path, CDMFileOperation operation) {
        DocumentFile reqExtsdCardFSHandle = null;
        String rootPrefix = "internal";
        // For "/storage/card/Music/a.mp3" the tokens are "", "storage", "card", "Music", "a.mp3",
        // so the root key is "card" and the walk starts at "Music".
        String[] tokens = path.split("/");
        if(tokens.length >= 3){
            rootPrefix = tokens[2];
        }
        // Paths ending in .android_secure, and paths whose root is not registered, return null.
        if (rootDocFiles.containsKey(rootPrefix) && !path.endsWith(".android_secure")) {
            reqExtsdCardFSHandle = rootDocFiles.get(rootPrefix);
            if (reqExtsdCardFSHandle == null) {
                return null;
            }
            for (int j = 3; j < tokens.length; j++) {
                DocumentFile fs = reqExtsdCardFSHandle.findFile(tokens[j]);
                // CREATE makes each missing token as a directory, so the parent chain is built on
                // the way. Other operations return null at the first missing token.
                if (operation == CDMFileOperation.CREATE) {
                    if (fs == null) {
                        fs = reqExtsdCardFSHandle.createDirectory(tokens[j]);
                    }
                    reqExtsdCardFSHandle = fs;
                } else {
                    if (fs != null) {
                        if (fs.isDirectory() && j != tokens.length - 1) {
                            return null;
                        }
                        reqExtsdCardFSHandle = fs;
                    } else {
                        return null;
                    }
                }
            }

        }
        return reqExtsdCardFSHandle;
    }
    /**
     * Returns the live map itself, so changes made through it affect every instance.
     */
    public static Map<String, DocumentFile> getRootDocFiles() {
        return rootDocFiles;
    }

    /**
     * Only the last path component is taken from currDest, and the file is renamed in its current
     * directory.
     */
    private boolean renameFileInExternalStorage(String oldPath, File currDest) {
        boolean isFileRenamed = false;
        DocumentFile fs = getReqExtStorageFSHandle(oldPath, CDMFileOperation.RENAME);
        if (fs != null) {
            isFileRenamed = fs.renameTo(currDest.getName());
            if(isFileRenamed)
                isFileRenamed = checkFileExists(oldPath, TIMEOUT_DELETE_RENAME);
        }
        return isFileRenamed;
    }


     /**
      * Returns null for internal paths and for external paths that cannot be resolved.
      */
     Uri getExternalUri(String filepath) {
        Uri uri = null;
        switch (getStorageType(filepath)) {
            case EXTERNAL_STORAGE:
                DocumentFile fs = getReqExtStorageFSHandle(filepath, CDMFileOperation.WRITE);
                uri = (fs != null)?fs.getUri():uri;
                break;
            default:
                break;
        }
        return uri;
    }

     /**
      * Paths with fewer than three tokens fall back to the key "internal", which counts as
      * external only if that key is registered.
      */
     StorageType getStorageType(String path) {
        String getRootPrefix = "internal";
        String[] tokens = path.split("/");

        if(tokens.length >= 3)
        {
            getRootPrefix = path.split("/")[2];
        }
        return (rootDocFiles.containsKey(getRootPrefix)) ?
                StorageType.EXTERNAL_STORAGE : StorageType.INTERNAL_STORAGE;
    }

    /**
     * External paths are resolved with the WRITE operation, which only looks entries up and never
     * creates them.
     */
    @Override
    public boolean canRead(String Path) {
        switch (getStorageType(Path))
        {
           case EXTERNAL_STORAGE:
               DocumentFile docfile = getReqExtStorageFSHandle(Path, CDMFileOperation.WRITE);
               return docfile != null && docfile.canRead();
            default:
                return new File(Path).canRead();
        }
    }

    @Override
    public boolean canWrite(final String Path)
    {
        if(Path != null) {
            switch (getStorageType(Path)) {
                case EXTERNAL_STORAGE:
                    final DocumentFile docfile = getReqExtStorageFSHandle(Path, CDMFileOperation.WRITE);
                    return docfile != null && docfile.canWrite();
                default:
                    return new File(Path).canWrite();
            }
        }
        else
        {
            return new File(Path).canWrite();
        }

    }

    @Override
    public boolean createDirectory(String path) {
        switch (getStorageType(path)) {
            case EXTERNAL_STORAGE:
                return createFileInExternalStorage(path, true) != null;
            default:
                return new File(path).mkdir();
        }
    }

    /**
     * Always goes through the DocumentFile route, whatever the storage type, and turns a null Uri
     * into an IOException.
     */
    @Override
    public Uri createFile(String path) throws IOException {
        Uri uri = createFileInExternalStorage(path, false);
        if (uri == null) {
            throw new IOException("Unable to create file");
        }
        return uri;
    }

    @Override
    public boolean deleteDirectory(String path) {
        switch (getStorageType(path)) {
            case EXTERNAL_STORAGE:
                return deleteFileInExternalStorage(path);
            default:
                return new File(path).delete();
        }
    }

    @Override
    public boolean deleteFile(String path) {
        switch (getStorageType(path)) {
            case EXTERNAL_STORAGE:
                return deleteFileInExternalStorage(path);
            default:
                return new File(path).delete();
        }
    }

    /**
     * For external storage only the new file name counts, so resulting_path cannot move the file
     * to another directory.
     */
    @Override
    public boolean renameFile(String path, String resulting_path) {
        switch (getStorageType(path)) {
            case EXTERNAL_STORAGE:
                return renameFileInExternalStorage(path, new File(resulting_path));
            default:
                return new File(path).renameTo(new File(resulting_path));
        }
    }
}
