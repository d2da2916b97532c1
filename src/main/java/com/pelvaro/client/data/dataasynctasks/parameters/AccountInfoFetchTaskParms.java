/*
 * Collects an account's mail address, password and data service into the shared TaskParamsBuilder
 * fields for an account-info fetch, built through the nested Builder.
 */
package com.pelvaro.client.data.dataasynctasks.parameters;

import com.pelvaro.client.Util;
import com.pelvaro.client.data.DataService;

public class AccountInfoFetchTaskParms extends TaskParamsBuilder {

	/**
	 * Throws IllegalArgumentException if the address or password is null or empty, or the data
	 * service is missing. This means build() never yields a partly filled object.
	 */
	private AccountInfoFetchTaskParms(Builder builder) {
		if (Util.isNullOrEmptyString(builder.m_userMailAddress) || Util.isNullOrEmptyString(builder.m_userPassword)
				|| null == builder.m_dataService)
			throw new IllegalArgumentException(
					"AsyncTaskParams could not be constructed. Please check input params");

		setUserMailAddress(builder.m_userMailAddress).setUserPassword(builder.m_userPassword)
				.setDataService(builder.m_dataService);
	}

	public static class Builder {
		private String m_userMailAddress;
		private String m_userPassword;
		private DataService m_dataService;

		/**
		 * The empty defaults are overwritten at once. A null argument therefore still reaches the
		 * check in build() and fails there.
		 */
		public Builder(String userName, String pwd) {
			this.m_userMailAddress = "";
			this.m_userPassword = "";
			this.m_dataService = null;

			this.m_userMailAddress = userName;
			this.m_userPassword = pwd;
		}

		public Builder dataService(DataService dataService) {
			this.m_dataService = dataService;
			return this;
		}

		public AccountInfoFetchTaskParms build() {
			return new AccountInfoFetchTaskParms(this);
		}
	}
}
