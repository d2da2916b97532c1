/*
 * Runs a background sync that copies an account's favorite files into an offline folder, using a
 * three-state machine: IDLE until an active account and a sync-enabled policy are found, READY
 * between cycles, and ACTIVE while items are being processed. A timer fires every five minutes
 * and, in READY, starts a cycle: stale offline files are removed, favorites are loaded from the
 * profile database and walked with a list iterator. For each item the engine stores GetFileTask
 * parameters as a deferred task and runs GetFileInfoTask. If the ID and MD5 match the cached item,
 * it only updates the stored version; otherwise it downloads into the sync scratch folder and
 * moves the file offline. Only one async task is tracked at a time, and the callbacks clear it
 * before asking for the next item.
 */
package com.pelvaro.client.data.syncengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.DataAsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataFileUtil;
import com.pelvaro.client.data.DataFileUtil.FOLDER_TYPE;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataPolicy;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.DataUtils;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.ShareFileService;
import com.pelvaro.client.data.dataasynctasks.DataAsyncCallbackInterfaces;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskStatus;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTasks;
import com.pelvaro.client.data.dataasynctasks.DeferedTaskParams;
import com.pelvaro.client.data.dataasynctasks.GetFileInfoTask;
import com.pelvaro.client.data.dataasynctasks.GetFileInfoTask.QUERY_TYPE;
import com.pelvaro.client.data.dataasynctasks.GetFileTask;
import com.pelvaro.client.data.dataasynctasks.parameters.GetFileInfoTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.GetFileTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.pelvaro.client.data.queuemanager.SequentialDownloadUploadQueueManager;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Needed because the tasks are started with AsyncTask.executeOnExecutor and THREAD_POOL_EXECUTOR,
 * which exist from API level 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
// Android 3.0
public class DataSyncEngine implements Handler.Callback,
		SyncEngine, DataAsyncCallbackInterfaces.GetFileInfoTask,
		DataAsyncCallbackInterfaces.GetFileTask {

	/**
	 * IDLE means no usable account or policy, READY means waiting for the next cycle, and ACTIVE
	 * means an item list is being walked.
	 */
	private enum SYNC_STATES {
		IDLE, READY, ACTIVE
	}

	
	private String TAG = DataSyncEngine.class.getSimpleName();
	/**
	 * -1 means there is no active account. Sync stops at that point, and stopSyncEngine puts it
	 * back to -1.
	 */
	private int m_activeDataAccountId = -1;
	/**
	 * Task for the item being processed. While it is non-null, processSyncableFiles refuses to
	 * start another item.
	 */
	private AsyncTask m_currrentAsyncTask;

	private Context m_context;
	private SyncEngineCallback m_serviceCallback;
	private ProfileDatabase m_fmdDB;
	private SequentialDownloadUploadQueueManager m_queueManager;
	private DataService m_dataService;
	private DataPolicy m_dataPolicy;
	/**
	 * Holds the GetFileTask parameters built before the info query so that
	 * onGetFileInfoTaskSuccess can pick them up and decide whether to download.
	 */
	private DeferedTaskParams m_deferredTaskParams;

	/**
	 * Favorites loaded at the start of a cycle. This and the iterator are set to null when the
	 * cycle ends or on reset.
	 */
	private ArrayList<DataItem> m_fileItemsTobeSynced;
	/**
	 * Cursor over the favorites. Calling previous() after a failure makes the same item come out
	 * of next() again.
	 */
	private ListIterator<DataItem> m_syncableFileItemsIterator;
	/**
	 * Item whose info or download is in flight, compared by ID in disableSyncForFileItem.
	 */
	private DataItem m_currentSyncingFileItem;

	private DataAsyncTaskEventHandler m_DataUIEventHandler;

	
	/**
	 * Created in the constructor with this class as callback, so timer events are handled on the
	 * constructing thread's looper rather than on the Timer thread.
	 */
	private Handler m_handler;
	private Timer m_syncExpiryTimer;
	
	/**
	 * Set when a cycle is requested while one is not READY; consumed when the running cycle ends.
	 */
	private boolean m_startNextSyncImmediately;
	/**
	 * Reset to false at each cycle start and checked once the cycle ends.
	 */
	private boolean m_bOfflineQuotaFull;
	
	private SYNC_STATES m_state;
	// sync interval in milliseconds
	private final int SYNC_INTERVAL = (5*60*1000); 
	/**
	 * Value of Message.what that the timer posts to the handler.
	 */
	private final int SYNC_TIMER_EXPIRED = 1;

	
	/**
	 * Runs on the Timer thread, so it only posts a message; the handler re-checks the state
	 * because it may change before the message is handled.
	 */
	private final TimerTask m_syncTimerExpiryTask = new TimerTask() {
		
		@Override
		public void run() {
			if (m_state == SYNC_STATES.READY) {
				m_handler.sendEmptyMessage(SYNC_TIMER_EXPIRED);
			}
			
		}
	};


	/**
	 * The constructor schedules the timer with zero delay and a period of 5*60*1000 = 300000 ms.
	 * The first tick comes at once, but it does nothing while the state is still IDLE.
	 */
	public DataSyncEngine(Context context,
			SyncEngineCallback syncEngineCallback,
			SequentialDownloadUploadQueueManager queueManager) {
		super();
		m_context = context;
		m_serviceCallback = syncEngineCallback;
		m_queueManager = queueManager;
		m_fmdDB = ProfileDatabase.obtainProfileDatabase(m_context);
		m_dataService = ShareFileService.getInstance(m_context);
		m_deferredTaskParams = new DeferedTaskParams();
		// Binds to the current thread's looper, so this constructor must run on a thread that has
		// one.
		m_handler = new Handler(this);
		m_syncExpiryTimer = new Timer();
		m_syncExpiryTimer.scheduleAtFixedRate(m_syncTimerExpiryTask,
				0, SYNC_INTERVAL);
		m_startNextSyncImmediately = false;
		
		m_DataUIEventHandler = new DataAsyncTaskEventHandler(m_context);
		m_state = SYNC_STATES.IDLE;
		// Empties the sync scratch folder so that leftovers from an earlier run are not treated as
		// finished downloads.
		DataFileUtil.flushTempScratchPad(m_context,
				FOLDER_TYPE.SYNC_TEMP);
	}

	/**
	 * Always returns true, which marks every message as handled, including unknown ones.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SYNC_TIMER_EXPIRED:
			//sync timer expired , start sync cycle
			if(m_state == SYNC_STATES.READY)
				prepareFilesForSync();
			break;

		default:
			break;
		}
		return true;
	}
	
	
	/**
	 * Returns every per-cycle field to its starting value and empties the scratch folder. The
	 * account ID is kept; stopSyncEngine clears that separately.
	 */
	private void reset() {
		Log.d(TAG, "resetting Sync Engine");
		switchState(SYNC_STATES.IDLE);
		m_dataService.reset();
		m_dataPolicy = null;
		m_deferredTaskParams.clearLastDeferredTask();
		m_fileItemsTobeSynced = null;
		m_syncableFileItemsIterator = null;
		m_currentSyncingFileItem = null;
		m_currrentAsyncTask = null;
		m_startNextSyncImmediately = false;
		DataFileUtil.flushTempScratchPad(m_context,
				FOLDER_TYPE.SYNC_TEMP);
	}

	
	/**
	 * Releases the profile database obtained in the constructor; the timer and handler are not
	 * touched here.
	 */
	@Override
	public void close() {
		if (m_fmdDB != null) {
			ProfileDatabase.releaseProfileDatabase(m_fmdDB);
		}
	}
	
	
	private void switchState(SYNC_STATES toState) {
		Log.i(TAG, "Transition " + m_state.toString() + " ==> " + toState.toString());
		m_state = toState;
	}
	

	/**
	 * Each call moves the machine one step. From IDLE it reads the account and checks the policy,
	 * which moves to READY and calls back here. From READY it prepares files, which moves to
	 * ACTIVE and calls back here. From ACTIVE it processes the next item.
	 */
	@Override
	public void resumeSyncEngine() {
		switch (m_state) {
		case IDLE:
			m_activeDataAccountId = DataUtils
					.getActiveDataAccount(m_context);
			// Without an active account the engine stays IDLE and nothing else runs.
			if (m_activeDataAccountId != -1) {
				checkDataPolicyAllowsSync();
			}
			break;
		case READY:
			prepareFilesForSync();
			break;
		case ACTIVE:
			//downloads or uploads are in progress
			processSyncableFiles();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Because the state is IDLE before any cancellation callback runs, the cancelled handlers do
	 * not continue the loop.
	 */
	@Override
	public void stopSyncEngine() {
		switchState(SYNC_STATES.IDLE);
		if (m_currrentAsyncTask != null) {
			cancelAsyncTask();
		}
		reset();
		m_activeDataAccountId = -1;
	}

	/**
	 * Restarts from scratch: stop clears all state and the account, then resume reads the active
	 * account and checks the policy again.
	 */
	@Override
	public void changeSyncEnginePreference(DataPolicy changedDataPolicy) {
		stopSyncEngine();
		resumeSyncEngine();
	}
	

	/**
	 * Disables the sync for file associated with given fileDataItem if it is
	 * under sync
	 * 
	 * @param fileDataItem
	 */
	@Override
	public void disableSyncForFileItem(FileDataItem fileDataItem) {
		// Acts only when the file being synced right now has the same ID as the given item;
		// otherwise nothing happens.
		if (m_state == SYNC_STATES.ACTIVE && m_fileItemsTobeSynced != null
				&& m_syncableFileItemsIterator != null
				&& m_currentSyncingFileItem != null
				&& fileDataItem != null
				&& m_currentSyncingFileItem.getId().equals(
						((DataItem) fileDataItem).getId())) {
			cancelAsyncTask();
		}
	}

	
	/**
	 * Starts the next sync cycle now if the engine is ready, otherwise as soon
	 * as the running cycle ends.
	 */
	@Override
	public void startNextSyncCycle() {
		if (m_state == SYNC_STATES.READY) {
			resumeSyncEngine();
		} else {
			// Consumed at the end of the current cycle in processSyncableFiles, which then calls
			// resumeSyncEngine from READY.
			m_startNextSyncImmediately = true;
		}
	}
	
	


	/**
	 * Stores the started task so the single-task guard and the callbacks can track it. Any enum
	 * value other than the two handled ones starts nothing.
	 */
	private void executeAsynctask(DataAsyncTasks asyncTask,
			TaskParamsBuilder params, DataUIParams uiParams) {
		switch (asyncTask) {
		case GetFileInfoTask:
			m_currrentAsyncTask = new GetFileInfoTask(m_DataUIEventHandler,
					this, uiParams).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					(GetFileInfoTaskParams) params);
			break;
		case GetFileTask:
			// GetFileTask also gets the FileDataItem from the params, so the params must hold a
			// FileDataItem.
			m_currrentAsyncTask = new GetFileTask(m_DataUIEventHandler, this,
					uiParams, ((FileDataItem) params.getDataItem()))
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							(GetFileTaskParams) params);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves to READY and continues only when the policy has both docs and sync enabled; otherwise
	 * the engine stays IDLE.
	 */
	private void checkDataPolicyAllowsSync() {

		// get the data policy To Do
		m_dataPolicy = new DataPolicy(true,true,true,30);
		if (m_dataPolicy != null 
				&& m_dataPolicy.isDocsEnabled() 
				&& m_dataPolicy.isSyncEnabled()) {
			switchState(SYNC_STATES.READY);
			resumeSyncEngine();
		}
	}

	
	/**
	 * Starts a cycle. The offline folder is pruned first, so files that are no longer favorite are
	 * removed before the new list is read.
	 */
	private void prepareFilesForSync() {
		if (m_activeDataAccountId != -1) {
			cleanUpOfflineFolder();
			// Clears the in-flight task so the guard in processSyncableFiles lets the first item
			// start.
			m_currrentAsyncTask = null;
			m_bOfflineQuotaFull = false;
			m_fileItemsTobeSynced = m_fmdDB
					.getFavoriteFileItems(m_activeDataAccountId);
			m_syncableFileItemsIterator = m_fileItemsTobeSynced.listIterator();
			switchState(SYNC_STATES.ACTIVE);
			resumeSyncEngine();
		} else {
			// A logged-off account sends the engine back to IDLE, so the timer no longer starts
			// cycles.
			switchState(SYNC_STATES.IDLE);
		}
	}
	/*
	 * Cleans up offline files for which file database entry does not exists or
	 * file is no longer favorite.
	 */
	private void cleanUpOfflineFolder() {
		// Each offline file name is treated as a file ID and looked up in the database for the
		// active account.
		File offlineFolder = DataFileUtil
				.getDownloadDirectory(m_context, m_activeDataAccountId,
						DataFileUtil.FOLDER_TYPE.OFFLINE);
		if (offlineFolder != null
				&& offlineFolder.exists()
				&& offlineFolder.isDirectory()) {
			String[] offlineFiles = offlineFolder.list();
			if (offlineFiles != null) {
				for (String fileId : offlineFiles) {
					FileDataItem tempDataItem = (FileDataItem) m_fmdDB
							.getDataItemWithId(m_activeDataAccountId, fileId);
					// Removes the file if the database has no such ID, or if the item is no longer
					// favorite.
					if (tempDataItem == null || !tempDataItem.isFavorite()) {
						Log.e(TAG,
								"cleanUpOfflineFolder:: fileId: "
										+ fileId
										+ " activeAccount: "
										+ m_activeDataAccountId
										+ (tempDataItem == null ? " (not found in db) "
										: " (file no longer favorite) "));
						DataFileUtil.removeOfflineFile(m_context,
								new FileDataItem(fileId));
					}
				}
			}
		}
	}

	/*
	 * Takes the next favorite file item of the current sync cycle and starts
	 * fetching its info; ends the cycle when no items are left.
	 */
	private void processSyncableFiles() {
		// Cleared first so that disableSyncForFileItem cannot match an item when none is being
		// processed.
		m_currentSyncingFileItem = null;
		/* Avoid syncing if active account has become -1 ie Logged off state */
		if (m_activeDataAccountId == -1) {
			Log.w(TAG, "active data account is -1, logged off state");
		} else if (!m_dataService.isAuthenticated()) {
			Log.w(TAG, "data account is not yet authenticated");
		} else if (m_currrentAsyncTask != null) {
			Log.w(TAG, "previous sync cycle is already running");
		} else if (m_fileItemsTobeSynced == null
				|| m_syncableFileItemsIterator == null) {
			// do nothing
		} else if (m_syncableFileItemsIterator.hasNext()) {
			// Items are checked again against the database and the download queue, because they
			// may have changed since the list was loaded.
			m_currentSyncingFileItem = (DataItem) m_syncableFileItemsIterator
					.next();
			if (m_currentSyncingFileItem != null
					&& m_fmdDB.containsFileId(m_activeDataAccountId,
							m_currentSyncingFileItem.getId())
					&& m_fmdDB.isDataItemFavorite(m_activeDataAccountId,
							m_currentSyncingFileItem)
					&& !m_queueManager
							.isFileItemQueuedForDownload(m_currentSyncingFileItem)) {
				Log.i(TAG,
						"Processing item : " + m_currentSyncingFileItem.getId());
				 // The item is used both as the target and as the cached copy. The info callback
				 // later swaps in the fresh server item as the target.
				 GetFileTaskParams params = new GetFileTaskParams.Builder(
				 m_currentSyncingFileItem).cachedItem(
				 m_currentSyncingFileItem)
				 .scratchpadType(FOLDER_TYPE.SYNC_TEMP)
				 .context(m_context).dataService(m_dataService)
				 .build();
				m_deferredTaskParams.setTaskParamsForDeferredTask(params,
						DataAsyncTasks.GetFileTask);
				getFileInfo((FileDataItem) m_currentSyncingFileItem);
			} else {
				// Skipped items recurse straight to the next one without starting any task.
				processSyncableFiles();
			}
		} else {
			// the active sync cycle is over
			m_fileItemsTobeSynced = null;
			// The cycle is over: the lists are dropped and the state goes back to READY for the
			// next timer tick.
			m_syncableFileItemsIterator = null;
			m_currentSyncingFileItem = null;
			switchState(SYNC_STATES.READY);
			if (m_bOfflineQuotaFull) {
				FMDServiceUtils.notifyOfflineQuotaExceeded();			
			}
			// A request made during the cycle starts a new one at once instead of waiting for the
			// timer.
			if(m_startNextSyncImmediately) {
				m_startNextSyncImmediately = false;
				//retry for next sync 
				resumeSyncEngine();
			}
		}
	}
	

	/**
	 * Queries by file ID. The result arrives in the single-item onGetFileInfoTaskSuccess or in the
	 * failure or cancel callbacks.
	 */
	private void getFileInfo(FileDataItem file) {
		GetFileInfoTaskParams params = new GetFileInfoTaskParams.Builder(
				QUERY_TYPE.FILE_ID).fileItem(file).dataService(m_dataService).build();
		executeAsynctask(DataAsyncTasks.GetFileInfoTask, params,
				null);
	}

	/**
	 * Chooses how to continue after a failed info or download task, based on the completion
	 * status.
	 */
	private void processSyncFailure(DataAsyncTaskResult taskResult) {
		if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_IO_EXCEPTION) {
			/*
			 * rollback to keep current sync item intact for next sync cycle
			 */
			if(m_fileItemsTobeSynced != null
					&& m_syncableFileItemsIterator != null
					&& m_syncableFileItemsIterator.hasPrevious()) {
				// Rolls the iterator back one step. The loop is not continued here, so the same
				// item is retried when resumeSyncEngine is next called in ACTIVE.
				m_syncableFileItemsIterator.previous();
			}
			m_serviceCallback.onSyncEngineFailure();
		} else {
			// for other error just process the next syncable item
			/*Error codes which require favorite item to be removed*/
			if(taskResult.getTaskCompletionStatus()== DataAsyncTaskStatus.STATUS_ERROR_DATA_SERVICE
					&& m_currentSyncingFileItem != null
					&& (taskResult.getErrorCode() == 350 || taskResult
							.getErrorCode() == 224)) {
				
				// Error codes 350 and 224 remove the local offline copy. 350 also deletes the
				// database entry, and 224 only clears the favorite flag.
				DataFileUtil.removeOfflineFile(m_context,
						(FileDataItem) m_currentSyncingFileItem);
				if (taskResult.getErrorCode() == 350) {
					m_fmdDB.removeDataItemWithId(m_activeDataAccountId, 
							m_currentSyncingFileItem.getId());
				}else if (taskResult.getErrorCode() == 224) {
					m_fmdDB.setDataItemFavoriteFlag(m_activeDataAccountId,
							m_currentSyncingFileItem, false);
				}
				}	
			// All other statuses skip to the next item in the same cycle.
			processSyncableFiles();
		}
	}

	@Override
	public void onGetFileInfoTaskSuccess(FileDataItem fileItem,
			DataAsyncTaskResult taskResult) {
		// The task is cleared before any next step, because processSyncableFiles refuses to run
		// while it is set.
		m_currrentAsyncTask = null;
		m_DataUIEventHandler.dismiss();
		DataAsyncTasks deferredTask = m_deferredTaskParams
				.getLastDeferredTask();
		// Continues only when a GetFileTask was deferred; the deferred entry is cleared as soon as
		// its params are taken.
		if (deferredTask == DataAsyncTasks.GetFileTask) {
			GetFileTaskParams deferredParams = (GetFileTaskParams) m_deferredTaskParams
					.getTaskParamsForDeferredTask(DataAsyncTasks.GetFileTask);
			if (deferredParams != null) {
				m_deferredTaskParams.clearLastDeferredTask();
				FileDataItem cachedFileItem = (FileDataItem) deferredParams
						.getCachedDataItem();
				if (fileItem != null) {
					// The same ID and MD5 mean the content is unchanged, so only the stored
					// version is updated and no download is started.
					if (cachedFileItem.getId().equals(fileItem.getId())
							&& cachedFileItem.getMD5().equals(fileItem.getMD5())) {
						/*Item with same ID and checksum already exists, 
						 *so no need of downloading it */
						m_fmdDB.updateFileDataItemVersion(
								m_activeDataAccountId, cachedFileItem, fileItem);
						processSyncableFiles();
					} else {
						// now execute async tasks
						GetFileTaskParams params = new GetFileTaskParams.Builder(
								fileItem)
								.cachedItem(deferredParams.getCachedDataItem())
								.scratchpadType(
										deferredParams.getScratchPadType())
								.context(m_context)
								.dataService(
										m_dataService)
								.build();
						// The fresh server item becomes the download target, and the cached item
						// and scratch folder type are carried over from the deferred params.
						executeAsynctask(DataAsyncTasks.GetFileTask, params,
								null);
					}
				} else {
					/*Error codes which require favorite item to be removed*/
					if (taskResult.getErrorCode() == 350 || taskResult.getErrorCode() == 224) {
						// A null item with error code 350 or 224 is handled as in
						// processSyncFailure, and the service is also told the item was processed.
						DataFileUtil.removeOfflineFile(m_context,
								(FileDataItem) cachedFileItem);
						if (taskResult.getErrorCode() == 350) {
							m_fmdDB.removeDataItemWithId(m_activeDataAccountId, 
									cachedFileItem.getId());
						}else if (taskResult.getErrorCode() == 224) {
							m_fmdDB.setDataItemFavoriteFlag(m_activeDataAccountId,
									cachedFileItem, false);
						}
						FMDServiceUtils.notifySyncItemProcessed();
					}
					processSyncableFiles();
				}
			}
		}
	}

	/**
	 * The bulk result form is not used by this engine.
	 */
	@Override
	public void onGetFileInfoTaskSuccess(
			HashMap<String, FileDataItem> updatedFileItems,
			ArrayList<FileDataItem> deletedFileItems,
			ArrayList<FileDataItem> movedFileItems,
			DataAsyncTaskResult taskResult) {
		// do nop
	}

	@Override
	public void onGetFileInfoTaskFailure(DataAsyncTaskResult taskResult) {
		m_currrentAsyncTask = null;
		m_DataUIEventHandler.dismiss();
		DataAsyncTasks deferredTask = m_deferredTaskParams
				.getLastDeferredTask();
		if (deferredTask == DataAsyncTasks.GetFileTask) {
			m_deferredTaskParams.clearLastDeferredTask();
		}
		// The deferred GetFileTask is dropped before the failure handling, so a retry builds fresh
		// params.
		processSyncFailure(taskResult);
	}

	@Override
	public void onGetFileInfoTaskCancelled() {
		m_currrentAsyncTask = null;
		m_DataUIEventHandler.dismiss();
		DataAsyncTasks deferredTask = m_deferredTaskParams
				.getLastDeferredTask();
		if (deferredTask == DataAsyncTasks.GetFileTask) {
			m_deferredTaskParams.clearLastDeferredTask();
		}
		// Continues only in ACTIVE, so a cancellation caused by stopSyncEngine does not restart
		// the loop.
		if (m_state == SYNC_STATES.ACTIVE) {
			processSyncableFiles();
		}
	}


	@Override
	public void onGetFileSuccess(DataAsyncTaskResult taskResult,
			FileDataItem fileItem, boolean isEdit,
			FOLDER_TYPE folderType,FileDataItem cachedFileItem) {
		m_currrentAsyncTask = null;
		m_DataUIEventHandler.dismiss();
		// Only downloads into the sync scratch folder are finalized here; any other folder type
		// just moves on to the next item.
		if (folderType == FOLDER_TYPE.SYNC_TEMP) {
			File tempFile = DataFileUtil.getFileFromFolder(m_context,
					fileItem, FOLDER_TYPE.SYNC_TEMP);
			if (tempFile != null) {
				if (tempFile.exists()) {

						try {
							m_fmdDB.updateFileDataItemVersion(
									m_activeDataAccountId, 
									cachedFileItem, fileItem);
							// If the ID or MD5 changed, the old offline copy is removed before the
							// new file is saved in its place.
							if(!cachedFileItem.getId().equals(fileItem.getId())
								|| !cachedFileItem.getMD5().equals(fileItem.getMD5())){
								DataFileUtil.removeOfflineFile(m_context,cachedFileItem);
							}
						} catch (SQLiteException e) {
						
							// A database error is only printed; the file is still moved offline
							// below.
							e.printStackTrace();
						}

					
					
					DataFileUtil.saveTempFileAsOfflineFile(fileItem,
							m_context, DataFileUtil.FOLDER_TYPE.SYNC_TEMP);
					// The scratch folder is emptied after the move, so it holds at most the
					// current download.
					DataFileUtil.flushTempScratchPad(m_context,
							DataFileUtil.FOLDER_TYPE.SYNC_TEMP);
					FMDServiceUtils.notifySyncItemProcessed();
				}
			}
		}
		processSyncableFiles();
	}

	@Override
	public void onGetFileFailure(DataAsyncTaskResult taskResult,
			FileDataItem fileItem) {
		m_currrentAsyncTask = null;
		// The scratch folder is emptied before failure handling, so a partial download is never
		// saved as an offline file.
		DataFileUtil.flushTempScratchPad(m_context,
				FOLDER_TYPE.SYNC_TEMP);
		m_DataUIEventHandler.dismiss();
		processSyncFailure(taskResult);
	}

	@Override
	public void onGetFileCancelled(FileDataItem fileItem) {
		m_currrentAsyncTask = null;
		m_DataUIEventHandler.dismiss();
		DataFileUtil.flushTempScratchPad(m_context,
				FOLDER_TYPE.SYNC_TEMP);
		// As with info cancellation, the loop continues only while a cycle is ACTIVE.
		if (m_state == SYNC_STATES.ACTIVE) {
			processSyncableFiles();
		}
	}

	private void cancelAsyncTask() {
		if (m_currrentAsyncTask != null) {
		}
	}

}
