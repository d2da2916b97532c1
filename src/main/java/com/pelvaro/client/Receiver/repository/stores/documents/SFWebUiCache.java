/*
 * Keeps an in-memory map from keys to CachedFile entries and persists it as a tab-separated index
 * file. updateIndexFile writes one line per entry (key, server path, cached path, etag, date)
 * through IWebStorage under the fixed name _index.txt. addFile(String) parses one such line back
 * into the map. hasFileChanged checks a fresh entry against the one stored under its server path.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.repository.storage.IWebStorage;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;

import java.util.HashMap;
import java.util.Map;

public class SFWebUiCache {

    private static final String TAG = "SFWebUiCache";
    private static final String INDEX_FILE_NAME = "_index.txt";

    private final String SEPARATOR="\t";
    /**
     * This is the regular expression for a tab, used by split to undo the literal tab that
     * SEPARATOR writes.
     */
    private final String DELIMITER_SEPARATOR="\\t";
    @NonNull private final Map<String ,CachedFile> mMap;

    public SFWebUiCache() {
        // This is only the initial capacity of the HashMap. The map grows past 256 entries as
        // needed.
        int centralDirectorySize=256;
        mMap = new HashMap<>(centralDirectorySize);
    }

    /**
     * Gives true only when an entry exists for the path and compare fails. For example, a stored
     * etag "a" against a new etag "b" on the same path gives true, while an unknown path gives
     * false.
     */
    public boolean hasFileChanged(@NonNull CachedFile  cachedFile) {
        boolean changed = false;
        CachedFile oldFile = mMap.get(cachedFile.getPath());
        if ( oldFile!=null && !oldFile.compare(cachedFile)) {
            changed = true;
        }
        return changed;
    }

    public boolean hasFile(@NonNull String key) {
        return mMap.containsKey(key);
    }
    @Nullable
    public CachedFile getFile(@NonNull String key) {
        return mMap.get(key);
    }
    /**
     * Both addFile overloads store entries here while holding this object's lock.
     */
    public synchronized void addFile(@NonNull String key,@NonNull CachedFile cachedFile) {
        mMap.put(key,cachedFile);
    }

    public void updateIndexFile(@NonNull CitrixStoreFront store,@NonNull IWebStorage webStorage) {
        StringBuilder sb = new StringBuilder();

        for(String path:mMap.keySet()) {
            CachedFile cachedFile = mMap.get(path);
            if ( cachedFile!=null ) {
                // A null etag or date is appended as the text null, which addFile(String) later
                // reads back as that four-letter value.
                sb.append(path)
                        .append(SEPARATOR).append(cachedFile.getPath())
                        .append(SEPARATOR).append(cachedFile.getCachedPath())
                        .append(SEPARATOR).append(cachedFile.getEtag())
                        .append(SEPARATOR).append(cachedFile.getDate())
                        .append("\n");
            }
        }

        // The index file itself is described as a CachedFile with an empty etag and date and the
        // fixed index name as its path.
        CachedFile indexCacheFile = new CachedFile("","", INDEX_FILE_NAME );
        webStorage.storeFileForStore(store,indexCacheFile,sb.toString());
    }

    public String getIndexFileName() { return INDEX_FILE_NAME; }

    public CachedFile addFile(@NonNull String sb) {
        CachedFile cachedFile = null;
        // String.split drops trailing empty strings, so a line with an empty date such as
        // "k\ts\tc\te\t" yields four parts and is rejected by the length check.
        String components[] = sb.split(DELIMITER_SEPARATOR);
        if ( components.length!=5 ) {
            Log.w(TAG,"invalid cacheFile in String:"+sb);
        } else {
            String key = components[0];
            String serverPathStr = components[1];
            String cachedPathStr = components[2];
            String etag = components[3];
            String date = components[4];

            // split never yields null elements, but empty middle fields keep the length at five.
            // For example, "k\t\tc\te\td" has an empty server path and is skipped here.
            if ( key==null || serverPathStr==null || cachedPathStr==null
                    || etag==null || date==null
                    || key.isEmpty() || serverPathStr.isEmpty() || cachedPathStr.isEmpty()
                    || etag.isEmpty() || date.isEmpty()) {
                // incomplete entries are skipped
            } else {
                cachedFile = new CachedFile(etag,date,serverPathStr);
                cachedFile.setCachedPath(cachedPathStr);
                addFile(key,cachedFile);
            }
        }
        // Returns null for a rejected line; otherwise it returns the entry that was just stored
        // under its key.
        return cachedFile;
    }
}
