/*
 * Builds parameters for downloading and parsing folder data: a required item and data service,
 * plus an optional file path, assembled by the nested Builder.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class DownloadAndParseDataFoldersTaskParams extends TaskParamsBuilder {

	private DownloadAndParseDataFoldersTaskParams(Builder builder) {
		if (null == builder.m_dataItem || null == builder.m_dataService)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		// The file path is not validated. If filePath() was never called, null is passed on to
		// setFilePath.
		setDataItem(builder.m_dataItem).setDataService(builder.m_dataService).setFilePath(builder.m_filePath);
	}

	public static class Builder {
		private DataItem m_dataItem;
		private DataService m_dataService;
		private String m_filePath ;

		/**
		 * The data item is fixed here. dataService() must be called before build(), while
		 * filePath() may be skipped.
		 */
		public Builder(DataItem dataItem) {
			this.m_dataItem = null;
			this.m_dataService = null;

			this.m_dataItem = dataItem;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}
		
		public Builder filePath(String filepath) {
			this.m_filePath = filepath;
			return this;
		}

		public DownloadAndParseDataFoldersTaskParams build() {
			return new DownloadAndParseDataFoldersTaskParams(this);
		}
	}
}
