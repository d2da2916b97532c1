/*
 * Table-level counterpart that adds one row at a time from a store, an app URI and an optional
 * mime type, instead of taking a whole Store object.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import java.util.List;

public interface IFTAAppsTable {

    int addFTAApps(@NonNull String currentStore, @NonNull String FTAAppICAUri, String FTAAppMimeType);
    int removeFTAApps(@NonNull String currentStore);
    List<String> getFTAAppsMimeTypes(@NonNull String currentStore);
    List<String> getFTAAppsResURI(@NonNull String currentStore);
    List<String> getFTAAppsStoreID(@NonNull String FTAAppMimeType);
}
