/*
 * Holds four data policy settings: docs enabled, sync enabled, sync over the data plan, and the
 * sync interval. All are fixed in the constructor and exposed only through getters.
 */
package com.pelvaro.client.data;

public class DataPolicy {

	private boolean isDocsEnabled;
	private boolean isSyncEnabled;
	private boolean isSyncOnDataPlanEnabled;
	/**
	 * Stored as given; no unit or range is checked here.
	 */
	private int syncInterval;
	
	public DataPolicy(boolean isDocsEnabled, boolean isSyncEnabled, boolean isSyncOnDataPlanEnabled, int syncInterval) {
		this.isDocsEnabled = isDocsEnabled;
		this.isSyncEnabled = isSyncEnabled;
		this.isSyncOnDataPlanEnabled = isSyncOnDataPlanEnabled;
		this.syncInterval = syncInterval;
	}
	
	public boolean isDocsEnabled() {
		return isDocsEnabled;
	}
	
	public boolean isSyncEnabled() {
		return isSyncEnabled;
	}
	
	public boolean isSyncOnDataPlanEnabled() {
		return isSyncOnDataPlanEnabled;
	}
	
	public int getSyncInterval() {
		return syncInterval;
	}
}
