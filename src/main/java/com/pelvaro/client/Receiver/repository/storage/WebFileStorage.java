/*
 * Keeps a store's web resources on disk in per-store folders named after the store's display name:
 * files written by relative path live under the ajax cache directory, and files described by
 * CachedFile entries live under the web cache directory. Every write and lookup resolves its
 * target inside the store's folder and refuses paths whose canonical form leaves it. clearFiles
 * checks an existing cache folder against its index file, deletes the folder if the index or any
 * listed file is missing or unreadable, and then hands the WebUiCache used for parsing to the
 * store. One shared instance is reached through getInstance.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import app.cache.CachedFile;
import app.cache.WebUiCache;

public class WebFileStorage implements ResourceFileStorage {

    private final File cacheDir;
    private final File webDir;

    private WebFileStorage() {
        cacheDir = AndroidUtil.getWebCacheDir();
        webDir = AndroidUtil.getAjaxCacheDir();
    }

    /**
     * Holder class: the instance is created on the first getInstance call and shared afterwards.
     */
    private abstract static class InstanceHolder {
        private static final WebFileStorage instance = new WebFileStorage();

        static WebFileStorage get() {
            return instance;
        }
    }

    public static ResourceFileStorage getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Only a StoreFrontStore receives the index; for other Store types the parsed index is
     * dropped.
     */
    private void persistIndex(Store store, WebUiCache index) {
        if (store instanceof StoreFrontStore) {
            ((StoreFrontStore) store).setServiceConfig(index);
        }
    }

    @Override
    public String getFilePath(Store store, String relativePath) {

        // Looks in the ajax directory, the same root that writeFileStream writes to.
        File dir = new File(webDir, store.getDisplayName());
        if (!dir.exists()) {
            return null;
        }

        File resourceFile = new File(dir, relativePath);
        if (!isWithin(dir, resourceFile)) {
            AppLogger.severe("WebStorage", "resource path outside store dir:" + relativePath);
            return "";
        }
        if (resourceFile.exists()) {
            return "file://" + resourceFile.getAbsolutePath();
        }

        return "";
    }

    @Override
    public void clearFiles(Store store) {
        File dir = new File(cacheDir, store.getDisplayName());
        WebUiCache ixReader = new WebUiCache();

        // A missing folder, or a plain file in its place, still ends with the store receiving an
        // empty index.
        if (!dir.exists() || !dir.isDirectory()) {
            if (dir.exists()) {
                AppLogger.severe("WebStorage", "store dir incorrect:" + dir.toString());
            } else {
                AppLogger.severe("WebStorage", "store dir do not exists");
            }

            persistIndex(store, ixReader);
            return;
        }

        AppLogger.warn("WebStorage", "Found store directory:" + store.getDisplayName());

        // The index file name is supplied by WebUiCache, so reading here matches its own naming.
        File ixFile = new File(dir, ixReader.getIndexFileName());
        if (!ixFile.exists() || !ixFile.isFile()) {
            if (ixFile.exists()) {
                AppLogger.severe("WebStorage", "index file incorrect:" + ixFile.toString());
            } else {
                AppLogger.severe("WebStorage", "index file do not exists");
            }

            // Without an index the folder's files cannot be matched to entries, so the whole
            // folder is removed.
            deleteRecursively(dir);
            persistIndex(store, ixReader);
            return;
        }

        AppLogger.warn("WebStorage", "Index file found:" + ixFile.toString());

        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(ixFile));
            String currentLine;
            // Each index line must parse to an entry whose cached path is an existing regular
            // file; the first failure throws, and the catch below deletes the whole store folder.
            while ((currentLine = br.readLine()) != null) {
                CachedFile entry = ixReader.parseEntry(currentLine);
                if (null == entry) {
                    throw new IOException("cannot add file to cache");
                }

                // The stored path is used as is; downloadFile and saveFile record it as an
                // absolute path.
                final File cachedFile = new File(entry.getCachedPath());
                if (!cachedFile.exists() || !cachedFile.isFile()) {
                    if (cachedFile.exists()) {
                        AppLogger.severe("WebStorage", "cachedFile incorrect:" + currentLine);
                    } else {
                        AppLogger.severe("WebStorage", "cachedFile do not exists:" + currentLine);
                    }
                    throw new IOException("cachedFile error" + currentLine);
                }

                AppLogger.warn("WebStorage", "found cached Filed:" + entry.toString());
            }
        } catch (IOException ex) {
            AppLogger.info("WebStorage", AppLogger.stackTraceOf(ex));
            deleteRecursively(dir);
        } finally {
            try {
                if (null != br) {
                    br.close();
                    br = null;
                }
            } catch (IOException ex) {
                AppLogger.info("WebStorage", AppLogger.stackTraceOf(ex));
            }
        }

        // Reached both after a full check and after the folder was deleted.
        persistIndex(store, ixReader);
    }

    @Override
    public String writeFileStream(Store store, String relativePath, InputStream inputStream) {
        File storeDir = new File(webDir, store.getDisplayName());
        if (!storeDir.exists()) {
            storeDir.mkdirs();
        }

        FileOutputStream fos = null;
        File resourceFile = new File(storeDir, relativePath);
        if (!isWithin(storeDir, resourceFile)) {
            AppLogger.severe("WebStorage", "resource path outside store dir:" + relativePath);
            return null;
        }
        File dir = resourceFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Checked after the folders are made, so a null stream can still leave empty folders
        // behind.
        if (null == inputStream) {
            AppLogger.severe("WebStorage", "inputStream is null");
            return null;
        }

        try {
            fos = new FileOutputStream(resourceFile);

            IOUtils.copy(inputStream, fos);
            AppLogger.warn("WebStorage", "Ajax File Saved " + relativePath + " : " + resourceFile.toString());
            return "file://" + resourceFile.getAbsolutePath();
        } catch (IOException ex) {
            AppLogger.info("WebStorage", AppLogger.stackTraceOf(ex));
        } finally {
            if (fos != null) {
                IOUtils.closeQuietly(fos);
            }
            IOUtils.closeQuietly(inputStream);
        }

        return null;
    }


    /**
     * Writes the string using the platform default charset. The entry's cached path is set whether
     * or not the write succeeded; clearFiles later checks that the file exists.
     */
    @Override
    public void downloadFile(Store store, CachedFile entry, String content) {

        File dir = new File(cacheDir, store.getDisplayName());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The server path is taken relative to the store folder: "/js/app.js" becomes
        // dir/js/app.js, while "../x" is rejected and leaves the entry unchanged.
        File cachedFile = new File(dir, entry.getServerPath());
        if (!isWithin(dir, cachedFile)) {
            AppLogger.severe("WebStorage", "cached path outside store dir:" + entry.getServerPath());
            return;
        }
        dir = cachedFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cachedFile);
            fos.write(content.getBytes());
        } catch (IOException ex) {
            AppLogger.info("WebStorage", AppLogger.stackTraceOf(ex));
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                    fos = null;
                } catch (IOException e) {
                    AppLogger.info("WebStorage", AppLogger.stackTraceOf(e));
                }
            }
        }

        entry.setCachedPath(cachedFile.getAbsolutePath());
        AppLogger.warn("WebStorage", "Cached File Saved" + entry.toString());
    }

    /**
     * Same layout and path check as downloadFile, but copies the stream in 1 KB chunks; iStream is
     * not closed here and remains the caller's to close.
     */
    @Override
    public void saveFile(Store store, CachedFile entry, InputStream iStream) {
        File dir = new File(cacheDir, store.getDisplayName());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File cachedFile = new File(dir, entry.getServerPath());
        if (!isWithin(dir, cachedFile)) {
            AppLogger.severe("WebStorage", "cached path outside store dir:" + entry.getServerPath());
            return;
        }
        dir = cachedFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        byte buf[] = new byte[1024];
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cachedFile);

            for (int n = iStream.read(buf); -1 != n; n = iStream.read(buf)) {
                fos.write(buf, 0, n);
            }
        } catch (IOException ex) {
            AppLogger.info("WebStorage", AppLogger.stackTraceOf(ex));
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                    fos = null;
                } catch (IOException e) {
                    AppLogger.info("WebStorage", AppLogger.stackTraceOf(e));
                }
            }
        }

        entry.setCachedPath(cachedFile.getAbsolutePath());
        AppLogger.warn("WebStorage", "Cached File Saved" + entry.toString());
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The base plus a separator
     * is required as a prefix: with base /c/shop, /c/shop2/a fails, /c/shop/a passes, and the base
     * itself fails. An error while resolving counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            AppLogger.info("WebStorage", AppLogger.stackTraceOf(e));
            return false;
        }
    }

    /**
     * Directories are removed with their contents, other paths with Files.delete; failures are
     * logged, not thrown, and a path that does not exist only logs a warning.
     */
    private void deleteRecursively(File file) {
        if (null == file) {
            return;
        }

        if (file.isDirectory()) {
            try {
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                AppLogger.info("WebStorage", AppLogger.stackTraceOf(e));
            }
            return;
        } else {
            try {
                Files.delete(file.getAbsoluteFile().toPath());
            } catch (Exception ex) {
                AppLogger.warn("WebStorage", "Failed to delete file");
            }
            return;
        }
    }
}
