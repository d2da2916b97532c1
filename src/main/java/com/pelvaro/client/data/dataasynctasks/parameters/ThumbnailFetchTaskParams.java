/*
 * Collects an item, a thumbnail size, a context and a data service for a thumbnail fetch. The
 * Builder takes the item and size up front and the rest through chained calls. build() checks the
 * references and then copies all four into the base-class fields, which are read back through
 * getDataItem, getThumbnailSize, getConext and getDataService.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class ThumbnailFetchTaskParams  extends TaskParamsBuilder {
	
	/**
	 * The item, context and data service must be non-null. The size is not checked, so zero or
	 * negative values reach the task as given.
	 */
	private ThumbnailFetchTaskParams(Builder builder){
		if (builder.m_dataService == null
			|| builder.m_context == null
			|| builder.m_dataItem == null) {
				throw new IllegalArgumentException ("AsyncTaskParams could not be constructed. Please check input params");
			}
		
		setDataItem(builder.m_dataItem).setThumbnailSize(builder.m_thumbnailSize)
			.setContext(builder.m_context).setDataService(builder.m_dataService);
	}
	
	public static class Builder {
		
		private int m_thumbnailSize = 0;
		private DataItem m_dataItem = null;
		private Context m_context = null;
		private DataService m_dataService = null;
		
		/**
		 * The size is copied unchanged; for example, Builder(item, 128) followed by context and
		 * service calls yields getThumbnailSize() == 128.
		 */
		public Builder(DataItem dataItem, int thumbnailSize) {
			this.m_dataItem = dataItem;
			this.m_thumbnailSize = thumbnailSize;
		}
		
		public Builder context(Context ctx) {
			this.m_context = ctx;
			return this;
		}
		
		public Builder dataService(DataService dsrv) {
			this.m_dataService = dsrv;
			return this;
		}
		
		public ThumbnailFetchTaskParams build() {
			return new ThumbnailFetchTaskParams(this);
		}
	}
}
