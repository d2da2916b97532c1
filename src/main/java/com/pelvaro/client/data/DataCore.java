package com.pelvaro.client.data;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.Platform;
import com.pelvaro.client.asynctaskmanagement.DataAsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataFileUtil.FOLDER_TYPE;
import com.pelvaro.client.data.UIElements.DataAutoCompleteTextView;
import com.pelvaro.client.data.dataasynctasks.AccountInfoFetchTask;
import com.pelvaro.client.data.dataasynctasks.AuthenticationTask;
import com.pelvaro.client.data.dataasynctasks.CreateFolderTask;
import com.pelvaro.client.data.dataasynctasks.DataAsyncCallbackInterfaces;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskStatus;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTasks;
import com.pelvaro.client.data.dataasynctasks.DataLinkTask;
import com.pelvaro.client.data.dataasynctasks.DeferedTaskParams;
import com.pelvaro.client.data.dataasynctasks.DeleteTask;
import com.pelvaro.client.data.dataasynctasks.DisplaySharedFoldersTask;
import com.pelvaro.client.data.dataasynctasks.DownloadAndParseDataFoldersTask;
import com.pelvaro.client.data.dataasynctasks.FavoriteFolderTask;
import com.pelvaro.client.data.dataasynctasks.FileAndFolderSendTask;
import com.pelvaro.client.data.dataasynctasks.FileSyncTask;
import com.pelvaro.client.data.dataasynctasks.FolderBreadCrumbsTask;
import com.pelvaro.client.data.dataasynctasks.GetFileInfoTask;
import com.pelvaro.client.data.dataasynctasks.GetFileInfoTask.QUERY_TYPE;
import com.pelvaro.client.data.dataasynctasks.GetFileTask;
import com.pelvaro.client.data.dataasynctasks.GetFolderInfoTask;
import com.pelvaro.client.data.dataasynctasks.RemoteWipeTask;
import com.pelvaro.client.data.dataasynctasks.SearchTask;
import com.pelvaro.client.data.dataasynctasks.ThumbnailFetchTask;
import com.pelvaro.client.data.dataasynctasks.UploadFileTask;
import com.pelvaro.client.data.dataasynctasks.parameters.AccountInfoFetchTaskParms;
import com.pelvaro.client.data.dataasynctasks.parameters.AuthenticationTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.CreateFolderTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.DataLinkTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.DeleteTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.DisplaySharedFoldersTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.DownloadAndParseDataFoldersTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.FavoriteFolderTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.FileAndFolderSendTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.FileSyncTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.FolderBreadCrumbsTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.GetFileInfoTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.GetFileTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.GetFolderInfoTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.RemoteWipeTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.SearchTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder.ProgressType;
import com.pelvaro.client.data.dataasynctasks.parameters.ThumbnailFetchTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.UploadFileTaskParams;
import com.pelvaro.client.deliveryservices.mam.broadcast.PackageBroadcast;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.pnagent.PublishedApplication;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.security.SecretKeyEncryptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class represents the DataCore that
 * interacts with DataSevice and Updates the
 * UI. This class also implements all the call back 
 * methods of interfaces of registered AsyncTasks
 * along with call back interfaces of DataUIElements
 * @see ShareFileService
 * @see DataCallbacks.DataUpdateUI
 */

@TargetApi(11)
public class DataCore implements DataAsyncCallbackInterfaces.DownloadAndParseDataFoldersTask,
		DataAsyncCallbackInterfaces.GetFileTask,
		DataAsyncCallbackInterfaces.FileSyncTask,
		DataAsyncCallbackInterfaces.CreateFolderTask,
		DataAsyncCallbackInterfaces.SearchFileTask,
		DataAsyncCallbackInterfaces.RemoteWipeTask,
		DataAsyncCallbackInterfaces.AuthenticationTask,
		DataAsyncCallbackInterfaces.FileShareTask,
		DataAsyncCallbackInterfaces.ThumbnailFetchTask,
		DataAsyncCallbackInterfaces.AccountInfoFetchTask,
		DataAsyncCallbackInterfaces.GetFileInfoTask,
		DataAsyncCallbackInterfaces.GetFolderInfoTask,
		DataAsyncCallbackInterfaces.DisplaySharedFoldersTask,
		DataAsyncCallbackInterfaces.DeleteTask,
		DataAsyncCallbackInterfaces.FavoriteFolderTask,
		DataAsyncCallbackInterfaces.FolderBreadCrumbsTask,
		DataAsyncCallbackInterfaces.DataLinkTask,
		DataAsyncCallbackInterfaces.UploadFileTask, 
		DataOperationsHandler,
		DataCallbacks.DataFavoriteChangeListener,
		DataCallbacks.DataSharedFolderSubcriptionChangeListener,
		DataCallbacks.DataSettingChangeListener,
		DataCallbacks.DataAccountConfigurationListener{

	private static final String TAG = "DataCore";

	/**
	 * Process-wide backplane singleton, used both to register this core in its listener roles and
	 * to broadcast listing, search, shared-folder and navigation results to other components.
	 */
	private DataBackplane m_dataBackPlane;

	/**
	 * This stores the file details of Data file
	 * recently launched via file association
	 */
	private FileDataItem m_recentFileItem;

	/**
	 * This stores the lastModified time 
	 * of Data file recently launched via file association
	 */
	private long lastModifiedRecentFilelaunch;

	/**
	 * This indicates whether Data File is
	 * launched by means of Published Application
	 */
	private boolean m_isOpenThruPubApp;

	/**
	 * This is the id of the folder currently navigated
	 */
	private String m_currentFolderId;

	/**
	 * Used for dialogs, string lookups and preferences; error and confirmation dialogs are shown
	 * only while it is non-null and not finishing.
	 */
	private Activity m_activity;

	/**
	 * Result of prepareForActiveDataAccount for the current m_activeDataAccountId; when false,
	 * authenticate() does not contact the server and instead asks the user for credentials or an
	 * SSO token.
	 */
	private boolean m_isDataServiceUsable;
	/**
	 * Set when authenticate() asks for an SSO token; onDataAccountConfigured then clears it and
	 * restarts the initial load once, while onDataAccountConfigureFailure clears it without
	 * reloading.
	 */
	private boolean m_authenticatePostSAMLFetch;
	/**
	 * True until getAndDisplayInitialData performs the full authenticated load; reset() sets it
	 * back to true, so the next call authenticates again instead of only refreshing lists.
	 */
	private boolean isFirstInvocation;
	/**
	 * Set by performAuthIdRefetch so that the next authentication success drops the deferred task
	 * instead of replaying it; onAuthenticationTaskSuccess clears it at the end of each success.
	 */
	private boolean isAuthFailureinSession;
	/**
	 * This indicates the current active Data Account Id
	 */
	private int m_activeDataAccountId = -1; 

	/**
	 * This enum represents whether the local file has been modified or not.
	 */
	public enum LAST_MODIFICATION_STATUS {
		/**
		 * Returned when the TEMP copy's modification time differs from the one recorded at launch.
		 */
		FILE_MODIFIED,
		/**
		 * Also returned when nothing was launched or the file was opened through a native app,
		 * since only published-app launches are checked.
		 */
		FILE_NOT_MODIFIED,
		/**
		 * Returned when the TEMP copy of the recently launched file cannot be located.
		 */
		FILE_NOT_FOUND
	}

	/**
	 * This is reference to all call backs to parent activity
	 * This reference is used to update the UI
	 */
	private DataCallbacks.DataUpdateUI m_dataUpdateUI;

	/**
	 * This is context of DataCore.
	 * It is same as Activity
	 */
	private Context m_context;

	/**
	 * This is reference to DataService implementation
	 */
	private DataService m_dataServices;
	/**
	 * Launches the published application chosen for edit-mode file opens.
	 */
	private PNAgentBackplane m_pnagentBackplane;
	/**
	 * One progress descriptor reused for each task start in executeAsynctask; every case clears it
	 * and fills it in again before passing it to the new task, so no setting from an earlier task
	 * carries over.
	 */
	private DataUIParams m_uiParams;
	/**
	 * Owns the progress dialog shown for running tasks; the completion callbacks call dismiss() on
	 * it so the dialog does not outlive the task.
	 */
	private DataAsyncTaskEventHandler m_DataUIEventHandler;
	/**
	 * Profile database holding accounts, credentials, cached item rows, shared folders and
	 * published applications; cleanup() releases it.
	 */
	private ProfileDatabase m_fmdDb;
	/**
	 * Wraps m_fmdDb for the per-folder listing cache: invalidating children, reading them back,
	 * checking whether a folder was fetched and mapping new children under a parent.
	 */
	private DataItemsDbHelper m_dataItemsDbHelper;
	/**
	 * Holds the last deferred task and its parameters; callbacks compare getLastDeferredTask()
	 * with a task type to decide whether they are the second step of a chain, and clear it once
	 * they consume it.
	 */
	private DeferedTaskParams m_deferredTaskParams;

	/**
	 * No-op DataUpdateUI for callers that must supply one but want no UI reactions; every method
	 * body below is empty.
	 */
	public static final DataCallbacks.DataUpdateUI EMPTY_HANDLER = new DataCallbacks.DataUpdateUI() {

		@Override
		public void showDataFileInformation(DataItem item) {
		}

		@Override
		public void showDataChoosePublishedApplicationPrompt(
				Cursor publishedAppsCursor, File fileToBeOpened,
				FileDataItem fileItem) {
		}

		@Override
		public void requestDataSSOSamlToken(boolean isInvalidCredential) {
		}

		@Override
		public void requestDataCredentialsPrompt() {
		}

		@Override
		public void onDataInitialLoad() {
		}

		@Override
		public void onDataFileMarkedForOffline(DataItem dataitem) {
		}

		@Override
		public void onDataFileRemovedFromOffline(DataItem dataitem) {
		}

		@Override
		public void onDataError(DataAsyncTasks dataAsyncTask) {
		}

		@Override
		public void onDataCancelled(DataAsyncTasks dataAsyncTask) {
		}

		@Override
		public void onDataListSuccess() {
		}

		@Override
		public void onDataListCancelled() {
		}

		@Override
		public void onDataAccountAuthenticated() {
		}

		@Override
		public void onDataFileExceedsOfflineLimit() {
		}

		@Override
		public void onDataRequestedForUpload(FolderDataItem parentFolderItem,
				String filePath, boolean overwriteExistingFile) {
		}

		@Override
		public void onDataOfflineMode() {
		}

		@Override
		public void onDataListItemUpdated() {
		}

		@Override
		public void onDataOverwriteFileOnUploadPrompt() {
		}

		@Override
		public void onOfflineQuotaExceeded() {

		}

		@Override
		public void onDeviceStorageLimited() {

		}

		@Override
		public void flyOnDataForwardNavigation(View current, Drawable appIcon)
		{
		}

		@Override
		public void flyOnDataFileSelectedForDownload(View current, Drawable appIcon) 
		{
		}

		@Override
		public void flyOnDataBackwardNavigation(View current, Drawable appIcon)
		{
		}

		@Override
		public void requestStartNextSyncCycle()
		{			
		}

		@Override
		public void requestStopDataSyncEngine()
		{			
		}

		@Override
		public void requestStopDataQueueManager()
		{
		}

		@Override
		public void onDataFileAndFolderSendPromptRequest(DataItem dataItem)
		{
		}

		@Override
		public void onDataFolderSharePromptRequest(DataItem dataItem) 
		{
		}

		@Override
		public void onActiveDataAccountChanged(int newActiveDataAccountId)
		{
		}

		@Override
		public void onCDMAccessRequestPrompt(FileDataItem fileItem){
		}

		@Override
		public void onDataCurrentAccountWiped()
		{
		}

		@Override
		public void requestDataBladeCollapse() 
		{			
		}

		@Override
		public void onDataNoDeletePermission()
		{		
		}

		@Override
		public void onDataNoDownloadPermission() 
		{			
		}

		@Override
		public void onDataRemoteWipe(boolean requestStatus,
				DataAccount dataAccountWiped)
		{			
		}

		@Override
		public void onDataAccountInfoFetchSuccess(
				ArrayList<DataAccount> dataAccounts) {

		}

		@Override
		public void onDataAccountInfoFetchFailure() {

		}

		@Override
		public void onDataSettingChanged() {

		}

		@Override
		public void onDataDynamicNavigationFailedForSearchFileItem(
				DataItem searchFileItem){
		}
	};

	/**
	 * The listener can be set only after construction, so the account-change notification sent
	 * from the constructor reaches m_dataUpdateUI alone; every use of the listener checks it for
	 * null.
	 */
	public void setDataIntentLiseneter(DataCallbacks.DataIntentListener listener)
	{
		m_dataIntentListener = listener;
	}

	/**
	 * Optional second receiver for authentication prompts, errors, account changes, fetched links
	 * and save completion; it may stay null.
	 */
	private DataCallbacks.DataIntentListener m_dataIntentListener; 

	/**
	 * CONSTRUCTOR
	 * @param activity
	 * @param updateUI
	 */
	public DataCore(Activity activity, DataCallbacks.DataUpdateUI updateUI){
		// Fields are assigned before initializeCallBacks and the account lookup, because
		// refetchDataAccountAssociatedWithActiveAppsProfile uses m_fmdDb and m_dataUpdateUI, and
		// prepareForActiveDataAccount needs the resolved account id.
		m_activity = activity;
		m_dataUpdateUI =  updateUI;
		m_context = m_activity;		
		m_dataBackPlane = DataBackplane.INSTANCE;
		m_fmdDb = ProfileDatabase.obtainProfileDatabase(m_context); 
		m_pnagentBackplane = PNAgentBackplane.getInstance();		
		m_dataItemsDbHelper = new DataItemsDbHelper(m_fmdDb);
		m_dataServices =  ShareFileService.getInstance(m_context);
		m_deferredTaskParams = new DeferedTaskParams();		
		m_isOpenThruPubApp = false;
		m_recentFileItem = null;
		lastModifiedRecentFilelaunch = -1;

		// Registering with the backplane here lets the core receive setting and
		// account-configuration events from the moment it exists.
		initializeCallBacks();
		refetchDataAccountAssociatedWithActiveAppsProfile();
		// Usability is computed only after the account id has been resolved for the current
		// profile.
		m_isDataServiceUsable = 
				m_dataServices.prepareForActiveDataAccount(m_activeDataAccountId);
		isFirstInvocation = true;
		m_authenticatePostSAMLFetch = false;
		isAuthFailureinSession = false;
	}

	// When the user changes the active profile from an apps blade,
	// the Data Core must be updated to reflect the active profile
	// data account.
	private void refetchDataAccountAssociatedWithActiveAppsProfile(){
		// Two-step lookup: the last successful login profile, then the data account mapped to it;
		// the result becomes the active account both in this object and in the setting kept by
		// DataUtils.
		int activeXenAppProfileId = PNAgentUtil.getLastSuccessfulLoginProfileId(m_context);
		m_activeDataAccountId = m_fmdDb.getDataAccountIdWithProfileId(activeXenAppProfileId);
		DataUtils.setActiveDataAccount(m_context, m_activeDataAccountId);
		// Makes sure the virtual downloads folder exists for the newly active account.
		m_fmdDb.createVirtualDownloadsFolder(m_activeDataAccountId);
		// Both receivers hear the change; the intent listener is optional.
		m_dataUpdateUI.onActiveDataAccountChanged(m_activeDataAccountId);
		if(m_dataIntentListener != null)
			m_dataIntentListener.onActiveDataAccountChanged(m_activeDataAccountId);
	}

	/**
	 * This method stores the encrypted credentials of the active Data account
	 * @param ShareFileUserName
	 * @param ShareFilePassword
	 * @param companyName
	 */
	public void setShareFileCredentials(String ShareFileUserName, String ShareFilePassword, String companyName){
		// Any missing part aborts without touching the stored credentials.
		if(ShareFileUserName == null || ShareFilePassword == null || companyName == null ) { 
			return;
		}
		byte[] passwordClearTextBytes;
		try {
			// The password's UTF-8 bytes are encrypted with the device secret key; the plaintext
			// array is zeroed after the attempt whether or not a ciphertext came back.
			passwordClearTextBytes = new String(ShareFilePassword).getBytes("UTF-8");
			if(passwordClearTextBytes != null){
				SecretKeyEncryptor encryptor = SecretKeyEncryptor.getInstance(m_context);

				byte[] cipherText = encryptor.getCipherText(passwordClearTextBytes);
				if (cipherText != null) {
					// Credentials are stored for the active account and the last logged-in profile
					// together with the encryptor's IV type.
					int activeXenAppProfileId = PNAgentUtil.getLastSuccessfulLoginProfileId(m_context);
					m_fmdDb.associateDataAccountCredentialsForXenAppProfile(m_activeDataAccountId, 
							activeXenAppProfileId, ShareFileUserName, cipherText,
							encryptor.getEncryptionIVType(), companyName);
					Log.w(TAG, "setShareFileCredentials :: data account id : " + m_activeDataAccountId + " profile id : " + activeXenAppProfileId);

					// reset() drops the current service session and re-resolves the account, so
					// the next authentication uses the credentials just stored.
					reset();                	
				}
				Arrays.fill(passwordClearTextBytes, (byte) 0);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * This method initilizes the Call Backs.
	 * This also initilizes the Data Event Handler 
	 */
	public void initializeCallBacks()
	{
		// Registers this object in all of its backplane roles; cleanup() registers it again in
		// every role except addDataCore after closing the backplane.
		m_dataBackPlane.addDataCore(this);
		m_dataBackPlane.addDataSettingChangeListener(this);
		m_dataBackPlane.setDataOperationsHandler(this);
		m_dataBackPlane.setFavoritesProvider(this);
		m_dataBackPlane.setSharedFolderSubscriptionChangeProvider(this);
		m_dataBackPlane.addDataAccountConfigurationListener(this);
		// A new event handler and UI params are created on each call, replacing the handler whose
		// dismiss() the callbacks use.
		m_DataUIEventHandler= new DataAsyncTaskEventHandler(m_activity);
		m_uiParams = new DataUIParams();
	}

	public void getAndDisplayInitialData(boolean shouldFetchFolderList)
	{
		// The first call, or the first after reset(), authenticates, and
		// onAuthenticationTaskSuccess then loads the root when nothing was deferred; later calls
		// only refresh the shared folders from the server or replay the stored list to listeners.
		if(isFirstInvocation)
		{
			isFirstInvocation = false;
			m_dataUpdateUI.onDataInitialLoad();
			// The account is resolved again in case the active profile changed since construction.
			refetchDataAccountAssociatedWithActiveAppsProfile();
			m_isDataServiceUsable = 
					m_dataServices.prepareForActiveDataAccount(m_activeDataAccountId);
			authenticate();
		}
		else
		{
			// Without a fetch, listeners are told the stored shared-folder list is available;
			// onDataListSuccess is reported either way, even though getSharedFolders completes
			// asynchronously.
			if(shouldFetchFolderList)
			{
				getSharedFolders();
			}
			else
			{
				m_dataBackPlane.notifyDataSharedFoldersAvailableListeners();
			}
			m_dataUpdateUI.onDataListSuccess();
		}
	}

	/**
	 * This method calls the asyncTask {@link DownloadAndParseDataFoldersTask} for data download and parse 
	 * This method also checks whether data listing is being fetched from server(server query is allowed) or not
	 * @param dataItem parent DataItem
	 */
	public void getAndDisplaydata(FolderDataItem dataItem){
		// checkForFolderUpdate chooses between asking the server and reading the local listing
		// cache.
		if ((dataItem.checkForFolderUpdate)){
			DownloadAndParseDataFoldersTaskParams params = new DownloadAndParseDataFoldersTaskParams.Builder(dataItem)                                                                 
			.dataService(m_dataServices)
			.build();
			// The root is always downloaded afresh after its cached children are invalidated; any
			// other folder first has its folder info fetched, with the download parked so
			// onGetFolderInfoTaskSuccess can decide whether it is needed.
			if (dataItem.getId().equals("root")){
				m_dataItemsDbHelper.invalidateDataItemsUnderFolderId(m_activeDataAccountId, "root");
				executeAsynctask(DataAsyncTasks.DownloadAndParseDataFoldersTask,params);
			}
			else{
				m_deferredTaskParams.setTaskParamsForDeferredTask(params, DataAsyncTasks.DownloadAndParseDataFoldersTask);
				getFolderInfo(dataItem);
			}
		}
		else{

			// Cache-only path: children come from the database and the success handler runs
			// synchronously with a null result; a non-root folder is replaced by its stored row,
			// and if that row is null the handler only acts on a pending upload.
			String folderId = dataItem.getId();
			ArrayList<DataItem> dataItems = m_dataItemsDbHelper.getDataItemsUnderFolderId(m_activeDataAccountId, folderId);
			onDownloadAndParseDataFoldersSuccess(null,  dataItems, (dataItem.getId().equals("root")) ? dataItem : 
				(FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, dataItem.getId()));

		}
	}

	private void getFolderInfo(FolderDataItem folderItem){
		// Starts the folder-info query whose result is compared with the folder item in the
		// deferred download parameters.
		GetFolderInfoTaskParams params = new GetFolderInfoTaskParams
		.Builder(folderItem)
		.dataService(m_dataServices)
		.build();
		executeAsynctask(DataAsyncTasks.GetFolderInfoTask, params);
	}
	/**
	 * This class will update the ListView via DataUpdateUI
	 * by referencing the folder dataItem
	 * @param folderItem
	 */
	private void refreshDataList(FolderDataItem folderItem){
		// Items without a usable id cannot be refreshed and are ignored.
		if (folderItem==null
				|| folderItem.getId() == null
				|| folderItem.getId().equals("")) 
		{
			return;
		}
		m_dataItemsDbHelper.invalidateDataItemsUnderFolderId(m_activeDataAccountId, folderItem.getId());
		// Clearing the flag also means a failure of this download raises no listing-failed
		// notification and no root IO reset in onDownloadAndParseDataFoldersFailure.
		folderItem.checkForFolderUpdate= false; //check shall be ignored to as already server has been explicitly queried 
		DownloadAndParseDataFoldersTaskParams params = new   
		DownloadAndParseDataFoldersTaskParams.Builder(folderItem)                                                      
		.dataService(m_dataServices)
		.build();
		executeAsynctask(DataAsyncTasks.DownloadAndParseDataFoldersTask, params);    
	}
	/**
	 * This method calls the asyncTask {@link GetFileTask} for data download
	 * @param fileItem
	 * @param isEdit
	 */
	public void getAndOpenFile(FileDataItem fileItem, boolean isEdit){
		// Built up front so the request can be parked; TEMP is the scratch folder for the
		// download, and the passed item doubles as the cached version to compare against fresh
		// file info.
		GetFileTaskParams params = new GetFileTaskParams.Builder(fileItem)                                                                 
								.cachedItem(fileItem)
								.isEditFile(isEdit)
								.scratchpadType(FOLDER_TYPE.TEMP)
								.context(m_context)
								.dataService(m_dataServices)
								.build();
		// An offline copy is opened directly with no server call; otherwise a file-info query runs
		// first and onGetFileInfoTaskSuccess chooses between the cache and a download.
		if(DataFileUtil.isFileAvailableOffline(m_context, fileItem)){
			onGetFileSuccess(null, fileItem, isEdit, FOLDER_TYPE.OFFLINE, null);
		}
		else{
			m_deferredTaskParams.setTaskParamsForDeferredTask(params, DataAsyncTasks.GetFileTask);
			getFileInfo(fileItem);
		}
	}
	/**
	 * This method calls the asyncTask {@link UploadFileTask} for data upload
	 * @param filePath
	 */
	private void upload(String filePath){

		// Nothing happens for a path that does not exist.
		File fileToBeUploaded = new File(filePath);
		if (fileToBeUploaded!=null && fileToBeUploaded.exists()) {            
			// Both parameter sets target the current folder id; the upload is parked and that
			// folder is listed so onDownloadAndParseDataFoldersSuccess can check for a name clash
			// before the UI is asked to upload.
			UploadFileTaskParams deferredParams =  new UploadFileTaskParams.Builder(new FolderDataItem(getCurrentFolderID()), filePath)                                                               
			.dataService(m_dataServices)
			.build();
			DownloadAndParseDataFoldersTaskParams params = new DownloadAndParseDataFoldersTaskParams.Builder(new FolderDataItem(getCurrentFolderID()))                                                                 
			.dataService(m_dataServices)
			.build();

			m_deferredTaskParams.setTaskParamsForDeferredTask(deferredParams, DataAsyncTasks.UploadFileTask);	  
			executeAsynctask(DataAsyncTasks.DownloadAndParseDataFoldersTask, params);                
		}
	}
	/**
	 * This method calls the asyncTask {@link CreateFolderTask} for folder creation with folder name
	 * @param folderName
	 */
	public void createFolder(String folderName){
		// The new folder goes under the current folder id; on success refreshCurrentFolder reloads
		// that folder from the server so the new entry appears.
		CreateFolderTaskParams params = new CreateFolderTaskParams.Builder(new FolderDataItem(getCurrentFolderID()), folderName)                                                               
		.dataService(m_dataServices)
		.build();
		executeAsynctask(DataAsyncTasks.CreateFolderTask, params);  
	}
	/**
	 * This method calls the asyncTask {@link SearchTask} for search file
	 * @param searchString
	 */
	public void search(String searchString){
		// Results are written to the search table and broadcast in onSearchFileSuccess.
		SearchTaskParams params = new SearchTaskParams.Builder(searchString)                                                               
		.dataService(m_dataServices)
		.build();
		executeAsynctask(DataAsyncTasks.SearchFileTask, params);     
	}
	/**
	 * This method calls the asyncTask {@link RemoteWipeTask} for perform remote wipe
	 * on current authenticated data account
	 */
	public void remoteWipe()
	{
		// Nothing happens without a network connection; remote wipe is one of the three tasks
		// executeAsynctask runs without an authenticated session.
		if(Platform.isConnectedOrConnecting(m_context)){   
			RemoteWipeTaskParams params = new RemoteWipeTaskParams.Builder(m_fmdDb)
									.context(m_context)                                                       
									.dataService(m_dataServices)
									.build();
			executeAsynctask(DataAsyncTasks.RemoteWipeTask, params);
		}
	}   
	/**
	 * This method calls the asyncTask {@link AuthenticationTask} for data authentication
	 */
	public void authenticate(){
		// A usable service starts the authentication task with the remote-wipe check enabled after
		// authentication.
		if(m_isDataServiceUsable){
			AuthenticationTaskParams params = new AuthenticationTaskParams.Builder(m_fmdDb) 
								.skipRemoteWipeCheckPostAuthentication(false)
								.context(m_context)
								.dataService(m_dataServices)
								.build();
			executeAsynctask(DataAsyncTasks.AuthenticationTask, params);
		}
		else{
			//data service cannot be initialized
			reset();
			m_fmdDb.invalidateDataAuthToken(m_activeDataAccountId); // This is important to reset auth token in db else reset will cause repeated auth failure
			// Pending work is discarded because the user must first supply credentials or an SSO
			// token.
			m_deferredTaskParams.clearLastDeferredTask();

			// With the account id still -1 no prompt is raised.
			if(m_activeDataAccountId!= -1){

				// SSO accounts get a token request, and the flag makes onDataAccountConfigured
				// restart the initial load; other accounts get a credentials prompt.
				if(m_fmdDb.isDataAccountSSOEnabled(m_activeDataAccountId)){
					m_authenticatePostSAMLFetch = true;
					m_dataUpdateUI.requestDataSSOSamlToken(true);
					if(m_dataIntentListener != null)
						m_dataIntentListener.requestDataSSOSamlToken(true);
				}
				else{
					m_dataUpdateUI.requestDataCredentialsPrompt();
					if(m_dataIntentListener != null)
						m_dataIntentListener.requestDataCredentialsPrompt();
				}
			}
		}
	}
	private void getFileInfo(FileDataItem fileItem){
		// Queries by file id; the same callback serves the open-file chain, where a GetFileTask is
		// deferred, and the post-sync refresh, where nothing is deferred.
		GetFileInfoTaskParams params = new GetFileInfoTaskParams 
		.Builder(QUERY_TYPE.FILE_ID)
		.fileItem(fileItem)
		.dataService(m_dataServices)
		.build();

		executeAsynctask(DataAsyncTasks.GetFileInfoTask, params); 
	}  
	/**
	 * This method calls the asyncTask {@link DeleteTask} for deleting data item
	 * @param dataItem
	 */
	@Override
	public void delete(DataItem dataItem){   
		// Copied to a final local so the dialog listener can capture it; the delete task starts
		// only if the user confirms.
		final DataItem dataItemTobedeleted = dataItem;
		DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeleteTaskParams params = new DeleteTaskParams.Builder(dataItemTobedeleted)
						.dataService(m_dataServices)
						.build();
				executeAsynctask(DataAsyncTasks.DeleteTask, params);
			}
		};

		DialogInterface.OnClickListener negetiveBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Nothing to do here.            
			}
		};

		// No dialog, and therefore no delete, while the activity is missing or finishing.
		if(m_activity != null && !m_activity.isFinishing()){
			ReceiverAlertHandler.showDialog(m_activity, 
					0,
					R.string.strFmdFileDeleteConfirmation,
					positiveBtnListener, 
					R.string.yes, 
					negetiveBtnListener, 
					R.string.no, 
					null, 
					0);
		}
	}
	/**
	 * This method calls the asyncTask {@link DisplaySharedFoldersTask} for fetching shared folders
	 */
	@Override
	public void getSharedFolders()
	{
		// On completion the list is stored in the database and both shared-folder and root-listing
		// listeners are notified.
		DisplaySharedFoldersTaskParams params =  new DisplaySharedFoldersTaskParams.Builder()
		.dataService(m_dataServices)
		.build();
		executeAsynctask(DataAsyncTasks.DisplaySharedFoldersTask, params);
	}
	/**
	 * This method calls the asyncTask {@link FavoriteFolderTask} for marking a folder as favorite
	 * @param folderItem
	 * @param makefavorite
	 */
	@Override
	public void setFavoriteFolder(DataItem folderItem, boolean makefavorite)
	{   
		// Server side of a favorite change; the subscription callbacks set the database flag
		// before this call and onFavoriteFolderTaskFailure writes the reverted flag back.
		FavoriteFolderTaskParams params = new FavoriteFolderTaskParams.Builder(folderItem, makefavorite)
		.dataService(m_dataServices)
		.build();
		executeAsynctask(DataAsyncTasks.FavoriteFolderTask, params);    		
	}
	/**
	 * This method calls the asyncTask {@link FolderBreadCrumbsTask} to fetch the path of a folder
	 * @param dataItem
	 */
	@Override
	public void fetchFolderBreadCrumbs(DataItem dataItem)
	{
		// The returned parent chain is turned into a navigable hierarchy in
		// onFolderBreadCrumbsTaskSuccess.
		FolderBreadCrumbsTaskParams params = new FolderBreadCrumbsTaskParams.Builder(dataItem)
		.dataService(m_dataServices)
		.build();
		executeAsynctask(DataAsyncTasks.FolderBreadCrumbsTask, params); 
	}
	/**
	 * This methods returns FMD folder from List of DataItem
	 * @param dataItems
	 * @return
	 */
	private FolderDataItem getFMDFolder(ArrayList<DataItem> dataItems)
	{
		// Returns the first folder whose file name equals the active account's user name, or null
		// when the list is null or nothing matches.
		FolderDataItem fmdFolder = null;
		if(dataItems != null)
		{
			String username = m_fmdDb.getDataAccountUsername(m_activeDataAccountId);
			for(DataItem dataItem : dataItems)
			{
				if((dataItem instanceof FolderDataItem) && dataItem.getFileName().equals(username))	
				{
					fmdFolder = (FolderDataItem) dataItem;
					break;
				}
			}
		}
		return fmdFolder;
	}
	/**
	 * This method executes the async task.
	 * Without an authenticated session the task is deferred until authentication completes.
	 */
	@SuppressLint("NewApi")
	private void executeAsynctask(DataAsyncTasks task, TaskParamsBuilder taskParams){

		// Gate: without a session, any task other than authentication, account-info fetch or
		// remote wipe is parked, the account is re-resolved and authentication is started; the
		// parked task then runs from onAuthenticationTaskSuccess.
		if(!m_dataServices.isAuthenticated() && 
				(task != DataAsyncTasks.AuthenticationTask) && 
				(task != DataAsyncTasks.AccountInfoFetchTask) && 
				(task != DataAsyncTasks.RemoteWipeTask)){ 
			m_deferredTaskParams.setTaskParamsForDeferredTask(taskParams, task);
			refetchDataAccountAssociatedWithActiveAppsProfile();
			m_isDataServiceUsable = m_dataServices
					.prepareForActiveDataAccount(m_activeDataAccountId);
			authenticate();
			return;
		}

		// Each case sets progress style, cancellability and message, then starts its task on
		// THREAD_POOL_EXECUTOR, so several tasks can run at the same time rather than one after
		// another.
		switch(task) {      
		case DownloadAndParseDataFoldersTask : 

			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			// Root listings cannot be cancelled; listings of deeper folders can.
			if(taskParams.getDataItem().getId().equals("root")) m_uiParams.isTaskCancellable = false;
			else m_uiParams.isTaskCancellable = true;
			m_uiParams.message = m_context.getString(com.pelvaro.Receiver_Classic.R.string.strConnectionDialogMsg);
			new DownloadAndParseDataFoldersTask(m_DataUIEventHandler,this,m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(DownloadAndParseDataFoldersTaskParams) taskParams);
			break;

		case GetFileTask :

			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			// Transfers show a progress bar inside the dialog, while most other tasks use a plain
			// progress dialog.
			m_uiParams.progressType = ProgressType.PROGRESS_BAR_WITHIN_PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = true;
			m_uiParams.message = m_context.getString(R.string.strFmdFileDownloadMsg) + " " + taskParams.getDataItem().getDisplayName();
			new GetFileTask(m_DataUIEventHandler,this,m_uiParams,(FileDataItem) taskParams.getDataItem())
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (GetFileTaskParams) taskParams);
			break;

		case FileSyncTask :
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_BAR_WITHIN_PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = true;
			// The message names the TEMP copy being synced and falls back to the literal text File
			// when that copy is missing.
			File fileToUpload = DataFileUtil.getFileFromFolder(m_context, 
					(FileDataItem) taskParams.getDataItem(), FOLDER_TYPE.TEMP);
			String fileName = (fileToUpload!=null) ? fileToUpload.getName() : "File";
			m_uiParams.message = m_context.getString(R.string.strFmdFileSyncMsg) + " " + fileName;
			new FileSyncTask(m_DataUIEventHandler,this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(FileSyncTaskParams) taskParams);
			break;

		case CreateFolderTask :
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(R.string.strFmdFolderAdditionMsg);
			new CreateFolderTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(CreateFolderTaskParams) taskParams);	
			break;

		case SearchFileTask :
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(R.string.strFmdFileSearchMsg);
			new SearchTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(SearchTaskParams) taskParams);	
			break;

		case RemoteWipeTask :
			m_uiParams.clear();
			// Remote wipe runs without visible progress.
			m_uiParams.showProgress = false;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(com.pelvaro.Receiver_Classic.R.string.strConnectionDialogMsg);
			new RemoteWipeTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(RemoteWipeTaskParams) taskParams);
			break;

		case AuthenticationTask :
			// When already authenticated no task starts; a synthetic success result drives
			// onAuthenticationTaskSuccess directly with null account data, which replays the
			// deferred task or loads the root.
			if(!m_dataServices.isAuthenticated()){
				m_uiParams.clear();
				m_uiParams.showProgress = true;
				m_uiParams.progressBar = null;
				m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
				m_uiParams.isTaskCancellable = false;
				m_uiParams.message = m_context.getString(R.string.strFmdAuthenticationMsg);
				new AuthenticationTask(m_DataUIEventHandler,this,m_uiParams)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(AuthenticationTaskParams) taskParams);
			}
			else{
				DataAsyncTaskResult taskResult = new DataAsyncTaskResult(DataAsyncTasks.AuthenticationTask);
				taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
				onAuthenticationTaskSuccess(taskResult, null, null);
			}
			break;
		case FileShareTask :
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			// Copy-link requests get their own message; otherwise the message depends on whether a
			// file or a folder is being sent.
			if (!taskParams.getIsFileCopyLink())
			{
				if(taskParams.getDataItem() instanceof FileDataItem) m_uiParams.message = m_context.getString(R.string.strFmdFileShareMsg);
				else m_uiParams.message = m_context.getString(R.string.strFmdFolderShareMsg);
			}
			else
			{
				m_uiParams.message = m_context.getString(R.string.strFmdSendCopyLink);
			}
			new FileAndFolderSendTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(FileAndFolderSendTaskParams) taskParams);
			break;
		case ThumbnailFetchTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = true;
			m_uiParams.message = m_context.getString(R.string.strFmdThumbnailFetchMsg);
			new ThumbnailFetchTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(ThumbnailFetchTaskParams) taskParams);	
			break;
		case AccountInfoFetchTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(R.string.strFmdSubDomainFetchMsg);
			new AccountInfoFetchTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(AccountInfoFetchTaskParms) taskParams);	
			break;
		case GetFileInfoTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(R.string.strFmdFileInfoCheckMsg);
			new GetFileInfoTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (GetFileInfoTaskParams) taskParams);	
			break;
		case GetFolderInfoTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = true;
			m_uiParams.message = m_context.getString(com.pelvaro.Receiver_Classic.R.string.strConnectionDialogMsg);
			new GetFolderInfoTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (GetFolderInfoTaskParams) taskParams);	
			break;
		case DisplaySharedFoldersTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(R.string.strFmdSharedFolderFetchingMsg);
			new DisplaySharedFoldersTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(DisplaySharedFoldersTaskParams) taskParams);
			break;
		case DeleteTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(R.string.strFmdDeletingMsg);
			new DeleteTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (DeleteTaskParams) taskParams);
			break;
		case FavoriteFolderTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(R.string.strFmdApplyingFavoriteChangesMsg);
			new FavoriteFolderTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (FavoriteFolderTaskParams) taskParams); 
			break;
		case FolderBreadCrumbsTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(com.pelvaro.Receiver_Classic.R.string.strConnectionDialogMsg);
			new FolderBreadCrumbsTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (FolderBreadCrumbsTaskParams) taskParams); 
			break;
		case DataLinkTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = false;
			m_uiParams.message = m_context.getString(R.string.strFmdSendCopyLink);
			new DataLinkTask(m_DataUIEventHandler, this, m_uiParams)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(DataLinkTaskParams) taskParams);	
			break;
		case UploadFileTask:
			m_uiParams.clear();
			m_uiParams.showProgress = true;
			m_uiParams.progressBar = null;
			m_uiParams.progressType = ProgressType.PROGRESS_BAR_WITHIN_PROGRESS_DIALOG;
			m_uiParams.isTaskCancellable = true;
			m_uiParams.message = m_context.getString(R.string.strFmdSavingToSF);
			// The upload task also receives the target folder and file path, which its callbacks
			// report back and use to delete the local file.
			new UploadFileTask(m_DataUIEventHandler, this, m_uiParams,
					(FolderDataItem) taskParams.getDataItem(), taskParams.getFilePath())
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(UploadFileTaskParams) taskParams);
			break;
		// Task types without a case here, such as None, start nothing.
		default: break;
		}
	}
	/**
	 * This method handles errors coming from all AsyncTasks by showing 
	 * error dialog box
	 * @param taskResult Instance of {@link DataAsyncTaskResult}
	 */
	private void handleDataCoreError(DataAsyncTaskResult taskResult){ 

		// Captured so the listeners learn which task failed once the dialog closes.
		final DataAsyncTasks task = taskResult.getTask();
		// Both ways of closing the dialog, button and cancel, report onDataError to the UI and to
		// the intent listener; statuses that show no dialog report nothing.
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DataCore.this.m_dataUpdateUI.onDataError(task);
				if(m_dataIntentListener != null)
					m_dataIntentListener.onDataError(task);
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				DataCore.this.m_dataUpdateUI.onDataError(task);
				if(m_dataIntentListener != null)
					m_dataIntentListener.onDataError(task);
			}
		};

		// Data-service error code 124 is not shown to the user; it triggers performAuthIdRefetch,
		// which invalidates the stored token and authenticates again.
		if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_ERROR_DATA_SERVICE &&
				taskResult.getErrorCode() == 124)
		{
			performAuthIdRefetch();  // it is like perform OnDataCurrentAccountWipe, by reauthenticating
		}
		else if(m_activity != null && !m_activity.isFinishing()){
			switch(taskResult.getTaskCompletionStatus()){

			case STATUS_ERROR_DATA_SERVICE :
				// Data-service errors show the detail text carried in the task result.
				ReceiverAlertHandler.showDialog(m_activity, 
						null, 
						taskResult.getAdditionalDetail(), 
						onClick, 
						com.pelvaro.Receiver_Classic.R.string.strOk, 
						null, 
						DialogInterface.BUTTON_NEGATIVE, 				
						null, 
						0);
				break;

			// These statuses end here with no dialog and no onDataError.
			case STATUS_HTTP_ERROR:
			case STATUS_JSON_EXCEPTION:
			case STATUS_ENTITY_NULL:
			case STATUS_INVALID_RESPONSE:
			case STATUS_ERROR_OTHER:
			case STATUS_URI_EXCEPTION:
				break;
			// Both transport failures share one network-error message.
			case STATUS_IO_EXCEPTION:
			case STATUS_EXCEPTION_CLIENT_PROTO:
				ReceiverAlertHandler.showDialog(m_activity, 
						null, 
						m_activity.getString(R.string.dataNetworkError), 
						onClick, 
						com.pelvaro.Receiver_Classic.R.string.strOk, 
						null, 
						DialogInterface.BUTTON_POSITIVE, 				
						null, 
						0);
				break;
			case STATUS_INVALID_AUTH : 
				int errorMsg_res_id;
				// Error code 122 selects a specific authentication message; any other code gets
				// the general one.
				if(122 == taskResult.getErrorCode()){
					errorMsg_res_id = R.string.dataAuthError;
				}
				else{
					errorMsg_res_id = R.string.dataAuthGeneralError;
				}

				ReceiverAlertHandler.showDialog(m_activity, 
						null, 
						m_activity.getString(errorMsg_res_id), 
						onClick, 
						com.pelvaro.Receiver_Classic.R.string.strOk, 
						null, 
						DialogInterface.BUTTON_POSITIVE, 				
						null, 
						0);
				break;
			case STATUS_NO_SUPPORTING_APP_FOUND :  	
				ReceiverAlertHandler.showDialog(m_activity, 
						null, 
						m_activity.getString(R.string.dataNoSupportingAppFound), 
						onClick, 
						com.pelvaro.Receiver_Classic.R.string.strOk, 
						null, 
						DialogInterface.BUTTON_POSITIVE, 
						null,
						0);
				break;
			case STAUS_FILE_NOT_DOWNLOADED :
				ReceiverAlertHandler.showDialog(m_activity, 
						null, 
						m_activity.getString(R.string.dataFileNotDownloaded), 
						onClick, 
						com.pelvaro.Receiver_Classic.R.string.strOk, 
						null, 
						DialogInterface.BUTTON_POSITIVE, 				
						null, 
						0);
				break;
			case STATUS_FILE_NOT_FOUND_ON_CLIENT :
				ReceiverAlertHandler.showDialog(m_activity, 
						null, 
						m_activity.getString(R.string.dataFileNotFoundonClient), 
						onClick, 
						com.pelvaro.Receiver_Classic.R.string.strOk, 
						null, 
						DialogInterface.BUTTON_POSITIVE, 				
						null, 
						0);
				break;	
			case STATUS_NOT_AUTHENTICATED:
				ReceiverAlertHandler.showDialog(m_activity, 
						null, 
						m_activity.getString(R.string.dataAuthGeneralError), 
						onClick, 
						com.pelvaro.Receiver_Classic.R.string.strOk, 
						null, 
						DialogInterface.BUTTON_POSITIVE, 				
						null, 
						0);
				break;
			default :
				ReceiverAlertHandler.showDialog(m_activity, 
						null, 
						m_activity.getString(R.string.dataCoreDefaultError), 
						onClick,  
						com.pelvaro.Receiver_Classic.R.string.strOk, 
						null, 
						DialogInterface.BUTTON_POSITIVE, 				
						null, 
						0);
			}
		}
	}
	public FileDataItem getRecentLaunchedFileItem(){
		return m_recentFileItem;
	}
	public void setRecentLaunchedFileItem(FileDataItem fileItem){
		m_recentFileItem = fileItem;
	}
	public long getLastModifiedofRecentLaunch(){
		return lastModifiedRecentFilelaunch;
	}
	public void setLastModifiedofRecentLaunch(long lastModifyTime){
		lastModifiedRecentFilelaunch  = lastModifyTime;
	}
	/**
	 * Null until a listing succeeds or setCurrentNavigatedFolder is called.
	 */
	public String getCurrentFolderID(){
		return m_currentFolderId;
	}
	public void setCurrentFolderID(String folderId){
		m_currentFolderId = folderId;
	}
	/**
	 * This method checks whether the file last opened through a published application 
	 * has been modified or not
	 * @return the {@link LAST_MODIFICATION_STATUS} of the recently launched file
	 */
	public LAST_MODIFICATION_STATUS checkWhetherLastLaunchFileModified(){
		// Example: a published-app launch records time 1000; if the TEMP copy now reports 2000 the
		// result is FILE_MODIFIED, and syncFile can upload the edit.
		if( m_recentFileItem != null){

			// Native-app launches are never treated as modified.
			if(!m_isOpenThruPubApp) 
				return LAST_MODIFICATION_STATUS.FILE_NOT_MODIFIED;

			// The TEMP copy is the one compared, whichever folder the file was opened from.
			File  fileModified = DataFileUtil.getFileFromFolder(m_context, m_recentFileItem, FOLDER_TYPE.TEMP);
			if (fileModified == null){
				return LAST_MODIFICATION_STATUS.FILE_NOT_FOUND;
			}

			if(fileModified.lastModified() != lastModifiedRecentFilelaunch ){
				return LAST_MODIFICATION_STATUS.FILE_MODIFIED;
			}

		}     
		return LAST_MODIFICATION_STATUS.FILE_NOT_MODIFIED;
	}
	/**
	 * This method resets the Recent file launched and last modified time.
	 * This shall be called post {@link #checkWhetherLastLaunchFileModified} unless there
	 * is new data file launch request files
	 */
	public void resetLastModified(){          
		// Returns the recent-launch record to its initial state, a null item and time -1, and
		// empties the TEMP scratch folder.
		Log.d(TAG, "resetting Last modified");
		setRecentLaunchedFileItem(null);
		setLastModifiedofRecentLaunch(-1);
		DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.TEMP);
	} 

	public void syncFile(){    
		Log.d(TAG, "syncFile");     
		// Only the recently launched file can be synced; on success onFileSyncTaskSuccess fetches
		// its new file info, which renames the local copy and updates the database row.
		if(m_recentFileItem!= null){
			FileSyncTaskParams params = new FileSyncTaskParams.Builder(m_recentFileItem)
										.dataService(m_dataServices)
										.context(m_context)
										.build();
			executeAsynctask(DataAsyncTasks.FileSyncTask, params);
		}
	}
	/**
	 * This method resets the DataCore, closes the Data backplane,
	 * registers the callbacks again and releases the profile database.
	 */
	public void cleanup(){		
		// The backplane is closed, then this core registers again in every role except
		// addDataCore, so setting and operation callbacks keep reaching it; the profile database
		// is released last.
		reset();
		m_dataBackPlane.close();
		m_dataBackPlane.addDataSettingChangeListener(this);
		m_dataBackPlane.setDataOperationsHandler(this);
		m_dataBackPlane.setFavoritesProvider(this);
		m_dataBackPlane.setSharedFolderSubscriptionChangeProvider(this);
		m_dataBackPlane.addDataAccountConfigurationListener(this);
		ProfileDatabase.releaseProfileDatabase(m_fmdDb);
	}

	public void release(){
		// Unregisters the setting listener, the core entry and the account-configuration listener;
		// the operations handler and the favorites and subscription providers stay set.
		m_dataBackPlane.removeDataSettingChangeListener(this);
		m_dataBackPlane.removeDataCore(this);
		m_dataBackPlane.removeDataAccountConfigurationListener(this);
	}

	private void openFileItemThruNativeApp(String extension, FileDataItem fileItem, 
			DataAsyncTaskResult taskErrorResult, FOLDER_TYPE folderType){

		// The MIME type comes only from the extension; an unknown extension means no viewer is
		// tried.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if(mimeType != null){
			try{
				//return and error on same thread, rather than thread creation
				File fileToOpen = DataFileUtil.prepareFileForView(fileItem, m_context,folderType);
				// The launch time and item are recorded and m_isOpenThruPubApp cleared, so
				// checkWhetherLastLaunchFileModified reports this file as unmodified.
				if(fileToOpen != null){
					lastModifiedRecentFilelaunch = fileToOpen.lastModified(); // useful for publishedApp when file is opened thru 3rd Party App
					m_isOpenThruPubApp = false; // Important
					setRecentLaunchedFileItem(fileItem);                        
					Uri filePathUri = Uri.fromFile(fileToOpen);
					// A view intent carries the file URI and MIME type; ActivityNotFoundException,
					// raised when no app handles it, becomes STATUS_NO_SUPPORTING_APP_FOUND.
					Intent myintent = new Intent(Intent.ACTION_VIEW);
					myintent.setDataAndType(filePathUri,mimeType);
					m_context.startActivity(myintent);	
				}
			}
			catch(ActivityNotFoundException e){
				taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NO_SUPPORTING_APP_FOUND);				
			}
		}
		else{
			taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NO_SUPPORTING_APP_FOUND);				
		}    	
	}

	private void openFileItemThruPubApp(String extension, FileDataItem fileItem, 
			DataAsyncTaskResult taskErrorResult, FOLDER_TYPE folderType){

		// Apps are looked up for the profile stored in default preferences, not the last-login
		// profile used to resolve the account.
		int currProfileId = getCurrentProfileId();      
		Cursor extPubAppsCursor = m_fmdDb.getApplicationByExtension(currProfileId, extension); 

		// A missing or empty cursor means no published app handles this extension; the cursor is
		// closed on each path here except the multiple-match path, where the UI prompt receives it
		// open.
		if(extPubAppsCursor == null|| extPubAppsCursor.getCount() == 0){
			taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NO_SUPPORTING_APP_FOUND);
			if(extPubAppsCursor != null)
				extPubAppsCursor.close();
		} 
		else{	
			// A null file means it could not be prepared for editing from the given folder.
			File fileToOpen = DataFileUtil.prepareFileForEdit(fileItem, m_context, folderType);
			if(fileToOpen == null){
				taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STAUS_FILE_NOT_DOWNLOADED);
				extPubAppsCursor.close();
			}
			else if(extPubAppsCursor.getCount() == 1){
				if(extPubAppsCursor.moveToFirst()){
					PublishedApplication pubapp = PublishedApplication.createFromCursor(extPubAppsCursor);
					String fileName = fileItem.getFileName();
					lastModifiedRecentFilelaunch = fileToOpen.lastModified();
					m_isOpenThruPubApp = true ;
					setRecentLaunchedFileItem(fileItem);

					// Files without upload permission are opened read-only
					int dataAccountId = m_fmdDb.getDataAccountIdWithProfileId(getCurrentProfileId());
					boolean isFileWritable = m_fmdDb.checkUploadPermissionForDataItem(dataAccountId, fileItem);
					if(!isFileWritable) 
						fileToOpen.setReadOnly();
					// The app receives the mount point and the mapped path derived from the file
					// name, not the local File path.
					m_pnagentBackplane.launchApplication(pubapp, DataFileUtil.getCdmMountPoint(m_context), DataFileUtil.getCDMMappedPath(fileName));                                    
				}
				else {
					taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NO_SUPPORTING_APP_FOUND);
				}
				extPubAppsCursor.close();
			}
			else { 
				// With several apps the user chooses, and
				// dataPublishedApplicationChoosenForFtaResponse finishes the launch with the
				// chosen row id.
				m_dataUpdateUI.showDataChoosePublishedApplicationPrompt(extPubAppsCursor,fileToOpen,fileItem);
			}

		}
	}
	/**
	 * This method processes the file file selected by user in case of multiple publishedApp found
	 * against its file extension
	 * 
	 * @param fileToBeOpened {@link File} object of file to be opened via publiched application
	 * @param fileItem {@link FileDataItem} the same file item being opened via publiched application
	 * @param appRowId {@link long} the Choosen Application row id
	 */

	public void dataPublishedApplicationChoosenForFtaResponse(File fileToBeOpened,FileDataItem fileItem, long appRowId){
		// Repeats the single-app launch of openFileItemThruPubApp for the app the user picked;
		// failures go through the same error dialog.
		DataAsyncTaskResult taskErrorResult = new DataAsyncTaskResult(DataAsyncTasks.GetFileTask);
		PublishedApplication pubApp = PublishedApplication.createFromRowId(m_fmdDb, appRowId);

		if(fileToBeOpened == null){                
			taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STAUS_FILE_NOT_DOWNLOADED);
		}
		else if(pubApp == null){
			taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NO_SUPPORTING_APP_FOUND);
		}
		else{
			String fileName = fileItem.getFileName();
			lastModifiedRecentFilelaunch = fileToBeOpened.lastModified();
			m_isOpenThruPubApp = true ;
			setRecentLaunchedFileItem(fileItem);

			// Files without upload permission are opened read-only
			int dataAccountId = m_fmdDb.getDataAccountIdWithProfileId(getCurrentProfileId());
			boolean isFileWritable = m_fmdDb.checkUploadPermissionForDataItem(dataAccountId, fileItem);
			if(!isFileWritable) 
				fileToBeOpened.setReadOnly();
			m_pnagentBackplane.launchApplication(pubApp, DataFileUtil.getCdmMountPoint(m_context), DataFileUtil.getCDMMappedPath(fileName));                            
		}

		if(taskErrorResult.getTaskCompletionStatus() != DataAsyncTaskStatus.STATUS_SUCCESS)
			handleDataCoreError(taskErrorResult); 
	}    

	private void openFileItem(FileDataItem fileItem, 
			boolean isEdit, FOLDER_TYPE folderType){

		String fileName = fileItem.getFileName();
		File fileToOpen = DataFileUtil.getFileFromFolder(m_context, fileItem, folderType);
		DataAsyncTaskResult taskErrorResult = new DataAsyncTaskResult(DataAsyncTasks.GetFileTask);

		// A missing local file reports STAUS_FILE_NOT_DOWNLOADED; a name without an extension
		// reports no supporting app.
		if(fileToOpen == null || !fileToOpen.exists() ){                
			taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STAUS_FILE_NOT_DOWNLOADED);
		}
		else{
			String extension = DataFileUtil.getFileExtension(fileName);
			if(extension != null){
				// View requests open natively, edit requests through a published application.
				if(!isEdit){
					openFileItemThruNativeApp(extension, fileItem, taskErrorResult, folderType);
				}
				else{

					openFileItemThruPubApp(extension, fileItem, taskErrorResult, folderType);
				}
			}
			else{
				taskErrorResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NO_SUPPORTING_APP_FOUND);
			}
		}

		// The sub-steps change the status only on failure; any status other than success ends in
		// the error dialog.
		if(taskErrorResult.getTaskCompletionStatus() != DataAsyncTaskStatus.STATUS_SUCCESS)
			handleDataCoreError(taskErrorResult);               


	}    

	private int getCurrentProfileId(){        
		// Reads the profile id stored under DefaultProfileKey, or -1 when none is stored.
		return PreferenceManager.getDefaultSharedPreferences(m_activity).getInt("DefaultProfileKey",-1);
	}

	/**
	 * This method will be called to subscribe a shared folder as favorite 
	 * @param dataItem
	 */
	@Override 
	public void onDataSharedFolderSubcribed(DataItem dataItem)
	{
		// The database flag is set before the server call; if the task fails,
		// onFavoriteFolderTaskFailure writes the reverted flag back.
		m_fmdDb.setSharedFolderFavoriteFlag(m_activeDataAccountId, dataItem,true);
		setFavoriteFolder(dataItem, true);
	}

	/**
	 * This method will be called to unsubscribe a favorite shared folder
	 * @param dataItem
	 */
	@Override
	public void onDataSharedFolderUnsubscribed(DataItem dataItem)
	{
		// Same order as subscribing, with the flag cleared instead of set.
		m_fmdDb.setSharedFolderFavoriteFlag(m_activeDataAccountId,dataItem,false);
		setFavoriteFolder(dataItem, false);	
	}

	@Override
	public void setCurrentNavigatedFolder(FolderDataItem currentFolderItem)
	{
		// Only the id is kept; refreshCurrentFolder reloads the item from the database when
		// needed.
		setCurrentFolderID(currentFolderItem.getId());
	}

	@Override
	public void onDataAccountConfigured(int dataAccountId) {
		// The account is resolved first so a restarted load uses the newly configured account.
		refetchDataAccountAssociatedWithActiveAppsProfile();
		if(m_authenticatePostSAMLFetch){
			m_authenticatePostSAMLFetch = false;
			// The load restarts only when authenticate() had asked for an SSO token; that path
			// already ran reset(), so isFirstInvocation is true and this call authenticates.
			getAndDisplayInitialData(true);
		}
	}

	@Override
	public void onDataAccountConfigureFailure() {
		refetchDataAccountAssociatedWithActiveAppsProfile();
		m_authenticatePostSAMLFetch = false;
	}

	public void onDownloadAndParseDataFoldersSuccess(DataAsyncTaskResult   taskResult,
			ArrayList<DataItem> dataItems,
			FolderDataItem      folderItem)
	{
		// Also reached synchronously from the cache paths, with a null task result.
		m_DataUIEventHandler.dismiss();
		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();

		// Second step of upload(): the listing was fetched only to look for a file with the same
		// name in the target folder.
		if(deferredTask == DataAsyncTasks.UploadFileTask){

			UploadFileTaskParams params = (UploadFileTaskParams)
					m_deferredTaskParams.getTaskParamsForDeferredTask(DataAsyncTasks.UploadFileTask); //No Null check is needed

			FolderDataItem parentFolder = (FolderDataItem) params.getDataItem();
			String filePath = params.getFilePath();

			File fileToBeUploaded = new File(filePath);
			String fileName = fileToBeUploaded.getName();
			boolean overwriteExistingFile = false;

			// Example: uploading /x/report.pdf into a folder listing report.pdf sets
			// overwriteExistingFile and prompts the user, and dataOverwriteFileOnUploadResponse
			// handles the answer; without a clash the slot is cleared and the UI starts the
			// upload. Names are compared case-sensitively.
			if(dataItems!= null){
				for(DataItem item : dataItems){
					if(item.getFileName().equals(fileName)){
						overwriteExistingFile = true;
						break;
					}
				}
			}

			if(!overwriteExistingFile){
				m_deferredTaskParams.clearLastDeferredTask(); 
				m_dataUpdateUI.onDataRequestedForUpload(parentFolder, filePath, false);
			}
			else{
				m_dataUpdateUI.onDataOverwriteFileOnUploadPrompt();
			}

		}
		else if(dataItems != null && folderItem!= null) {

			ArrayList<DataItem> filteredDataItems = new ArrayList<DataItem>();
			// The root listing is reduced to the folder whose id matches the stored home folder
			// id; if none matches, the filtered list is empty.
			if(folderItem.getId().equals("root")){
				FolderDataItem fmdDataItem = null;
				String MyDocsFolderId = DataUtils.getFmdFolder(m_context);
				for(DataItem item : dataItems){
					if((item instanceof FolderDataItem)
							&& item.id.equals(MyDocsFolderId)){
						fmdDataItem = (FolderDataItem)item;
					}
				}
				if(fmdDataItem!= null)
					filteredDataItems.add(fmdDataItem);
			}
			else{
				filteredDataItems = dataItems;
			}

			// The first time a folder is fetched its children are mapped under it, and a true
			// result starts the next sync cycle; afterwards only the folder's permissions are
			// updated.
			if(!m_dataItemsDbHelper.isFolderFetched(m_activeDataAccountId,folderItem.getId()))
			{
				if (m_dataItemsDbHelper.setMappingWithParentFolder(m_activeDataAccountId,folderItem, filteredDataItems)){
					m_dataUpdateUI.requestStartNextSyncCycle();
				}  

			}
			else 
			{
				m_fmdDb.updateDataItemPermissions(m_activeDataAccountId, folderItem);
			}

			// Listeners, the UI and the current folder id are updated after the database, so
			// readers find the stored rows.
			m_dataBackPlane.notifyDataListavailableListeners(folderItem);
			m_dataUpdateUI.onDataListSuccess();
			setCurrentFolderID(folderItem.getId());

			// A root listing is followed by a shared-folder fetch.
			if (folderItem.getId().equals("root"))
			{
				getSharedFolders();
			}
		}
	}

	@Override
	public void onDownloadAndParseDataFoldersSuccess(DataAsyncTaskResult taskResult,
			ArrayList<DataItem> dataItems, FolderDataItem folderItem,
			TaskParamsBuilder params) {

		//params can be ignored
		onDownloadAndParseDataFoldersSuccess(taskResult, dataItems, folderItem);
	}

	@Override
	public void onDownloadAndParseDataFoldersFailure(DataAsyncTaskResult taskResult,
			FolderDataItem folderItem, TaskParamsBuilder params)
	{						

		m_DataUIEventHandler.dismiss();
		Exception e = taskResult.getException();
		if(e!= null) e.printStackTrace();

		// An upload that was waiting on this listing is abandoned.
		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
		if(deferredTask == DataAsyncTasks.UploadFileTask)
			m_deferredTaskParams.clearLastDeferredTask();
		// Only listings that were meant to check the server notify listing-failed listeners;
		// refreshDataList clears that flag.
		if(folderItem.checkForFolderUpdate && !folderItem.getId().equals("root"))
		{						
			m_dataBackPlane.notifyDataListingFailedListeners(folderItem);			
		}
		// A root listing that fails with an IO error drops the session and asks the UI to collapse
		// the blade before the error dialog appears.
		if(folderItem.checkForFolderUpdate && folderItem.getId().equals("root") && 
				taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_IO_EXCEPTION)
		{
			reset();
			m_dataUpdateUI.requestDataBladeCollapse();
		}
		handleDataCoreError(taskResult);			
	}	

	/**
	 * This is the call-back method for {@link DownloadAndParseDataFoldersTask}
	 * In case of task cancellation this method updates Data UI and perform required cleanup of task list
	 */	
	@Override
	public void onDownloadAndParseDataFoldersCancelled(FolderDataItem folderItem, TaskParamsBuilder params) {

		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataListCancelled();

		// A pending upload is dropped together with the cancelled listing.
		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
		if(deferredTask == DataAsyncTasks.UploadFileTask)
			m_deferredTaskParams.clearLastDeferredTask();

		if(folderItem!= null)
		{
			if(folderItem.checkForFolderUpdate && !folderItem.getId().equals("root"))
			{
				m_dataBackPlane.notifyDataListingFailedListeners(folderItem);
			}
		}
	}

	@Override
	public void onDisplaySharedFoldersTaskSuccess(DataAsyncTaskResult taskResult, ArrayList<DataItem> dataItems)
	{ 
		m_DataUIEventHandler.dismiss();
		// The folders are stored first, then both shared-folder listeners and root-listing
		// listeners are notified.
		m_fmdDb.insertDataSharedFolders(m_activeDataAccountId, dataItems);
		m_dataBackPlane.notifyDataSharedFoldersAvailableListeners();
		m_dataBackPlane.notifyDataListavailableListeners(new FolderDataItem("root"));
		m_dataUpdateUI.onDataListSuccess();
	}

	@Override
	public void onDisplaySharedFoldersTaskFailure(DataAsyncTaskResult taskResult)
	{
		m_DataUIEventHandler.dismiss();
		m_dataBackPlane.notifyDataSharedFoldersFailedListeners();
		handleDataCoreError(taskResult);
	}

	/**
	 * This is the call-back method for DisplaySharedFoldersTask. In case of task cancellation this method 
	 * just updates Data UI 
	 */
	@Override
	public void onDisplaySharedFoldersTaskCancelled()
	{
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataListCancelled();
	}                   

	/**
	 * This is the call-back method for GetFileTask. In case of successfull files-download this method 
	 * does necessary data population and open (try to open)  file in it's corresponding 3rd Party Application
	 * @param taskResult Instance of {@link DataAsyncTaskResult}
	 * @param fileItem Instance of {@link FileDataItem}
	 * @param isEdit {@link Boolean}, false if file should be opened for view else true
	 */
	@Override
	public void onGetFileSuccess(DataAsyncTaskResult taskResult, 
			FileDataItem fileItem,
			boolean isEdit,
			FOLDER_TYPE folderType,
			final FileDataItem cachedFileItem) {

		m_DataUIEventHandler.dismiss();  

		// A fresh TEMP download of at most 104857600 bytes (100 MiB) is moved into the cache and
		// opened from there; a larger one stays in TEMP. Example: a 5 MB file opens from CACHE, a
		// 150 MB file from TEMP.
		if(folderType == FOLDER_TYPE.TEMP &&
				fileItem != null)
		{
			File tempFile = DataFileUtil.getFileFromFolder(m_context, fileItem, FOLDER_TYPE.TEMP);
			if(tempFile!=null && tempFile.exists()){
				long requiredSize = tempFile.length();
				if(104857600L >= requiredSize){
					DataFileUtil.checkAndInsertItem(m_context, FOLDER_TYPE.TEMP,FOLDER_TYPE.CACHE, fileItem);
					DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.TEMP);
					folderType = FOLDER_TYPE.CACHE;
				}
				else{
					Log.i(TAG, "File : " + fileItem.getId() + " couldn't be stored in Cache");
					folderType = FOLDER_TYPE.TEMP;
				}
			}
		}
		else{
			// Opens from the cache or offline folder leave nothing needed in TEMP, so it is
			// emptied.
			DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.TEMP);
		}

		// When a newer version replaced a cached item, its database row is updated and the list
		// refreshed.
		if( fileItem != null && cachedFileItem != null){
			m_fmdDb.updateFileDataItemVersion(m_activeDataAccountId, cachedFileItem, fileItem);
			m_dataUpdateUI.onDataListItemUpdated();
		}

		openFileItem(fileItem, isEdit, folderType);
	}                

	/**
	 * This is the call-back method for GetFileTask. Currently on Task failure this method updates the UI with corresponding
	 * error dialog box. 
	 * @param taskResult   
	 */
	@Override
	public void onGetFileFailure(DataAsyncTaskResult taskResult, FileDataItem fileItem) {
		Log.v(TAG, "onGetFileFailure");
		m_DataUIEventHandler.dismiss();
		// Any partial download left in TEMP is discarded.
		DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.TEMP);

		Exception e = taskResult.getException();
		if(e != null){
			e.printStackTrace();
		}
		handleDataCoreError(taskResult);
	}   

	/**
	 * This is the call-back method for GetFileTask. In case of task cancellation this method
	 * updates data UI
	 */
	@Override
	public void onGetFileCancelled(FileDataItem fileItem) {
		Log.v(TAG, "onGetFileCancelled");
		DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.TEMP);
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.GetFileTask);
	}

	/**
	 * This is the call-back method for FileSyncTask. In case of task clean completion this method
	 * fetches the updated file information.
	 */
	@Override
	public void onFileSyncTaskSuccess(DataAsyncTaskResult taskResult, FileDataItem fileDataItem) 
	{
		Log.v(TAG, "onFileSyncTaskSuccess");
		
		m_DataUIEventHandler.dismiss();	
		// The recently launched file's info is fetched; with nothing deferred,
		// onGetFileInfoTaskSuccess treats the result as the post-sync refresh.
		getFileInfo(m_recentFileItem);
	}

	/**
	 * This is the call-back method for FileSyncTask. In case of task failed completion this method
	 * update data UI with additional error info.
	 *            
	 * @param taskResult Instance of {@link DataAsyncTaskResult}         
	 */
	@Override
	public void onFileSyncTaskFailure(DataAsyncTaskResult taskResult) 
	{
		Log.v(TAG, "onFileSyncTaskFailure");
		
		m_DataUIEventHandler.dismiss();
		Exception e = taskResult.getException();
		if(e!= null) e.printStackTrace();

		handleDataCoreError(taskResult);        
		// Clearing the recent launch means the next modification check reports the file as
		// unmodified, so the failed edit is not offered for sync again.
		resetLastModified();
	}

	/**
	 * This is the call-back method for FileSyncTask. In case of task cancellation this method
	 * updates data UI.
	 */
	@Override
	public void onFileSyncTaskCancelled() 
	{
		Log.v(TAG, "onFileSyncTaskCancelled");
		
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.FileSyncTask);
		resetLastModified();
	}        

	/**
	 * This is the call-back method for CreateFolderTask. In case of task success completion this method 
	 * refreshes the current list content.
	 * @param taskResult Instance of {@link DataAsyncTaskResult}         
	 */
	@Override
	public void onCreateFolderSuccess(DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		// Reloads the current folder from the server so the new folder appears.
		refreshCurrentFolder();
	}

	/**
	 * This is the call-back method for CreateFolderTask. In case of task failed completion this method 
	 * update data UI with additional error info.
	 * @param taskResult Instance of {@link DataAsyncTaskResult}         
	 */
	@Override
	public void onCreateFolderFailure(DataAsyncTaskResult taskResult) {

		m_DataUIEventHandler.dismiss();

		Exception e = taskResult.getException();
		if(e!= null)e.printStackTrace();
		handleDataCoreError(taskResult);
	}

	/**
	 * This is the call-back method for CreateFolderTask. In case of task cancellation this method 
	 * update data UI.
	 */
	@Override
	public void onCreateFolderCancelled() {
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.CreateFolderTask);
	}

	/**
	 * This is the call-back method for both registered DataUIElements and DataCore  
	 * @param dataItem
	 */
	@Override
	public void performDataAction(DataItem dataItem) {
		dataItem.dataAction(this);
	}
	/**
	 * This is the call-back method for registered DataUIElements and DataCore  
	 * @param dataItem
	 */
	@Override
	public void performFileAction(DataItem dataItem, boolean isEdit) {

		// Items other than files are ignored.
		if(dataItem instanceof FileDataItem)
			getAndOpenFile((FileDataItem) dataItem,isEdit);
	}
	/**
	 * This is the call-back method for registered DataUIElements  
	 * @param text
	 */
	@Override
	public void performSearch(String text)
	{
		search(text);
	}
	/**
	 * This is the call-back method for registered DataUIElements and DataCore  
	 * @param folderName
	 */
	@Override
	public void addFolder(String folderName) {
		createFolder(folderName);
	}
	/**
	 * This is the call-back method for registered DataUIElements and DataCore
	 * This method will update the List when Menu action either delete or refresh is happen 
	 */
	@Override
	public void refreshCurrentFolder()
	{
		FolderDataItem currentFolderItem = null;
		// The root item is built directly; other folders come from the database, and a missing row
		// makes refreshDataList return without work.
		if(getCurrentFolderID().equals("root"))
		{
			currentFolderItem = new FolderDataItem("root");
		}
		else
		{
			currentFolderItem = (FolderDataItem) m_fmdDb.getDataItemWithId(m_activeDataAccountId, getCurrentFolderID());
		}
		refreshDataList(currentFolderItem);
	}

	/**
	 * This is the call-back method for registered DataUIElements
	 * @param localFilePath
	 */
	@Override
	public void uploadFile(String localFilePath)
	{
		upload(localFilePath);
	}

	/**
	 * Perform Remote wipe
	 */

	@Override
	public void performRemoteWipe() {
		remoteWipe();
	}

	@Override
	public void fileShare(DataItem dataItem, HashMap<String,String> emailMessageDetails, boolean isCopylinkNeeded)
	{
		// isCopylinkNeeded switches the task to sending a copy link, which also changes the
		// progress message.
		FileAndFolderSendTaskParams params = new FileAndFolderSendTaskParams.Builder(dataItem,emailMessageDetails)
		.FileCopyLink(isCopylinkNeeded)
		.dataService(m_dataServices)
		.context(m_context)
		.build();

		executeAsynctask(DataAsyncTasks.FileShareTask, params); 
	}

	@Override
	public void getDataLink(ArrayList<DataItem> dataItems, HashMap<String,String> accessSpecifiers)
	{
		// The generated links reach only the intent listener, in onDataLinkTaskSuccess.
		DataLinkTaskParams params = new DataLinkTaskParams.Builder(dataItems, accessSpecifiers)
		.dataService(m_dataServices)
		.context(m_context)
		.build();
		executeAsynctask(DataAsyncTasks.DataLinkTask, params);
	}

	@Override
	public void fetchThumbnail(DataItem dataItem, int rqstdThumbnailSize)
	{
		ThumbnailFetchTaskParams params = new ThumbnailFetchTaskParams.Builder(dataItem,rqstdThumbnailSize)
		.context(m_context)
		.dataService(m_dataServices)
		.build();
		executeAsynctask(DataAsyncTasks.ThumbnailFetchTask, params);
	}

	@Override
	public void fetchSubDomains(String userMailAddress, String password) {

		// Runs without an authenticated session, since account-info fetch is one of the tasks
		// exempt from the gate in executeAsynctask.
		AccountInfoFetchTaskParms params = new AccountInfoFetchTaskParms.Builder(userMailAddress, password)
		.dataService(m_dataServices)
		.build();

		executeAsynctask(DataAsyncTasks.AccountInfoFetchTask, params);		
	}



	/**
	 * This is the call-back method for DataSearchTask. In case of task success completion this method 
	 * The result List will be passed to registered listener of datasearchLisnter through data backplane
	 * @param taskResult Instance of {@link DataAsyncTaskResult}         
	 */
	@Override
	public void onSearchFileSuccess(ArrayList<DataItem> dataItems,			                       
			DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		// Results are stored in the search table before listeners receive the same list.
		m_fmdDb.insertDataItemsForSearchTable(m_activeDataAccountId,dataItems);
		m_dataBackPlane.notifyDataSearchavailableListeners(dataItems);
		m_dataUpdateUI.onDataListSuccess();    
	}
	/**
	 * This is the call-back method for DataSearchTask. In case of task failed completion this method 
	 * update data UI with additional error info.
	 * @param taskResult Instance of {@link DataAsyncTaskResult}    
	 */
	@Override
	public void onSearchFileFailure(DataAsyncTaskResult taskResult) {

		m_DataUIEventHandler.dismiss();
		m_dataBackPlane.notifyDataSearchFailure();

		Exception e = taskResult.getException();
		if(e!= null)e.printStackTrace();
		handleDataCoreError(taskResult);
	}
	/**
	 * This is the call-back method for DataSearchTask. In case of task cancellation this method 
	 * updates data UI
	 */
	@Override
	public void onSearchFileCancelled() {
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.SearchFileTask);
	}

	/**
	 * This is the call-back method for DataFavoriteChangeListener. 
	 * This will be called when a file of folder is marked as offline.
	 * @param dataItem the Data Item for which favorite property is required
	 */
	@Override
	public void onDataFavoriteCreated(DataItem dataItem)
	{
		//Call back from Database & then further UI update
		m_fmdDb.setDataItemFavoriteFlag(m_activeDataAccountId, dataItem,true);
		m_dataUpdateUI.onDataFileMarkedForOffline(dataItem);
	}

	/**
	 * This is the call-back method for DataFavoriteChangeListener. 
	 * This will be called when a file of folder is unmarked from as offline.
	 * @param dataItem the Data Item for which favorite property is to be removed
	 */
	@Override
	public void onDataFavoriteRemoved(DataItem dataItem) {
		//Call back from Database & then further UI update
		m_fmdDb.setDataItemFavoriteFlag(m_activeDataAccountId, dataItem,false);

		//If file is present in offline folder, get rid of the same
		DataFileUtil.removeOfflineFile(m_context, (FileDataItem)dataItem); 
		m_dataUpdateUI.onDataFileRemovedFromOffline(dataItem);

	}

	@Override
	public void onDataSettingChanged(String uname,
			String passwd,
			String subDomain,
			boolean isSameAccountRetained ) 
	{   

		// All three values are required; any null aborts before anything is stopped.
		if(uname == null || 
				passwd == null || 
				subDomain == null ){                 
			return;
		}
		// The sync engine and queue manager are stopped before account data may be removed.
		m_dataUpdateUI.requestStopDataSyncEngine();
		m_dataUpdateUI.requestStopDataQueueManager();

		// A changed account removes the previous account's data before the profile's account is
		// resolved again.
		if(!isSameAccountRetained){
			m_fmdDb.removeDataAccountWithAccountId(m_activeDataAccountId);
			Log.w(TAG, "onDataSettingChanged:: removing previous account's data : " + m_activeDataAccountId);
		}

		refetchDataAccountAssociatedWithActiveAppsProfile();  
		Log.w(TAG, "onDataSettingChanged:: active account data : " + m_activeDataAccountId); 

		// Storing the credentials calls reset(), so the next load authenticates with them.
		setShareFileCredentials(uname, passwd, subDomain);
		m_dataUpdateUI.onDataSettingChanged();
		m_dataUpdateUI.onDataInitialLoad();
	}

	public void onDataSettingChanged(String uname,
			String passwd,
			String subDomain)
	{
		if(uname == null || 
				passwd == null || 
				subDomain == null ){                 
			return;
		}

		/*
		 *  Entirely new account being setup if user name is different or subdomain is different,
		 *  otherwise only the credentials of the current account are updated.
		 */

		String unameFromDb = m_fmdDb.getDataAccountUsername(m_activeDataAccountId);
		String subdomainFromDb = m_fmdDb.getDataAccountSubDomain(m_activeDataAccountId);
		// && binds tighter than ||: a new account is assumed when the stored user name is
		// non-empty and differs ignoring case, or the stored subdomain is non-empty and differs.
		// Example: stored user1 and sub1 with entered USER1 and sub1 only updates credentials;
		// entered user2 and sub1 takes the full account change.
		if(!TextUtils.isEmpty(unameFromDb) && !unameFromDb.equalsIgnoreCase(uname)
				|| !TextUtils.isEmpty(subdomainFromDb) && !subdomainFromDb.equalsIgnoreCase(subDomain))
			onDataSettingChanged(uname, passwd, subDomain, false);
		else
			setShareFileCredentials(uname, passwd, subDomain);
	}

	public void reset(){
		Log.d(TAG, "-----resetting DataCore Start-----");
		// Returns the core to its pre-load state: the next initial load authenticates, the service
		// session is dropped, the recent launch and TEMP folder are cleared, the account is
		// re-resolved and any deferred task is discarded.
		isFirstInvocation = true;
		m_dataServices.reset();
		resetLastModified();
		refetchDataAccountAssociatedWithActiveAppsProfile();
		// Cached auto-complete contacts are flushed too.
		DataAutoCompleteTextView.flushAutoCompleteContacts();
		m_deferredTaskParams.clearLastDeferredTask();
		Log.d(TAG, "-----resetting DataCore End-----");
	} 

	public void invalidateDataCredentialsForProfileId(int profileId) {
		// Credentials are invalidated for the account mapped to the given profile, which need not
		// be the active one.
		int dataAccountId = m_fmdDb.getDataAccountIdWithProfileId(profileId);
		m_fmdDb.invalidateDataAccountCredentials(dataAccountId);
	}

	@Override
	public void
	onRemoteWipeTaskSuccess(DataAsyncTaskResult taskResult,
			ArrayList<DataAccount> accounts)
	{
		m_DataUIEventHandler.dismiss();
		// Only a wipe that lists the active account resets this core; otherwise the UI is told the
		// active account was not wiped.
		DataAccount currentAccount = null;
		boolean isActivedataAccountbeenWiped = false; 
		for(DataAccount account : accounts){
			if(account.getDataAccountId() == m_activeDataAccountId){
				isActivedataAccountbeenWiped = true;
				currentAccount = account;
				break;
			}
		}
		if(isActivedataAccountbeenWiped){
			m_dataUpdateUI.onDataRemoteWipe(true, currentAccount);
			m_dataUpdateUI.onDataInitialLoad();
			// The UI is notified before the core is reset.
			reset();
		}
		else{
			m_dataUpdateUI.onDataRemoteWipe(false, null);
		}
	}

	/**
	 * This is the call-back method for DataRemoteWipeTask. In case of task failed completion this method
	 * reports the failed remote wipe to data UI.
	 * @param taskResult Instance of {@link DataAsyncTaskResult}                 
	 */
	@Override
	public void  onRemoteWipeTaskFailure(DataAsyncTaskResult taskResult) {

		m_DataUIEventHandler.dismiss();
		Exception e = taskResult.getException();
		if(e!= null)e.printStackTrace();
		
		m_dataUpdateUI.onDataRemoteWipe(false, null);
	}

	/**
	 * This is the call-back method for DataRemoteWipeTask. In case of task cancellation this method
	 * regain back the control to its concern caller via data UI.
	 */
	@Override
	public void  onRemoteWipeTaskCancelled() {
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.RemoteWipeTask);
	}


	@Override
	public void
	onAuthenticationTaskSuccess(DataAsyncTaskResult   taskResult,
			DataAccount dataAccount, ArrayList<DataAccount> accounts) {

		m_DataUIEventHandler.dismiss();

		// The server asked for a wipe: pending work is dropped and the returned accounts are
		// handled as a remote-wipe result.
		if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_DEVICE_TO_BE_WIPED) {
			m_deferredTaskParams.clearLastDeferredTask();
			onRemoteWipeTaskSuccess(null, accounts);
		}
		else {
			m_dataUpdateUI.onDataAccountAuthenticated();
			DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
			
			if(dataAccount!= null)
			{
				// Space is made for the account mapped to the authenticated account's profile.
				int dataAccountId = m_fmdDb.getDataAccountIdWithProfileId(dataAccount.profileId);
				m_fmdDb.makeSpaceForDataAccount(dataAccountId);
				
				// A first-time registration asks both receivers for an SSO token.
				if(dataAccount.isFirstTimeRegistration)
				{
					m_dataUpdateUI.requestDataSSOSamlToken(false);	
					if(m_dataIntentListener != null)
						m_dataIntentListener.requestDataSSOSamlToken(true);
				}
			}
			// After a token refetch the deferred task is dropped instead of being replayed.
			if (isAuthFailureinSession)
			{
				m_deferredTaskParams.clearLastDeferredTask();
			}
			else
			{
				// With nothing pending the root is loaded with a server check, which always means
				// a fresh root download.
				if(deferredTask == DataAsyncTasks.None) {
					FolderDataItem rootFolderItem = new FolderDataItem("root");
					rootFolderItem.checkForFolderUpdate = true;   
					getAndDisplaydata(rootFolderItem);
				}
				else{
					// The slot is cleared before the replay so the replayed task can park new work
					// of its own.
					TaskParamsBuilder params = m_deferredTaskParams.getTaskParamsForDeferredTask(deferredTask);//No Null check is needed, deferredTask != null
					m_deferredTaskParams.clearLastDeferredTask(); 
					executeAsynctask(deferredTask,params);
				}
			}
		}
		isAuthFailureinSession = false;
	}

	@Override
	public void onAuthenticationTaskFailure(DataAsyncTaskResult taskResult) {

		m_DataUIEventHandler.dismiss();

		Exception e = taskResult.getException();
		if(e!= null) e.printStackTrace();

		// Bad credentials and bad SSO tokens discard pending work and ask the user again, a wiped
		// device is reported, and any other failure switches to offline mode.
		if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_INVALID_AUTH){

			m_deferredTaskParams.clearLastDeferredTask();
			handleDataCoreError(taskResult);    
		}
		else if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_INVALID_SAML_TOKEN){
			m_deferredTaskParams.clearLastDeferredTask();
			m_dataUpdateUI.requestDataSSOSamlToken(true);
			if(m_dataIntentListener != null)
				m_dataIntentListener.requestDataSSOSamlToken(true);
		}
		else if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_DEVICE_WIPED){
			m_dataUpdateUI.onDataCurrentAccountWiped();
		}
		else{// in all other cases offline mode shall be set
			m_dataUpdateUI.onDataOfflineMode();
			// Offline mode takes the home folder id stored for the account, which root listings
			// use as their filter.
			DataUtils.setFmdFolder(m_context, m_fmdDb.getDataHomeFolderId(m_activeDataAccountId));

			DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();

			// A parked request is failed with an IO-exception status so the user sees the
			// network-error dialog.
			if(deferredTask!= DataAsyncTasks.None){
				DataAsyncTaskResult deferredTaskResult = new DataAsyncTaskResult(deferredTask);
				deferredTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
				m_deferredTaskParams.clearLastDeferredTask();
				handleDataCoreError(deferredTaskResult);
			}
			else {
				m_dataUpdateUI.onDataListItemUpdated();
			}
			reset(); // reset will ensure that datacore is set to appropriate state in case of authentication failure
		}
	}


	/**
	 * This is the call-back method for DataAuthenticationTask. In case of task cancellation this method
	 * update data UI
	 */
	@Override
	public void onAuthenticationTaskCancelled() {

		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.AuthenticationTask);

		// Whatever was waiting on authentication is dropped with it.
		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
		if(deferredTask != DataAsyncTasks.None) 
			m_deferredTaskParams.clearLastDeferredTask();
	}

	/**
	 * This is the call-back method for DataFileShareTask. In case of task success completion this method 
	 * Toast message is displayed for success emailing action
	 * @param successString    Success message
	 * @param taskResult Instance of {@link DataAsyncTaskResult}    
	 */
	@Override
	public void onFileShareTaskSuccess(String successString, DataAsyncTaskResult taskResult) 
	{
		m_DataUIEventHandler.dismiss();

		// The task's own success text is shown as a long toast.
		Toast t = Toast.makeText(m_context, successString, Toast.LENGTH_LONG);
		t.show();				
	}
	/**
	 * This is the call-back method for DataFileShareTask. In case of task failed completion this method 
	 * update data UI with additional error info.
	 * @param taskResult Instance of {@link DataAsyncTaskResult}
	 */
	@Override
	public void onFileShareTaskFailure(DataAsyncTaskResult taskResult) 
	{
		m_DataUIEventHandler.dismiss();
		Exception e = taskResult.getException();
		if(e!= null) e.printStackTrace();
		handleDataCoreError(taskResult);	
	}
	/**
	 * This is the call-back method for DataFileShareTask. In case of task cancellation this method 
	 * update data UI.
	 */
	@Override
	public void onFileShareTaskCancelled() 
	{
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.FileShareTask);
	}
	@Override
	public void onThumbnailFetchTaskSuccess(Bitmap bMap, DataItem dataItem, DataAsyncTaskResult taskResult) 
	{ 
		m_DataUIEventHandler.dismiss();
	}

	@Override
	public void onThumbnailFetchTaskFailure(DataAsyncTaskResult taskResult) 
	{
		m_DataUIEventHandler.dismiss();
		Exception e = taskResult.getException();
		if(e!= null) e.printStackTrace();
		handleDataCoreError(taskResult);
	}

	/**
	 * This is the call-back method for DataThumbnailTask. In case of task cancellation this method
	 * update data UI.
	 */
	@Override
	public void onThumbnailFetchTaskCancelled() 
	{		
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.ThumbnailFetchTask);
	}  

	@Override
	public void onAccountInfoFetchTaskSuccess(ArrayList<DataAccount> dataAccounts,
			DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataAccountInfoFetchSuccess(dataAccounts);
	}

	@Override
	public void onAccountInfoFetchTaskFailure(DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		Exception e = taskResult.getException();
		if(e!= null) e.printStackTrace();
		handleDataCoreError(taskResult);
	}

	@Override
	public void onAccountInfoFetchTaskCancelled() {
		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.AccountInfoFetchTask);
	}

	@Override
	public boolean rquestCDMAccess() {

		// Access is granted only when external storage is mounted; access level 1 is then stored
		// for the current preference profile.
		String state = Environment.getExternalStorageState();
		boolean returnValue = false; 

		if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)){

			m_fmdDb.setSdCardAccessLevel(getCurrentProfileId(), 1);
			returnValue = true;
		}            
		else{
			returnValue = false;
		}

		return returnValue;
	}

	public ProfileDatabase getDb() {
		return m_fmdDb;
	}

	@Override
	public void onGetFileInfoTaskSuccess(
			HashMap<String, FileDataItem> updatedFileItems,
			ArrayList<FileDataItem> deletedFileItems,
			ArrayList<FileDataItem> movedFileItems,
			DataAsyncTaskResult taskResult) 
	{
	}

	@Override
	public void onGetFileInfoTaskSuccess(FileDataItem fileItem, DataAsyncTaskResult taskResult) 
	{
		m_DataUIEventHandler.dismiss();
		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
		// Open-file chain: the fresh file info decides whether the cached copy can still be used.
		if(deferredTask == DataAsyncTasks.GetFileTask){
			GetFileTaskParams deferredParams = (GetFileTaskParams)
			m_deferredTaskParams.getTaskParamsForDeferredTask(DataAsyncTasks.GetFileTask);

			if(deferredParams != null){
				m_deferredTaskParams.clearLastDeferredTask();
				FileDataItem cachedFileItem = (FileDataItem)deferredParams.getCachedDataItem();
				boolean isEdit = deferredParams.getIsEditFile();
				if(fileItem != null){
					// The cached copy is removed when the cache holds it under a different id, or
					// when the server reports a non-empty MD5 that differs from the cached one.
					// Example: cached MD5 a1 against server MD5 b2 removes the cache file, so the
					// download below runs.
					if((DataFileUtil.isFileAvailableinCache(m_context, cachedFileItem) && 
							!fileItem.getId().equals(cachedFileItem.getId()))
							|| (!TextUtils.isEmpty(fileItem.getMD5()) && !fileItem.getMD5().equals(cachedFileItem.getMD5()))){ // id in offline and fileItem in cache shall not be equal remove cached one (mark as forced)
						DataFileUtil.removeCacheFile(m_context, cachedFileItem);
					}

					// Online with a valid cached copy the file opens without a download; otherwise
					// it is downloaded with the new item and the old one as cachedItem, so
					// onGetFileSuccess updates the stored version.
					if(Platform.isConnectedOrConnecting(m_context) && 
							DataFileUtil.isFileAvailableinCache(m_context, fileItem)){ // If available in cache then open from cache
						onGetFileSuccess(null, fileItem, isEdit, FOLDER_TYPE.CACHE, null);
					}
					else{
						GetFileTaskParams params = new GetFileTaskParams.Builder(fileItem)                                                                 
											.cachedItem(cachedFileItem)
											.isEditFile(isEdit)
											.scratchpadType(deferredParams.getScratchPadType())
											.context(m_context)
											.dataService(m_dataServices)
											.build();
						executeAsynctask(DataAsyncTasks.GetFileTask, params);	
					}
				}
				else{
					// No item came back: codes 350 and 224 both remove the cached file, 350 also
					// removes the database row, and the user is shown a file-not-found-on-server
					// error.
					if(taskResult.getErrorCode() == 350
							|| taskResult.getErrorCode() == 224){
						DataFileUtil.removeCacheFile(m_context, cachedFileItem);
						if(taskResult.getErrorCode() == 350){
							m_fmdDb.removeDataItemWithId(m_activeDataAccountId, cachedFileItem.getId());
						}
					}

					m_dataUpdateUI.onDataListItemUpdated();
					DataAsyncTaskResult deferredTaskResult = new DataAsyncTaskResult(DataAsyncTasks.GetFileTask);
					deferredTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_ERROR_DATA_SERVICE);
					deferredTaskResult.setAdditionalDetail(m_activity.getString(R.string.strFmdFileNotFoundOnServer));
					handleDataCoreError(deferredTaskResult);
				}
			}                                                  		
		}

		else if((deferredTask == DataAsyncTasks.None) && 
				m_recentFileItem != null &&
				fileItem != null){
			//File Preview
			if(m_recentFileItem.isFavorite()){
				// Favorite files are handled in the offline folder, others in the cache; the
				// existing copy is renamed to match the synced version.
				if(DataFileUtil.isFileAvailableOffline(m_context, m_recentFileItem)){
					DataFileUtil.renameOfflineFile(m_context, m_recentFileItem, fileItem);
				}
			}
			else if(DataFileUtil.isFileAvailableinCache(m_context, m_recentFileItem)){
				DataFileUtil.renameCacheFile(m_context, m_recentFileItem, fileItem);
			}

			// The database row moves to the new version before the recent launch and TEMP folder
			// are cleared.
			m_fmdDb.updateFileDataItemVersion(m_activeDataAccountId, m_recentFileItem, fileItem);

			resetLastModified();
			DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.TEMP);
			m_dataUpdateUI.onDataListItemUpdated();
		}
	}

	@Override
	public void onGetFileInfoTaskFailure(DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
		// A failed open-file chain ends in the network-error dialog; a failed post-sync refresh
		// only clears the recent launch and TEMP folder.
		if(deferredTask == DataAsyncTasks.GetFileTask){
			DataAsyncTaskResult deferredTaskResult = new DataAsyncTaskResult(deferredTask);
			deferredTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
			m_deferredTaskParams.clearLastDeferredTask();
			handleDataCoreError(deferredTaskResult);
		}
		else if(deferredTask == DataAsyncTasks.None) {
			resetLastModified();
			DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.TEMP);
		}
	}

	@Override
	public void onGetFileInfoTaskCancelled() {
		m_DataUIEventHandler.dismiss();
		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
		// Cancelling the open-file chain only drops the parked download; cancelling a post-sync
		// refresh clears the recent launch and TEMP folder.
		if(deferredTask == DataAsyncTasks.GetFileTask){
			m_deferredTaskParams.clearLastDeferredTask();
		}
		else if(deferredTask == DataAsyncTasks.None) {
			resetLastModified();
			DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.TEMP);
		}
	}

	public void dataOverwriteFileOnUploadResponse(boolean overwriteExistingFile){

		// Answer to onDataOverwriteFileOnUploadPrompt: the parked upload is cleared either way,
		// and only a yes forwards it to the UI with overwrite set.
		DataAsyncTasks task = m_deferredTaskParams.getLastDeferredTask();
		if(task == DataAsyncTasks.UploadFileTask){    

			TaskParamsBuilder deferredParams = 
					m_deferredTaskParams.getTaskParamsForDeferredTask(DataAsyncTasks.UploadFileTask);

			if(deferredParams != null){
				m_deferredTaskParams.clearLastDeferredTask();                    
				FolderDataItem parentFolder = (FolderDataItem) deferredParams.getDataItem();
				String filePath = deferredParams.getFilePath();
				if(overwriteExistingFile){
					m_dataUpdateUI.onDataRequestedForUpload(parentFolder, filePath, true);
				}
			}
		}
	}

	@Override
	public void onGetFolderInfoTaskSuccess(FolderDataItem folderItem, DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();

		// Folder-info result for the listing that getAndDisplaydata parked; any other deferred
		// task leaves this callback without effect.
		DataAsyncTasks task = m_deferredTaskParams.getLastDeferredTask();

		if(task == DataAsyncTasks.DownloadAndParseDataFoldersTask){    

			DownloadAndParseDataFoldersTaskParams deferredParams = 
					(DownloadAndParseDataFoldersTaskParams)m_deferredTaskParams.getTaskParamsForDeferredTask(DataAsyncTasks.DownloadAndParseDataFoldersTask);
			m_deferredTaskParams.clearLastDeferredTask();

			FolderDataItem oldFolderItem = (FolderDataItem) deferredParams.getDataItem();

			if(folderItem != null){
				// The returned item inherits the request's check flag, so later failure handling
				// still knows the listing was a server check.
				folderItem.checkForFolderUpdate = oldFolderItem.checkForFolderUpdate;
				// When the progeny edit dates differ, the cached children are invalidated and
				// re-downloaded; when they match and the folder was fetched before, the stored
				// listing is served without a download.
				if(!oldFolderItem.getProgenyEditDate().equals(folderItem.getProgenyEditDate())){
					m_dataItemsDbHelper.invalidateDataItemsUnderFolderId(m_activeDataAccountId, folderItem.getId());
					DownloadAndParseDataFoldersTaskParams params = new DownloadAndParseDataFoldersTaskParams.Builder(folderItem)                                                                 
					.dataService(m_dataServices)
					.build();
					executeAsynctask(DataAsyncTasks.DownloadAndParseDataFoldersTask, params);
				}
				else{

					if(m_dataItemsDbHelper.isFolderFetched(m_activeDataAccountId, folderItem.getId())){
						String folderId = folderItem.getId();
						ArrayList<DataItem> dataItems = m_dataItemsDbHelper.getDataItemsUnderFolderId(m_activeDataAccountId, folderId);
						// For the root the requested item is passed on instead of the returned
						// one.
						if((!oldFolderItem.getId().equals("root"))){
							onDownloadAndParseDataFoldersSuccess(null,  dataItems, folderItem);
						}
						else{
							onDownloadAndParseDataFoldersSuccess(null,  dataItems, oldFolderItem);
						}
					}
					else{
						DownloadAndParseDataFoldersTaskParams params = new DownloadAndParseDataFoldersTaskParams
						.Builder(folderItem)                                                               
						.dataService(m_dataServices)
						.build();
						executeAsynctask(DataAsyncTasks.DownloadAndParseDataFoldersTask, params);
					}                                                  
				}                                                  		
			}
		}             
	}

	@Override
	public void onGetFolderInfoTaskFailure(DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();

		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
		if(deferredTask == DataAsyncTasks.DownloadAndParseDataFoldersTask){

			DownloadAndParseDataFoldersTaskParams deferredParams = 
					(DownloadAndParseDataFoldersTaskParams)m_deferredTaskParams.getTaskParamsForDeferredTask(DataAsyncTasks.DownloadAndParseDataFoldersTask);

			m_deferredTaskParams.clearLastDeferredTask();
			FolderDataItem oldFolderItem = (FolderDataItem) deferredParams.getDataItem();
			// Server-check listings notify listing-failed listeners, as a failed download would.
			if(oldFolderItem.checkForFolderUpdate && !oldFolderItem.getId().equals("root"))
			{                       
				m_dataBackPlane.notifyDataListingFailedListeners(oldFolderItem);                        
			}                        

			// Code 350 deletes the folder's non-favorite contents from the database and refreshes
			// the list before the error dialog.
			if(taskResult.getErrorCode() == 350){
				m_fmdDb.deleteNonFavoritesFromFolderRecursivelyWithTransaction(m_activeDataAccountId, oldFolderItem);
				m_dataUpdateUI.onDataListItemUpdated();
			}
			handleDataCoreError(taskResult);
		}

	}

	@Override
	public void onGetFolderInfoTaskCancelled() {

		m_DataUIEventHandler.dismiss();

		DataAsyncTasks deferredTask = m_deferredTaskParams.getLastDeferredTask();
		if(deferredTask == DataAsyncTasks.DownloadAndParseDataFoldersTask){

			DownloadAndParseDataFoldersTaskParams deferredParams = 
					(DownloadAndParseDataFoldersTaskParams)m_deferredTaskParams.getTaskParamsForDeferredTask(DataAsyncTasks.DownloadAndParseDataFoldersTask);

			m_deferredTaskParams.clearLastDeferredTask();
			FolderDataItem oldFolderItem = (FolderDataItem) deferredParams.getDataItem();
			if(oldFolderItem.checkForFolderUpdate && !oldFolderItem.getId().equals("root"))
			{                       
				m_dataBackPlane.notifyDataListingFailedListeners(oldFolderItem);                        
			}                        
		}
	}

	@Override
	public void onDeleteTaskSuccess(DataAsyncTaskResult taskResult, DataItem dataItem) {

		// Folders lose their non-favorite contents recursively; a file row is kept if it is a
		// favorite.
		if(dataItem instanceof FolderDataItem){
			m_fmdDb.deleteNonFavoritesFromFolderRecursivelyWithTransaction(m_activeDataAccountId, (FolderDataItem)dataItem);
		}
		else{
			if(!m_fmdDb.isDataItemFavorite(m_activeDataAccountId, dataItem))
				m_fmdDb.removeDataItemWithId(m_activeDataAccountId, dataItem.getId());
		}

		// A sync cycle is requested after the database change, then the list is refreshed.
		m_dataUpdateUI.requestStartNextSyncCycle();

		m_dataUpdateUI.onDataListItemUpdated();
		m_DataUIEventHandler.dismiss();			
	}

	@Override
	public void onDeleteTaskFailure(DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();			
		handleDataCoreError(taskResult);
	}

	@Override
	public void onDeleteTaskCancelled() {
		m_DataUIEventHandler.dismiss();				
	}	

	@Override
	public void onFavoriteFolderTaskSuccess(DataAsyncTaskResult taskResult, DataItem dataItem)
	{
		m_DataUIEventHandler.dismiss();
	}
	@Override
	public void onFavoriteFolderTaskFailure(DataAsyncTaskResult taskResult, DataItem dataItem, boolean revertedFavFlag)
	{
		m_DataUIEventHandler.dismiss();
		// Writes back the flag supplied by the task, then re-notifies root and shared-folder
		// listeners so views show the reverted state.
		m_fmdDb.setSharedFolderFavoriteFlag(m_activeDataAccountId,dataItem,revertedFavFlag);
		m_dataBackPlane.notifyDataListavailableListeners(new FolderDataItem("root"));
		m_dataBackPlane.notifyDataSharedFoldersAvailableListeners();
		handleDataCoreError(taskResult);
	}
	@Override
	public void onFavoriteFolderTaskCancelled()
	{
		m_DataUIEventHandler.dismiss();
	}

	@Override
	public void onFolderBreadCrumbsTaskSuccess(DataItem dataItem,ArrayList<FolderDataItem> parentDataitems, DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		// Fewer than two entries means only the root or nothing, and no navigation result is sent.
		if(parentDataitems.size() >= 2)
		{
			boolean isSubscribed = false;
			String fmdFolderId = DataUtils.getFmdFolder(m_context);

			FolderDataItem firstLevelFolder  = parentDataitems.get(1);//0th element will always be root
			FolderDataItem lastLevelFolder   = parentDataitems.get(parentDataitems.size()-1);

			ArrayList<FolderDataItem> parentHierarchy = new ArrayList<FolderDataItem>();

			// Example: parents root, A, B, C. If A is the stored home folder the hierarchy is A,
			// B, C and marked subscribed. Otherwise the parents are matched against the stored
			// shared folders; if B is shared, the hierarchy is B, C and its favorite flag sets
			// isSubscribed.
			if(fmdFolderId.equals(firstLevelFolder.getId()))
			{				   
				isSubscribed = true;
				for(int i=1;i<parentDataitems.size();i++){
					parentHierarchy.add(parentDataitems.get(i));
				}
			}

			else
			{
				ArrayList<DataItem> sharedFolders = m_fmdDb.getDataSharedFolders(m_activeDataAccountId);
				int level = 0;//start with root

				for(FolderDataItem item : parentDataitems)
				{   
					for (DataItem sharedFolder : sharedFolders) 
					{
						if (item.getId().equals(sharedFolder.getId()))
						{
							if(sharedFolder.isFavorite) isSubscribed = true;
							else isSubscribed = false;

							for(int i=level;i<parentDataitems.size();i++)
							{
								parentHierarchy.add(parentDataitems.get(i));
							}
							break;
						}
					}

					level++;
				}
			}

			// Navigation succeeds only when the hierarchy's first folder exists in the database;
			// otherwise listeners get a failure naming the deepest parent.
			if (parentHierarchy!=null && parentHierarchy.size() > 0
					&& m_fmdDb.getDataItemWithId(m_activeDataAccountId, parentHierarchy.get(0).getId()) != null)
			{
				m_dataBackPlane.notifyDataNavigationToDynamicFolderSuccess(parentHierarchy, dataItem, isSubscribed);	
			}
			else{
				m_dataBackPlane.notifyDataNavigationToDynamiFolderFailure(lastLevelFolder, dataItem);
			}
		}
	}
	@Override
	public void onFolderBreadCrumbsTaskFailure(DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		handleDataCoreError(taskResult);
	}

	@Override
	public void onFolderBreadCrumbsTaskCancelled() {
		m_DataUIEventHandler.dismiss();
	}

	@Override
	public void performAuthIdRefetch() {
		m_dataServices.reset(); // refetching creadentials from sql and preparing request
		
		m_fmdDb.invalidateDataAuthToken(m_activeDataAccountId); // This is important to reset auth token in db else reset will cause repeated auth failure
		// Makes the next authentication success drop the deferred task instead of replaying it.
		isAuthFailureinSession = true;
		
		m_isDataServiceUsable = 
				m_dataServices.prepareForActiveDataAccount(m_activeDataAccountId);
		authenticate();
	}

	@Override
	public void onDataLinkTaskCancelled() {

		m_DataUIEventHandler.dismiss();
		m_dataUpdateUI.onDataCancelled(DataAsyncTasks.DataLinkTask);		
	}

	@Override
	public void onDataLinkTaskFailure(DataAsyncTaskResult taskResult) {

		m_DataUIEventHandler.dismiss();
		Exception e = taskResult.getException();
		if(e!= null) e.printStackTrace();
		handleDataCoreError(taskResult);	
	}

	@Override
	public void onDataLinkTaskSuccess(ArrayList<String> dataLinks,
			ArrayList<DataItem> dataItems,
			DataAsyncTaskResult taskResult) {

		m_DataUIEventHandler.dismiss();
		// Links reach only the intent listener; with none set, the result is dropped after
		// progress is dismissed.
		if(m_dataIntentListener != null)
			m_dataIntentListener.onDataLinkFetched(dataLinks, dataItems);
	}

	@Override
	public void onUploadFileCancelled(FolderDataItem parentFolderItem, String filePath) {
		m_DataUIEventHandler.dismiss();

		// The local file is deleted on cancel, failure and success alike, so callers must pass a
		// copy they no longer need.
		File file = new File(filePath);
		file.delete();

	}

	@Override
	public void onUploadFileFailure(FolderDataItem parentFolderItem,
			String filePath, DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();

		// Deleted here as well, before the error dialog.
		File file = new File(filePath);
		file.delete();

		Exception e = taskResult.getException();
		if(e!= null)e.printStackTrace();
		handleDataCoreError(taskResult);
	}

	@Override
	public void onUploadFileSuccess(FolderDataItem parentFolderItem,
			String filePath, DataAsyncTaskResult taskResult) {

		m_DataUIEventHandler.dismiss();

		File file = new File(filePath);
		// Deleted after a successful upload before the save is reported.
		file.delete();

		if(m_dataIntentListener != null)
			m_dataIntentListener.onDataSaved();
	}

	@Override
	public void performFileUpload(Uri fileUri, String fileName) {

		try {
			// getName() keeps only the last path segment, so directory parts of the supplied name
			// are dropped before it is joined to the download directory; an empty name, . and ..
			// are rejected.
			String uploadFileName = new File(fileName).getName();
			if (uploadFileName.length() == 0 || ".".equals(uploadFileName) || "..".equals(uploadFileName)) {
				Log.w(TAG, "performFileUpload :: invalid file name");
				return;
			}

			// The content is copied into the account's CONFIG download directory, and that copy is
			// uploaded straight into the current folder with no name-clash check; the upload
			// callbacks then delete the copy.
			InputStream is = m_context.getContentResolver().openInputStream(fileUri);

			File fileToBeUploaded = new File(DataFileUtil.getDownloadDirectory(m_context, 
					m_activeDataAccountId, DataFileUtil.FOLDER_TYPE.CONFIG)
					, uploadFileName);
			OutputStream os = new FileOutputStream(fileToBeUploaded);
			
			CtxIoUtils.copy(is, os);

			if (fileToBeUploaded!=null && fileToBeUploaded.exists()) {  
				UploadFileTaskParams deferredParams =  new UploadFileTaskParams.Builder(new FolderDataItem(getCurrentFolderID()), fileToBeUploaded.getAbsolutePath())
				.dataService(m_dataServices)
				.build();
				executeAsynctask(DataAsyncTasks.UploadFileTask, deferredParams);                
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {			
			e.printStackTrace();
		}

	}
	
	public void refreshMAMApps(){
		
		// The package-removed flag in the broadcast preferences is consumed once: the backplane is
		// told, then the flag is cleared with a synchronous commit.
		SharedPreferences sharedPref = m_activity.getSharedPreferences(PackageBroadcast.SHARED_PREF_PACKAGEBROADCAST, Context.MODE_PRIVATE);
		
		if(sharedPref.getBoolean(PackageBroadcast.BROADCAST_PACKAGE_REMOVED, false))
		{
			PNAgentBackplane.getInstance().packageRemoved();
			
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(PackageBroadcast.BROADCAST_PACKAGE_REMOVED,false);
			editor.commit();
		}
	}
}
