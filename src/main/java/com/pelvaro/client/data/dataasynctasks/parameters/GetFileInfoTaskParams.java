/*
 * Builds file-info query parameters from a query type, an optional path on the remote store, an
 * optional data item and a required data service.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.dataasynctasks.GetFileInfoTask;

public class GetFileInfoTaskParams extends TaskParamsBuilder {

	private GetFileInfoTaskParams(Builder builder) {
		// Only the data service is checked. The query type, path and item are copied even if null.
		// This allows, for example, a path-based query with no item.
		if (null == builder.m_dataService)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setFileInfoQueryInputType(builder.m_queryType).setFilePathOnShareFile(builder.m_filePathonShareFile)
		.setDataItem(builder.m_fileItem).setDataService(builder.m_dataService);
	}

	public static class Builder {
		private GetFileInfoTask.QUERY_TYPE m_queryType;
		private String m_filePathonShareFile;
		private DataService m_dataService;
		private DataItem m_fileItem;

		/**
		 * The path starts as "" and the item stays null unless filePathOnShareFile() or fileItem()
		 * is called. The NONE default for the query type is overwritten at once by the argument.
		 */
		public Builder(GetFileInfoTask.QUERY_TYPE queryType) {
			this.m_queryType = GetFileInfoTask.QUERY_TYPE.NONE;
			this.m_filePathonShareFile = "";
			this.m_dataService = null;

			this.m_queryType = queryType;
		}

		public Builder filePathOnShareFile(String filePathonShareFile) {
			this.m_filePathonShareFile = filePathonShareFile;
			return this;
		}
		
		public Builder fileItem(DataItem dataItem) {
			this.m_fileItem = dataItem;
			return this;
		}
		
		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}

		public GetFileInfoTaskParams build() {
			return new GetFileInfoTaskParams(this);
		}
	}
}
