/*
 * Packages a target item, a file path and a data service for an upload. The Builder takes the item
 * and path, dataService() adds the service, and build() checks all three before storing them in
 * the base class.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.Util;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class UploadFileTaskParams  extends TaskParamsBuilder {
	
	/**
	 * Fails when the data service or the item is null, or when Util.isNullOrEmptyString returns
	 * true for the path.
	 */
	private UploadFileTaskParams(Builder builder){
		if (builder.m_dataService == null
			|| builder.m_dataItem == null
			|| Util.isNullOrEmptyString(builder.m_filePath)) {
				throw new IllegalArgumentException ("AsyncTaskParams could not be constructed. Please check input params");
			}
		
		setDataItem(builder.m_dataItem).setFilePath(builder.m_filePath).setDataService(builder.m_dataService);
	}
	
	public static class Builder {
		
		/**
		 * The constructor always overwrites this default, so the stored path is exactly what the
		 * caller passed.
		 */
		private String m_filePath = "";
		private DataItem m_dataItem = null;
		private DataService m_dataService = null;
		
		public Builder(DataItem dataItem, String filePath) {
			this.m_dataItem = dataItem;
			this.m_filePath = filePath;
		}
		
		public Builder dataService(DataService dsrv) {
			this.m_dataService = dsrv;
			return this;
		}
		
		public UploadFileTaskParams build() {
			return new UploadFileTaskParams(this);
		}
	}
}
