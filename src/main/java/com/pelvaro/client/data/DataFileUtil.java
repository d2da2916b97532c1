package com.pelvaro.client.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.Platform;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**The DataFileUtil class provides a set of Utility methods for performing File storage management of the Content
 * Collaboration app<br>
 * It enables various actions associated with downloading and storing of files in the internal memory of the Android
 * device.<br>
 * Using these methods one can do varuious operations related to file transfer and storage
 */
public class DataFileUtil {

    public static final long INTERNAL_CACHE_MEMORY_LIMIT = 100 * 1024 * 1024;
    public static final long INTERNAL_OFFLINE_MEMORY_LIMIT = 500 * 1024 * 1024;
    private static final String TEMP_FOLDER = "temp";
    private static final String SYNC_TEMP_FOLDER = "synctemp";
    private static final String QUEUE_TEMP_FOLDER = "queuetemp";
    private static final String EXTERNAL_MEMORY = "/Android/data/com.pelvaro.client.data/files/";
    private static final String OFFLINE_FOLDER_NAME_SUFFIX = "_OFFLINE";
    private static final String CACHE_FOLDER_NAME_SUFFIX = "_CACHE";
    private static final String CONFIG_FOLDER_NAME_SUFFIX = "_CONFIG";

    private static final String CDM_PREFIX = "\\\\Client\\C$\\";

    /**The FOLDER_TYPE enum specifies the available folder types in the Content Collaboration Client App<br>
     * A user can specify any one of the following FOLDER_TYPES as argument to the methods in the API to<br>
     * access folders according to the value subsequently specified.
     */
    public enum FOLDER_TYPE {
        TEMP, // Non persistent folder
        OFFLINE, // Folder for offline files
        SYNC_TEMP, // Non persistent folder for sync activity
        QUEUE_TEMP, // Non persistent folder for queue activity
        CACHE, // Folder for recently downloaded cache files
        CONFIG, // Persistent folder for account configuration
        NONE
    }

    /**
     * The getFolderSize method returns the folder size
     * @param folder The File object pertaining to the folder whose size needs to be calculated
     * @return a long value of the folder size in bytes
    */
    private static long getFolderSize(File folder) {
        long foldersize = 0;

        File[] filelist = folder.listFiles();
        if (null == filelist) {
            return 0;
        }
        for (int i = 0; i < filelist.length; i++) {
            if (filelist[i].isDirectory()) {
                foldersize += getFolderSize(filelist[i]);
            } else {
                foldersize += filelist[i].length();
            }
        }
        return foldersize;
    }

    /**The getFreeSizeinFolder method gets the free size of a folder
     * @param context The context pertaining to the calling Activity
     * @param type FOLDER_TYPE.<br>
     * This method used the FOLDER_TYPE value to get the appropriate size for the folder type.<br>
     * If the FOLDER_TYPE specified is CACHE then the CACHE LIMIT is considered else if the FOLDER_TYPE is OFFLINE then the OFFLINE limit is considered<br>
     * The limit is lowered to the free space on the device if that is smaller.<br>
     * If the size of the folder is below the limit, the method returns the difference between the limit and the size of the folder<br>
     * Otherwise 0 is returned.
     * @return long value of the free size of the folder
     */
    public static long getFreeSizeinFolder(Context context, FOLDER_TYPE type) {
        long freeSizeLeft = 0;
        File temp = getDownloadDirectory(context, type);
        if (temp != null) {
            long foldersize = getFolderSize(temp);
            long cacheLimit = INTERNAL_CACHE_MEMORY_LIMIT;
            long offlineLimit = INTERNAL_OFFLINE_MEMORY_LIMIT;

            long usableSpaceOnDevice = temp.getFreeSpace();
            if (type == FOLDER_TYPE.CACHE) {
                if (usableSpaceOnDevice < INTERNAL_CACHE_MEMORY_LIMIT) {
                    cacheLimit = usableSpaceOnDevice;
                }

                if (foldersize < cacheLimit) {
                    freeSizeLeft = cacheLimit - foldersize;
                }
            } else if (type == FOLDER_TYPE.OFFLINE) {
                if (usableSpaceOnDevice < INTERNAL_OFFLINE_MEMORY_LIMIT) {
                    offlineLimit = usableSpaceOnDevice;
                }
                if (foldersize < offlineLimit) {
                    freeSizeLeft = offlineLimit - foldersize;
                }
            }
        }
        return freeSizeLeft;
    }

    /**
     *getOccupiedSpaceinFolder method returns the space occupied in a folder corresponding to a FOLDER_TYPE.
     * @param context The context pertaining to calling Activity
     * @param type FOLDER_TYPE
     * @return the size of the folder contents in bytes
     */
    public static long getOccupiedSpaceinFolder(Context context, FOLDER_TYPE type) {
        long occupiedSpace = 0;
        File temp = getDownloadDirectory(context, type);
        if (temp != null) {
            occupiedSpace = getFolderSize(temp);
        }
        return occupiedSpace;
    }

    /**getUsableSpaceinFolder returns the usable size in a folder corresponding to the FOLDER_TYPE.<br>
     * The usable space in a folder is taken as the total usable space on the device md not discounting the
     space occupied by other folders
     * @param context The context pertaining to calling Activity
     * @param type FOLDER_TYPE
     * @return the free space in bytes
     */
    public static long getUsableSpaceinFolder(Context context, FOLDER_TYPE type) {
        long usableSpace = 0;
        File temp = getDownloadDirectory(context, type);
        if (temp != null) {
            usableSpace = temp.getFreeSpace();
        }
        return usableSpace;
    }

    /** The checkAndInsertItem method provides the functionality to move the actual file data from temp folder to either offline folder or their cached location depending on available memory in the destination folder<br>
     *<br>
     *The Method also interacts with DataFileUtilHelper to arrange approriate space in destination folder by clearing old entries if required.<br>
     *This method can be used only when the source folder type is either TEMP, SYNC, QUEUE or Cache and the destination folder type is OFFLINE or CACHE
     * @param context The context pertaining to the calling Activity
     * @param source The source FOLDER_TYPE
     * @param destination The destination FOLDER_TYPE
     * @param fileItem The FileDataItem
     * @return true if the file has been successfully moved to offline folder or cache folder
     */
    public static boolean checkAndInsertItem(Context context, FOLDER_TYPE source, FOLDER_TYPE destination, FileDataItem fileItem) {
        boolean addedToFolder = false;
        long freeSizeinFolder = getFreeSizeinFolder(context, destination);
        long fileSize = fileItem.getSizeInBytes();
        if (destination == FOLDER_TYPE.OFFLINE) {
            if (freeSizeinFolder >= fileSize) { // free space available in the
                                                // offline folder
                if (source == FOLDER_TYPE.SYNC_TEMP || source == FOLDER_TYPE.QUEUE_TEMP) {
                    saveTempFileAsOfflineFile(fileItem, context, source);
                } else if (source == FOLDER_TYPE.CACHE) {
                    saveCacheFileAsOfflineFile(fileItem, context);
                }
                addedToFolder = true;
            }

        } else if (destination == FOLDER_TYPE.CACHE) {
            if (source == FOLDER_TYPE.TEMP) {
                if (freeSizeinFolder >= fileSize) { // enough space to move to
                                                    // cache folder without
                                                    // deleting
                    // cache entries
                    saveTempFileAsCachedFile(fileItem, context);
                    addedToFolder = true;
                } else if (INTERNAL_CACHE_MEMORY_LIMIT >= fileSize) { // it
                                                                      // might
                                                                      // be
                                                                      // possible
                                                                      // to
                                                                      // save
                                                                      // the
                                                                      // file
                    // by deleting old file entrie/s
                    if (DataFileUtilHelper.getInstance(context).makeSpaceForIteminCache(context, fileItem)) {
                        saveTempFileAsCachedFile(fileItem, context);
                        addedToFolder = true;
                    }
                }
            }
        }

        return addedToFolder;
    }

    /**
     * getDownloadDirectory returns a file corresponding to the FOLDER_TYPE specified<br>
     * It checks for valid active account id and returns the directory pertaining to FOLDER_TYPE. To get the file objects for accounts other than the active account, use alternate method
     * in this class.
     *
     * @param context Context pertaining to calling Activity
     * @param folderType FOLDER_TYPE
     * @return The File object corresponding to the FOLDER_TYPE
     *         specified.
     */
    public static File getDownloadDirectory(Context context, FOLDER_TYPE folderType) {
        int activeDataAccountId = DataUtils.getActiveDataAccount(context);
        String externalMemoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File folder = null;

        if (activeDataAccountId != -1) {
            if (Platform.isTabletDevice(context)) {
                if (folderType == FOLDER_TYPE.TEMP) {
                    folder = context.getDir(TEMP_FOLDER, Context.MODE_PRIVATE);
                } else if (folderType == FOLDER_TYPE.SYNC_TEMP) {
                    folder = context.getDir(SYNC_TEMP_FOLDER, Context.MODE_PRIVATE);
                } else if (folderType == FOLDER_TYPE.QUEUE_TEMP) {
                    folder = context.getDir(QUEUE_TEMP_FOLDER, Context.MODE_PRIVATE);
                } else if (folderType == FOLDER_TYPE.OFFLINE) {
                    folder = context.getDir(activeDataAccountId + OFFLINE_FOLDER_NAME_SUFFIX, Context.MODE_PRIVATE);
                } else if (folderType == FOLDER_TYPE.CACHE) {
                    folder = context.getDir(activeDataAccountId + CACHE_FOLDER_NAME_SUFFIX, Context.MODE_PRIVATE);
                } else if (folderType == FOLDER_TYPE.CONFIG) {
                    folder = context.getDir(activeDataAccountId + CONFIG_FOLDER_NAME_SUFFIX, Context.MODE_PRIVATE);
                }
            } else {
                String folderPath = externalMemoryPath + File.separator + EXTERNAL_MEMORY;
                if (folderType == FOLDER_TYPE.TEMP) {
                    folderPath += TEMP_FOLDER;
                } else if (folderType == FOLDER_TYPE.SYNC_TEMP) {
                    folderPath += SYNC_TEMP_FOLDER;
                } else if (folderType == FOLDER_TYPE.QUEUE_TEMP) {
                    folderPath += QUEUE_TEMP_FOLDER;
                } else if (folderType == FOLDER_TYPE.OFFLINE) {
                    folderPath += activeDataAccountId;
                } else if (folderType == FOLDER_TYPE.CACHE) {
                    folderPath += activeDataAccountId + CACHE_FOLDER_NAME_SUFFIX;
                } else if (folderType == FOLDER_TYPE.CONFIG) {
                    folderPath += activeDataAccountId + CONFIG_FOLDER_NAME_SUFFIX;
                }

                folder = new File(folderPath);
                folder.mkdirs();
            }
        }
        return folder;
    }
    /**
     * getDownloadDirectory returns a file corresponding to the FOLDER_TYPE and Account Id specified<br>
     * It returns the directory pertaining to FOLDER_TYPE for the specified accountId.
     *
     * @param context Context pertaining to calling Activity
     * @param accountId The accountId for which the directory needs to be returned. -1 yields null
     * @param folderType FOLDER_TYPE
     * @return The File object corresponding to the FOLDER_TYPE and accountId specified.
     */
   public static File getDownloadDirectory(Context context, int accountId, FOLDER_TYPE folderType) {
       String externalMemoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
       File folder = null;

       if (accountId != -1) {
           if (Platform.isTabletDevice(context)) {
               if (folderType == FOLDER_TYPE.TEMP) {
                   folder = context.getDir(TEMP_FOLDER, Context.MODE_PRIVATE);
               } else if (folderType == FOLDER_TYPE.SYNC_TEMP) {
                   folder = context.getDir(SYNC_TEMP_FOLDER, Context.MODE_PRIVATE);
               } else if (folderType == FOLDER_TYPE.QUEUE_TEMP) {
                   folder = context.getDir(QUEUE_TEMP_FOLDER, Context.MODE_PRIVATE);
               } else if (folderType == FOLDER_TYPE.OFFLINE) {
                   folder = context.getDir(accountId + OFFLINE_FOLDER_NAME_SUFFIX, Context.MODE_PRIVATE);
               } else if (folderType == FOLDER_TYPE.CACHE) {
                   folder = context.getDir(accountId + CACHE_FOLDER_NAME_SUFFIX, Context.MODE_PRIVATE);
               } else if (folderType == FOLDER_TYPE.CONFIG) {
                   folder = context.getDir(accountId + CONFIG_FOLDER_NAME_SUFFIX, Context.MODE_PRIVATE);
               }
           } else { // phone
               String folderPath = externalMemoryPath + File.separator + EXTERNAL_MEMORY;
               if (folderType == FOLDER_TYPE.TEMP) {
                   folderPath += TEMP_FOLDER;
               } else if (folderType == FOLDER_TYPE.SYNC_TEMP) {
                   folderPath += SYNC_TEMP_FOLDER;
               } else if (folderType == FOLDER_TYPE.QUEUE_TEMP) {
                   folderPath += QUEUE_TEMP_FOLDER;
               } else if (folderType == FOLDER_TYPE.OFFLINE) {
                   folderPath += accountId;
               } else if (folderType == FOLDER_TYPE.CACHE) {
                   folderPath += accountId + CACHE_FOLDER_NAME_SUFFIX;
               } else if (folderType == FOLDER_TYPE.CONFIG) {
                   folderPath += accountId + CONFIG_FOLDER_NAME_SUFFIX;
               }

               folder = new File(folderPath);
               folder.mkdirs();
           }
       }
       return folder;
   }
    /**
     * getFileFromFolder returns the File pointer corresponding to a FileDataItem  specified
     * @param context Context pertaining to the calling Activity
     * @param fileItem The FileDataItem object wherefrom the file should be gotten.<br> The file name (temp folders) or fileId (offline and cache folders) of this object will be used to get the appropriate File.
     * @param folderType The FOLDER_TYPE from where the File should be accessed
     * @return the File object corresponding to the specifed FileDataItem and FOLDER_TYPE, or null if it does not exist
     */
    public static File getFileFromFolder(Context context, FileDataItem fileItem, FOLDER_TYPE folderType) {

        File downloadDir = getDownloadDirectory(context, folderType);
        File downloadedFile = null;
        String fileName = "";
        DataFileUtilHelper m_helper = DataFileUtilHelper.getInstance(context);

        if (downloadDir != null) {
            if ((folderType == FOLDER_TYPE.TEMP) || (folderType == FOLDER_TYPE.SYNC_TEMP) || (folderType == FOLDER_TYPE.QUEUE_TEMP)) {
                fileName = fileItem.getFileName();
            } else if ((folderType == FOLDER_TYPE.OFFLINE) || (folderType == FOLDER_TYPE.CACHE)) {
                fileName = fileItem.getId();
                if (folderType == FOLDER_TYPE.CACHE) {
                    m_helper.updateLastUsed(context, fileItem);
                }
            }
            downloadedFile = resolveInFolder(downloadDir, fileName);
            if (downloadedFile != null && !downloadedFile.exists()) {
                downloadedFile = null;
            }
        }

        return downloadedFile;
    }

    /**
     * Returns the directory path for storing the downloaded file for the
     * account.
     *
     * @param context The current context
     * @return A folder of type File for storing the downloads
     */
    private static File getDataDownloadDirectory(Context context) {
        File downloadDir = null;
        downloadDir = context.getFilesDir();
        return downloadDir;
    }

    /**
     * Returns the File for the given name inside the given folder, or null if the
     * name resolves to a location outside of that folder.
     *
     * @param folder The containing folder
     * @param name The name of the file within the folder
     * @return the File inside the folder, or null
     */
    private static File resolveInFolder(File folder, String name) {
        File file = new File(folder, name);
        if (folder == null) {
            return file;
        }
        try {
            String basePath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath) || filePath.startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**The getCDMMappedPath method creates a path to a file as expected by the Citrix Dazzle application<br>
     * This path can be used to open the downloaded file on the Dazzle Application
     * @param downloadedFileName The name of the downloaded file
     * @return The path to the file as expected by the Citrix Dazzle application
     */
    public static String getCDMMappedPath(String downloadedFileName) {
        String mappedPath = CDM_PREFIX + downloadedFileName;
        return mappedPath;
    }
    /**
     * Obtains the CDM Mount Point path. CDM Mount Point is the location on
     * phone that will be exposed to Citrix Receiver Dazzle
     *
     * @param client The current context
     * @return the absolute path of the temp folder, or an empty string if it is not available
     */
    public static String getCdmMountPoint(Context client) {
        File tempFolder = null;
        String cdmMountPoint = "";

        tempFolder = getDownloadDirectory(client, FOLDER_TYPE.TEMP);
        if (tempFolder != null && tempFolder.exists() && tempFolder.isDirectory()) {
            cdmMountPoint = tempFolder.getAbsolutePath();
        }

        return cdmMountPoint;
    }
    /**
     * Prepares a copy of the file item to be moved to Temp folder to facilitate
     * editing.
     *
     * @param fileItem The FileDataItem for the file
     * @param client The current context
     * @param folderType The FOLDER_TYPE the file currently resides in
     * @return the File in the temp folder
     */
    public static File prepareFileForEdit(FileDataItem fileItem, Context client, FOLDER_TYPE folderType) {
        File inMemoryFile = DataFileUtil.getFileFromFolder(client, fileItem, folderType);
        File tempFile = null;
        File tempFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.TEMP);

        if (tempFolder != null) {
            tempFile = resolveInFolder(tempFolder, fileItem.getFileName());
            if (tempFile != null && inMemoryFile != null) {

                InputStream inMemoryFileStream;
                try {
                    if (folderType != FOLDER_TYPE.TEMP) {
                        inMemoryFileStream = new FileInputStream(inMemoryFile);
                        OutputStream tempFileStream = new FileOutputStream(tempFile);
                        CtxIoUtils.copy(inMemoryFileStream, tempFileStream);
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tempFile;
    }

    /**
     * Prepares a copy of the file item to be moved to ..local\files folder to
     * facilitate editing/ viewing in Document Viewer.
     *
     * Document viewers can only access private files within their application's
     * data directory.
     *
     * @param fileItem The FileDataItem for the file
     * @param client The current context
     * @param folderType The FOLDER_TYPE the file currently resides in
     * @return the copied File, or null if the copy failed
     */
    @SuppressLint("WorldReadableFiles")
    @SuppressWarnings("deprecation")
    public static File prepareFileForView(FileDataItem fileItem, Context client, FOLDER_TYPE folderType) {
        File inMemoryFile = DataFileUtil.getFileFromFolder(client, fileItem, folderType);
        File tempFile = null;

        FileOutputStream fos = null;
        // First, delete all pre-existing files.
        File internalStorage = client.getFilesDir();
        deleteFiles(internalStorage);

        try {
            // Also, the file must be MODE_WORLD_READABLE to be readable by
            // document viewers.
            fos = client.openFileOutput(fileItem.getFileName(), Context.MODE_WORLD_READABLE);

            if (fos != null && inMemoryFile != null) {

                InputStream inMemoryFileStream;
                inMemoryFileStream = new FileInputStream(inMemoryFile);
                CtxIoUtils.copy(inMemoryFileStream, fos);
                tempFile = client.getFileStreamPath(fileItem.getFileName()); // The
                                                                             // document
                                                                             // viewers
                                                                             // will
                                                                             // need
                                                                             // to
                                                                             // know
                                                                             // this
                                                                             // file
                                                                             // stream
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Save a temporary file as an offline file.
     * @param fileItem The FileDataItem for the file
     * @param client The current context
     * @param folderType The temp FOLDER_TYPE the file currently resides in
     */
    public static void saveTempFileAsOfflineFile(FileDataItem fileItem, Context client, FOLDER_TYPE folderType) {
        File tempFile = DataFileUtil.getFileFromFolder(client, fileItem, folderType); // Get
                                                                                      // tempFile
        File offlineFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.OFFLINE);

        if (offlineFolder != null) {
            File offlineFile = resolveInFolder(offlineFolder, fileItem.getId());
            if (offlineFile != null && tempFile != null) {
                tempFile.renameTo(offlineFile);
            }
        }

    }

    /**saveTempFileAsCachedFile method moves a downloaded file in the Temp Folder to the Cache folder<br>
     * It also updates the cache file maintenance mechanisms using a DataFileUtilHelper instance.<br>
     * The context of the calling Activity is used to obtain the DataFileUtilHelper instance.
     * @param fileItem The FileDataItem for the file
     * @param client The context of the calling Activity
     */
    public static void saveTempFileAsCachedFile(FileDataItem fileItem, Context client) {
        File tempFile = DataFileUtil.getFileFromFolder(client, fileItem, FOLDER_TYPE.TEMP); // getfileobject
                                                                                             // from
        // Temp
        File cacheFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.CACHE);
        DataFileUtilHelper m_helper = DataFileUtilHelper.getInstance(client);

        if (cacheFolder != null) {
            File cacheFile = resolveInFolder(cacheFolder, fileItem.getId());
            if (cacheFile != null && tempFile != null) {
                tempFile.renameTo(cacheFile);
                m_helper.AddItemToCacheList(client, fileItem);
            }
        }

    }

    /**
     * The saveCacheFileAsOfflineFile method moves a file from Cache Folder to an offline folder<br>
     * This method also uses a DataFileUtilHelper instance obtained from the context of the calling activity to update the lists associated with the cached items.
     * @param fileItem The FileDataItem representing the file
     * @param client The context of the calling Activity
     */
    public static void saveCacheFileAsOfflineFile(FileDataItem fileItem, Context client) {
        File cachedfile = DataFileUtil.getFileFromFolder(client, fileItem, FOLDER_TYPE.CACHE); // getfileobject
                                                                                                // from
        // cache
        File offlineFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.OFFLINE);
        DataFileUtilHelper m_helper = DataFileUtilHelper.getInstance(client);
        if (offlineFolder != null) {
            File offlineFile = resolveInFolder(offlineFolder, fileItem.getId());
            if (offlineFile != null && cachedfile != null) {
                cachedfile.renameTo(offlineFile);
                m_helper.removeItemFromList(client, fileItem);
            }
        }

    }

    /**
     * The flushOfflineFolder method flushes all files in the offline folder
     * referring to the folder type = Offline
     *
     * @param client
     *            : responding activity
     */
    public static void flushOfflineFolder(Context client) {
        File offlineFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.OFFLINE);
        DataFileUtil.deleteFiles(offlineFolder);
    }

    /**
     * The flushCacheFolder method flushes all files in the cache folder
     * referring to the folder type = Cache
     *
     * @param client
     *            : responding activity
     */
    public static void flushCacheFolder(Context client) {
        File cacheFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.CACHE);
        DataFileUtilHelper m_helper = DataFileUtilHelper.getInstance(client);
        m_helper.flushItemsFromCache();
        DataFileUtil.deleteFiles(cacheFolder);
    }

    /**
     * The flushScratchPad method clears all the files in the application's local
     * folder and temp file dir
     *
     * @param client The current context
     */
    private static void flushScratchPad(Context client) {
        File tempFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.TEMP); // Delete
        // temp
        // folder
        // files
        DataFileUtil.deleteFiles(tempFolder);
        File f = getDataDownloadDirectory(client); // Delete local storage files
        DataFileUtil.deleteFiles(f);

        // Obtain and release the ProfileDatabase.
        ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(client);
        ProfileDatabase.releaseProfileDatabase(db);

    }

    /**
     * The flushSyncScratchPad method clears the sync temp folder
     *
     * @param client The current context
     */
    private static void flushSyncScratchPad(Context client) {
        File syncTempFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.SYNC_TEMP); // Delete
                                                                                                 // sync
        // temp
        // files
        DataFileUtil.deleteFiles(syncTempFolder);

    }

    /**
     * The flushQueueScratchPad method clears the queue temp folder
     *
     * @param client
     *            : reference to the activity
     */
    private static void flushQueueScratchPad(Context client) {
        File queueTempFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.QUEUE_TEMP); // Delete
                                                                                                   // queue
        // temp
        // files
        DataFileUtil.deleteFiles(queueTempFolder);

    }

    /**
     * The flushTempScratchPad method clears the temp folder of the given type
     *
     * @param client
     *            : The activity
     * @param type
     *            : The folder type
     */
    public static void flushTempScratchPad(Context client, FOLDER_TYPE type) {
        switch (type) {
        case TEMP:
            flushScratchPad(client);
            break;
        case SYNC_TEMP:
            flushSyncScratchPad(client);
            break;
        case QUEUE_TEMP:
            flushQueueScratchPad(client);
            break;
        default:
            break;
        }
    }

    /**
     * The removeDataForAccount method removes associated data for a given
     * account- Download files
     *
     * @param client
     *            : The current activity
     * @param profileId
     *            : the profile Id of the given account
     */
    public static void removeDataForAccount(Context client, int profileId) {
        // Remove offline folder files
        File offlineFolder = DataFileUtil.getDownloadDirectory(client, profileId, FOLDER_TYPE.OFFLINE);
        DataFileUtil.deleteFiles(offlineFolder);
        DataFileUtil.removeUnusedFolder(offlineFolder);
        // Remove configuration folder files
        File configFolder = DataFileUtil.getDownloadDirectory(client, profileId, FOLDER_TYPE.CONFIG);
        DataFileUtil.deleteFiles(configFolder);
        DataFileUtil.removeUnusedFolder(configFolder);
        // Remove cache folder files
        File cacheFolder = DataFileUtil.getDownloadDirectory(client, profileId, FOLDER_TYPE.CACHE);
        DataFileUtil.deleteFiles(cacheFolder);
        DataFileUtil.removeUnusedFolder(cacheFolder);

        // Obtain and release the ProfileDatabase.
        ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(client);
        ProfileDatabase.releaseProfileDatabase(db);

    }

    /**
     * The deleteFiles method deletes the files in a folder
     *
     * @param dir
     *            : the Folder file
     */
    public static void deleteFiles(File dir) {
        if (null != dir && dir.isDirectory()) {
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            if (null != files) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Returns the file type corresponding to the filename provided.
     *
     * @param fileName The name of the file
     * @return the lower-case extension, or null if there is none
     */
    public static String getFileExtension(String fileName) {
        String extension = null;
        int lastInd = fileName.lastIndexOf('.');
        if (lastInd > 0 && lastInd < fileName.length() - 1) {
            extension = fileName.substring(lastInd + 1).toLowerCase();
        }
        return extension;
    }

    /**The isFileAvailableOffline method checks if the file is available in the Offline Folder.<br>
     * Looks for the File corresponding to the FileId in the offline folder file path by passing a FileDataItem<br>
     * The containing folder name for the specified File is added to get the offline file path for the original file.
     * @param client The context of the calling Activity
     * @param fileItem The FileDataItem associated with the file
     * @return true if the file is available in the offline folder
     */
    public static boolean isFileAvailableOffline(Context client, FileDataItem fileItem) {
        boolean isAvailableOffline = false;
        File offlineFile = DataFileUtil.getFileFromFolder(client, fileItem, FOLDER_TYPE.OFFLINE);
        if (offlineFile != null && offlineFile.exists()) {
            isAvailableOffline = true;
        }
        return isAvailableOffline;
    }

    /**The isFileAvailableOffline method checks if the file is available in the Offline Folder.<br>
     * Looks for the File corresponding to the FileId in the offline folder file path by passing a FileId string.<br>
     * The containing folder name for the specified File is added to get the offline file path for the original file.
     * @param client The context of the calling Activity
     * @param FileId The name of the offline folder file that needs to be checked for availability
     * @return true if the file is available in the offline folder
     */
    public static boolean isFileAvailableOffline(Context client, String FileId) {
        boolean isAvailableOffline = false;
        File offlineFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.OFFLINE);
        File offlineFile = resolveInFolder(offlineFolder, FileId);
        if (offlineFile != null && offlineFile.exists()) {
            isAvailableOffline = true;
        }

        return isAvailableOffline;
    }

    /**
     * The isFileAvailableinCache method checks if a file is present in the Cache Folder.<br>
     * It looks for the File corresponding to the FileDataItem in the cache by passing a FileDataItem.<br>
     * It also interacts with DataFileUtilHelper instance obtained from the provided context using getInstance method
     * @param client The context of the calling Activity
     * @param fileItem The FileDataItem which needs to be checked for cached file availability
     * @return true if the file is available in the cache folder
     */
    public static boolean isFileAvailableinCache(Context client, FileDataItem fileItem) {

        boolean isAvailableinCache = false;
        File cachedFile = DataFileUtil.getFileFromFolder(client, fileItem, FOLDER_TYPE.CACHE);
        if (cachedFile != null && cachedFile.exists()) {
            isAvailableinCache = true;
        }
        return isAvailableinCache;
    }

    /**The isFileAvailableinCache method checks if a file is present in the Cache Folder.<br>
     * It looks for the File corresponding to the FileId in the cache folder.
     * @param client The context of the calling Activity
     * @param fileId The FileId associated with the file in the cache folder
     * @return true if the file is available in the cache folder
     */
    public static boolean isFileAvailableinCache(Context client, String fileId) {

        boolean isAvailableinCache = false;
        File cache = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.CACHE);
        File f = resolveInFolder(cache, fileId);
        if (f != null && f.exists()) {
            isAvailableinCache = true;
        }
        return isAvailableinCache;
    }

    /**removeOfflineFile method removes the file entry from the offline folder
     *
     * @param client The context of the calling Activity
     * @param fileItem The FileDataItem associated with the specified file
     * @return true if the file has been removed successfully
     */
    public static boolean removeOfflineFile(Context client, FileDataItem fileItem) {
        boolean isDeleted = false;
        File offlineFile = DataFileUtil.getFileFromFolder(client, fileItem, FOLDER_TYPE.OFFLINE); // getfileobject
                                                                                                   // from
                                                                                                   // offline
                                                                                                   // folder
        if (offlineFile != null) {
            isDeleted = offlineFile.delete();
        }
        return isDeleted;
    }

    /**
     * The removeCacheFile method deletes a file from the cache folder and
     * also removes its entry from the DataFileUtilHelper cache list
     * @param client The context of the calling Activity
     * @param fileItem The FileDataItem associated with the file that needs to be removed
     * @return the result of removing the entry from the cache list
     */
    public static boolean removeCacheFile(Context client, FileDataItem fileItem) {

        File cachedFile = DataFileUtil.getFileFromFolder(client, fileItem, FOLDER_TYPE.CACHE); // getfileobject
                                                                                                // from
                                                                                                // cache
        DataFileUtilHelper m_helper = DataFileUtilHelper.getInstance(client);
        if (cachedFile != null) {
            cachedFile.delete();
        }

        return m_helper.removeItemFromList(client, fileItem);
    }

    public static boolean removeCacheFile(Context client, String fildID) {
        boolean isDeleted = false;
        File cache = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.CACHE);
        File FileToBeDeleted = resolveInFolder(cache, fildID);
        if (FileToBeDeleted != null && FileToBeDeleted.exists()) {
            isDeleted = FileToBeDeleted.delete();
        }
        return isDeleted;
    }

    /**The renameOfflineFile method will rename the offlineFile specified by the old FileDataItem to a new offline File specified by the new FileDataItem<br>
     * @param client The context of the calling Activity
     * @param oldFileItem The old FileDataItem associated with the file that needs to be renamed
     * @param newFileItem The new FileDataItem associated with the file with new name
     * @return true if renaming was successful
     */
    public static boolean renameOfflineFile(Context client, FileDataItem oldFileItem, FileDataItem newFileItem) {
        boolean isRenameSuccess = false;
        File oldOfflineFile = DataFileUtil.getFileFromFolder(client, oldFileItem, FOLDER_TYPE.OFFLINE); // getfileobject
                                                                                                         // from
        // offline
        // folder
        File offlineFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.OFFLINE);
        File newOfflineFile = resolveInFolder(offlineFolder, newFileItem.getId());

        if (oldOfflineFile != null && newOfflineFile != null) {
            isRenameSuccess = oldOfflineFile.renameTo(newOfflineFile);
        }
        return isRenameSuccess;
    }

    /**The renameCacheFile method will rename the cacheFile specified by the old FileDataItem to a new cache File specified by the new FileDataItem<br>
     * @param client The context of the calling Activity
     * @param oldFileItem The old FileDataItem associated with the file that needs to be renamed
     * @param newFileItem The new FileDataItem associated with the file with new name
     * @return true if renaming was successful
     */
    public static boolean renameCacheFile(Context client, FileDataItem oldFileItem, FileDataItem newFileItem) {
        boolean isRenameSuccess = false;
        File oldCacheFile = DataFileUtil.getFileFromFolder(client, oldFileItem, FOLDER_TYPE.CACHE); // getfileobject
                                                                                                     // from
        // cache
        // folder
        File cacheFolder = DataFileUtil.getDownloadDirectory(client, FOLDER_TYPE.CACHE);
        DataFileUtilHelper m_helper = DataFileUtilHelper.getInstance(client);

        File newCacheFile = resolveInFolder(cacheFolder, newFileItem.getId());

        if (oldCacheFile != null && newCacheFile != null) {
            isRenameSuccess = oldCacheFile.renameTo(newCacheFile);
            m_helper.renameCacheEntry(client, oldFileItem, newFileItem);
        }
        return isRenameSuccess;
    }

    private static void removeUnusedFolder(File folder) {
        if (null != folder && folder.isDirectory() && folder.exists()) {
            folder.delete();
        }
    }

}
