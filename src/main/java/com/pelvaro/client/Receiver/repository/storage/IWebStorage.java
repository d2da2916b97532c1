/*
 * Declares per-store web caching: ajax files are written from an input stream and later located by
 * path, images are written from a stream, and other cached files are written from a string body.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFile;

import java.io.InputStream;

public interface IWebStorage {
    /**
     * Takes only the store and returns nothing, so whatever it does happens inside the
     * implementation.
     */
    void getCacheForStore(@NonNull final Store oStore);

    /**
     *  Get the path to the given ajax file
     */
    @Nullable String getAjaxFilePath(@NonNull final Store oStore , @NonNull final String strFile);

    /**
     *  Stores the given ajax file into WebStorage for the store
     *
     */
    @Nullable String storeAjaxFileForStore(@NonNull final Store oStore, @NonNull String strFile, @NonNull final InputStream iStream);

    void storeImageForStore(@NonNull final Store oStore, @NonNull final CachedFile oCacheFile, @NonNull final InputStream inputStream);

    /**
     * Unlike storeImageForStore, which reads an InputStream, this takes the whole file body as a
     * String.
     */
    void storeFileForStore(@NonNull final Store oStore, @NonNull final CachedFile file,  @NonNull final String strBody);
}
