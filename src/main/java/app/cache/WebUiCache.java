package app.cache;

import com.pelvaro.client.Receiver.repository.storage.ResourceFileStorage;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache of web UI resource files, with an index that is written to a backing file.
 */

public class WebUiCache {

    /**
     * Fields in an index line are tab separated, so a tab inside any field would shift the field
     * count and cause that line to be rejected on parsing.
     */
    private final String separator = "\t";		// TAB
    private final String escapedSeparator = "\\t"; // TAB

    /**
     * Cached file entries keyed by resource name
     */
    private final Map entries;

    /**
     * Constructor for WebUiCache class
     *
     */
    public WebUiCache()
    {
        entries = new HashMap(256);
    }

    public CachedFile parseEntry(String cachedFileInString) {

        // split takes a regular expression, and the escaped form matches one tab character.
        String[] tokens = cachedFileInString.split( escapedSeparator );
        // Expected field order is resource name, server path, cached path, etag and last modified
        // date, as written by saveIndex.
        if( tokens.length != 5) {
            AppLogger.severe("SFWebUiCache", "invalid cacheFile in String:" + cachedFileInString);
            return null;
        }

        String resName      = tokens[0];
        String serverPath   = tokens[1];
        String cachedPath   = tokens[2];
        String tag          = tokens[3];
        String lastModified = tokens[4];

        CachedFile cachedFile = null;
        // A line with any empty field returns null and is not added to the cache.
        if( resName != null && serverPath != null && cachedPath != null && tag != null && lastModified != null ) {
            if( !resName.isEmpty() && !serverPath.isEmpty() && !cachedPath.isEmpty() && !tag.isEmpty() && !lastModified.isEmpty() ) {
                cachedFile = new CachedFile( tag, lastModified, serverPath );
                cachedFile.setCachedPath( cachedPath );
                putEntry( resName, cachedFile );
            }
        }
        return cachedFile;
    }

    /**
     * Associates the specified CachedFile with the specified resName in this cache.
     * @param resName resource name
     * @param cachedFile CachedFile to be entered
     */
    public synchronized void  putEntry(String resName, CachedFile cachedFile ) {
        this.entries.put( resName, cachedFile );
    }

    /**
     * Returns the CachedFile to which this cache maps the specified resName.
     * @param resName resName of resource entry
     * @return CachedFile value that corresponds to the specified resName
     */
    public CachedFile getEntry(String resName) {
        return (CachedFile) this.entries.get(resName);
    }


    /**
     * @return name of the index file
     */
    public String getIndexFileName() {
        return "_index.txt";
    }


    /**
     * Save updated Index to backing file
     * @param store store
     * @param cache cache
     */
    public void saveIndex(StoreFrontStore store, ResourceFileStorage cache) {
        StringBuilder cacheItems = new StringBuilder();
        // Entry order follows the HashMap, so index lines have no fixed order.
        for (String s : (Set<String>) this.entries.keySet()) {
            CachedFile cacheFile = (CachedFile) this.entries.get(s);
            if (cacheFile != null) {

                cacheItems.append(s);
                cacheItems.append(this.separator);
                cacheItems.append(cacheFile.getServerPath());
                cacheItems.append(this.separator);
                cacheItems.append(cacheFile.getCachedPath());
                cacheItems.append(this.separator );
                cacheItems.append(cacheFile.getEtag());
                cacheItems.append(this.separator);
                cacheItems.append(cacheFile.getDate());
                cacheItems.append("\n");
            }
        }
        // The index file is sent through the same download path as the resources, with an empty
        // etag and date.
        CachedFile indexCachedFile = new CachedFile("", "", "_index.txt");

        cache.downloadFile(store, indexCachedFile, cacheItems.toString());
    }
}
