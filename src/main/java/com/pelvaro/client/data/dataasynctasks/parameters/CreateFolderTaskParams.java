/*
 * Builds folder-creation parameters holding the parent item, the new folder's name and the data
 * service. The private constructor rejects any missing value, so a built object always has all
 * three.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.Util;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class CreateFolderTaskParams extends TaskParamsBuilder {

	/**
	 * A null or empty folder name fails the same way as a null parent or a null service. For
	 * example, a name of "" throws IllegalArgumentException.
	 */
	private CreateFolderTaskParams(Builder builder) {
		if (null == builder.m_folderItem || null == builder.m_dataService
				|| Util.isNullOrEmptyString(builder.m_folderName))
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItem(builder.m_folderItem).setFolderName(builder.m_folderName)
				.setDataService(builder.m_dataService);
	}

	public static class Builder {
		private DataItem m_folderItem;
		private String m_folderName;
		private DataService m_dataService;

		/**
		 * The parent item and name come from the arguments. The data service must still be
		 * supplied with dataService() before build().
		 */
		public Builder(DataItem folderItem, String folderName) {
			this.m_folderItem = null;
			this.m_folderName = "";
			this.m_dataService = null;

			this.m_folderItem = folderItem;
			this.m_folderName = folderName;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}

		public CreateFolderTaskParams build() {
			return new CreateFolderTaskParams(this);
		}
	}
}
