/*
 * Builds parameters for marking or unmarking a folder as a favourite: the folder item, the desired
 * flag and a data service.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class FavoriteFolderTaskParams extends TaskParamsBuilder {

	/**
	 * The folder item and data service are checked for null. The boolean flag is always copied as
	 * given, true or false.
	 */
	private FavoriteFolderTaskParams(Builder builder) {
		if (null == builder.m_dataItem || null == builder.m_dataService)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItem(builder.m_dataItem).setFavoriteFolderFlag(builder.m_isFavorite).setDataService(builder.m_dataService);
	}

	public static class Builder {
		private DataItem m_dataItem;
		private DataService m_dataService;
		private boolean m_isFavorite;
		
		/**
		 * The favourite flag is set from the argument. No later builder call can change it.
		 */
		public Builder(DataItem folderItem, boolean isFavorite) {
			this.m_dataItem = null;
			this.m_dataService = null;

			this.m_dataItem = folderItem;
			this.m_isFavorite = isFavorite;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}
		
		public FavoriteFolderTaskParams build() {
			return new FavoriteFolderTaskParams(this);
		}
	}
}
