/*
 * Builds breadcrumb parameters from one data item and a data service, both required, through the
 * nested Builder.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class FolderBreadCrumbsTaskParams extends TaskParamsBuilder {

	private FolderBreadCrumbsTaskParams(Builder builder) {
		// A null item, or a service never set with dataService(), throws IllegalArgumentException
		// before any field is filled.
		if (null == builder.m_dataService || null == builder.m_fileItem)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItem(builder.m_fileItem).setDataService(builder.m_dataService);
	}

	public static class Builder {
		private DataItem m_fileItem;
		private DataService m_dataService;

		public Builder(DataItem dataItem) {
			this.m_fileItem = null;
			this.m_dataService = null;

			this.m_fileItem = dataItem;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}

		public FolderBreadCrumbsTaskParams build() {
			return new FolderBreadCrumbsTaskParams(this);
		}
	}
}
