package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFile;
import com.pelvaro.client.Receiver.repository.stores.documents.SFWebUiCache;
import com.pelvaro.client.Receiver.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class WebStorage implements IWebStorage {

    private final static String TAG              = "WebStorage";
    /**
     * Root of the web UI cache, with one subdirectory per store ID.
     */
    private final File          mWebCacheDir;
    /**
     * Root of the Ajax cache, laid out the same way as the web UI cache.
     */
    private final File          mWebAjaxDir;

    private WebStorage() {
        final CitrixApplication application  = CitrixApplication.getInstance();
        mWebCacheDir = AndroidUtil.getWebCacheDir();
        mWebAjaxDir = AndroidUtil.getAjaxCacheDir();
    }

    /**
     * The JVM initialises this holder only when getInstance first reads INSTANCE, so the single
     * WebStorage is built lazily and only once.
     */
    private static class lazyHolder {
        private static final WebStorage INSTANCE = new WebStorage();
    }

    public static IWebStorage getInstance() {
        return lazyHolder.INSTANCE;
    }

    @Override
    public void getCacheForStore(@NonNull Store store) {
        // The cache starts empty and is passed to the store at the end on every path, so a store
        // with nothing usable on disk still gets an empty cache.
        File storeDir = new File(mWebCacheDir,store.getID());
        SFWebUiCache cache = new SFWebUiCache();
        if(storeDir.exists() && storeDir.isDirectory()){
            Log.i(TAG,"Found store directory:" + store.getID());
            File index = new File(storeDir,cache.getIndexFileName());
            if(index.exists() && index.isFile()){
                Log.i(TAG,"Index file found:" + index.toString());
                BufferedReader br    = null;
                try {
                    br = new BufferedReader(new FileReader(index));
                    String cachedFilePath;
                    // Each index line is one cached file path, and the loop ends at end of file. A
                    // line the cache rejects, or one whose saved file is missing, aborts the whole
                    // read.
                    while ((cachedFilePath = br.readLine()) != null) {
                        CachedFile existingFile = cache.addFile(cachedFilePath);
                        if(existingFile == null){
                            throw new IOException("cannot add file to cache");
                        }
                        File savedFile = new File(existingFile.getCachedPath());
                        if(savedFile.exists() && savedFile.isFile()){
                            Log.i(TAG,"found cached Filed:" + existingFile.toString());
                        }else{
                            if(index.exists()) {
                                Log.w(TAG,"cachedFile incorrect:" + cachedFilePath);
                            }else{
                                Log.w(TAG,"cachedFile do not exists:" + cachedFilePath);
                            }
                            throw new IOException("cachedFile error" + cachedFilePath);
                        }
                    }
                } catch (IOException e) {
                    // Entries already added before the error stay in the cache and are still
                    // handed to the store below, even though the directory is removed.
                    e.printStackTrace();
                    // an inconsistent cache is discarded from disk
                    deleteFile(storeDir);
                } finally {
                    // Closing is handled apart from the read, so a close failure is only logged
                    // and never deletes the directory.
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                if(index.exists()) {
                    Log.w(TAG,"index file incorrect:" + index.toString());
                }else{
                    Log.w(TAG,"index file do not exists");
                }
                // A store directory without a regular index file is removed, because its contents
                // cannot be listed.
                deleteFile(storeDir);
            }
        }else{
            // Nothing is deleted on this path: either the directory is absent or the path is a
            // regular file, which is left as it is.
            if(storeDir.exists()){
                Log.w(TAG,"store dir incorrect:" + storeDir.toString());
            }else{
                Log.w(TAG,"store dir do not exists");
            }
        }
        setStoreWebCache(store, cache);
    }

    /**
     * Only CitrixStoreFront stores hold a web cache; for any other Store the loaded cache is
     * dropped.
     */
    private void setStoreWebCache(@NonNull Store store, @NonNull SFWebUiCache cache) {
        if(store instanceof CitrixStoreFront){
            ((CitrixStoreFront)store).setWebCache(cache);
        }
    }

    @Override
    public void storeFileForStore(@NonNull Store store, @NonNull CachedFile file,@NonNull String fileContent) {
        File storeDir = new File(mWebCacheDir,store.getID());
        if(!storeDir.exists()){
            storeDir.mkdirs();
        }
        // file.getPath() is taken relative to the store directory and may contain subdirectories,
        // which are created below.
        File sFile = new File(storeDir, file.getPath());
        // Rejects paths such as "../other/x" that resolve outside this store's directory before
        // anything is written. The store directory itself may already have been created at this
        // point.
        if (!isWithinDir(storeDir, sFile)) {
            Log.w(TAG,"Cached file path outside store dir:" + file.getPath());
            return;
        }
        File parent = sFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(sFile);
            // The text is encoded with the platform default charset and overwrites any earlier
            // copy.
            outputStream.write(fileContent.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Records the absolute location so that getCacheForStore can later check it through
        // getCachedPath.
        file.setCachedPath(sFile.getAbsolutePath());
        Log.i(TAG,"Cached File Saved" + file.toString());
    }


    @Override
    public void storeImageForStore(@NonNull Store store, @NonNull CachedFile file,@NonNull InputStream inputStream) {
        File storeDir = new File(mWebCacheDir,store.getID());
        if(!storeDir.exists()){
            storeDir.mkdirs();
        }
        File sFile = new File(storeDir, file.getPath());
        if (!isWithinDir(storeDir, sFile)) {
            Log.w(TAG,"Cached file path outside store dir:" + file.getPath());
            return;
        }
        File parent = sFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream outputStream = null;
        try {
            // Copies in 1024-byte chunks until read returns -1. The input stream is not closed
            // here, so closing it stays with the caller.
            byte[] buffer = new byte[1024];
            outputStream = new FileOutputStream(sFile);
            int len = inputStream.read(buffer);
            while (-1 != len){
                outputStream.write(buffer, 0, len);
                len = inputStream.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        file.setCachedPath(sFile.getAbsolutePath());
        Log.i(TAG,"Cached File Saved" + file.toString());
    }

    @Override
    @Nullable
    public String storeAjaxFileForStore(@NonNull Store store, @NonNull String fileName, @NonNull InputStream in) {
        File storeDir = new File(mWebAjaxDir,store.getID());
        if(!storeDir.exists()){
            storeDir.mkdirs();
        }
        File sFile = new File(storeDir, fileName);
        if (!isWithinDir(storeDir, sFile)) {
            Log.w(TAG, "Ajax file path outside store dir: " + fileName);
            return null;
        }
        File parent = sFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        String outputSavedPath = null;
        // The directories already exist even when the stream is null; in that case nothing is
        // written and null is returned.
        if(in == null){
            Log.w(TAG, "inputStream is null");
        }else {

            FileOutputStream               out    = null;
            try {
                out = new FileOutputStream(sFile);
                IOUtils.copy(in, out);
                // The URL is set only after the copy completes, so a failed copy returns null.
                outputSavedPath = "file://" + sFile.getAbsolutePath();
                Log.i(TAG,"Ajax File Saved " + fileName + " : " + sFile.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(out != null){
                    IOUtils.closeQuietly(out);
                }
                // Unlike storeImageForStore, this method also closes the caller's input stream,
                // whether or not the copy succeeded.
                if(in != null) {
                    IOUtils.closeQuietly(in);
                }
            }
        }

        return outputSavedPath;
    }

    @Override
    @Nullable
    public String getAjaxFilePath(@NonNull Store store, @NonNull String fileName){
        File storeDir = new File(mWebAjaxDir,store.getID());
        if(!storeDir.exists()){
            return null;
        }else{
            File sFile = new File(storeDir, fileName);
            if (!isWithinDir(storeDir, sFile)) {
                return "";
            }
            return sFile.exists()? "file://" + sFile.getAbsolutePath() : "";
        }
    }

    /**
     * Compares canonical paths, which resolve "." and "..". For a base of /c/s1, a file resolving
     * to /c/s1/a passes, and /c/s10/a fails because the prefix keeps its trailing separator. The
     * base directory itself also fails.
     */
    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            // If a canonical path cannot be computed, the file is treated as outside the
            // directory.
            return false;
        }
    }

    /**
     * Removes a file or a whole directory tree by running rm -r as a separate process. exec
     * returns without waiting for it to finish.
     */
    private void deleteFile(File sourcesFile) {
        String[] cmd = {"rm", "-r", sourcesFile.getAbsolutePath()};
        Runtime run = Runtime.getRuntime();
        try {
            run.exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
