/*
 * Table-level contract with the same pinned-app operations; the store and resource URI are marked
 * @NonNull, while the user and published content arguments may be null.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import java.util.List;

public interface IPinnedAppsTable {


    int removePinnedApps(@NonNull String currentStore, String user);
    int addPinnedApps(@NonNull String currentStore, String user, @NonNull String PinnedAppResURI, String PinnedAppPublishedContent);

    List<String> getPinnedAppsResURIs(@NonNull String currentStore);

    List<String> getPinnedAppsResIds(@NonNull String currentStore);

    List<String> getPinnedAppsResPublishedContent(@NonNull String currentStore);

}
