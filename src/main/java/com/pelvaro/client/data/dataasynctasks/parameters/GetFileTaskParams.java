/*
 * Collects the inputs for a file fetch in a nested Builder. build() passes the Builder to the
 * private constructor, which checks the required values and copies every value into the inherited
 * TaskParamsBuilder fields. The task later reads them back through the base-class getters.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.data.DataFileUtil;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

public class GetFileTaskParams extends TaskParamsBuilder {
	

	/**
	 * The data service, context and file item must all be non-null. The cached item may stay null,
	 * and the edit flag and scratch pad type may keep their Builder defaults (false and NONE).
	 */
	private GetFileTaskParams(Builder builder){
		if (builder.m_dataService == null
			|| builder.m_context == null
			|| builder.m_fileItem == null) {
				throw new IllegalArgumentException ("AsyncTaskParams could not be constructed. Please check input params");
			}
		
		// Each base setter returns TaskParamsBuilder, so one chain can mix any of them. Each
		// setter writes its own field, so the order of the calls does not change the result.
		setDataItem(builder.m_fileItem).setCachedDataItem(builder.m_cachedItem)
			.setScratchPadType(builder.m_scratchpadType).setIsEditFile(builder.m_isEditAllowed)
			.setContext(builder.m_context).setDataService(builder.m_dataService);
	}
	
	public static class Builder {
		private DataItem m_fileItem = null;
		private DataItem m_cachedItem = null;
		private boolean m_isEditAllowed = false;
		/**
		 * Stays NONE unless scratchpadType() replaces it, so a Builder that never calls that
		 * method still hands a folder type to setScratchPadType.
		 */
		private DataFileUtil.FOLDER_TYPE m_scratchpadType = DataFileUtil.FOLDER_TYPE.NONE;
		private Context m_context = null;
		private DataService m_dataService = null;
		
		/**
		 * The file item is required; passing null here compiles but makes build() throw
		 * IllegalArgumentException.
		 */
		public Builder(DataItem fileDataItem) {
			this.m_fileItem = fileDataItem;
		}
		
		public Builder cachedItem(DataItem cachedItem) {
			this.m_cachedItem = cachedItem;
			return this;
		}
		
		public Builder isEditFile(boolean isEdit) {
			this.m_isEditAllowed = isEdit;
			return this;
		}
		
		public Builder scratchpadType(DataFileUtil.FOLDER_TYPE type) {
			this.m_scratchpadType = type;
			return this;
		}
		
		public Builder context(Context ctx) {
			this.m_context = ctx;
			return this;
		}
		
		public Builder dataService(DataService dsrv) {
			this.m_dataService = dsrv;
			return this;
		}
		
		public GetFileTaskParams build() {
			return new GetFileTaskParams(this);
		}
	}
}
