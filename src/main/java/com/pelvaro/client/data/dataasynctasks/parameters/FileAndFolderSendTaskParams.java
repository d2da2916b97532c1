/*
 * Builds parameters for sending a file or folder: one data item, a string-to-string share map, a
 * context, a data service and a copy-link flag. The nested Builder collects them, and the private
 * constructor requires every object value to be non-null before copying all five into the
 * TaskParamsBuilder fields.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;

import java.util.HashMap;

public class FileAndFolderSendTaskParams extends TaskParamsBuilder {

	private FileAndFolderSendTaskParams(Builder builder) {
		// The item, map, context and data service must all be present. The copy-link flag is a
		// primitive and is never rejected.
		if (null == builder.m_dataItem || null == builder.m_dataService || null == builder.m_map || null == builder.m_context)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setDataItem(builder.m_dataItem).setContext(builder.m_context)
				.setDataService(builder.m_dataService).setIsFileCopyLink(builder.m_fileCopyLinkStatus).setFileShareMap(builder.m_map);
	}

	public static class Builder {
		private DataItem m_dataItem;
		private HashMap<String, String> m_map;
		private boolean m_fileCopyLinkStatus;
		private Context m_context;
		private DataService m_dataService;

		/**
		 * The copy-link flag starts false. It becomes true only through FileCopyLink(true), which
		 * can be called in any order before build().
		 */
		public Builder(DataItem dataItem, HashMap<String, String> map) {
			this.m_dataItem = null;
			this.m_context = null;
			this.m_fileCopyLinkStatus = false;
			this.m_map = null;
			this.m_dataService = null;

			this.m_dataItem = dataItem;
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

		public Builder FileCopyLink(boolean copyLinkStatus) {
			this.m_fileCopyLinkStatus = copyLinkStatus;
			return this;
		}
		
		public FileAndFolderSendTaskParams build() {
			return new FileAndFolderSendTaskParams(this);
		}
	}
}
