package com.pelvaro.client.data.dataasynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataAccount;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Background task that checks each stored data account for a remote wipe order, removes the
 * accounts the service names from the profile database, and posts back the per-account wipe
 * status.
 */
public class RemoteWipeTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>{

	private DataUIParams
					m_uiParams;
	private DataAsyncTaskResult
					m_taskResult;
	private DataAsyncCallbackInterfaces.RemoteWipeTask
					m_callback;
	private AsyncTaskEventSinks.UIEventSink
					m_uiCallback;
	private Context 
					m_context;
	private DataService
					m_dataService;
	/**
	 * Replaced under m_lock before each request, so another thread holding the lock always sees
	 * the request currently in flight.
	 */
	private AbortableHttpRequest
					m_httpRequest;
	private ProfileDatabase
					m_fmdDb;
	private Object
					m_lock;
	private ArrayList<DataAccount>
					m_accountsToBeWiped,
					m_dataAccounts,
					m_wipeAccounts;
	
	
	private static final String TAG = "RemoteWipeTask";
	
	
	public RemoteWipeTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.RemoteWipeTask callback, DataUIParams uiparams)
	{
		this.m_callback 							= callback;
		this.m_uiCallback 							= uiCallback;
		this.m_uiParams 							= uiparams;
		this.m_lock									= new Object();
	}
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	protected void onPreExecute() {
        
    }

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... params) {
		
		TaskParamsBuilder fetchTaskParams = params[0];
		m_context					= fetchTaskParams.getConext();
		m_dataService				= fetchTaskParams.getDataService();
		m_fmdDb						= fetchTaskParams.getDatabaseInstance();
		// The result is replaced per account inside the loop, so the returned result reflects only
		// the last account checked, or the exception that stopped the loop.
		m_taskResult				= new DataAsyncTaskResult(DataAsyncTasks.RemoteWipeTask);
		//Get the data accounts from which the remote wipe status need to fetched.
		m_dataAccounts				= m_fmdDb.getDataAccounts();
		// Collects every wiped account across all iterations; it is handed to the success
		// callback, not the per-account result.
		m_wipeAccounts				= new ArrayList<DataAccount>();
		
		try{
			//Check the remote wipe status of each data account that has a sub domain and a device id
			for(DataAccount account:m_dataAccounts){
				// Reset so a wipe list from an earlier account is never applied to this one.
				m_accountsToBeWiped			= null;
				m_taskResult				= new DataAsyncTaskResult(DataAsyncTasks.RemoteWipeTask);
				// Accounts lacking a sub domain or device id cannot be checked and are skipped
				// without touching the result.
				if(Util.isNullOrEmptyString(account.getSubDomain())    ||    Util.isNullOrEmptyString(account.getDeviceId())){
					continue;
				}
				synchronized (m_lock) {
					m_httpRequest			=	new HttpGet();
				}
				//Ask the service which accounts have to be wiped.
				if(!isCancelled() ){
					m_accountsToBeWiped	=	m_dataService.performRemoteWipeCheck(m_httpRequest, account, m_dataAccounts, m_taskResult);
				}
				else{
					// Cancellation stops checking the remaining accounts; accounts already wiped
					// stay in m_wipeAccounts.
					break;
				}
				//The accounts to be wiped are removed from the profile database.
				if(m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_DEVICE_TO_BE_WIPED){
					// The database removal happens before the POST, so a failed or cancelled POST
					// still leaves the accounts removed.
					JsonArray wipeStatus		= 	wipeData(m_context, m_fmdDb, account, m_accountsToBeWiped, m_dataAccounts, m_wipeAccounts);
					synchronized (m_lock) {
						m_httpRequest			=	new HttpPost();
					}
					//Once the accounts are removed, POST the wipe status to the service.
					if(!isCancelled() ){
						m_dataService.postRemoteWipeSucess(m_httpRequest, account, wipeStatus, m_taskResult);
					}
					else{
						break;
					}
				}
			}
		}catch (URISyntaxException e) {
			Log.e(TAG, "URISyntaxException::" + e.getMessage());
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
			m_taskResult.setException(e);
		}catch (JsonParseException e) {
			Log.e(TAG, "JsonParseException::" + e.getMessage());
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
			m_taskResult.setException(e);
		}catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException::" + e.getMessage());
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
			m_taskResult.setException(e);
		}catch (IOException e) {
			Log.e(TAG, "IOException::" + e.getMessage());
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
			m_taskResult.setException(e);
		}
		return m_taskResult;
	}
	
	 /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    protected void onPostExecute(DataAsyncTaskResult taskResult) {
        // Success is reported only when the final result asked for a wipe; a later account with no
        // wipe order makes earlier wipes report as failure.
        if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_DEVICE_TO_BE_WIPED){
        	m_callback.onRemoteWipeTaskSuccess(taskResult, m_wipeAccounts);
        }
        else{
        	m_callback.onRemoteWipeTaskFailure(taskResult);
        }
    }
	

	/**
	 * Removes the accounts to be wiped from the profile database and adds them to the wiped accounts.
	 * A user id of "all" wipes the active data account.
	 * @return the wipe status of each account, as JSON objects with "id" and "success".
	 */
	public static JsonArray wipeData(Context context, ProfileDatabase profileDb, DataAccount activeDataAccount, ArrayList<DataAccount> accountsToBeWiped, ArrayList<DataAccount> dataAccounts, ArrayList<DataAccount> wipedAccounts){
		JsonArray status = new JsonArray();
		if( accountsToBeWiped != null){
			for(DataAccount  account : accountsToBeWiped){
				String userId		=	account.getUserId();
				JsonObject obj	=	new JsonObject();
				obj.addProperty("id", userId);
				// "all" wipes only the account whose check returned this list, not every stored
				// account.
				if(userId.equals("all")){
					obj.addProperty("success", "true");
					profileDb.removeDataAccountWithUserId(activeDataAccount.getUserId());
					wipedAccounts.add(activeDataAccount);
				}
				else if(isUserInAccounts(userId, dataAccounts)){
					obj.addProperty("success", "true");
					profileDb.removeDataAccountWithUserId(account.getUserId());
					DataAccount accountToBeWiped  = getSimilarDataAccountFromDB(account, dataAccounts);
					// Guarded because the lookup can return null even after the exact match above.
					if(accountToBeWiped != null) wipedAccounts.add(accountToBeWiped);
				}
				else{
					obj.addProperty("success", "false");
				}
				status.add(obj);
			}
		}
		return status;
	}
	/**
	 * Searches for a data account with same userId in the DB.
	 * @return true if a data account has the same user Id, false otherwise
	 */
	private static boolean isUserInAccounts(String userId, ArrayList<DataAccount> accounts){
		boolean ret = false;
		// Exact, case-sensitive comparison; an empty list gives false.
		for(int i=0; i<accounts.size(); i++){
			if(userId.equals(accounts.get(i).getUserId())){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Finds the account in the list whose user id matches, ignoring case.
	 * @return the matching data account, or null if there is none.
	 */
	private static DataAccount getSimilarDataAccountFromDB(DataAccount accountone, ArrayList<DataAccount> accounttwo)
	{
		  DataAccount returnValue = null;
		  for(DataAccount account : accounttwo){
			  // First match wins if several accounts share a user id ignoring case.
			  if (account.getUserId().equalsIgnoreCase(accountone.getUserId())) {
				  returnValue = account;
				  break;
			  }
		  }
		  return returnValue;
	  	  
	}
}
