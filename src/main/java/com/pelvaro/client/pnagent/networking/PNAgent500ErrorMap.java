/*
 * Translates error strings into AsyncTaskStatus values and password-change error strings into
 * PasswordChangeTaskResult values. The static initializer fills both lookup tables once, when the
 * class is initialised. The JVM finishes that step before either public method can run, so lookups
 * always see the full tables. Each lookup lowercases its input before matching the all-lowercase
 * keys. A null or unmatched string yields a fixed fallback instead of null.
 */
package com.pelvaro.client.pnagent.networking;

import com.pelvaro.client.pnagent.asynctasks.results.PasswordChangeTaskResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.util.SortedMap;
import java.util.TreeMap;

public class PNAgent500ErrorMap
{

	/**
	 * Keys are lowercase error strings, and values are put here only by
	 * createPnAgentErrorStringMap.
	 */
	private static SortedMap<String, AsyncTaskStatus> m_errorStringMap;
	private static SortedMap<String, PasswordChangeTaskResult> m_passwordErrorStringMap;

	static
	{
		createPnAgentErrorStringMap();
		createPnAgentPasswordErrorStringMap();
	}
	
	/**
	 * For example, "CharlotteErrorBadCredentials" lowercases to charlotteerrorbadcredentials and
	 * returns StatusBadCredentials, while "Timeout" or null returns StatusErrorOther; the result
	 * is never null.
	 */
	public static AsyncTaskStatus getPnAgentStatus(String errorString)
	{
		AsyncTaskStatus status = null;
		if(errorString != null)
		{
			status = m_errorStringMap.get(errorString.toLowerCase());
		}
		if(status == null)
		{
			status = AsyncTaskStatus.StatusErrorOther;
		}
		
		return status;
	}
	
	/**
	 * Same lookup as getPnAgentStatus but against the password table, so
	 * "ChangePasswordErrorOldPasswordInvalid" gives StatusOldPasswordInvalid and anything
	 * unmatched, including null, gives StatusOperationFailed.
	 */
	public static PasswordChangeTaskResult getPnAgentPasswordErrorStatus(String errorString)
	{
		PasswordChangeTaskResult result = null;
		if(errorString != null)
		{
			result = m_passwordErrorStringMap.get(errorString.toLowerCase());
		}
		if(result == null)
		{
			result = PasswordChangeTaskResult.StatusOperationFailed;
		}
		
		return result;
	}
	
	private static void createPnAgentPasswordErrorStringMap()
	{
		m_passwordErrorStringMap = new TreeMap<String, PasswordChangeTaskResult>(); 
				

		m_passwordErrorStringMap.put("changepassworderroroldpasswordinvalid", PasswordChangeTaskResult.StatusOldPasswordInvalid);
		m_passwordErrorStringMap.put("changepassworderrornewpasswordinvalid", PasswordChangeTaskResult.StatusNewPasswordInvalid);
		// Maps to the same value as the fallback, so this key gives the same result as an unknown
		// string.
		m_passwordErrorStringMap.put("changepassworderroroperationfailed", PasswordChangeTaskResult.StatusOperationFailed);
		m_passwordErrorStringMap.put("changepassworderrorfailedconsistencycheck", PasswordChangeTaskResult.StatusFailedConsistencyCheck);
	}
	
	private static void createPnAgentErrorStringMap()
	{
		m_errorStringMap = new TreeMap<String, AsyncTaskStatus>(); 
				

		// Keys must stay lowercase: the lookup lowercases its argument, so a key with any
		// uppercase letter could never match.
		m_errorStringMap.put("charlotteerrorunspecified"		 		 	, AsyncTaskStatus.StatusErrorOther);
		m_errorStringMap.put("charlotteerrorbadcredentials"		 		 	, AsyncTaskStatus.StatusBadCredentials);
		m_errorStringMap.put("noconfigurationfile"         			 		, AsyncTaskStatus.StatusNoConfigurationFile);
		m_errorStringMap.put("resourceunavailable"         			 		, AsyncTaskStatus.StatusResourceUnavailable);
		m_errorStringMap.put("appremoved"              				 		, AsyncTaskStatus.StatusApplicationRemoved);
		m_errorStringMap.put("activesessionlimitreached"   					, AsyncTaskStatus.StatusActiveSessionLimitReached);
		//Password expiry and change
		m_errorStringMap.put("charlotteerroraccountdisabled"   				, AsyncTaskStatus.StatusAccountDisabled);
		m_errorStringMap.put("charlotteerroraccountlockedout"   			, AsyncTaskStatus.StatusAccountLockedOut);
		m_errorStringMap.put("charlotteerrorcredentialsmustchange"   		, AsyncTaskStatus.StatusCredentialsMustChange);
		m_errorStringMap.put("charlotteerrorcredentialsexpired"   			, AsyncTaskStatus.StatusCredentialsExpired);
		m_errorStringMap.put("charlotteerrorinvalidlogonhours"   			, AsyncTaskStatus.StatusInvalidLogonHours);
		m_errorStringMap.put("noavailableworkstation"   					, AsyncTaskStatus.StatusNoAvailableWorkstation);
		m_errorStringMap.put("charlotteerrorother"   						, AsyncTaskStatus.StatusErrorOther);
		m_errorStringMap.put("operationinprogress"   						, AsyncTaskStatus.StatusOperationInProgress);
		m_errorStringMap.put("workstationconnectionrefused"   				, AsyncTaskStatus.StatusWorkstationConnectionRefused);
		m_errorStringMap.put("workstationinmaintenance"   					, AsyncTaskStatus.StatusWorkstationInMaintenance);
	}
}
