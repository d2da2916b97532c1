/*
 * Carries a folder item and a data service for a folder-info request. The Builder gathers both,
 * and the private constructor checks them before storing them in the base-class fields. No context
 * is ever set, so getConext() on the result returns null.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class GetFolderInfoTaskParams  extends TaskParamsBuilder {
	
	
	/**
	 * Throws IllegalArgumentException when either the data service or the folder item is null.
	 */
	private GetFolderInfoTaskParams(Builder builder){
		if (builder.m_dataService == null	|| null == builder.m_folderItem) {
				throw new IllegalArgumentException ("AsyncTaskParams could not be constructed. Please check input params");
			}
		
		setDataItem(builder.m_folderItem).setDataService(builder.m_dataService);
	}
	
	public static class Builder{
		
		private DataItem m_folderItem = null;
		private DataService m_dataService = null;
		
		public Builder(DataItem folderItem) {
			this.m_folderItem = folderItem;
		}
		
		public Builder dataService(DataService dsrv) {
			this.m_dataService = dsrv;
			return this;
		}
		
		public GetFolderInfoTaskParams build() {
			return new GetFolderInfoTaskParams(this);
		}
	}
}
