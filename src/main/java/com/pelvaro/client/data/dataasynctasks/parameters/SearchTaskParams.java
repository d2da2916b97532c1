/*
 * Checks a search query and its data service, then stores both in the base class for a search
 * task.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.Util;
import com.pelvaro.client.data.DataService;

public class SearchTaskParams extends TaskParamsBuilder {
	private SearchTaskParams(Builder builder) {
		// Construction fails when the data service is null or when Util.isNullOrEmptyString
		// returns true for the query.
		if (builder.m_dataService == null || Util.isNullOrEmptyString(builder.m_searchQuery)) {
			throw new IllegalArgumentException("AsyncTaskParams could not be constructed. Please check input params");
		}

		setSearchQuery(builder.m_searchQuery).setDataService(builder.m_dataService);

	}

	public static class Builder {
		/**
		 * The constructor replaces this default with its argument. Query checks happen only in
		 * build(), not when the Builder is created.
		 */
		private String m_searchQuery = "";
		private DataService m_dataService = null;

		public Builder(String query) {
			this.m_searchQuery = query;
		}

		public Builder dataService(DataService dsrv) {
			this.m_dataService = dsrv;
			return this;
		}

		public SearchTaskParams build() {
			return new SearchTaskParams(this);
		}
	}

}
