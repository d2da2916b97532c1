/*
 * Builds delete parameters from one data item and a data service, both required, through the
 * nested Builder.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class DeleteTaskParams extends TaskParamsBuilder {

	private DeleteTaskParams(Builder builder) {
		// Either value being null throws IllegalArgumentException. This happens, for example, when
		// dataService() was never called on the builder.
		if (null == builder.m_dataItem || null == builder.m_dataService)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItem(builder.m_dataItem).setDataService(builder.m_dataService);
	}

	public static class Builder {
		private DataItem m_dataItem;
		private DataService m_dataService;

		public Builder(DataItem dataItem) {
			this.m_dataItem = null;
			this.m_dataService = null;

			this.m_dataItem = dataItem;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}

		public DeleteTaskParams build() {
			return new DeleteTaskParams(this);
		}
	}
}
