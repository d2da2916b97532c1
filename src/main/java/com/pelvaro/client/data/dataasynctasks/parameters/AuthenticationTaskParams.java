/*
 * Builds authentication parameters holding a context, a data service, a profile database and a
 * flag to skip the remote-wipe check after login. The nested Builder collects these, and the
 * private constructor validates them and copies them into the TaskParamsBuilder fields.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.data.DataService;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class AuthenticationTaskParams extends TaskParamsBuilder {

	/**
	 * The context, data service and database are required. The skip flag is optional and defaults
	 * to false, meaning the check is performed.
	 */
	private AuthenticationTaskParams(Builder builder) {
		if (null == builder.m_context || null == builder.m_dataService || null == builder.m_fmddb)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setSkipRemoteWipeCheckPostAuthentication(builder.m_skipRemoteWipeCheck).setContext(builder.m_context)
				.setDataService(builder.m_dataService).setDatabaseInstance(builder.m_fmddb);
	}

	public static class Builder {
		private Context m_context;
		private DataService m_dataService;
		private ProfileDatabase m_fmddb;
		private boolean m_skipRemoteWipeCheck;

		/**
		 * Only the database is taken here. context() and dataService() must both be called before
		 * build(), or it throws IllegalArgumentException.
		 */
		public Builder(ProfileDatabase fmddb) {
			this.m_context = null;
			this.m_dataService = null;
			this.m_skipRemoteWipeCheck = false;

			this.m_fmddb = fmddb;
		}

		public Builder skipRemoteWipeCheckPostAuthentication(boolean skipRemoteWipeCheck) {
			this.m_skipRemoteWipeCheck = skipRemoteWipeCheck;
			return this;
		}

		public Builder context(Context context) {
			this.m_context = context;
			return this;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}

		public AuthenticationTaskParams build() {
			return new AuthenticationTaskParams(this);
		}
	}
}
