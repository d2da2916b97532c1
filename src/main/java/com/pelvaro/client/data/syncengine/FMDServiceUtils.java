/*
 * Static helpers that start, stop and bind FMDService, and that relay notifications to one
 * listener. bindToService stores the connection in a static field. Each notify method calls the
 * matching callback on that field, or does nothing if no connection has been stored. A new bind
 * replaces the previous listener, and no method here clears it.
 */
package com.pelvaro.client.data.syncengine;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.pelvaro.client.data.queuemanager.SequentialDownloadQueueTask;
import com.pelvaro.client.data.queuemanager.SequentialUploadQueueTask;

public class FMDServiceUtils {

	/**
	 * The most recent connection passed to bindToService; it is shared by all notify methods.
	 */
	private static FMDServiceCallback conn;
	
	public static void startService(Context context) {
		Intent serviceIntent = new Intent(context, FMDService.class);
		context.startService(serviceIntent);
	}
	
	public static void stopService(Context context) {
		Intent serviceIntent = new Intent(context, FMDService.class);
		context.stopService(serviceIntent);
	}
	
	/**
	 * The type bound requires one object to be both the ServiceConnection and the callback.
	 * BIND_AUTO_CREATE creates the service if it is not running. The listener is stored before
	 * binding, even if bindService then returns false.
	 */
	public static <C extends ServiceConnection & FMDServiceCallback> boolean bindToService(Context context,C connection) {
		conn = connection;
		Intent serviceIntent = new Intent(context, FMDService.class);
		return context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}
	
	public static void notifyDownloadQueueItemProcessedToUI() {
		if (conn != null) {
			conn.onDownloadQueueItemProcessed();
		}
	}
	
	public static void notifyUploadQueueItemProcessedToUI() {
		if (conn != null) {
			conn.onUploadQueueItemProcessed();
		}
	}
	
	public static void notifyDownloadQueueItemFailure(SequentialDownloadQueueTask task) {
		if (conn != null) {
			conn.onDownloadQueueItemFailure(task);
		}
	}
	
	public static void notifyUploadQueueItemFailure(SequentialUploadQueueTask task) {
		if (conn != null) {
			conn.onUploadQueueItemFailure(task);
		}
	}
	
	public static void notifyDownloadsInProgress() {
		if (conn != null) {
			conn.onDownloadsInProgress();
		}
	}
	
	public static void notifyDownloadsComplete() {
		if (conn != null) {
			conn.onDownloadsComplete();
		}
	}
	
	public static void notifyUploadsInProgress() {
		if (conn != null) {
			conn.onUploadsInProgress();
		}
	}
	
	public static void notifyUploadsComplete() {
		if (conn != null) {
			conn.onUploadsComplete();
		}
	}
	
	public static void notifySyncItemProcessed() {
		if (conn != null) {
			conn.onSyncItemProcessed();
		}
	}
	
	public static void notifyOfflineQuotaExceeded() {
		if (conn != null) {
			conn.onOfflineQuotaExceeded();
		}
	}
}
