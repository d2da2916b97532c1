/*
 * Thin wrapper that sends a data account's item reads and writes to the ProfileDatabase given at
 * construction. Its own logic is the fetched-folder test and updating the parent before inserting
 * the children.
 */
package com.pelvaro.client.data;

import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;

public class DataItemsDbHelper {
	private ProfileDatabase m_fmdDb;
	
	public DataItemsDbHelper(ProfileDatabase fmdDb){
		m_fmdDb = fmdDb;
	}

	public boolean setMappingWithParentFolder(int dataAccountId,FolderDataItem parentFolderDataItem, ArrayList<DataItem> dataItems){
		// The parent's permissions are updated first. That call's outcome is not returned; only
		// the insert result is.
		m_fmdDb.updateDataItemPermissions(dataAccountId, parentFolderDataItem);
		return m_fmdDb.insertDataItems(dataAccountId, parentFolderDataItem, dataItems);
	}

	public ArrayList<DataItem> getDataItemsUnderFolderId(int dataAccountId,final String folderID){
		ArrayList<DataItem> dataItems = m_fmdDb.getDataItemsUnderFolderId(dataAccountId,folderID);
		return dataItems;
	}
	
	public boolean isFolderFetched(int dataAccountId,final String folderID){
		boolean flag;
		// True only when the database has an item under this folder id as parent and also contains
		// the folder id itself; if either check fails, the result is false.
		if((m_fmdDb.getDataItemWithParentId(dataAccountId,folderID) != null) && m_fmdDb.containsFolderId(dataAccountId,folderID))
			flag = true;
		else
			flag = false;
		
		return flag;
	}
	
	public void invalidateDataItemsUnderFolderId(int dataAccountId,final String folderID){
		m_fmdDb.invalidateDataItemsUnderFolderId(dataAccountId,folderID);
	}
}
