package com.pelvaro.client.data;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTasks;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.PNAgentUtil;

/**
 * This is the common base class for all Intent Activities that use data
 * functionality.
 */
public abstract class DataIntentActivity extends Activity implements
		DataCallbacks.DataIntentListener {
	protected PNAgentCore m_pnAgentCore;

	/**
	 * Checks that a user profile has logged in successfully. If not, lets the
	 * user know that they can't use Docs, and exits the Activity.
	 */
	protected boolean isAccountActive() {
		boolean isActive = true;
		// -1 means no profile has logged in successfully.
		if (PNAgentUtil.getLastSuccessfulLoginProfileId(this) == -1) {
			Toast.makeText(this, R.string.strFmdLogOffState,
					Toast.LENGTH_LONG).show();
			// Callers must check the return value, since finish() does not stop the rest of
			// onCreate from running.
			finish();
			isActive = false;
		}

		return isActive;
	}

	/**
	 * Shows the invalid-credentials message and closes the Activity.
	 */
	private void showInvalidCredentialsMessageAndExit() {
		Toast.makeText(this, R.string.strFmdDocsInvalidCredentials,
				Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Handles errors that occur in AsyncTasks. Only the Authentication task
	 * error is handled, with a suitable message; other tasks are logged.
	 */
	@Override
	public void onDataError(final DataAsyncTasks task) {
		switch (task) {
		case AuthenticationTask:
			showInvalidCredentialsMessageAndExit();
			break;
		default:
			Log.d("onDataError", "Missing switch case statement: " + task);
		}
	}

	/**
	 * No credentials are available for the data account, so the user is told
	 * and the Activity exits.
	 */
	@Override
	public void requestDataCredentialsPrompt() {
		showInvalidCredentialsMessageAndExit();
	}

	/**
	 * Unregisters the VPN and token receivers only if a subclass created m_pnAgentCore.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (m_pnAgentCore != null) {
			m_pnAgentCore.unregisterVPNCallbacks();
			m_pnAgentCore.unregisterTokenFileBroadcastReceiver();
		}
	}
}
