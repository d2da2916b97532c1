/*
 * Builds file-sync parameters from a data item, a context and a data service, all required,
 * through the nested Builder.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class FileSyncTaskParams extends TaskParamsBuilder {

	private FileSyncTaskParams(Builder builder) {
		// Throws IllegalArgumentException unless all three values are non-null. Both context() and
		// dataService() must therefore be called before build().
		if (null == builder.m_fileItem || null == builder.m_dataService || null == builder.m_context)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItem(builder.m_fileItem).setContext(builder.m_context)
				.setDataService(builder.m_dataService) ;
	}

	public static class Builder {
		private DataItem m_fileItem;
		private Context m_context;
		private DataService m_dataService;

		/**
		 * Only the item is taken here. The other two values start null until their builder methods
		 * are called.
		 */
		public Builder(DataItem dataItem) {
			this.m_fileItem = null;
			this.m_context = null;
			this.m_dataService = null;

			this.m_fileItem = dataItem;
		}

		public Builder context(Context context) {
			this.m_context = context;
			return this;
		}
		
		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}

		public FileSyncTaskParams build() {
			return new FileSyncTaskParams(this);
		}
	}
}
