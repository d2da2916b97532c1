package com.pelvaro.auth.impl;

import static com.pelvaro.auth.impl.AuthUtils.*;

import com.pelvaro.auth.AMUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import authservice.AuthChallenge2;

/** URL to protocol & scope mapping */
public class UrlToProtScopeMap implements Serializable
{
    /**
     * Instances are serialized, so changing fields or this value affects reading previously stored
     * maps.
     */
    private static final long serialVersionUID = -1106146251331298828L;

    /** A collection of all known URL to protocol & scope mappings */
    protected List<Item> m_items = new ArrayList<Item>();

    /**
     * Adds a gateway hint location to the table.
     * An item is not added if the best existing item has the same protection scope.
     */
    @SneakyThrows
    public void addServiceRootHint(AuthChallenge2 challenge)
    {
        logDebugFormatted("UrlToProtScopeMap.addServiceRootHint challenge=%s", challenge);

        AMUrl serviceRootHint = challenge.getServiceRootHint();
        AMUrl serviceUrl = challenge.getServiceUrl();
        if(serviceRootHint == null) {
            logTrace("Service root hint is empty - using url being accessed");
            serviceRootHint = serviceUrl;
        }
        else if(serviceRootHint.isUnderUrl(serviceUrl)) {
            logTrace("Using service root hint");
        }
        else {
            logTrace("Service root hint mismatch - using url being accessed");
            serviceRootHint = serviceUrl;
        }

        ProtScope protScope = new ProtScope(challenge);

        logTrace("Checking for better existing entry");

        // A match is only skipped when the most specific existing entry already maps to the same
        // scope; a broader or different entry still gets a new, more specific item in front of it.
        Item existingItem = findBestEntryForUrl(serviceRootHint);
        if (existingItem != null)
        {
            if (existingItem.m_protScope.equals(protScope))
            {
                logTrace("Found better existing entry - not adding");
                // Do not create a new item if there is a better existing item available
                return;
            }

            logTrace("No better entry found - prot scopes do not match");
        }

        // Counting the new item first makes the limit apply after insertion; with the default
        // maximum of 10 and 10 items already stored, one is dropped so the table is back to 10
        // once the new item is added.
        int numItems = m_items.size() + 1;
        if (numItems > getMaxEntries())
        {
            logTrace("Table too large - dropping items");
            // The last item is the oldest, since new items always go in at index 0, so eviction
            // drops the least recently added mapping.
            m_items.remove(m_items.size() - 1);
        }

        // Add item at the top of the list - i.e. it should have the highest priority
        m_items.add(0, new Item(serviceRootHint, protScope));
        logTrace("Added entry");
        logMapContent();
    }

    /**
     * Finds the best table entry for the given url. More specific paths are preferred.
     * For example, if the table has items for paths '/aaa/bbb' and '/aaa/ccc', then
     * the second item is more preferred for the URL '/aaa/ccc/ddd'.
     *
     * @return the best matching item or NULL if no match is found
     */
    Item findBestEntryForUrl(AMUrl url)
    {
        logDebugFormatted("UrlToProtScopeMap.findBestEntryForUrl url='%s'", url);

        Item bestItem = null;
        // Starting at 0 means any matching item with a non-empty key beats "no match"; a match
        // whose canonical key is empty is never selected.
        int bestLevel = 0;

        for (Item item : m_items)
        {
            if (item.m_url.isUnderUrl(url))
            {
                // Specificity is measured by the length of the canonical key, so a longer matching
                // path wins; on equal length the earlier item, which is the more recently added
                // one, is kept because the comparison is strict.
                int itemLevel = item.m_url.getCanonicalUrlKey().length();

                if (itemLevel > bestLevel)
                {
                    bestLevel = itemLevel;
                    bestItem = item;
                }
            }
        }

        if (bestItem == null)
        {
            logTrace("No entry found");
        }
        else
        {
            logDebugFormatted("Found best table entry %s ---> %s", bestItem.m_url, bestItem.m_protScope);
        }

        return bestItem;
    }

    /**
     * Searches for an entry in the table matching the given URL. Returns the entry's protect scope
     * which thus can be applied to the request.
     *
     * The most specific matching item is returned.
     * For example, if the table has items for paths '/aaa/bbb' and '/aaa/ccc', then
     * the second item is returned for the URL '/aaa/ccc/ddd'.
     *
     * @return a ProtScope object corresponding to the best table item matching the request,
     * or NULL if no match is found
     */
    public ProtScope getLikelyProtScopeByServiceUrl(AMUrl url)
    {
        logDebugFormatted("UrlToProtScopeMap.getLikelyProtScopeByServiceUrl url='%s'", url);
        Item item = findBestEntryForUrl(url);
        if (item == null)
        {
            return null;
        }
        return item.m_protScope;
    }

    /**
     * @return The maximum number of entries in the table
     */
    protected int getMaxEntries()
    {
        // Subclasses may override this to change how many mappings are kept before the oldest is
        // evicted.
        return 10;
    }

    public void removeAllEntries()
    {
    	logTrace("CUrlToProtScopeMap::RemoveAllEntries");

        m_items.clear();
        logMapContent();
    }


    void logMapContent()
    {
        logTrace("------------------------------");
        logTrace("URL MAP CONTENT:");
        for (Item item : m_items)
        {
            logDebugFormatted("%s ---> %s", item.m_url.getCanonicalUrlKey(), item.m_protScope);
        }
        logTrace("------------------------------");
    }


    /**
     * A URL to protection scope mapping item
     */
    public static class Item implements Serializable
    {
        private static final long serialVersionUID = 831194903581515468L;
        public AMUrl m_url;
        public ProtScope m_protScope;

        public Item(AMUrl url, ProtScope protScope)
        {
            m_url = url;
            m_protScope = protScope;
        }
    }
}
