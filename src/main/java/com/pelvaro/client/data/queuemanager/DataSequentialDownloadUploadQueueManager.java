/*
 * Runs two first-in-first-out queues, one of remote files to download into the offline folder and
 * one of local files to upload into remote folders, each worked off one item at a time by a
 * background task. Each queue is serialized to a file in the config folder when items are added,
 * before each processing pass and on stop, and is reloaded when the manager resumes from IDLE. A
 * queue moves IDLE to READY to ACTIVE through resumeManager, drops back to READY when it drains,
 * and stopDownloadUploadManager returns both queues to IDLE. Task callbacks remove the head item
 * only when it matches the callback's item, clear the current-task reference, and call the process
 * method again to start the next item. An upload that does not force overwrite is followed by a
 * folder listing that records the uploaded file in the profile database.
 */
package com.pelvaro.client.data.queuemanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.DataAsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataFileUtil;
import com.pelvaro.client.data.DataFileUtil.FOLDER_TYPE;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.DataUtils;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.data.ShareFileService;
import com.pelvaro.client.data.dataasynctasks.DataAsyncCallbackInterfaces;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskStatus;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTasks;
import com.pelvaro.client.data.dataasynctasks.DownloadAndParseDataFoldersTask;
import com.pelvaro.client.data.dataasynctasks.GetFileTask;
import com.pelvaro.client.data.dataasynctasks.UploadFileTask;
import com.pelvaro.client.data.dataasynctasks.parameters.DownloadAndParseDataFoldersTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.GetFileTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.pelvaro.client.data.dataasynctasks.parameters.UploadFileTaskParams;
import com.pelvaro.client.data.syncengine.FMDServiceUtils;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * Implements the service-facing queue interface, the adapter callbacks fired when a row is
 * cancelled, and the completion callbacks of the three async task kinds it launches; the HONEYCOMB
 * target matches executeOnExecutor, which needs API level 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DataSequentialDownloadUploadQueueManager implements
		SequentialDownloadUploadQueueManager,
		DownloadQueueAdapterCallback, UploadQueueAdapterCallback,
		DataAsyncCallbackInterfaces.GetFileTask,
		DataAsyncCallbackInterfaces.UploadFileTask,
		DataAsyncCallbackInterfaces.DownloadAndParseDataFoldersTask {

	/**
	 * Log tag used by every message here, including the state transition lines written by
	 * switchState.
	 */
	private String TAG = DataSequentialDownloadUploadQueueManager.class
			.getSimpleName();

	/**
	 * Selects which of the two parallel sets of fields (list, state, view, current task) a private
	 * helper works on.
	 */
	private enum QUEUE_TYPE {
		DOWNLOAD, UPLOAD
	};

	/**
	 * IDLE means no list has been loaded for an account or the manager was stopped, READY means
	 * the list is loaded and nothing is running, and ACTIVE means the process method is working
	 * through items.
	 */
	private enum DOWNLOAD_UPLOAD_MANAGER_STATES {
		IDLE, READY, ACTIVE
	};

	/**
	 * File names, inside the CONFIG download directory, of the serialized download and upload
	 * lists; persistQueueToMemory overwrites them and fetchQueueFromMemory reads them back.
	 */
	private static final String IN_MEMORY_DOWNLOAD_QUEUE_FILE_NAME = "downloadQueue";
	private static final String IN_MEMORY_UPLOAD_QUEUE_FILE_NAME = "uploadQueue";
	/**
	 * -1 stands for no active account; both process methods and the IDLE branch of resumeManager
	 * do nothing further while it holds -1.
	 */
	private int m_activeDataAccountId = -1;
	private Context m_context;
	private DOWNLOAD_UPLOAD_MANAGER_STATES m_downloadQueueState;
	private DOWNLOAD_UPLOAD_MANAGER_STATES m_uploadQueueState;
	private SequentialDownloadUploadQueueManagerCallback m_serviceCallback;
	/**
	 * Static, unlike the upload list, so the two static size helpers at the end can add up queued
	 * download sizes; it holds whichever list this class last assigned, and is null after
	 * stopDownloadUploadManager.
	 */
	private static ArrayList<SequentialDownloadQueueTask> m_downloadQueueTasks;
	/**
	 * Head element (index 0) is the upload in progress; callbacks compare against it by parent
	 * folder id and file path.
	 */
	private ArrayList<SequentialUploadQueueTask> m_uploadQueueTasks;
	private DataService m_dataService;
	/**
	 * Separate handlers per queue so that dismissing one queue's task UI in a callback does not
	 * touch the other queue's.
	 */
	private DataAsyncTaskEventHandler m_downloadDataUIEventHandler;
	private DataAsyncTaskEventHandler m_uploadDataUIEventHandler;
	// DownloadQueue Display related
	private View m_downloadQueueView;
	/**
	 * Created in code rather than inflated; the process methods put it into the current-status
	 * container when a queue drains.
	 */
	private TextView m_downloadQueueEmptyMsg;
	private ListView m_downloadQueueListView;
	/**
	 * Container that holds a single row: the head item's row while it is being processed, or the
	 * empty message when the queue is empty.
	 */
	private RelativeLayout m_downloadQueueCurrentStatus;
	private DownloadQueueAdapter m_downloadQueueAdapter;
	private DownloadQueueAdapter.ViewHolder m_downloadQueueCurrentStatusHolder;
	// UploadQueue Display related
	private View m_uploadQueueView;
	private TextView m_uploadQueueEmptyMsg;
	private ListView m_uploadQueueListView;
	private RelativeLayout m_uploadQueueCurrentStatus;
	private UploadQueueAdapter m_uploadQueueAdapter;
	private UploadQueueAdapter.ViewHolder m_uploadQueueCurrentStatusHolder;

	/**
	 * Parent layout holding both queue views; initQueueView attaches the download and upload views
	 * into its two containers.
	 */
	private View m_uploadsandDownloadsQueueView;

	/**
	 * Non-null while a download is in flight; processDownloadQueue starts nothing while it is set,
	 * and each download callback nulls it only after matching the queue head.
	 */
	private AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> m_currentDownloadAsyncTask;
	/**
	 * Holds the upload task or, after a non-overwriting upload, the follow-up folder listing task,
	 * so processUploadQueue waits for both stages before taking the next file.
	 */
	private AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> m_currentUploadAsyncTask;
	/**
	 * Obtained in the constructor and released in close; used for the favorite check before a
	 * download and for adding or removing items after tasks finish.
	 */
	private ProfileDatabase m_fmdDB;

	/**
	 * Set when an item is dropped for lack of offline space, reset on each READY to ACTIVE move,
	 * and read when the download queue drains to send one quota notice for the whole pass.
	 */
	private boolean m_bOfflineQuotaFull;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param queueManagerCallback
	 */
	@SuppressWarnings("unchecked")
	public DataSequentialDownloadUploadQueueManager(Context context,
			SequentialDownloadUploadQueueManagerCallback queueManagerCallback) {
		// Leaves both queues IDLE, so nothing is processed until resumeManager is called; the
		// lists loaded here are loaded again on that first resume.
		m_context = context;
		m_serviceCallback = queueManagerCallback;
		m_fmdDB = ProfileDatabase.obtainProfileDatabase(m_context);
		m_dataService = ShareFileService.getInstance(m_context);
		m_downloadQueueState = DOWNLOAD_UPLOAD_MANAGER_STATES.IDLE;
		m_uploadQueueState = DOWNLOAD_UPLOAD_MANAGER_STATES.IDLE;
		m_activeDataAccountId = DataUtils.getActiveDataAccount(m_context);
		// Empties the queue scratch pad before any download can land there, because
		// onGetFileSuccess moves whatever QUEUE_TEMP file matches an item into the offline folder.
		DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.QUEUE_TEMP);
		// Lists must exist before refreshQueueView, which copies them into new adapters; a missing
		// or unreadable file yields an empty list.
		fetchQueueFromMemory(QUEUE_TYPE.DOWNLOAD);
		fetchQueueFromMemory(QUEUE_TYPE.UPLOAD);
		// Must run before the two refreshQueueView calls, since it assigns the list views they set
		// adapters on.
		initQueueView();
		refreshQueueView(QUEUE_TYPE.DOWNLOAD);
		refreshQueueView(QUEUE_TYPE.UPLOAD);
		m_uploadDataUIEventHandler = new DataAsyncTaskEventHandler(m_context);
		m_downloadDataUIEventHandler = new DataAsyncTaskEventHandler(m_context);
	}

	/**
	 * Updates the in-memory queue
	 * 
	 * @param type
	 *            the type of queue that needs to be updated
	 */
	private void persistQueueToMemory(QUEUE_TYPE type) {
		// Writes the whole list as one serialized object; if the config directory is unavailable
		// or the list is null (after stop), nothing is written.
		File offlineFolder = DataFileUtil.getDownloadDirectory(m_context,
				FOLDER_TYPE.CONFIG);
		if (offlineFolder != null) {
			File objFile = null;
			// Raw type so the same write path serves both lists; the element classes must be
			// serializable for writeObject to succeed.
			ArrayList objectToWrite = null;
			if (type == QUEUE_TYPE.DOWNLOAD) {
				objFile = new File(offlineFolder,
						IN_MEMORY_DOWNLOAD_QUEUE_FILE_NAME);
				objectToWrite = m_downloadQueueTasks;
			} else if (type == QUEUE_TYPE.UPLOAD) {
				objFile = new File(offlineFolder,
						IN_MEMORY_UPLOAD_QUEUE_FILE_NAME);
				objectToWrite = m_uploadQueueTasks;
			}
			if (objFile != null && objectToWrite != null) {
				ObjectOutputStream oos;
				try {
					// Opened with append false, so each call replaces the previous snapshot rather
					// than adding to it.
					oos = new ObjectOutputStream(new FileOutputStream(objFile,
							false));
					if (oos != null) {
						oos.writeObject(objectToWrite);
						oos.close();
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads from the in-memory queue
	 * 
	 * @param queueType
	 *            the type of queue that needs to be read
	 */
	private void fetchQueueFromMemory(QUEUE_TYPE queueType) {
		// Starts from an empty list so the field is replaced by a usable list even when the
		// folder, the file or its contents are missing.
		ArrayList objInMemory = null;
		File offlineFolder = DataFileUtil.getDownloadDirectory(m_context,
				FOLDER_TYPE.CONFIG);
		if (queueType == QUEUE_TYPE.DOWNLOAD) {
			objInMemory = new ArrayList<SequentialDownloadQueueTask>();
		} else if (queueType == QUEUE_TYPE.UPLOAD) {
			objInMemory = new ArrayList<SequentialUploadQueueTask>();
		}
		if (offlineFolder != null) {
			File objFile = null;
			if (queueType == QUEUE_TYPE.DOWNLOAD) {
				objFile = new File(offlineFolder,
						IN_MEMORY_DOWNLOAD_QUEUE_FILE_NAME);
				objInMemory = new ArrayList<SequentialDownloadQueueTask>();
			} else if (queueType == QUEUE_TYPE.UPLOAD) {
				objFile = new File(offlineFolder,
						IN_MEMORY_UPLOAD_QUEUE_FILE_NAME);
				objInMemory = new ArrayList<SequentialUploadQueueTask>();
			}
			// A missing file, as on first run, keeps the empty list without logging anything.
			if (objFile != null && objFile.exists()) {
				ObjectInputStream ois;
				try {
					ois = new ObjectInputStream(new FileInputStream(objFile));
					if (ois != null) {
						Object temp;
						temp = ois.readObject();
						// Check what actually is in the memory
						if (temp != null) {
							// The cast is unchecked; whatever list was last written by
							// persistQueueToMemory for this queue type is taken as is.
							objInMemory = (ArrayList<?>) temp;

						}
						ois.close();
					}
				} catch (StreamCorruptedException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					// Each read error deletes the snapshot file and keeps the empty list, so a bad
					// file is not read again on the next resume.
					objFile.delete();
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					objFile.delete();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					objFile.delete();
				} catch (ClassNotFoundException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					objFile.delete();
				}
			}
		}

		// Replaces the field rather than merging, so any in-memory items not yet persisted are
		// dropped by a reload.
		if (queueType == QUEUE_TYPE.DOWNLOAD) {
			m_downloadQueueTasks = (ArrayList<SequentialDownloadQueueTask>) objInMemory;
		} else if (queueType == QUEUE_TYPE.UPLOAD) {
			m_uploadQueueTasks = (ArrayList<SequentialUploadQueueTask>) objInMemory;
		}
	}

	/**
	 * Inflates the download/upload queue layout
	 */
	private void initQueueView() {
		// Inflates the same layout twice so each queue gets its own list view and status
		// container, found by the same ids inside different parents.
		LayoutInflater li = (LayoutInflater) m_context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_downloadQueueView = li.inflate(
				R.layout.datadownloaduploadqueue_tablet, null);
		m_uploadQueueView = li.inflate(
				R.layout.datadownloaduploadqueue_tablet, null);
		m_uploadsandDownloadsQueueView = li.inflate(
				R.layout.datauploadsanddownloads_tablet, null);

		// Both queue views must be attached to the combined view before it is handed out by
		// getUploadsAndDownloadsQueueView.
		RelativeLayout upload = (RelativeLayout) m_uploadsandDownloadsQueueView
				.findViewById(R.id.dataUploadQueueContainer);
		upload.addView(m_uploadQueueView);
		RelativeLayout download = (RelativeLayout) m_uploadsandDownloadsQueueView
				.findViewById(R.id.dataDownloadQueueContainer);
		download.addView(m_downloadQueueView);
		m_downloadQueueListView = (ListView) m_downloadQueueView
				.findViewById(R.id.downloadUploadQueueListView);
		m_uploadQueueListView = (ListView) m_uploadQueueView
				.findViewById(R.id.downloadUploadQueueListView);
		m_downloadQueueCurrentStatus = (RelativeLayout) m_downloadQueueView
				.findViewById(R.id.downloadUploadCurrent);
		m_uploadQueueCurrentStatus = (RelativeLayout) m_uploadQueueView
				.findViewById(R.id.downloadUploadCurrent);
		// Texts come from the string resources of the com.pelvaro.Receiver package rather than the
		// layout package used above.
		m_downloadQueueEmptyMsg = new TextView(m_context);
		m_uploadQueueEmptyMsg = new TextView(m_context);
		m_downloadQueueEmptyMsg.setText(com.pelvaro.Receiver.R.string.strFmdDownloadQueueEmpty);
		m_uploadQueueEmptyMsg.setText(com.pelvaro.Receiver.R.string.strFmdUploadQueueEmpty);
	}

	/**
	 * Refreshes the download/upload queue UI
	 * 
	 * @param type
	 *            the queue type that needs to be refreshed
	 */
	private void refreshQueueView(QUEUE_TYPE type) {
		
		// Pass in a new reference of the same queue so that we dont pass a pointer
		if (type == QUEUE_TYPE.DOWNLOAD) {
			// The adapter gets its own copy, so later add and remove calls on the field do not
			// change its rows until notifyDataSetChangedEx is passed the list.
			ArrayList<SequentialDownloadQueueTask> newReferencesOfDownloads = new ArrayList<SequentialDownloadQueueTask>(m_downloadQueueTasks);
			m_downloadQueueAdapter = new DownloadQueueAdapter(this, m_context,
					R.layout.datadownloaduploadqueuerow_tablet,
					newReferencesOfDownloads);
			m_downloadQueueListView.setAdapter(m_downloadQueueAdapter);
		} else if (type == QUEUE_TYPE.UPLOAD) {
			ArrayList <SequentialUploadQueueTask> newReferenceofUploads = new ArrayList <SequentialUploadQueueTask> (m_uploadQueueTasks);
			m_uploadQueueAdapter = new UploadQueueAdapter(this, m_context,
					R.layout.datadownloaduploadqueuerow_tablet,
					newReferenceofUploads);
			m_uploadQueueListView.setAdapter(m_uploadQueueAdapter);
		}
	}

	/**
	 * Close the queue manager
	 */
	@Override
	public void close() {
		// Releases only the database handle; queues, views and running tasks are left as they are.
		if (m_fmdDB != null) {
			ProfileDatabase.releaseProfileDatabase(m_fmdDB);
		}
	}

	/**
	 * Transition the queue to {@code toState} state
	 * 
	 * @param toState
	 *            the state
	 */
	private void switchState(DOWNLOAD_UPLOAD_MANAGER_STATES toState,
			QUEUE_TYPE type) {
		// Only assigns the state and logs it, e.g. "Download Queue Transition READY ==> ACTIVE";
		// it starts or stops no work itself.
		if (type == QUEUE_TYPE.DOWNLOAD) {
			Log.i(TAG,
					"Download Queue Transition "
							+ m_downloadQueueState.toString() + " ==> "
							+ toState.toString());
			m_downloadQueueState = toState;
		} else if (type == QUEUE_TYPE.UPLOAD) {
			Log.i(TAG, "Upload Queue Transition "
					+ m_uploadQueueState.toString() + " ==> " + toState.toString());
			m_uploadQueueState = toState;
		}
	}

	/**
	 * Resume the queue manager
	 */

	private void resumeManager(QUEUE_TYPE type) {
		// One call from IDLE runs through to processing: IDLE with an account fetches and calls
		// prepare, which sets READY and calls back here, where READY notifies, sets ACTIVE and
		// processes.
		if (type == QUEUE_TYPE.DOWNLOAD) {
			switch (m_downloadQueueState) {
			case IDLE:
				// Reads the account again because stopDownloadUploadManager set it to -1; with no
				// account the queue stays IDLE.
				m_activeDataAccountId = DataUtils.getActiveDataAccount(m_context);
				if (m_activeDataAccountId != -1) {
					fetchQueueFromMemory(QUEUE_TYPE.DOWNLOAD);
					prepareDownloadQueue();
				}
				break;
			case READY:
				FMDServiceUtils.notifyDownloadsInProgress();
				// Clears the flag before a new pass so a quota notice refers only to items dropped
				// in this pass.
				m_bOfflineQuotaFull = false;
				switchState(DOWNLOAD_UPLOAD_MANAGER_STATES.ACTIVE, QUEUE_TYPE.DOWNLOAD);
				processDownloadQueue();
				break;
			case ACTIVE:
				// Already active: processDownloadQueue returns at once if a download is still in
				// flight, so calling it again cannot start a second one.
				processDownloadQueue();
				break;
			default:
				break;
			}
		} else if (type == QUEUE_TYPE.UPLOAD) {
			switch (m_uploadQueueState) {
			case IDLE:
				m_activeDataAccountId = DataUtils.getActiveDataAccount(m_context);
				if (m_activeDataAccountId != -1) {
					fetchQueueFromMemory(QUEUE_TYPE.UPLOAD);
					prepareUploadQueue();
				}
				break;
			case READY:
				FMDServiceUtils.notifyUploadsInProgress();
				switchState(DOWNLOAD_UPLOAD_MANAGER_STATES.ACTIVE, QUEUE_TYPE.UPLOAD);
				processUploadQueue();
				break;
			case ACTIVE:
				processUploadQueue();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void resumeManager() {
		// Download side is resumed before upload; each can move from IDLE to ACTIVE within this
		// call.
		resumeManager(QUEUE_TYPE.DOWNLOAD);
		resumeManager(QUEUE_TYPE.UPLOAD);
	}

	/**
	 * Add file to the upload queue
	 * 
	 * @param filePath
	 *            the file path
	 */
	@Override
	public void addToUploadQueue(FolderDataItem parentFolderItem,
			String filePath, boolean isForceOverwrite) {
		// Returns without any notification on a null list (after stop), a missing parent folder id
		// or an empty path.
		if (m_uploadQueueTasks == null || parentFolderItem == null
				|| Util.isNullOrEmptyString(parentFolderItem.getId())
				|| Util.isNullOrEmptyString(filePath)) {
			return;
		}

		// Check whether the this file path with same parent folder id already
		// exists , if so fail the operation
		boolean isFileAlreadyQueuedForUpload = false;
		// Duplicate means the same path and the same parent folder id, both compared
		// case-sensitively; the same file queued for another folder is accepted.
		for (SequentialUploadQueueTask task : m_uploadQueueTasks) {
			if (task.getFilePath().equals(filePath)
					&& parentFolderItem.getId().equals(
							task.getParentFolder().getId())) {
				isFileAlreadyQueuedForUpload = true;
				break;
			}
		}

		// Built even for a duplicate, because the failure notice carries the task with its result.
		UploadFileTaskParams params = new UploadFileTaskParams.Builder(
				parentFolderItem, filePath).dataService(m_dataService).build();
		SequentialUploadQueueTask uploadTask = new SequentialUploadQueueTask(
				params, isForceOverwrite);
		if (isFileAlreadyQueuedForUpload) {
			// Result with only the already-queued message set; the duplicate never enters the list
			// or the persisted file.
			DataAsyncTaskResult dummyTaskResult = new DataAsyncTaskResult(
					DataAsyncTasks.UploadFileTask);
			dummyTaskResult
					.setAdditionalDetail(m_context.getResources()
							.getString(
									com.pelvaro.Receiver.R.string.strFmdFileAlreadyQueuedForUpload));
			uploadTask.setTaskResult(dummyTaskResult);
			FMDServiceUtils.notifyUploadQueueItemFailure(uploadTask);
			return;
		} else {
			m_uploadQueueTasks.add(uploadTask);
			persistQueueToMemory(QUEUE_TYPE.UPLOAD);
			m_uploadQueueAdapter.notifyDataSetChangedEx(m_uploadQueueTasks);
			// Only READY triggers a start: in ACTIVE the callbacks pick up the new tail item, and
			// in IDLE it is kept in the list and file until resumeManager.
			if (m_uploadQueueState == DOWNLOAD_UPLOAD_MANAGER_STATES.READY) {
				resumeManager(QUEUE_TYPE.UPLOAD);
			}
		}
	}

	/**
	 * Add file to the download queue
	 * 
	 * @param fileItem
	 *            the file item
	 */
	@Override
	public void addToDownloadQueue(FileDataItem fileItem) {
		// A null item is ignored; there is no duplicate check here, isFileItemQueuedForDownload is
		// the separate way to check before adding.
		if (fileItem != null) {
			GetFileTaskParams params = new GetFileTaskParams.Builder(fileItem)
					.scratchpadType(FOLDER_TYPE.QUEUE_TEMP).context(m_context)
					.dataService(m_dataService).build();
			SequentialDownloadQueueTask downloadTask = new SequentialDownloadQueueTask(
					params);
			// Tasks built here use the QUEUE_TEMP scratch pad, and processDownloadQueue later
			// rebuilds params from the task's own folder type.
			m_downloadQueueTasks.add(downloadTask);
			persistQueueToMemory(QUEUE_TYPE.DOWNLOAD);
			m_downloadQueueAdapter
					.notifyDataSetChangedEx(m_downloadQueueTasks);
			if (m_downloadQueueState == DOWNLOAD_UPLOAD_MANAGER_STATES.READY) {
				resumeManager(QUEUE_TYPE.DOWNLOAD);
			}
		}
	}

	/**
	 * Fetch the download queue view.
	 * 
	 * @return the view
	 * 
	 */
	@Override
	public View getDownloadQueueView() {
		return m_downloadQueueView;
	}

	/**
	 * Fetch the upload queue view.
	 * 
	 * @return the view
	 */
	@Override
	public View getUploadQueueView() {
		return m_uploadQueueView;
	}

	@Override
	public View getUploadsAndDownloadsQueueView() {
		return m_uploadsandDownloadsQueueView;
	}

	/**
	 * Inquires whether uploads or downloads are in progress.
	 * 
	 * @return TRUE if either there is an upload or a download in progress.
	 * 
	 */
	@Override
	public boolean isUploadsOrDownloadsInProgress() {
		// True whenever either list holds an item, including items waiting behind the head, not
		// just while a task is running.
		boolean isUploadOrDownloadInProgress = false;
		if (m_uploadQueueTasks != null && m_uploadQueueTasks.size() > 0) {
			isUploadOrDownloadInProgress = true;
		}
		if (m_downloadQueueTasks != null && m_downloadQueueTasks.size() > 0) {
			isUploadOrDownloadInProgress = true;
		}
		return isUploadOrDownloadInProgress;
	}

	/**
	 * Stop the queue manager
	 */
	@Override
	public void stopDownloadUploadManager() {
		// States are set to IDLE first, so cancel callbacks that arrive later skip their work
		// because they require ACTIVE.
		switchState(DOWNLOAD_UPLOAD_MANAGER_STATES.IDLE, QUEUE_TYPE.DOWNLOAD);
		switchState(DOWNLOAD_UPLOAD_MANAGER_STATES.IDLE, QUEUE_TYPE.UPLOAD);
		// The completion notice is sent only when a task was in flight; the reference is cleared
		// by this method rather than by the cancel hook.
		if (m_currentDownloadAsyncTask != null) {
			FMDServiceUtils.notifyDownloadsComplete();
			cancelAsyncTask(QUEUE_TYPE.DOWNLOAD);
			m_currentDownloadAsyncTask = null;
		}

		if (m_currentUploadAsyncTask != null) {
			FMDServiceUtils.notifyUploadsComplete();
			cancelAsyncTask(QUEUE_TYPE.UPLOAD);
			m_currentUploadAsyncTask = null;
		}

		// Persisted before nulling because persistQueueToMemory reads the field; the next resume
		// from IDLE reloads this snapshot.
		if (m_downloadQueueTasks != null) {
			persistQueueToMemory(QUEUE_TYPE.DOWNLOAD);
			m_downloadQueueTasks = null;
		}

		if (m_uploadQueueTasks != null) {
			persistQueueToMemory(QUEUE_TYPE.UPLOAD);
			m_uploadQueueTasks = null;
		}

		// Scratch pad is emptied and the account cleared, so processing stays blocked until
		// resumeManager reads the account again.
		DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.QUEUE_TEMP);
		m_activeDataAccountId = -1;
	}

	/**
	 * Check whether a file item is already in download queue
	 * 
	 * @param dataItem
	 *            the file item to check for
	 * @return true if the file is in Download Queue
	 */
	@Override
	public boolean isFileItemQueuedForDownload(DataItem dataItem) {
		// Scans the whole list with a case-sensitive id compare; false for a null item or after
		// stop.
		boolean isQueuedForDownload = false;
		if (m_downloadQueueTasks != null && dataItem != null) {
			String fileId = dataItem.getId();
			for (SequentialDownloadQueueTask downloadTask : m_downloadQueueTasks) {
				if (fileId.equals(downloadTask.getFileItem().getId())) {
					isQueuedForDownload = true;
				}
			}
		}
		return isQueuedForDownload;
	}

	/**
	 * Get the download queue ready
	 */
	private void prepareDownloadQueue() {
		// The view is refreshed with the newly fetched list before the state change, so the list
		// is on screen when processing begins.
		refreshQueueView(QUEUE_TYPE.DOWNLOAD);
		switchState(DOWNLOAD_UPLOAD_MANAGER_STATES.READY, QUEUE_TYPE.DOWNLOAD);
		resumeManager(QUEUE_TYPE.DOWNLOAD);

	}

	/**
	 * Get the upload queue ready
	 */
	private void prepareUploadQueue() {
		refreshQueueView(QUEUE_TYPE.UPLOAD);
		switchState(DOWNLOAD_UPLOAD_MANAGER_STATES.READY, QUEUE_TYPE.UPLOAD);
		resumeManager(QUEUE_TYPE.UPLOAD);
	}

	/**
	 * Schedule an async task to be executed for an operation.
	 * 
	 * @param asyncTask
	 *            - The type of async task.
	 * @param params
	 *            - The params with the required data for the async task to
	 *            perform it's operation.
	 * @param uiParams
	 *            - The params with the required data for the async task to
	 *            update UI parameters.
	 */
	private void executeAsynctask(DataAsyncTasks asyncTask,
			TaskParamsBuilder params, DataUIParams uiParams) {
		// Each task runs on AsyncTask.THREAD_POOL_EXECUTOR and the returned task is kept as the
		// current reference for its queue; the casts of getDataItem require params built for that
		// task kind.
		switch (asyncTask) {
		case GetFileTask: {
			// The task is given this manager as its callback target, so its result arrives in
			// onGetFileSuccess, onGetFileFailure or onGetFileCancelled.
			m_currentDownloadAsyncTask = (new GetFileTask(
					m_downloadDataUIEventHandler, this, uiParams,
					(FileDataItem)params.getDataItem()))
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							params);
		}
			break;

		case UploadFileTask: {
			m_currentUploadAsyncTask = (new UploadFileTask(
					m_uploadDataUIEventHandler, this, uiParams,
					(FolderDataItem)params.getDataItem(), params.getFilePath()))
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							params);
		}
			break;
		case DownloadAndParseDataFoldersTask: {
			// Stored as the current upload task so processUploadQueue keeps waiting until one of
			// the folder listing callbacks clears it.
			m_currentUploadAsyncTask = (new DownloadAndParseDataFoldersTask(
					m_uploadDataUIEventHandler, this, uiParams, params));
			m_currentUploadAsyncTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Get the next file from queue and schedule an async task to download it.
	 * A file already present in the cache is moved to the offline folder
	 * instead of being downloaded.
	 */
	private void processDownloadQueue() {
		// Persisting first makes the file match the list after each removal made by the callbacks
		// before this call.
		persistQueueToMemory(QUEUE_TYPE.DOWNLOAD);
		// Nothing happens without an account, an authenticated service, an idle download slot and
		// a loaded list; the state stays ACTIVE in that case.
		if (m_activeDataAccountId != -1
				&& m_dataService.isAuthenticated()
				&& m_currentDownloadAsyncTask == null
				&& m_downloadQueueTasks != null) {
			if (m_downloadQueueTasks.size() > 0) {
				// Take the first item in queue and process it
				SequentialDownloadQueueTask currentDownloadQueueTask = m_downloadQueueTasks
						.get(0);
				DataItem fileItem = currentDownloadQueueTask.getFileItem();

				String fileId = fileItem.getId();
				// Uses the database copy of the item, because only items still stored and marked
				// favorite are downloaded; the size check uses the queued item.
				FileDataItem temp = (FileDataItem) m_fmdDB.getDataItemWithId(
						m_activeDataAccountId, fileId);
				// Space check example: 20 MB free and an item of 25 MB goes to the quota branch,
				// an item of 20 MB or less proceeds.
				if (temp != null && temp.isFavorite()) {
					long requiredSizeInBytes = fileItem.getSizeInBytes();
					long freeSizeinOfflineFolder = DataFileUtil.getFreeSizeinFolder(
							m_context, FOLDER_TYPE.OFFLINE);
					// Download if there is enough space left in the offline
					// folder
					if (freeSizeinOfflineFolder >= requiredSizeInBytes) {
						// A cached copy is moved instead of downloaded, then the method calls
						// itself for the next head; a run of cached items recurses once per item.
						if (DataFileUtil.isFileAvailableinCache(m_context,
								(FileDataItem) fileItem)){
							// Move file from cache folder to offline
							DataFileUtil.saveCacheFileAsOfflineFile((FileDataItem)fileItem, m_context);
							m_downloadQueueTasks.remove(0);
							m_downloadQueueAdapter
							.notifyDataSetChangedEx(m_downloadQueueTasks);
							FMDServiceUtils.notifyDownloadQueueItemProcessedToUI();
							processDownloadQueue();
						}
						else {
							m_downloadQueueAdapter
							.notifyDataSetChangedEx(m_downloadQueueTasks);

							// Builds a fresh row for the head item; the cast requires the adapter
							// to tag its rows with a ViewHolder, whose progress bar becomes the
							// task's progress display.
							View v = m_downloadQueueAdapter.getView(0, null, null);
							m_downloadQueueCurrentStatusHolder = (DownloadQueueAdapter.ViewHolder) v
									.getTag();
							ProgressBar progressBar = m_downloadQueueCurrentStatusHolder.progressBar;

							m_downloadQueueCurrentStatus.removeAllViews();
							m_downloadQueueCurrentStatus.addView(v);

							// Params come from the queued task, so the scratch pad set in
							// addToDownloadQueue decides where the file lands and what
							// onGetFileSuccess receives.
							GetFileTaskParams params = new GetFileTaskParams.Builder(
									currentDownloadQueueTask.getFileItem())
									.scratchpadType(
											currentDownloadQueueTask
													.getFolderType())
									.context(m_context)
									.dataService(m_dataService).build();
							DataUIParams uiParams = new DataUIParams();
							uiParams.showProgress = true;
							uiParams.progressBar = progressBar;
							uiParams.progressType = TaskParamsBuilder.ProgressType.PROGRESS_BAR;
							uiParams.isTaskCancellable = true;
							Log.i(TAG,
									"Processing Download: "
											+ m_downloadQueueCurrentStatusHolder.displayName
													.getText());
							executeAsynctask(DataAsyncTasks.GetFileTask,
									params, uiParams);
						}
					} else {
						// The item is dropped and reported as failed, and the recursion moves to
						// the next one; smaller items later in the queue may still fit.
						m_bOfflineQuotaFull = true;
						m_downloadQueueTasks.remove(0);
						m_downloadQueueAdapter
								.notifyDataSetChangedEx(m_downloadQueueTasks);
						// Report the failed item to the UI
						DataAsyncTaskResult taskResult = new DataAsyncTaskResult(
								DataAsyncTasks.GetFileTask);
						long usableSpace = DataFileUtil.getUsableSpaceinFolder(
								m_context, FOLDER_TYPE.OFFLINE);
						long occupiedSpace = DataFileUtil
								.getOccupiedSpaceinFolder(m_context,
										DataFileUtil.FOLDER_TYPE.OFFLINE);
						// Remaining part of the 500 MB offline quota
						long availableSize = 524288000L
								- occupiedSpace;
						// Example: 400 MB occupied gives availableSize 104857600 (100 MB); if the
						// device has 50 MB usable the storage-limited text is chosen, if it has 2
						// GB the quota-exceeded text is.
						if (usableSpace < availableSize) {
							taskResult
									.setAdditionalDetail(m_context
											.getString(com.pelvaro.Receiver.R.string.strFmdDeviceStorageLimited));
						} else {
							taskResult
									.setAdditionalDetail(m_context
											.getString(com.pelvaro.Receiver.R.string.strFmdOfflineQuotaExceeded));
						}

						currentDownloadQueueTask.setTaskResult(taskResult);
						FMDServiceUtils
								.notifyDownloadQueueItemFailure(currentDownloadQueueTask);
						processDownloadQueue();
					}
				} else {
					// Items no longer in the database, or no longer favorite, are dropped with the
					// generic failure text instead of being downloaded.
					m_downloadQueueTasks.remove(0);
					m_downloadQueueAdapter
							.notifyDataSetChangedEx(m_downloadQueueTasks);
					// Report the failed item to the UI
					DataAsyncTaskResult taskResult = new DataAsyncTaskResult(
							DataAsyncTasks.GetFileTask);
					taskResult
							.setAdditionalDetail(m_context
									.getString(com.pelvaro.Receiver.R.string.strFmdDownloadQueueItemFailed));
					currentDownloadQueueTask.setTaskResult(taskResult);
					FMDServiceUtils
							.notifyDownloadQueueItemFailure(currentDownloadQueueTask);
					processDownloadQueue();
				}
			} else {
				// Queue is empty
				m_downloadQueueCurrentStatus.removeAllViews();
				// Drained queue: the holder is cleared so later failure callbacks do not write to
				// a row no longer shown, and the state goes back to READY.
				m_downloadQueueCurrentStatusHolder = null;
				m_downloadQueueCurrentStatus.addView(m_downloadQueueEmptyMsg);
				FMDServiceUtils.notifyDownloadsComplete();
				switchState(DOWNLOAD_UPLOAD_MANAGER_STATES.READY,
						QUEUE_TYPE.DOWNLOAD);
				// Sent once per pass, after every item has been handled, if any item was dropped
				// for space.
				if (m_bOfflineQuotaFull) {
					FMDServiceUtils.notifyOfflineQuotaExceeded();
				}

			}
		}

	}

	/**
	 * Called when the async download task has completed successfully.
	 * 
	 * @param taskResult
	 *            the task result
	 * @param fileItem
	 *            the file item
	 * @param isEdit
	 *            whether this is an EDIT
	 * @param folderType
	 *            the folder type into with file was downloaded
	 */
	@Override
	public void onGetFileSuccess(DataAsyncTaskResult taskResult,
			FileDataItem fileItem, boolean isEdit, FOLDER_TYPE folderType, FileDataItem cachedFileItem) {
		// Runs even after stop; the null check then skips moving files and restarting the queue.
		m_downloadDataUIEventHandler.dismiss();
		if (m_downloadQueueTasks != null) {

			// A QUEUE_TEMP download is moved into the offline folder and the scratch pad is then
			// emptied, so each download starts with an empty scratch pad.
			if (folderType == FOLDER_TYPE.QUEUE_TEMP) {
				File tempFile = DataFileUtil.getFileFromFolder(m_context,
						fileItem, FOLDER_TYPE.QUEUE_TEMP);
				if (tempFile != null && tempFile.exists()) {
					DataFileUtil.saveTempFileAsOfflineFile(fileItem, m_context,
							FOLDER_TYPE.QUEUE_TEMP);
					DataFileUtil
							.flushTempScratchPad(m_context, FOLDER_TYPE.QUEUE_TEMP);
				}
			}
			// Remove it from the queue only if it's the current item being
			// processed.
			if (m_downloadQueueTasks.size() > 0
					&& fileItem != null
					&& !m_downloadQueueTasks.isEmpty()
					&& m_downloadQueueTasks.get(0).getFileItem().getId()
							.equalsIgnoreCase(fileItem.getId())) {
				// A success for a file that is not the head leaves the current reference set, so
				// no new download starts from here.
				m_currentDownloadAsyncTask = null;
				m_downloadQueueTasks.remove(0);
				m_downloadQueueAdapter.notifyDataSetChangedEx(m_downloadQueueTasks);
			}
			FMDServiceUtils.notifyDownloadQueueItemProcessedToUI();
			// Restarts processing only when the slot is free, which here means the head matched
			// and was removed.
			if (m_currentDownloadAsyncTask == null) {
				processDownloadQueue();
			}
		}
	}

	/**
	 * Called when the async download task has failed.
	 * 
	 * @param taskResult
	 *            the task result
	 * @param fileItem
	 *            the file item
	 */
	@Override
	public void onGetFileFailure(DataAsyncTaskResult taskResult,
			FileDataItem fileItem) {

		// The scratch pad is emptied before anything else, so a partly written file never reaches
		// the offline folder.
		m_downloadDataUIEventHandler.dismiss();
		DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.QUEUE_TEMP);

		if (m_downloadQueueTasks != null) {
			boolean isCurrentTask = false;
			if (fileItem != null
					&& !m_downloadQueueTasks.isEmpty()
					&& m_downloadQueueTasks.get(0).getFileItem().getId()
							.equalsIgnoreCase(fileItem.getId())) {
				isCurrentTask = true;
			}

			// If downloading of a file failed with error code 350,
			// then remove it from the local database
			if (taskResult.getErrorCode() == 350) {
				// The item is removed from the database for this error code whether or not it is
				// the head; it stays in the queue until the non-IO branch or a later pass drops
				// it.
				if (fileItem != null) {
					m_fmdDB.removeDataItemWithId(m_activeDataAccountId,
							fileItem.getId());
				}
			}

			// A connection error on the head keeps the item in the queue, marks its row with the
			// no-connection text and reports to the service, which may later resume and retry the
			// same item.
			if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_IO_EXCEPTION
					&& isCurrentTask) {
				m_currentDownloadAsyncTask = null;
				if (m_downloadQueueCurrentStatusHolder != null) {
					m_downloadQueueCurrentStatusHolder.status.setText("");
					m_downloadQueueCurrentStatusHolder.status
							.setText(com.pelvaro.Receiver.R.string.strFmdNoDataConnectionForQueue);
					m_downloadQueueCurrentStatusHolder.progressBar
							.setProgress(0);
				}
				m_serviceCallback.onManagerFailure();
			}

			else {
				// Remove it from the queue only if it's the current item being
				// processed.
				if (isCurrentTask) {
					// Other failures of the head clear the favorite flag, so the item is not
					// queued again as an offline file, before it is removed and reported.
					m_fmdDB.setDataItemFavoriteFlag(m_activeDataAccountId, fileItem, false);
					m_currentDownloadAsyncTask = null;
					SequentialDownloadQueueTask downloadTask = m_downloadQueueTasks.remove(0);
					m_downloadQueueAdapter.notifyDataSetChangedEx(m_downloadQueueTasks);
					downloadTask.setTaskResult(taskResult);
					// Notify to UI
					FMDServiceUtils.notifyDownloadQueueItemFailure(downloadTask);
				}
				// After a failure for a file other than the head, the reference is still set and
				// processing does not restart here.
				if (m_currentDownloadAsyncTask == null) {
					processDownloadQueue();
				}
			}
		}
	}

	/**
	 * Called when the async download task has cancelled.
	 * 
	 * @param fileItem
	 *            the file item
	 * 
	 * 
	 */
	@Override
	public void onGetFileCancelled(FileDataItem fileItem) {
		// Acts only while ACTIVE, so a cancellation delivered after stopDownloadUploadManager
		// changes nothing.
		m_downloadDataUIEventHandler.dismiss();
		DataFileUtil.flushTempScratchPad(m_context, FOLDER_TYPE.QUEUE_TEMP);

		if (m_downloadQueueTasks != null && m_downloadQueueState == DOWNLOAD_UPLOAD_MANAGER_STATES.ACTIVE) {
			// Remove it from the queue only if it's the current item being
			// processed.
			if (fileItem != null
					&& !m_downloadQueueTasks.isEmpty()
					&& m_downloadQueueTasks.get(0).getFileItem().getId()
							.equalsIgnoreCase(fileItem.getId())) {
				m_currentDownloadAsyncTask = null;
				m_downloadQueueTasks.remove(0);
				m_downloadQueueAdapter
						.notifyDataSetChangedEx(m_downloadQueueTasks);
				FMDServiceUtils.notifyDownloadQueueItemProcessedToUI();
			}
			if (m_currentDownloadAsyncTask == null) {
				processDownloadQueue();
			}
		}
	}

	/**
	 * Get the next file from queue and schedule an async task to upload it
	 */
	private void processUploadQueue() {
		// Same gating as processDownloadQueue, without any space or database checks before the
		// upload starts.
		persistQueueToMemory(QUEUE_TYPE.UPLOAD);
		if (m_activeDataAccountId != -1
				&& m_dataService.isAuthenticated()
				&& m_currentUploadAsyncTask == null
				&& m_uploadQueueTasks != null) {
			if (m_uploadQueueTasks.size() > 0) {
				SequentialUploadQueueTask currentUploadQueueTask = m_uploadQueueTasks.get(0);

				m_uploadQueueAdapter.notifyDataSetChangedEx(m_uploadQueueTasks);
				// The head's row is built fresh and moved into the status container; its progress
				// bar is handed to the upload task.
				View v = m_uploadQueueAdapter.getView(0, null, null);
				m_uploadQueueCurrentStatusHolder = (UploadQueueAdapter.ViewHolder) v.getTag();
				ProgressBar progressBar = m_uploadQueueCurrentStatusHolder.progressBar;

				m_uploadQueueCurrentStatus.removeAllViews();
				m_uploadQueueCurrentStatus.addView(v);

				// Params are rebuilt from the queued task's folder and path; the force-overwrite
				// flag is not part of them and is read back in onUploadFileSuccess.
				UploadFileTaskParams params = (new UploadFileTaskParams.Builder(
						currentUploadQueueTask.getParentFolder(),
						currentUploadQueueTask.getFilePath()))
						.dataService(m_dataService).build();

				DataUIParams uiParams = new DataUIParams();
				uiParams.showProgress = true;
				uiParams.progressBar = progressBar;
				uiParams.progressType = TaskParamsBuilder.ProgressType.PROGRESS_BAR;
				uiParams.isTaskCancellable = true;
				Log.i(TAG,
						"Processing Upload: "
								+ m_uploadQueueCurrentStatusHolder.displayName
										.getText());
				executeAsynctask(DataAsyncTasks.UploadFileTask, params,
						uiParams);
			} else {
				// Drained queue: shows the empty message, sends the uploads-complete notice and
				// returns to READY, where addToUploadQueue can start it again.
				m_uploadQueueCurrentStatus.removeAllViews();
				m_uploadQueueCurrentStatusHolder = null;
				m_uploadQueueCurrentStatus.addView(m_uploadQueueEmptyMsg);
				FMDServiceUtils.notifyUploadsComplete();
				switchState(DOWNLOAD_UPLOAD_MANAGER_STATES.READY,
						QUEUE_TYPE.UPLOAD);
			}
		}
	}

	@Override
	public void onUploadFileSuccess(FolderDataItem folderItem,
			String filePath, DataAsyncTaskResult taskResult) {
		// Upload success does not remove the head unless the task forces overwrite; otherwise the
		// head stays until the folder listing finishes.
		m_uploadDataUIEventHandler.dismiss();
		if (folderItem != null && !Util.isNullOrEmptyString(filePath)) {
			if (m_uploadQueueTasks != null && m_uploadQueueTasks.size() > 0) {
				SequentialUploadQueueTask uploadTask = m_uploadQueueTasks.get(0);
				if (uploadTask.getParentFolder().getId()
						.equalsIgnoreCase(folderItem.getId())
						&& uploadTask.getFilePath().equals(filePath)) {
					// Without overwrite, a listing of the parent folder runs next and occupies the
					// upload slot, so the check below does not start the next upload.
					if (!uploadTask.isForceOverwrite()) {
						DownloadAndParseDataFoldersTaskParams params = (new DownloadAndParseDataFoldersTaskParams.Builder(
								uploadTask.getParentFolder()))
								.dataService(m_dataService)
								.filePath(filePath).build();
						executeAsynctask(
								DataAsyncTasks.DownloadAndParseDataFoldersTask,
								params, null);
					} else {
						// With overwrite, the head is removed at once and no listing runs.
						m_currentUploadAsyncTask = null;
						m_uploadQueueTasks.remove(0);
						m_uploadQueueAdapter
								.notifyDataSetChangedEx(m_uploadQueueTasks);
					}
				}
				// Starts the next upload only when the slot was freed above; a success for a
				// non-head file leaves it set.
				if (m_currentUploadAsyncTask == null) {
					processUploadQueue();
				}
			}
		} else {
			Log.e(TAG,
					"onUploadFileSuccess : invalid Upload queue task params");
		}
	}

	@Override
	public void onUploadFileFailure(FolderDataItem folderItem,
			String filePath, DataAsyncTaskResult taskResult) {
		// Mirrors onGetFileFailure for uploads, except that the failed item's database state is
		// left alone.
		m_uploadDataUIEventHandler.dismiss();
		if (folderItem != null && !Util.isNullOrEmptyString(filePath)) {
			if (m_uploadQueueTasks != null && m_uploadQueueTasks.size() > 0) {
				SequentialUploadQueueTask uploadTask = m_uploadQueueTasks.get(0);
				boolean isCurrentTask = false;
				if (uploadTask.getParentFolder().getId()
						.equalsIgnoreCase(folderItem.getId())
						&& uploadTask.getFilePath().equals(filePath)) {
					isCurrentTask = true;
				}
				// A connection error keeps the head in the queue with the no-connection text on
				// its row and reports to the service.
				if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_IO_EXCEPTION
						&& isCurrentTask) {
					m_currentUploadAsyncTask = null;
					if (m_uploadQueueCurrentStatusHolder != null) {
						m_uploadQueueCurrentStatusHolder.status.setText("");
						m_uploadQueueCurrentStatusHolder.status
								.setText(com.pelvaro.Receiver.R.string.strFmdNoDataConnectionForQueue);
						m_uploadQueueCurrentStatusHolder.progressBar
								.setProgress(0);
					}
					m_serviceCallback.onManagerFailure();
				} else {
					if (isCurrentTask) {
						// A missing local file gets a readable detail text before the result is
						// attached to the task and reported.
						if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_FILE_NOT_FOUND_ON_CLIENT) {
							taskResult
									.setAdditionalDetail(m_context.getString(com.pelvaro.Receiver.R.string.dataFileNotFoundonClient));
						}

						m_currentUploadAsyncTask = null;
						m_uploadQueueTasks.remove(0);
						m_uploadQueueAdapter
								.notifyDataSetChangedEx(m_uploadQueueTasks);
						uploadTask.setTaskResult(taskResult);
						FMDServiceUtils
								.notifyUploadQueueItemFailure(uploadTask);
					}
					if (m_currentUploadAsyncTask == null) {
						processUploadQueue();
					}
				}
			}
		} else {
			Log.e(TAG,
					"onUploadFileFailure : invalid Upload queue task params");
		}
	}

	@Override
	public void onUploadFileCancelled(FolderDataItem folderItem,
			String filePath) {
		// The folder and path are checked twice; only the inner test against the head and the
		// ACTIVE state decide the removal.
		m_uploadDataUIEventHandler.dismiss();
		if (folderItem != null && !Util.isNullOrEmptyString(filePath)) {
			// Skipped unless ACTIVE, so cancellations after stop leave the list and the persisted
			// file unchanged.
			if (m_uploadQueueTasks != null && m_uploadQueueState == DOWNLOAD_UPLOAD_MANAGER_STATES.ACTIVE) {
				if (folderItem != null && !Util.isNullOrEmptyString(filePath)
						&& !m_uploadQueueTasks.isEmpty()
						&& m_uploadQueueTasks.get(0).getParentFolder().getId()
								.equalsIgnoreCase(folderItem.getId())
						&& m_uploadQueueTasks.get(0).getFilePath()
								.equals(filePath)) {
					m_currentUploadAsyncTask = null;
					m_uploadQueueTasks.remove(0);
					m_uploadQueueAdapter
							.notifyDataSetChangedEx(m_uploadQueueTasks);
					FMDServiceUtils.notifyUploadQueueItemProcessedToUI();
				}
				if (m_currentUploadAsyncTask == null) {
					processUploadQueue();
				}
			}
		}

		else {
			Log.e(TAG,
					"onUploadFileCancelled : invalid Upload queue task params");
		}
	}

	/**
	 * Called when an async task has successfully downloaded a list of data
	 * items in a folder and parsed all the items.
	 * 
	 * @param taskResult
	 *            - The result of the async task.
	 * @param dataItemsList
	 *            - The list of data items that were successfully downloaded.
	 * @param folderItem
	 *            - The folder whose contents were successfully downloaded.
	 * @param params
	 *            the {@code TaskParamsBuilder} which contains the folder item and
	 *            the upload file path
	 */
	@Override
	public void onDownloadAndParseDataFoldersSuccess(
			DataAsyncTaskResult taskResult,
			ArrayList<DataItem> dataItemsList, FolderDataItem folderItem,
			TaskParamsBuilder params) {
		// Completes a non-overwriting upload: the head is removed and the uploaded file looked up
		// in the listing of its parent folder.
		m_uploadDataUIEventHandler.dismiss();
		if (params != null && folderItem != null
				&& !Util.isNullOrEmptyString(params.getFilePath())) {
			if (m_uploadQueueTasks != null && !m_uploadQueueTasks.isEmpty()) {
				String filePath = params.getFilePath();
				SequentialUploadQueueTask uploadTask = m_uploadQueueTasks
						.get(0);
				if (uploadTask.getParentFolder().getId()
						.equalsIgnoreCase(folderItem.getId())
						&& uploadTask.getFilePath().equals(filePath)) {
					m_currentUploadAsyncTask = null;
					m_uploadQueueTasks.remove(0);
					m_uploadQueueAdapter
							.notifyDataSetChangedEx(m_uploadQueueTasks);
					// Matching is by the local file's base name, e.g. path /sdcard/docs/report.pdf
					// matches a listed item named report.pdf.
					File fileToBeUploaded = new File(filePath);
					String fileName = fileToBeUploaded.getName();
					// If the uploaded file is found in the folder listing and
					// its stream is not yet in the DB, add it to the DB.
					boolean existing = false;
					DataItem matchingDataItem = null;
					// The first listed item with that name wins; if none matches, the head is
					// still removed but nothing is added to the database.
					for (DataItem dataItem : dataItemsList) {
						if (dataItem.getFileName().equals(fileName)) {
							matchingDataItem = dataItem;
							existing = true;
							break;
						}
					}

					if (existing) {
						// An item is added only if its stream id is not yet stored, so a file
						// already recorded is not added twice and no UI notice is sent for it.
						if (m_fmdDB.getDataItemWithStreamId(
								m_activeDataAccountId,
								matchingDataItem.getStreamId()) == null) {
							m_fmdDB.addDataItem(m_activeDataAccountId,
									matchingDataItem);
							FMDServiceUtils
									.notifyUploadQueueItemProcessedToUI();
						}
					}
				}
				if (m_currentUploadAsyncTask == null) {
					processUploadQueue();
				}
			}
		} else {
			Log.e(TAG,
					"onDownloadAndParseDataFoldersSuccess : invalid Upload queue task params");
		}
	}

	/**
	 * Called when an async task has unsuccessfully downloaded a list of data
	 * items in a folder and parsed all the items.
	 * 
	 * @param taskResult
	 *            - The result of the async task.
	 * @param folderItem
	 *            - The folder whose contents were requested.
	 * @param params
	 *            the {@code TaskParamsBuilder} which contains the folder item and
	 *            the upload file path
	 */
	@Override
	public void onDownloadAndParseDataFoldersFailure(
			DataAsyncTaskResult taskResult, FolderDataItem folderItem,
			TaskParamsBuilder params) {
		// A listing failure other than a connection error removes the head without sending a
		// failure notice, since the upload itself had succeeded.
		m_uploadDataUIEventHandler.dismiss();
		if (params != null && folderItem != null
				&& !Util.isNullOrEmptyString(params.getFilePath())) {
			if (m_uploadQueueTasks != null && !m_uploadQueueTasks.isEmpty()) {
				String filePath = params.getFilePath();
				SequentialUploadQueueTask uploadTask = m_uploadQueueTasks
						.get(0);
				boolean isCurrentTask = false;
				if (uploadTask.getParentFolder().getId()
						.equalsIgnoreCase(folderItem.getId())
						&& uploadTask.getFilePath().equals(filePath)) {
					isCurrentTask = true;
				}
				if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_IO_EXCEPTION
						&& isCurrentTask) {
					m_currentUploadAsyncTask = null;
					if (m_uploadQueueCurrentStatusHolder != null) {
						m_uploadQueueCurrentStatusHolder.status.setText("");
						m_uploadQueueCurrentStatusHolder.status
								.setText(com.pelvaro.Receiver.R.string.strFmdNoDataConnectionForQueue);
						m_uploadQueueCurrentStatusHolder.progressBar
								.setProgress(0);
					}
					m_serviceCallback.onManagerFailure();
				} else {
					// A non-matching failure leaves the slot set, so the next upload waits for a
					// callback about the head.
					if (isCurrentTask) {
						m_currentUploadAsyncTask = null;
						m_uploadQueueTasks.remove(0);
						m_uploadQueueAdapter
								.notifyDataSetChangedEx(m_uploadQueueTasks);
					}
					if (m_currentUploadAsyncTask == null) {
						processUploadQueue();
					}
				}
			}
		} else {
			Log.e(TAG,
					"onDownloadAndParseDataFoldersFailure : invalid Upload queue task params");
		}
	}

	/**
	 * Called when an async task has cancelled.
	 * 
	 * @param folderItem
	 *            - The folder whose contents were requested.
	 * @param params
	 *            the {@code TaskParamsBuilder} which contains the folder item and
	 *            the upload file path
	 */
	@Override
	public void onDownloadAndParseDataFoldersCancelled(
			FolderDataItem folderItem, TaskParamsBuilder params) {
		// Needs ACTIVE and a non-empty list; a matching cancellation removes the head and moves on
		// to the next upload.
		m_uploadDataUIEventHandler.dismiss();
		if (params != null && folderItem != null
				&& !Util.isNullOrEmptyString(params.getFilePath())) {
			if (m_uploadQueueTasks != null
					&& m_uploadQueueState == DOWNLOAD_UPLOAD_MANAGER_STATES.ACTIVE) {
				if (m_uploadQueueTasks != null && !m_uploadQueueTasks.isEmpty()) {
					String filePath = params.getFilePath();
					SequentialUploadQueueTask uploadTask = m_uploadQueueTasks
							.get(0);
					if (uploadTask.getParentFolder().getId()
							.equalsIgnoreCase(folderItem.getId())
							&& uploadTask.getFilePath().equals(filePath)) {
						m_currentUploadAsyncTask = null;
						m_uploadQueueTasks.remove(0);
						m_uploadQueueAdapter
								.notifyDataSetChangedEx(m_uploadQueueTasks);
					}
					if (m_currentUploadAsyncTask == null) {
						processUploadQueue();
					}
				}
			}

		} else {
			Log.e(TAG,
					"onDownloadAndParseDataFoldersCancelled : invalid Upload queue task params");
		}

	}

	/**
	 * Callback method invoked when an upload task in the upload queue is
	 * cancelled
	 * 
	 * @param uploadTask
	 *            the cancelled upload task
	 */

	@Override
	public void onUploadCancelled(SequentialUploadQueueTask uploadTask) {
		// Called from the upload adapter when a row is cancelled; all three fields must be present
		// before the list is searched.
		if (m_uploadQueueTasks == null) {
			Log.e(TAG, "onUploadCancelled : queue is null");

		} else if (uploadTask == null
				|| Util.isNullOrEmptyString(uploadTask.getFilePath())
				|| uploadTask.getParentFolder() == null
				|| Util.isNullOrEmptyString(uploadTask.getParentFolder()
						.getId())) {
			{
				Log.e(TAG, "onUploadCancelled : uploadTask is null");

			}
		} else {
			Log.i(TAG,
					"onUploadCancelled : upload task for cancellation : "
							+ uploadTask.getFilePath()
							+ " for folder id : "
							+ uploadTask.getParentFolder().getId());
			// idx counts rows passed over, so it holds the position of the match when the loop
			// breaks; if nothing matches, taskRemoved stays null.
			SequentialUploadQueueTask taskRemoved = null;
			int idx = 0;
			for (SequentialUploadQueueTask task : m_uploadQueueTasks) {
				if (task.getFilePath().equals(uploadTask.getFilePath())
						&& task.getParentFolder()
								.getId()
								.equals(uploadTask.getParentFolder().getId())) {
					taskRemoved = task;
					break;
				}
				idx++;
			}
			if (taskRemoved != null) {
				// Removing a row other than the head only updates the list and adapter; the
				// running upload is untouched.
				m_uploadQueueTasks.remove(idx);
				m_uploadQueueAdapter.notifyDataSetChangedEx(m_uploadQueueTasks);
				// Removing the head frees the slot and empties the status row, then
				// processUploadQueue starts the next item or shows the empty message.
				if (idx == 0) {
					if (m_currentUploadAsyncTask != null) {
						cancelAsyncTask(QUEUE_TYPE.UPLOAD);
						m_uploadQueueCurrentStatus.removeAllViews();
						m_currentUploadAsyncTask = null;
					}
					processUploadQueue();
				}
				Log.i(TAG, "onUploadCancelled : file found at index : " + idx);
			} else {
				// The adapter is still refreshed with the current list, so a row cancelled after
				// it had already left the queue disappears from the view.
				Log.w(TAG, "onUploadCancelled : file not found in the queue");
				m_uploadQueueAdapter
						.notifyDataSetChangedEx(m_uploadQueueTasks);
			}
		}
	}

	/**
	 * Callback method invoked when the download task of the file identified by
	 * {@code fileId} is cancelled
	 * 
	 * @param fileId
	 */

	@Override
	public void onDownloadCancelled(String fileId) {
		// Called from the download adapter with the file id of the cancelled row.
		if (m_downloadQueueTasks == null) {
			Log.e(TAG, "onDownloadCancelled : queue is null");

		} else if (Util.isNullOrEmptyString(fileId)) {
			Log.e(TAG, "onDownloadCancelled : fileId is null");
		} else {
			Log.i(TAG, "onDownloadCancelled : file requested for cancellation : " + fileId);
			SequentialDownloadQueueTask taskRemoved = null;
			int idx = 0;
			for (SequentialDownloadQueueTask task : m_downloadQueueTasks) {
				// Ids are compared ignoring case, as in the task callbacks, and the first match is
				// taken.
				if (task.getFileItem().getId().equalsIgnoreCase(fileId)) {
					taskRemoved = task;
					break;
				}
				idx++;
			}
			if (taskRemoved != null) {
				m_downloadQueueTasks.remove(idx);
				DataItem fileItem = taskRemoved.getFileItem();
				// Cancelling clears the favorite flag, so processDownloadQueue would skip this
				// file even if it were queued again.
				m_fmdDB.setDataItemFavoriteFlag(m_activeDataAccountId, fileItem, false);
				m_downloadQueueAdapter.notifyDataSetChangedEx(m_downloadQueueTasks);

				FMDServiceUtils.notifyDownloadQueueItemProcessedToUI();

				// Only the head has a running task; cancelling it clears the status row and
				// reference and starts the next item.
				if (idx == 0) {
					if (m_currentDownloadAsyncTask != null) {
						cancelAsyncTask(QUEUE_TYPE.DOWNLOAD);
						m_downloadQueueCurrentStatus.removeAllViews();
						m_currentDownloadAsyncTask = null;
					}
					processDownloadQueue();
				}

				Log.i(TAG, "onDownloadCancelled : file found at index : " + idx);
			} else {
				Log.w(TAG, "onDownloadCancelled : file not found in the queue");
				m_downloadQueueAdapter.notifyDataSetChangedEx(m_downloadQueueTasks);
			}
		}
	}

	/**
	 * Hook for cancelling the async task in execution; currently it does
	 * not cancel anything.
	 * 
	 * @param type
	 *            queue type
	 */
	private void cancelAsyncTask(QUEUE_TYPE type) {
		// Both branches only test the reference; callers null the reference themselves after
		// calling this.
		if (type == QUEUE_TYPE.DOWNLOAD) {
			if (m_currentDownloadAsyncTask != null) {
			}
		} else if (type == QUEUE_TYPE.UPLOAD) {
			if (m_currentUploadAsyncTask != null) {
			}
		}
	}

	/**
	 * Get the current free size in offline folder taking into consideration the
	 * size of the files in download queue
	 * 
	 * @param context
	 *            Context
	 * @return the free size in bytes available in the offline folder
	 */
	public static long getCurrentFreeSizeinOfflineFolder(Context context) {
		// Queued downloads are treated as already taken: 300 MB free with queued files of 50 MB
		// and 70 MB gives 188743680 (180 MB); the result can go negative.
		long freeSize = DataFileUtil.getFreeSizeinFolder(context,
				DataFileUtil.FOLDER_TYPE.OFFLINE);
		if (m_downloadQueueTasks != null) {
			for (SequentialDownloadQueueTask downloadQueueItem : m_downloadQueueTasks) {
				freeSize -= downloadQueueItem.getFileItem().getSizeInBytes();
			}
		}

		return freeSize;

	}

	/**
	 * Get the current occupied size in offline folder taking into consideration
	 * the size of the files in download queue
	 * 
	 * @param context
	 *            Context
	 * @return the occupied size in bytes in the offline folder
	 */
	public static long getCurrentOccupiedSizeinOfflineFolder(Context context) {
		// Counterpart of the free-size helper: queued download sizes are added to the bytes
		// already stored, and a null list leaves the folder figure as is.
		long occupiedSpace = DataFileUtil.getOccupiedSpaceinFolder(context,
				DataFileUtil.FOLDER_TYPE.OFFLINE);
		if (m_downloadQueueTasks != null) {
			for (SequentialDownloadQueueTask downloadQueueItem : m_downloadQueueTasks) {
				occupiedSpace += downloadQueueItem.getFileItem()
						.getSizeInBytes();
			}
		}
		return occupiedSpace;
	}

}
