/*
 * Initializes a Bluetooth smart card reader on a background thread and, on success, builds an HTTP
 * client that authenticates with the smart card. onPreExecute registers a cancel hook.
 * doInBackground checks Bluetooth support and state and looks up the paired reader address. It
 * then asks the vendor context on m_profileData.m_scContext to initialize the card and maps each
 * vendor outcome to an AsyncTaskStatus. onPostExecute sends StatusSuccess results to the success
 * callback and all others to the failure callback, in both cases with the profile data.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import com.pelvaro.client.ClientName;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.httputilities.UserAgentHelper;
import com.pelvaro.client.io.net.ip.SSLLibraryException;
import com.pelvaro.client.pnagent.asynctasks.parameters.StartupSmartcardInitializationTaskParams;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.StartupSmartcardInitializationTaskResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.smartcard.ISmartCardVendor;
import com.pelvaro.client.smartcard.SmartcardContext;
import com.pelvaro.client.smartcard.SmartcardUtility;

import java.io.IOException;

public class StartupSmartcardInitializationTask extends IAsyncTask.DefaultDelegate<StartupSmartcardInitializationTaskParams, Void, StartupSmartcardInitializationTaskResult> 
{
	private static final String TAG = "StartupSmartcardInitializationTask";
	
	private AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks m_completionCallback;
	
	private AsyncTaskEventSinks.UIEventSink m_uiCallbacks;
	
	private ProfileData m_profileData;
	
	public StartupSmartcardInitializationTask
	(
			AsyncTaskEventSinks.UIEventSink uiCallback,
			AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks completionCallback,
			ProfileData profileData
	)
	{
		m_completionCallback = completionCallback;
		m_uiCallbacks = uiCallback;
		m_profileData = profileData;
	}
	
    @Override public void onPreExecute(final IAsyncTask<StartupSmartcardInitializationTaskParams, Void, StartupSmartcardInitializationTaskResult> task) 
    {
    	Log.d(TAG,"onPreExecute");
    	//notify ui thread
    	AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback = new AsyncTaskEventSinks.AsyncTaskCancelCallback() 
    	{
    		@Override	public void onCancelled() 
    		{
    			task.cancel(true);
    			
    	    	StartupSmartcardInitializationTaskResult taskResult = new StartupSmartcardInitializationTaskResult();
    	    	taskResult.m_taskStatus = AsyncTaskStatus.StatusErrorOther;
    	    	//notify the cancellation
    	    	m_completionCallback.onStartupSmartcardInitializationTaskCancel(m_profileData);
    		}
    	};
    	m_uiCallbacks.onAysncTaskPreExecute(this, cancelCallback, true);
    }
	
	@Override
	public StartupSmartcardInitializationTaskResult doInBackground(
			IAsyncTask<StartupSmartcardInitializationTaskParams, Void, StartupSmartcardInitializationTaskResult> task,
			StartupSmartcardInitializationTaskParams... params) 
	{
    	
		Log.d(TAG,"doInBackground");
		
		StartupSmartcardInitializationTaskParams p = params[0];
		
    	StartupSmartcardInitializationTaskResult startupSmartcardInitializationTaskResult = new StartupSmartcardInitializationTaskResult();
    	// The status starts as the generic initialization failure. An SSLLibraryException or
    	// IOException caught below therefore returns that status with no HTTP client.
    	startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusErrorSmartCardInitializationFailed;    	
    	
    	try
    	{
			ClientName.getInstance().initialize(p.activity.getContentResolver());
			
	    	// The user agent is read up front but used only when the card initializes
	    	// successfully.
	    	String userAgent = UserAgentHelper.instance().getUserAgentString();    	
			SmartcardContext scContext = m_profileData.m_scContext;
			
			//initialize smart vendor library
			BluetoothAdapter bluetoothAdapter = p.bluetoothAdapter;

			// A null adapter means the device has no Bluetooth and gives
			// StatusErrorSmartCardNoBluetoothSupport.
			if(bluetoothAdapter != null)
			{
				// When Bluetooth is off or turning off, the user is asked to enable it through the
				// system intent. The task returns StatusErrorSmartCardBluetoothIsOff at once,
				// without waiting for the answer or trying the reader.
				if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)
				{		
					Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    	    p.activity.startActivityForResult(enableBTIntent, 1002);				
		    	    startupSmartcardInitializationTaskResult.m_taskStatus  = AsyncTaskStatus.StatusErrorSmartCardBluetoothIsOff;
				}
				else
				{	
					// A null reader address gives StatusErrorSmartCardNoBaiCardPaired, and the
					// vendor is not called.
					String bthAddress = SmartcardUtility.getBAICardReaderaddress();
					if(bthAddress != null)
					{
						//call initialize on smartcard vendor					
						ISmartCardVendor.SmartcardInitializationResult initializeResult = null;
						// The vendor is initialized with the smart card context's hosting
						// activity, not with p.activity.
						initializeResult = scContext.getVendorContext().initializeSmartCard(m_profileData.m_scContext.getHostingActivity(), bthAddress);
						
						Log.d(TAG,"Smartcard init completed with status " + initializeResult);
						
						// Each vendor outcome maps to one status. For example,
						// SC_InitializeFailedTimeout becomes
						// StatusErrorSmartCardInitializationTimedOut, and any outcome not listed
						// falls to the default.
						switch(initializeResult)
						{
							case SC_InitializeSuccess:
							{
								// The success status is set only after both the client creation
								// and the common-name call return. An exception from either leaves
								// the initial failure status.
								Log.d(TAG,"useragent:" + userAgent);
								//at this point we are ready for using smart card as auth mechanism
								
								//Create a http client with Smart card auth enabled
								startupSmartcardInitializationTaskResult.m_httpClient =
										HttpClientHelper.createSmartCardAuthenticatingHttpClient(
												10000,
												60000,
												userAgent,
												m_profileData.m_scContext.getCertificateSelector()
										);
								//set the host common name on the socket factory
								HttpClientHelper.setSocketFactoryCommonName(startupSmartcardInitializationTaskResult.m_httpClient, m_profileData.m_scContext.getHostCommonName());
								//post a success result on ui thread
								startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusSuccess;
							}
							break;
							case SC_InitializeFailedCouldNotConnect:
							{
								startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusErrorSmartCardFailedToConnect;
							}
							break;
							case SC_PCSCServiceNotFound:
							{
								startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusErrorSmartCardPCSCServiceNotFound;
							}
							break;
							case SC_InitializeFailedInUseByOtherApp:
							{
								startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusErrorSmartCardInUseByAnotherApp;
							}
							break;
							case SC_InitializeFailedTimeout:
							{
								startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusErrorSmartCardInitializationTimedOut;
							}
							break;
							default:
							{
								// This covers any vendor result not listed above and keeps the
								// generic initialization failure.
								startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusErrorSmartCardInitializationFailed;
							}
					}	
				}
				else
				{
					startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusErrorSmartCardNoBaiCardPaired;
				}
	    	}
			}
			else
			{
				startupSmartcardInitializationTaskResult.m_taskStatus = AsyncTaskStatus.StatusErrorSmartCardNoBluetoothSupport;
			}
		}
		catch (SSLLibraryException e)
		{
			e.printStackTrace();
		}
    	catch (IOException e)
		{
			e.printStackTrace();
		}
    	    	
    	return startupSmartcardInitializationTaskResult;
	}
	
    @Override 
    public void onPostExecute(IAsyncTask<StartupSmartcardInitializationTaskParams, Void, StartupSmartcardInitializationTaskResult> task, final StartupSmartcardInitializationTaskResult result)
    {
    	// m_taskStatus is assigned before the try in doInBackground, so it is never null here and
    	// name() can be called.
    	Log.d(TAG,"onPostExecute status = " + result.m_taskStatus.name());
    	if(result.m_taskStatus == AsyncTaskStatus.StatusSuccess)
    	{
    		m_completionCallback.onStartupSmartcardInitializationTaskSuccess(result, m_profileData);
    	}
    	else
    	{
    		m_completionCallback.onStartupSmartcardInitializationTaskFailure(result, m_profileData);
    	}
    }
}
