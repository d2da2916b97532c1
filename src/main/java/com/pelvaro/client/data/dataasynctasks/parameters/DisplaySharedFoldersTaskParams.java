/*
 * Builds parameters for listing shared folders, starting from a fixed folder item and needing only
 * a data service from the caller.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FolderDataItem;

public class DisplaySharedFoldersTaskParams extends TaskParamsBuilder {

	private DisplaySharedFoldersTaskParams(Builder builder) {
		if (null == builder.m_dataItem || null == builder.m_dataService)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItem(builder.m_dataItem).setDataService(builder.m_dataService);
	}

	public static class Builder {
		private DataItem m_dataItem;
		private DataService m_dataService;

		/**
		 * The item is always a new FolderDataItem with id "root". A missing data service is
		 * therefore the only way build() can fail.
		 */
		public Builder() {
			this.m_dataItem = null;
			this.m_dataService = null;

			this.m_dataItem = new FolderDataItem("root");
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}
		
		public DisplaySharedFoldersTaskParams build() {
			return new DisplaySharedFoldersTaskParams(this);
		}
	}
}
