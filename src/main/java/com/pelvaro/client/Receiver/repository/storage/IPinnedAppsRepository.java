/*
 * Declares pinned-app storage per store: adding one entry with its resource URI and published
 * content, removing a store's entries for a user, and reading back URIs, ids or published content.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import java.util.List;

public interface IPinnedAppsRepository {


    List<String> getPinnedAppsResURIs(@NonNull String currentStore);
    List<String> getPinnedAppsResIds(@NonNull String currentStore);
    List<String> getPinnedAppsResPublishedContent(@NonNull String currentStore);

    int removePinnedApps(@NonNull String currentStore, String user);
    int addPinnedApps(@NonNull String currentStore, String user, @NonNull String pinnedAppResURI, String PinnedAppPublishedContent);
}
