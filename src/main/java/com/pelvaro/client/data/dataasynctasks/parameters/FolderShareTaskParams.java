package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.SFAclList;

import java.util.HashMap;

/**
 * Builds folder-share parameters from a folder item and an operation kind, with an optional share
 * map and an optional ACL list. Two builder constructors differ only in where the map comes from.
 * The private constructor requires just the item and data service, and copies all five values into
 * the TaskParamsBuilder fields.
 */
public class FolderShareTaskParams extends TaskParamsBuilder {
	
	/**
	 * The kind of share action the built parameters describe. NONE is the builder's placeholder
	 * before the constructor argument overwrites it.
	 */
	public enum FolderShareOperation {
		MODIFY_FOLDER_PERMISSIONS,
		GET_ACL,
		REVOKE,
		ADD_USER,
		NONE
	}

	private FolderShareTaskParams(Builder builder) {
		// The map, ACL list and operation are not validated. A null operation or a null map from
		// the three-argument constructor is passed on as is.
		if (null == builder.m_dataItem || null == builder.m_dataService)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItem(builder.m_dataItem).setDataService(builder.m_dataService).setFileShareMap(builder.m_map)
		.setSFAclItem(builder.m_sfAclItem).setFolderShareOperationType(builder.m_operation);
	}

	public static class Builder {
		private DataItem m_dataItem;
		private HashMap<String, String> m_map;
		private FolderShareOperation m_operation;
		private SFAclList m_sfAclItem;
		private DataService m_dataService;

		/**
		 * With this constructor the map is a fresh empty HashMap, so the built parameters never
		 * carry a null map.
		 */
		public Builder(DataItem dataItem, FolderShareOperation operation) {
			this.m_dataItem = null;
			this.m_map = new HashMap<String, String>();
			this.m_operation = FolderShareOperation.NONE;
			this.m_sfAclItem = null;
			this.m_dataService = null;

			this.m_dataItem = dataItem;
			this.m_operation = operation;
			this.m_map.clear();
		}
		
		/**
		 * The caller's map replaces the fresh one by reference. Later changes the caller makes to
		 * it show through, and a null argument is stored as null.
		 */
		public Builder(DataItem dataItem, HashMap<String, String> map, FolderShareOperation operation) {
			this.m_dataItem = null;
			this.m_map = new HashMap<String, String>();
			this.m_operation = FolderShareOperation.NONE;
			this.m_sfAclItem = null;
			this.m_dataService = null;

			this.m_dataItem = dataItem;
			this.m_operation = operation;
			this.m_map = map;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}
		
		public FolderShareTaskParams build() {
			return new FolderShareTaskParams(this);
		}
		
		/**
		 * Optional. When it is not called, the ACL item passed on in build() is null.
		 */
		public Builder SFAclItem(SFAclList sfAclItem) {
			this.m_sfAclItem = sfAclItem;
			return this;
		}
	}
}
