/*
 * Runs access gateway authentication on a worker thread while a progress dialog is on screen, then
 * reports the result or a cancellation to a callback. onPreExecute reuses a dialog that is already
 * showing or opens a new cancelable one, and registers this task as its cancel listener in both
 * cases. doInBackground calls authenticate on the gateway held in the AccessGatewayInformation,
 * passing the shared SSL socket factory and the user input handler. onPostExecute passes the
 * dialog and result on. Each callback receives the dialog, and nothing in this class dismisses it.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.pnagent.AccessGatewayInformation;
import com.pelvaro.client.pnagent.networking.CtxSSLSocketFactory;

public class AuthenticateAccessGatewayTask extends AsyncTask<Void, Void, AgAuthResult> implements DialogInterface.OnCancelListener
{
	private static final String TAG = "AuthenticateAccessGatewayTask";
	private AccessGatewayInformation                                        m_agInfo;
	private ProgressDialog                                                  m_progressDialog;
	private Context                                                         m_context;
	private GatewayUserInputCallbackHandler                                 m_pinTokencodeCallback;
	private AsyncTaskCallbackInterfaces.AuthenticateAccessGatewayTask       m_callback;

	public AuthenticateAccessGatewayTask(Context context, ProgressDialog progressDialog, AccessGatewayInformation agInfo, 
							             GatewayUserInputCallbackHandler pinTokencodeCallback, AsyncTaskCallbackInterfaces.AuthenticateAccessGatewayTask callback)
	{
		m_context              = context;
		m_progressDialog       = progressDialog;
		m_agInfo               = agInfo;
        m_pinTokencodeCallback = pinTokencodeCallback;
        m_callback             = callback;
	}

	
	protected void onPreExecute()
	{
		Log.v(TAG, "onPreExecute");
		// A visible dialog is kept and only gains this task as its cancel listener; a null or
		// hidden one is replaced by a new indeterminate, cancelable dialog showing the connection
		// message.
		if (null != m_progressDialog && m_progressDialog.isShowing())
		{
	   	    m_progressDialog.setOnCancelListener(this);
		}
		else
		{
			m_progressDialog = ProgressDialog.show(m_context, null, m_context.getString(R.string.strConnectionDialogMsg), true, true, this);
		}
	}
	
	protected AgAuthResult doInBackground(Void... noArgs)
	{
		// Blocks on the worker thread until authentication returns; the input handler is passed
		// through so the gateway code can use it during the attempt.
		return m_agInfo.m_gateway.authenticate(CtxSSLSocketFactory.getSSLSocketFatory(), m_pinTokencodeCallback);
	}
	
    /**
     * Runs on the UI thread; once cancel(true) has been called, AsyncTask runs onCancelled instead
     * of this method, so a cancelled task does not also report completion here.
     */
    protected void onPostExecute(AgAuthResult authResult)
    {
        Log.v(TAG, "onPostExecute: Status = " + authResult.getTaskResult());
        m_callback.onAuthenticateAccessGatewayTaskComplete(m_progressDialog, authResult);
    }

	public void onCancel(DialogInterface dialog)
	{
		// cancel(true) also interrupts the worker thread; authentication stops early only if
		// authenticate responds to that interrupt.
		cancel(true);
		m_callback.onAuthenticateAccessGatewayTaskCancelled(m_progressDialog);
	}
}
