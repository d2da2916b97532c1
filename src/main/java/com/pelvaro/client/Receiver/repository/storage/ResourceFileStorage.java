/*
 * Declares per-Store file handling: clearing a store's files, resolving a named file's path, and
 * writing content either from a CachedFile download or from an InputStream. writeFileStream is the
 * only write that returns a String.
 */
package com.pelvaro.client.Receiver.repository.storage;

import app.cache.CachedFile;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.io.InputStream;

public interface ResourceFileStorage {
    void clearFiles(Store store);

    void downloadFile(Store store, CachedFile cachedFile, String path);

    String getFilePath(Store store, String name);

    void saveFile(Store store, CachedFile cachedFile, InputStream inputStream);

    String writeFileStream(Store store, String name, InputStream inputStream);
}
