/*
 * Control operations for a sync engine: resume, stop, start the next cycle, apply a changed data
 * policy, exclude one file, and close.
 */
package com.pelvaro.client.data.syncengine;

import com.pelvaro.client.data.DataPolicy;
import com.pelvaro.client.data.FileDataItem;

public interface SyncEngine {
	public void resumeSyncEngine();
	public void stopSyncEngine();
	public void startNextSyncCycle();
	public void changeSyncEnginePreference(DataPolicy changedDataPolicy);
	public void disableSyncForFileItem(FileDataItem fileItem);
	public void close();
}
