/*
 * Keeps a list of cache entries, each an id and a byte size, and mirrors it to a serialized file
 * in the config download folder so that it lasts across runs. getInstance creates the single
 * shared object and reloads the list from that file on every call. The add, evict, touch, remove
 * and rename methods change the list, sort it by Node's natural order and rewrite the whole file.
 * Any failure while reading or writing the file flushes the cache folder and empties the list.
 */
package com.pelvaro.client.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

public class DataFileUtilHelper implements Serializable {
	static final String CACHE_TAG = "DataFileUtilHelper";
	static final String CACHE_INFO_FILENAME = "cacheinfo";
	/**
	 * Single shared instance. The list, file and iterator fields are static as well, so every
	 * caller works on the same state.
	 */
	static DataFileUtilHelper m_obj = null;
	
	private static File m_outputFile = null;
	private static ObjectOutputStream oos = null;
	private static ObjectInputStream ois = null;
	private static ListIterator<Node> iter = null;
	/**
	 * makeSpaceForIteminCache evicts entries from the front of this list, so its sort order
	 * decides which files are removed first.
	 */
	private static ArrayList<Node> m_cacheItems = null;
	
	
	private DataFileUtilHelper(Context ctx) {
		m_cacheItems = new ArrayList<Node>();
		m_cacheItems.clear();
		m_outputFile = new File(DataFileUtil.getDownloadDirectory(ctx, DataFileUtil.FOLDER_TYPE.CONFIG),CACHE_INFO_FILENAME);

	}
	
	public static DataFileUtilHelper getInstance(Context ctx){
		
		if(m_obj == null)
			m_obj = new DataFileUtilHelper(ctx);
		
		// Recomputed on each call because the config directory is taken from the Context passed
		// in.
		m_outputFile = new File(DataFileUtil.getDownloadDirectory(ctx, DataFileUtil.FOLDER_TYPE.CONFIG),CACHE_INFO_FILENAME);
		
		if(m_outputFile!= null) {
			
			// With no file the current list is kept. With a file, its contents replace the list,
			// so each getInstance call reloads what was last persisted.
			if(m_outputFile.exists()){	
				try {
					
					ois = new ObjectInputStream(new FileInputStream(m_outputFile));
					if(ois != null) {
						ArrayList<Node> arrayList = (ArrayList<Node>)ois.readObject();
						if (arrayList != null) {
							m_cacheItems = arrayList;
						}
					}
					ois.close();
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
					// An unreadable or incompatible file flushes the cache folder and clears the
					// list, so the folder and the list both start again empty.
					DataFileUtil.flushCacheFolder(ctx);
					m_cacheItems.clear();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					DataFileUtil.flushCacheFolder(ctx);
					m_cacheItems.clear();
				} catch (IOException e) {
					e.printStackTrace();
					DataFileUtil.flushCacheFolder(ctx);
					m_cacheItems.clear();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					DataFileUtil.flushCacheFolder(ctx);
					m_cacheItems.clear();
				}				
			}
		}
		return m_obj;
	}
	
	/*
	 * The cache list is persisted to a file so that a later run can read back
	 * the latest cache items.
	 */
	
	public boolean AddItemToCacheList(Context ctx, DataItem dataItem){
		boolean returnvalue  = false;
		// Only FileDataItem instances are tracked; anything else returns false and leaves the file
		// untouched. Ids are not checked for duplicates, so adding the same id twice stores two
		// entries.
		if((dataItem != null) && (dataItem instanceof FileDataItem)) {
			Node node = new Node(dataItem.getId(),dataItem.getSizeInBytes());
			returnvalue = m_cacheItems.add(node);
			sortCachedItems();
			persistCachedItems(ctx);
			
		}
		return returnvalue;
	}
	
	private void persistCachedItems(Context ctx) {
		
	    if(m_outputFile!= null) {
			try{
				// The false flag overwrites the file, so it holds one ArrayList object with the
				// current list, which getInstance reads back.
				oos = new ObjectOutputStream(new FileOutputStream(m_outputFile,false));
				if(oos != null) {
					oos.writeObject(m_cacheItems);
				}
				oos.close();
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				DataFileUtil.flushCacheFolder(ctx);
				m_cacheItems.clear();
			} catch (IOException e) {
				e.printStackTrace();
				DataFileUtil.flushCacheFolder(ctx);
				m_cacheItems.clear();
			}
	    }
		
	}
	
	private void sortCachedItems() {
		// Relies on Node being Comparable; the order it defines is the eviction order.
		Collections.sort(m_cacheItems);
	}

	public void flushItemsFromCache() {
		if(m_cacheItems!= null) {
			m_cacheItems.clear();		
		}
		if(m_outputFile != null) {
		  if (m_outputFile.exists()) {
			  // Only the bookkeeping is dropped here; files in the cache folder are not deleted.
			  m_outputFile.delete();
		  }
		}
	}

	/* Evicts cached items in list order until there is
	 * enough free space for the given dataItem */
	public boolean makeSpaceForIteminCache(Context context , DataItem dataItem) {
		
			boolean itemCanbeInserted = false;
			
	        int arraySize = m_cacheItems.size();
	        long itemSize = dataItem.getSizeInBytes();
	        // Starts from the cache folder's current free space and adds back the recorded size of
	        // each evicted entry.
	        long freefolderSize = DataFileUtil.getFreeSizeinFolder(context , DataFileUtil.FOLDER_TYPE.CACHE);
	        
	        // An empty list returns false even when the free space is already enough.
	        if(arraySize >= 1){
	        	iter = m_cacheItems.listIterator();
	        	while(iter.hasNext()){
	        		Node temp = iter.next();
	        		iter.remove();
	        		DataFileUtil.removeCacheFile(context, temp.m_id);    		
	        		freefolderSize += temp.m_size;
	        		// The check runs after each removal, so a non-empty list always loses at least
	        		// one entry. Example: free 10, item 25, entries of 8 then 9. After the first
	        		// removal free is 18, which is less than 25. After the second it is 27, so the
	        		// method returns true with two files removed. If the list runs out first,
	        		// every entry is gone and the method returns false.
	        		if (freefolderSize >= itemSize){
	        			itemCanbeInserted = true;
	        			break;
	        		}
	        	}	        	
	        }
	        sortCachedItems();
	        // Persisted whatever the outcome, because entries may already have been removed above.
	        persistCachedItems(context);
	        
	        return itemCanbeInserted;
	}
	
	/* Marks the cache entry of the given dataItem as just used */
	public boolean updateLastUsed(Context ctx, DataItem dataItem) {
		boolean retVal = false;
		if(!m_cacheItems.isEmpty()){
			iter = m_cacheItems.listIterator();
			while(iter.hasNext()){
				Node temp = iter.next();
				// Ids are matched ignoring case. The matching entry's time is refreshed and the
				// list is then re-sorted.
				if(dataItem.getId().equalsIgnoreCase(temp.m_id)){
					m_cacheItems.get(m_cacheItems.indexOf(temp)).updateLastUsedTime();
					sortCachedItems();
					retVal = true;
				}
			}
		}
		
		/*
		 * Always persist so the updated cache list is read back on the next launch
		 */
		persistCachedItems(ctx);
        return retVal;
	}

	public boolean removeItemFromList(Context ctx ,DataItem dataItem){
		
		boolean returnVal = false;
		if(!m_cacheItems.isEmpty()){
			iter = m_cacheItems.listIterator();
			while(iter.hasNext()){
				Node temp = iter.next();
				if(dataItem.getId().equalsIgnoreCase(temp.m_id)){
					// Removes the first entry whose id matches ignoring case. Only the list entry
					// goes; the cached file is not deleted.
					m_cacheItems.remove(m_cacheItems.indexOf(temp));
					returnVal = true;
					sortCachedItems();
					break;
				}
			}
		}
		
		/*
		 * Always persist so the updated cache list is read back on the next launch
		 */

		persistCachedItems(ctx);
		return returnVal;
	}
	
	/* Replaces the cache entry of olddataItem with an entry for newDataItem */
	public boolean renameCacheEntry(Context ctx ,DataItem olddataItem,DataItem newDataItem) {
		
		boolean returnVal = false;
		if(olddataItem != null && newDataItem != null) {
			String olddataItemId = olddataItem.getId();
			if(!m_cacheItems.isEmpty()){
				iter = m_cacheItems.listIterator();
				while(iter.hasNext()){
					Node temp = iter.next();
					if(olddataItemId.equalsIgnoreCase(temp.m_id)){
						m_cacheItems.remove(m_cacheItems.indexOf(temp));
						// The new entry takes newDataItem's id field and its current size. If
						// either item is null, the method returns false but the file is still
						// rewritten.
						m_cacheItems.add(new Node(newDataItem.id,newDataItem.getSizeInBytes()));
						returnVal = true;
						sortCachedItems();
						break;
					}
				}
			}
		}
	
		/*
		 * Always persist so the updated cache list is read back on the next launch
		 */
		persistCachedItems(ctx);
		return returnVal;
	}
}
