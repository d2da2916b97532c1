/*
 * Failure report from a sync engine to its owner; FMDService goes idle on it.
 */
package com.pelvaro.client.data.syncengine;

public interface SyncEngineCallback {
	void onSyncEngineFailure();	
}
