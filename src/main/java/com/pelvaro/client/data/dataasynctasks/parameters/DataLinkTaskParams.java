/*
 * Builds link-creation parameters for a list of data items, with a string-to-string share map, a
 * context and a data service. All four must be non-null or the private constructor throws
 * IllegalArgumentException.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

import java.util.ArrayList;
import java.util.HashMap;

public class DataLinkTaskParams extends TaskParamsBuilder {

	private DataLinkTaskParams(Builder builder) {
		// Only null is rejected. An empty item list or an empty map passes and is stored as given.
		if (null == builder.m_dataItems || null == builder.m_dataService || null == builder.m_map || null == builder.m_context)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItems(builder.m_dataItems).setContext(builder.m_context)
				.setDataService(builder.m_dataService).setFileShareMap(builder.m_map);
	}

	public static class Builder {
		private ArrayList<DataItem> m_dataItems;
		private HashMap<String, String> m_map;
		private Context m_context;
		private DataService m_dataService;

		/**
		 * The list and map are stored by reference, so later changes the caller makes to them show
		 * through in the built parameters.
		 */
		public Builder(ArrayList<DataItem> dataItems, HashMap<String, String> map) {
			this.m_dataItems = null;
			this.m_context = null;
			this.m_map = null;
			this.m_dataService = null;

			this.m_dataItems = dataItems;
			this.m_map = map;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}

		public Builder context(Context context) {
			this.m_context = context;
			return this;
		}

		public DataLinkTaskParams build() {
			return new DataLinkTaskParams(this);
		}
	}
}
