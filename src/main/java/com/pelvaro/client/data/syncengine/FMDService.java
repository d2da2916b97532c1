/*
 * Android service that owns one sync engine and one sequential download/upload queue manager,
 * builds both in onCreate, and forwards the SyncEngine and queue manager calls to them, returning
 * null or false if a component is missing. A Timer checks connectivity right away and then every
 * 30 seconds. When the service is idle and the device is connected or connecting, the timer posts
 * a message to a Handler, so the resume runs on the thread that ran onCreate. Resume only goes
 * active while the data service is authenticated. Failure callbacks and explicit stops set the
 * state back to idle, so a later tick retries. Bound clients in the same process reach the
 * instance through the binder.
 */
package com.pelvaro.client.data.syncengine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.pelvaro.client.Platform;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataPolicy;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.data.ShareFileService;
import com.pelvaro.client.data.queuemanager.DataSequentialDownloadUploadQueueManager;
import com.pelvaro.client.data.queuemanager.SequentialDownloadUploadQueueManager;
import com.pelvaro.client.data.queuemanager.SequentialDownloadUploadQueueManagerCallback;

import java.util.Timer;
import java.util.TimerTask;

public class FMDService extends Service implements Handler.Callback, SyncEngineCallback, SyncEngine, SequentialDownloadUploadQueueManagerCallback, SequentialDownloadUploadQueueManager {
	/**
	 * IDLE lets the timer task post a resume; ACTIVE stops it from posting again.
	 */
	private enum SERVICE_STATES {SERVICE_IDLE, SERVICE_ACTIVE};
	public static final String ACTION_FMD_SERVICE_START =  "com.pelvaro.client.data.syncengine.actions.FMD_SERVICE_START";
	private static final int DATA_CONNECTIVITY_AVAILABLE = 1;
	/**
	 * Timer period in milliseconds: 30000 ms gives one connectivity check every 30 seconds.
	 */
	private static final int DATA_CONNECTIVITY_TIME_OUT = 30000;
	private Context context;
	private Handler handler;
	private DataService dataService;
	private SyncEngine syncEngine;
	private SequentialDownloadUploadQueueManager queueManager;
	private Timer dataConnectivityTimer;
	private SERVICE_STATES state;
	private final IBinder serviceBinder = new FMDServiceBinder(); 
	
	
	
	/** This class is a binder for this service, when the service's onBind() is called, 
	 * service uses this class to return object of itself **/
	public class FMDServiceBinder extends Binder {
		/**
		 * Returns the outer service instance, so a client bound in the same process can call its
		 * methods directly.
		 */
		public FMDService getService () {
			return FMDService.this;
		}
	}
	
	@Override
	public void onCreate() {
		context = getApplicationContext();
		dataService = ShareFileService.getInstance(context);
		// The queue manager is built first because the sync engine's constructor takes it. The
		// service is passed as the callback so that onManagerFailure and onSyncEngineFailure reach
		// it.
		queueManager = new DataSequentialDownloadUploadQueueManager(context,this);
		syncEngine  = new DataSyncEngine(context,this,queueManager);
		// A Handler with no explicit Looper uses the current thread's, so handleMessage runs on
		// the thread that ran onCreate.
		handler = new Handler(this);
		dataConnectivityTimer = new Timer();
		// An initial delay of 0 makes the first check immediate; later checks follow at fixed
		// 30-second intervals.
		dataConnectivityTimer.scheduleAtFixedRate(dataConnectivityNotifierTask, 0, DATA_CONNECTIVITY_TIME_OUT);
		state = SERVICE_STATES.SERVICE_IDLE;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return serviceBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the base Service return value; the intent is not examined.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case DATA_CONNECTIVITY_AVAILABLE:
			resumeSyncEngineAndQueueManager();
			break;
		}
		// Returns true for every message, including codes that this switch ignores.
		return true;
	}
	
	// Framework calls onDestroy when service has to be stopped.
	@Override
	public void onDestroy()
	{
		if (syncEngine != null)
		{
			syncEngine.close();
		}
		if (queueManager != null)
		{
			queueManager.close();
		}
		super.onDestroy();
	}
	
	private final TimerTask dataConnectivityNotifierTask = new TimerTask() {
		
		@Override
		public void run() {
			// Runs on the Timer's own thread and only posts a message, leaving the actual resume
			// to the handler thread. The IDLE check keeps it from resuming again while already
			// active.
			if (state == SERVICE_STATES.SERVICE_IDLE && handler != null && context != null) {
				if (Platform.isConnectedOrConnecting(context)) {
					handler.sendEmptyMessage(DATA_CONNECTIVITY_AVAILABLE);
				}
			}
		}
	};
	
	/**
	 * If the data service is not authenticated, the state stays IDLE, so the next tick retries.
	 * Example: at 0 s there is no login, so the service stays idle; at 30 s, after login, it turns
	 * ACTIVE and both components resume.
	 */
	public void resumeSyncEngineAndQueueManager() {
		if (dataService.isAuthenticated()) {
			state = SERVICE_STATES.SERVICE_ACTIVE;
			syncEngine.resumeSyncEngine();
			queueManager.resumeManager();
		} else {
			state = SERVICE_STATES.SERVICE_IDLE;
		}
	}

	@Override
	public void onSyncEngineFailure() {
		// Going idle lets the timer try a resume on its next tick if connectivity is present.
		state = SERVICE_STATES.SERVICE_IDLE;
		
	}

	@Override
	public void onManagerFailure() {
		state = SERVICE_STATES.SERVICE_IDLE;
	}	
	
	
	@Override
	public void resumeSyncEngine() {
		if (syncEngine != null) {
			syncEngine.resumeSyncEngine();
		}
	}

	@Override
	public void stopSyncEngine() {
		if (syncEngine != null) {
			// The state is set to idle before stopping, so a later timer tick may resume the
			// engine if the device is connected and authenticated.
			state = SERVICE_STATES.SERVICE_IDLE;
			syncEngine.stopSyncEngine();
		}
	}

	@Override
	public void changeSyncEnginePreference(DataPolicy changedDataPolicy) {
		if (syncEngine != null) {
			syncEngine.changeSyncEnginePreference(changedDataPolicy);
		}
	}

	@Override
	public void disableSyncForFileItem(FileDataItem fileDataItem) {
		if (syncEngine != null) {
			syncEngine.disableSyncForFileItem(fileDataItem);
		}
	}
	
	@Override
	public void startNextSyncCycle() {
		if (syncEngine != null) {
			syncEngine.startNextSyncCycle();
		}
	}

	@Override
	public void resumeManager() {
		if (queueManager != null) { 
			queueManager.resumeManager();
		}
	}

	@Override
	public void addToUploadQueue(FolderDataItem parentFolder, String filePath, boolean forceOverwrite) {
		if (queueManager != null) { 
			queueManager.addToUploadQueue(parentFolder, filePath, forceOverwrite);
		}
	}

	@Override
	public void addToDownloadQueue(FileDataItem fileItem) {
		if (queueManager != null) { 
			queueManager.addToDownloadQueue(fileItem);
		}
	}

	@Override
	public View getDownloadQueueView() {
		// Stays null when no queue manager exists.
		View downloadQueueView = null;
		if (queueManager != null) {
			downloadQueueView = queueManager.getDownloadQueueView();
		}
		return downloadQueueView;
	}

	@Override
	public View getUploadQueueView() {
		View uploadQueueView = null;
		if (queueManager != null) {
			uploadQueueView = queueManager.getUploadQueueView();
		}
		return uploadQueueView;
	}

	@Override
	public void stopDownloadUploadManager() {
		if (queueManager != null) {
			state = SERVICE_STATES.SERVICE_IDLE;
			queueManager.stopDownloadUploadManager();
		}
	}

	@Override
	public void close() {
	}
	
	@Override
	public boolean isFileItemQueuedForDownload(DataItem dataItem) {
		boolean retValue = false;
		if (queueManager != null) {
			retValue = queueManager.isFileItemQueuedForDownload(dataItem);
		}
		return retValue;
	}

	@Override
	public View getUploadsAndDownloadsQueueView() {
		View uploadsAndDownloadsQueueView = null;
		if (queueManager != null) {
			uploadsAndDownloadsQueueView = queueManager.getUploadsAndDownloadsQueueView();
		}
		return uploadsAndDownloadsQueueView;
	}
	
	@Override
	public boolean isUploadsOrDownloadsInProgress() {
		boolean retValue = false;
		if (queueManager != null) {
			retValue = queueManager.isUploadsOrDownloadsInProgress();
		}
		return retValue;
	}
}
