/*
 * Declares adding and removing app entries for a whole Store and looking them up, either by store
 * to get mime types or by mime type to get resource URIs or store ids.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

public interface IFTAAppsRepository {

    int addFTAApps(@NonNull Store curStore );
    int removeFTAApps(@NonNull String currentStore);
    List<String> getFTAAppsMimeTypes(@NonNull String currentStore);
    List<String> getFTAAppsResURI(@NonNull String mimeType);
    List<String> getFTAAppsStoreID(@NonNull String mimeType);

}
