/*
 * Declares the operations a backend for remote files, folders, sharing and accounts must provide;
 * the interface holds no state or logic of its own. Apart from initialize, isAuthenticated, reset
 * and prepareForActiveDataAccount, every method takes an AbortableHttpRequest first and a
 * DataAsyncTaskResult last, and declares the checked protocol, I/O and URI exceptions, so callers
 * must run these calls where blocking network work and those failures can be handled. Results come
 * back as item lists, accounts, strings, bitmaps or booleans, while the void methods can report
 * only through their arguments, the result object or a thrown exception.
 */
package com.pelvaro.client.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.TaskProgress;
import com.pelvaro.client.data.dataasynctasks.parameters.FolderShareTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.SFContactsFetchTaskParams;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;

public interface DataService
{
    /**
     * Unlike the network methods, this takes neither a request nor a result object and declares no
     * checked exceptions.
     */
    public void initialize(String baseUrl, String clientId, String clientSecret);
    public boolean isAuthenticated();
    /**
     * The returned list is typed as the base DataItem, so entries may be any DataItem subtype and
     * callers must check the subtype before treating one as a folder or file.
     */
    public ArrayList<DataItem> listFolderContents(AbortableHttpRequest httpRequest, final FolderDataItem folder, final boolean bForceRefresh, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public ArrayList<DataItem> listSharedFolders(AbortableHttpRequest httpRequest, final FolderDataItem folder, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Has exactly the same parameters and return type as listSharedFolders; nothing in the
     * interface says which one a caller should pick.
     */
    public ArrayList<DataItem> listSharedFoldersEx(AbortableHttpRequest httpRequest, final FolderDataItem folder, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Returns nothing; the recipients arrive as a map of strings, and any outcome must come back
     * through the result object or an exception.
     */
    public void fileAndFolderSend(AbortableHttpRequest httpRequest, final DataItem dataItem, final HashMap<String, String> emailIds, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public ArrayList<DataItem> searchFile(AbortableHttpRequest httpRequest, final String searchString, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public void setFolderFavorite(AbortableHttpRequest httpRequest, DataItem dataItem, boolean fav, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Takes the same arguments as setFolderFavorite but also returns a boolean, so callers that
     * need to know the outcome use this variant.
     */
    public boolean setFavoriteFolderEx(AbortableHttpRequest httpRequest, DataItem dataItem, boolean fav, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Takes the same arguments as fileAndFolderSend but hands back a String instead of returning
     * nothing.
     */
    public String getFileAndFolderSendLink(AbortableHttpRequest httpRequest, final DataItem dataItem, final HashMap<String, String> emailIds, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public String requestDeviceRegistrationForSSO(AbortableHttpRequest httpRequest, final DataSAMLtokenGetTaskResult dataSAMLResult, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * The last parameter is still a DataAsyncTaskResult, despite its different name.
     */
    public ArrayList<DataAccount> fetchAccountInfo(AbortableHttpRequest httpRequest, String username, String procid, final DataAsyncTaskResult accountFetchResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Receives a raw Gson JsonArray next to the account, so callers must already hold parsed JSON
     * before calling.
     */
    public void postRemoteWipeSucess(AbortableHttpRequest httpRequest, final DataAccount dataAccount, final JsonArray accountFetchDataObject, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Takes a list of accounts and returns a list of accounts, along with a default account.
     */
    public ArrayList<DataAccount> performRemoteWipeCheck(AbortableHttpRequest httpRequest, DataAccount defaultDataAccount, ArrayList<DataAccount> accountPasswordRequired, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Takes no arguments and declares no checked exceptions, so it can be called without a request
     * object.
     */
    public void reset();
    public DataAccount performAuthenticationEx(AbortableHttpRequest httpRequest, DataAccount dataAccount, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Selects by a plain int id and reports a boolean, with no request, result object or checked
     * exceptions.
     */
    public boolean prepareForActiveDataAccount(int activeDataAccountId);
    public void delete(AbortableHttpRequest httpRequest, final DataItem Item, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public void createFolder(AbortableHttpRequest httpRequest, final FolderDataItem Item, String name, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Returns a String, the same type that upload expects as its linkId.
     */
    public String getUploadLink(AbortableHttpRequest httpRequest, String fileName, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Unlike most methods here it does not declare JsonParseException; progress goes to the given
     * TaskProgress and the expected size is passed in.
     */
    public boolean upload(AbortableHttpRequest httpRequest, String linkId, String filePath, TaskProgress progressTracker, long fileSize, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, IOException, URISyntaxException;
    /**
     * Needs an Android Context, a target path and a folder type besides the item, and reports
     * progress through the TaskProgress.
     */
    public boolean downloadAndSaveFile(AbortableHttpRequest httpRequest, FileDataItem dataItem, String fPath, Context context, TaskProgress progressTracker, long fileSize, DataFileUtil.FOLDER_TYPE folder_type, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * Returns a Bitmap and, like upload, does not declare JsonParseException.
     */
    public Bitmap fetchThumbnail(AbortableHttpRequest httpRequest, FileDataItem fileDataItem, int offset, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, IOException, URISyntaxException;
    public String getDownloadLink(AbortableHttpRequest httpRequest, String file_Id, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public boolean modifyFolderSharePermissions(AbortableHttpRequest httpRequest, DataItem dataItem, final HashMap<String, String> emailIds, final FolderShareTaskParams.FolderShareOperation folderShareOperation, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * This overload returns nothing and takes one list of remote files, a map and two more lists,
     * so any result must reach the caller through those collections or the result object.
     */
    public void getFileInfo(AbortableHttpRequest httpRequest, ArrayList<FileDataItem> remote_files, HashMap<String, FileDataItem> locallyAvailableFiles2, ArrayList<FileDataItem> locallyModifiedFiles, ArrayList<FileDataItem> recentlyOpenedFiles, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public ArrayList<SFContacts> getSFContacts(AbortableHttpRequest httpRequest, String groupIds, final SFContactsFetchTaskParams.CONTACT_TYPE contactType, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public ArrayList<SFAclList> getAclsForFolder(AbortableHttpRequest httpRequest, DataItem folderDataItem, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public FolderDataItem getFolderInfo(AbortableHttpRequest httpRequest, FolderDataItem folderDataItem, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    /**
     * This overload looks a file up by its id string, while the next one starts from an existing
     * FileDataItem.
     */
    public FileDataItem getFileInfo(AbortableHttpRequest httpRequest, String fileId, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public FileDataItem getFileInfo(AbortableHttpRequest httpRequest, FileDataItem file, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
    public ArrayList<FolderDataItem> getFolderBreadCrumbs(AbortableHttpRequest httpRequest, FolderDataItem folderDataItem, final DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException;
}
