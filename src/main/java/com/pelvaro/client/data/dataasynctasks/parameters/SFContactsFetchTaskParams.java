/*
 * Holds the filter text, contact category and data service for a contacts fetch. The Builder
 * gathers them, and the private constructor stores them in base-class fields that are read back
 * through getSFContactsFetchFilterText and getSFContactType.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.data.DataService;

public class SFContactsFetchTaskParams extends TaskParamsBuilder {
	
	/**
	 * Categories of contacts. DEFAULT is the starting value both in this Builder and in the base
	 * class when no type is chosen.
	 */
	public enum CONTACT_TYPE {
		SHARED,		
		GROUP,
		PERSONAL,
		EMPLOYEE,
		DEFAULT
	};
	
	
	/**
	 * Only the data service is checked, so a null filter text or a null contact type passes
	 * through unchanged.
	 */
	private SFContactsFetchTaskParams(Builder builder) {

		if (builder.m_dataService == null) {
			throw new IllegalArgumentException("AsyncTaskParams could not be constructed. Please check input params");
		}

		setSFContactsFetchFilterText(builder.m_filterString)
		.setDataService(builder.m_dataService)
		.setSFContactsType(builder.m_contactType);

	}
	
	public static class Builder {
		/**
		 * The constructor always overwrites this empty-string default, so Builder(null) leaves the
		 * filter text null.
		 */
		private String m_filterString = "";
		private CONTACT_TYPE m_contactType = CONTACT_TYPE.DEFAULT;
		private DataService m_dataService = null;

		public Builder(String filterText) {
			this.m_filterString = filterText;
		}

		public Builder dataService(DataService dsrv) {
			this.m_dataService = dsrv;
			return this;
		}
		
		public Builder SFContactType(CONTACT_TYPE type) {
			this.m_contactType = type;
			return this;
		}

		public SFContactsFetchTaskParams build() {
			return new SFContactsFetchTaskParams(this);
		}
	}
}
