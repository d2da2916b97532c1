/*
 * Bundles a profile database, a context and a data service for a remote-wipe task. The Builder
 * takes the database up front, and build() fails unless context() and dataService() were also
 * given non-null values. The database is read back through getDatabaseInstance() on the base
 * class.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.data.DataService;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class RemoteWipeTaskParams extends TaskParamsBuilder {

	/**
	 * All three inputs are required. Any null one aborts construction with
	 * IllegalArgumentException, so no half-filled params object is returned.
	 */
	private RemoteWipeTaskParams(Builder builder) {

		if (builder.m_dataService == null || builder.m_context == null || builder.m_fmdb == null) {
			throw new IllegalArgumentException("AsyncTaskParams could not be constructed. Please check input params");
		}

		setDatabaseInstance(builder.m_fmdb).setContext(builder.m_context).setDataService(builder.m_dataService);
	}

	public static class Builder {
		private ProfileDatabase m_fmdb = null;
		private Context m_context = null;
		private DataService m_dataService = null;

		public Builder(ProfileDatabase db) {
			this.m_fmdb = db;
		}

		public Builder context(Context ctx) {
			this.m_context = ctx;
			return this;
		}

		public Builder dataService(DataService dsrv) {
			this.m_dataService = dsrv;
			return this;
		}

		public RemoteWipeTaskParams build() {
			return new RemoteWipeTaskParams(this);
		}
	}
}
