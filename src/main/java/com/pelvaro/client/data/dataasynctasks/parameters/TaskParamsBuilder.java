/*
 * Holds every input that any task parameter type may carry. Each subclass fills only the fields it
 * needs, through protected setters that return this and are called from its private constructor.
 * Task code reads the values back through public getters. Fields a subclass never sets keep Java
 * defaults (null, 0 or false), except the contact type, which starts at DEFAULT. The HTTP client
 * is static, so every instance shares one value, and it stays null until setHttpClient is called.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.data.DataFileUtil;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.SFAclList;
import com.pelvaro.client.data.dataasynctasks.GetFileInfoTask;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.HttpClient;

public class TaskParamsBuilder {

	/**
	 * Kinds of progress display; no field in this class stores one.
	 */
	public static enum ProgressType {
		PROGRESS_DIALOG,
		PROGRESS_BAR,
		PROGRESS_BAR_WITHIN_PROGRESS_DIALOG,
		NONE
	};

	/**
	 * Shared by all params objects; setHttpClient replaces it for every existing and future
	 * instance at once.
	 */
	private static HttpClient m_httpClient;

	private DataService m_dataService;
	/**
	 * GetFileTaskParams fills both this and the cached item; the other subclasses shown set only
	 * this one, if any.
	 */
	private DataItem m_dataItem;
	private DataItem m_cachedDataItem;
	private ArrayList<FileDataItem> m_fileDataItems;
	private String m_folderName;
	private String m_filePath;
	private String m_searchQuery;
	private ProfileDatabase m_profileDb;
	private HashMap<String, String> m_fileShareMap;
	/**
	 * Stays 0 for every subclass except ThumbnailFetchTaskParams, which copies the size passed to
	 * its Builder.
	 */
	private int m_thumbnailSize;
	private String m_userMailAddress;
	private Context m_context;
	private boolean m_isEditFile;
	private String m_userPassword;
	private boolean m_skipRemoteWipeCheckPostAuthentication;
	private DataFileUtil.FOLDER_TYPE m_tempScratchPadFolderType;
 	private GetFileInfoTask.QUERY_TYPE m_queryType;
 	private String m_filePathOnShareFile;
 	private boolean m_isFileCopyLinkRequest;
 	private String m_filterText;
 	/**
 	 * Starts at DEFAULT rather than null, so params types that never set a contact type still
 	 * report DEFAULT.
 	 */
 	private SFContactsFetchTaskParams.CONTACT_TYPE m_contactType = SFContactsFetchTaskParams.CONTACT_TYPE.DEFAULT;
 	private FolderShareTaskParams.FolderShareOperation m_folderShareOperationType;
 	private SFAclList m_sfAclItem;
 	private boolean m_sharedFavoriteFlag;
 	private ArrayList<DataItem> m_dataItems;
	
 	/**
 	 * Returns null for params types whose constructors never call setContext, such as
 	 * GetFolderInfoTaskParams, SearchTaskParams, UploadFileTaskParams and
 	 * SFContactsFetchTaskParams.
 	 */
 	public Context getConext() {
		return m_context;
	}
	
	/**
	 * Protected, so only subclasses and classes in this package can write it; values are meant to
	 * be fixed once the subclass constructor finishes.
	 */
	protected TaskParamsBuilder setContext(Context m_context) {
		this.m_context = m_context;
		return this;
	}

	public DataService getDataService() {
		return m_dataService;
	}

	protected TaskParamsBuilder setDataService(DataService m_dataService) {
		this.m_dataService = m_dataService;
		return this;
	}

	public DataItem getDataItem() {
		return m_dataItem;
	}

	protected TaskParamsBuilder setDataItem(DataItem m_dataItem) {
		this.m_dataItem = m_dataItem;
		return this;
	}

	public String getFolderName() {
		return m_folderName;
	}

	protected TaskParamsBuilder setFolderName(String m_folderName) {
		this.m_folderName = m_folderName;
		return this;
	}

	public String getFilePath() {
		return m_filePath;
	}

	protected TaskParamsBuilder setFilePath(String m_filePath) {
		this.m_filePath = m_filePath;
		return this;
	}

	public String getSearchQuery() {
		return m_searchQuery;
	}

	protected TaskParamsBuilder setSearchQuery(String m_searchQuery) {
		this.m_searchQuery = m_searchQuery;
		return this;
	}

	public ProfileDatabase getDatabaseInstance() {
		return m_profileDb;
	}

	protected TaskParamsBuilder  setDatabaseInstance(ProfileDatabase m_fmdb) {
		this.m_profileDb = m_fmdb;
		return this;
	}

	/**
	 * The map is stored and returned as the same reference, so changes the caller makes after
	 * building show up in later reads.
	 */
	public HashMap<String, String> getFileShareMap() {
		return m_fileShareMap;
	}

	protected TaskParamsBuilder  setFileShareMap(HashMap<String, String> m_fileShareMap) {
		this.m_fileShareMap = m_fileShareMap;
		return this;
	}

	public int getThumbnailSize() {
		return m_thumbnailSize;
	}

	protected TaskParamsBuilder setThumbnailSize(int m_thumbnailSize) {
		this.m_thumbnailSize = m_thumbnailSize;
		return this;
	}

	public String getUserMailAddress() {
		return m_userMailAddress;
	}

	protected TaskParamsBuilder setUserMailAddress(String m_userMailAddress) {
		this.m_userMailAddress = m_userMailAddress;
		return this;
	}

	public boolean getIsEditFile() {
		return m_isEditFile;
	}

	protected TaskParamsBuilder setIsEditFile(boolean m_isEditFile) {
		this.m_isEditFile = m_isEditFile;
		return this;
	}

	/**
	 * Overwrites the single static client, which every params object then returns from
	 * getHttpClient().
	 */
	public static void setHttpClient(HttpClient m_httpClient) {
		TaskParamsBuilder.m_httpClient = m_httpClient;
	}

	public static HttpClient getHttpClient() {
		return m_httpClient;
	}

	public String getUserPassword() {
		return m_userPassword;
	}

	protected TaskParamsBuilder setUserPassword(String userPassword) {
		this.m_userPassword = userPassword;
		return this;
	}

	/**
	 * Stored by reference like the share map, so the list the caller passed is the one the task
	 * sees.
	 */
	public ArrayList<FileDataItem> getFileDataItems() {
		return m_fileDataItems;
	}

	protected TaskParamsBuilder  setFileDataItems(ArrayList<FileDataItem> fileDataItems) {
		this.m_fileDataItems = fileDataItems;
		return this;
	}

	public DataItem getCachedDataItem() {
		return m_cachedDataItem;
	}
	
	protected TaskParamsBuilder setCachedDataItem(DataItem m_cacheDataItem) {
		this.m_cachedDataItem = m_cacheDataItem;
		return this;
	}

	/**
	 * Unset values read back as false, so the check is skipped only when a subclass passes true.
	 */
	protected TaskParamsBuilder setSkipRemoteWipeCheckPostAuthentication(boolean skipRemoteWipeCheck) {
		this.m_skipRemoteWipeCheckPostAuthentication = skipRemoteWipeCheck;
		return this;
	}

	public boolean getSkipRemoteWipeCheckPostAuthentication() {
		return this.m_skipRemoteWipeCheckPostAuthentication;
	}

	protected TaskParamsBuilder setScratchPadType(DataFileUtil.FOLDER_TYPE tempType) {
		this.m_tempScratchPadFolderType = tempType;
		return this;
	}

	/**
	 * Null unless a subclass sets it; GetFileTaskParams always sets it, with NONE when its Builder
	 * was not told otherwise.
	 */
	public DataFileUtil.FOLDER_TYPE getScratchPadType() {
		return this.m_tempScratchPadFolderType;
	}
	
	protected TaskParamsBuilder setFileInfoQueryInputType(GetFileInfoTask.QUERY_TYPE type) {
		this.m_queryType = type;
		return this;
	}
	
	public GetFileInfoTask.QUERY_TYPE getFileInfoQueryInputType() {
		return this.m_queryType;
	}

	protected TaskParamsBuilder setFilePathOnShareFile(String path) {
		this.m_filePathOnShareFile = path;
		return this;
	}
	
	public String getFilePathOnShareFile() {
		return this.m_filePathOnShareFile;
	}
	
	protected TaskParamsBuilder setIsFileCopyLink(boolean link) {
		this.m_isFileCopyLinkRequest = link;
		return this;
	}
	
	public boolean getIsFileCopyLink() {
		return this.m_isFileCopyLinkRequest;
	}
	
	protected TaskParamsBuilder setSFContactsFetchFilterText(String text) {
		this.m_filterText = text;
		return this;
	}
	
	public String getSFContactsFetchFilterText() {
		return this.m_filterText;
	}
	
	/**
	 * Unlike the initial DEFAULT, a null argument here is stored as is and returned by
	 * getSFContactType.
	 */
	protected TaskParamsBuilder setSFContactsType(SFContactsFetchTaskParams.CONTACT_TYPE type) {
		m_contactType = type;
		return this;
	}
	
	public SFContactsFetchTaskParams.CONTACT_TYPE getSFContactType() {
		return m_contactType;
	}
	
	protected TaskParamsBuilder setFolderShareOperationType(FolderShareTaskParams.FolderShareOperation operation) {
		this.m_folderShareOperationType = operation;
		return this;
	}
	
	public FolderShareTaskParams.FolderShareOperation getFolderShareOperationType() {
		return this.m_folderShareOperationType;
	}
	
	protected TaskParamsBuilder setSFAclItem(SFAclList aclItem) {
		this.m_sfAclItem = aclItem;
		return this;
	}
	
	public SFAclList getSFAclItem() {
		return this.m_sfAclItem;
	}

	public boolean getFavoriteFolderFlag() {
		return this.m_sharedFavoriteFlag;
	}
	
	protected TaskParamsBuilder setFavoriteFolderFlag(boolean flag) {
		this.m_sharedFavoriteFlag = flag;
		return this;
	}

	/**
	 * A list field of its own, separate from the single data item and from the FileDataItem list.
	 */
	public ArrayList<DataItem> getDataItems() {
		return this.m_dataItems;
	}

	protected TaskParamsBuilder setDataItems(ArrayList<DataItem> dataItems) {
		this.m_dataItems = dataItems;
		return this;
	}	
}
