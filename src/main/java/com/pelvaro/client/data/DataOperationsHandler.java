package com.pelvaro.client.data;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This interface helps the UI communicate with the DataCore, allowing it to
 * perform user requested actions. In this way, the UI Logic stays out of the
 * DataCore, and the DataCore logic stays out of the Activities.
 */
interface DataOperationsHandler {

	/**
	 * Creates a new folder in the current directory.
	 * 
	 * @param folderName
	 *            The name of the new folder, as typed in by the user.
	 */
	public void addFolder(String folderName);

	/**
	 * Requests the breadcrumbs for a certain DataItem.
	 * 
	 * @param dataItem
	 *            The DataItem for which breadcrumbs should be created.
	 */
	public void fetchFolderBreadCrumbs(DataItem dataItem);

	/**
	 * Deletes the dataItem passed in.
	 * 
	 * @param dataItem
	 *            the DataItem to delete
	 */
	public void delete(DataItem dataItem);

	/**
	 * This method lets the Data system refresh the contents of the folder which
	 * is currently being browsed.
	 */
	void refreshCurrentFolder();

	/**
	 * Tells the DataCore to set the currently navigated folder, using
	 * folderDataItem as a reference.
	 * 
	 * @param folderDataItem
	 *            a DataItem that represents the folder to navigate to.
	 */
	public void setCurrentNavigatedFolder(FolderDataItem folderDataItem);

	/**
	 * Uploads a file on the filesystem whose name is specified by filePath
	 * 
	 * @param filePath
	 *            path on the filesystem of the file to upload
	 */
	public void uploadFile(String filePath);

	/**
	 * Performs the current data action on the given DataItem.
	 */
	public void performDataAction(DataItem dataItem);

	/**
	 *  Sets the specified folder as a favorite or not.
	 *  
	 * @param dataItem the DataItem that refers to the favorite or non-favorite folder
	 * @param isFavorite Whether the folder should be set as a favorite or not.
	 */
	public void setFavoriteFolder(DataItem dataItem, boolean isFavorite);

	/**
	 * Fetches the shared folders.
	 */
	public void getSharedFolders();

	/**
	 * Fetch the thumbnail from the server
	 *  
	 * @param dataItem the DataItem that refers to the file for which thumbnail is required
	 * @param size thumbnail bound size 
	 */
	public void fetchThumbnail(DataItem dataItem, int size);
	
	/**
	 * Fetch the subDomains under the specified domain
	 *  
	 * @param domain the mail domain for which subDomain is requested
	 */
	public void fetchSubDomains(String domain,String recipient);
	
	/**
	 * Performs necessary action for the current file. (Open/Download)
	 * 
	 * @param dataItem the DataItem that refers to the file for the action.
	 */
	public void performFileAction(DataItem dataItem,boolean toEmail);
	
	/**
	 * Performs necessary actions for file upload
	 * 
	 */
	public void performFileUpload(Uri fileUri, String destFolderId);

	/**
	 * Rearranges DataCore for a server side permissions change
	 */
	public void performAuthIdRefetch();

	/**
	 * Request DataCore for the File/Folder link
	 * 
	 * @param dataItems, the list of items for which the link is required
	 * @param sharePropertyValues, contains requested properties of ShareFile item
	 */
	public void getDataLink(ArrayList<DataItem> dataItems , HashMap<String,String> sharePropertyValues);
	
	/**
	 * Request DataCore for implementing Remote Wipe
	 */
	public void performRemoteWipe();
	
	/**
	 * 
	 * @param searchString - The string to search
	 */
	public void performSearch(String searchString);

	/**
	 * Asks whether access can be requested; callers act on the boolean result.
	 */
	public boolean rquestCDMAccess();

	/**
	  * Shares a file or folder with another user
	  * @param dataItem - Associated DataItem which we wish to share
	  * @param fileShareParams - Contains the required share values/properties
	  * @param multiShare - Whether multiple users are given the same share properties
	 */
	public void fileShare(DataItem dataItem , HashMap<String,String> fileShareParams, boolean multiShare);


}
