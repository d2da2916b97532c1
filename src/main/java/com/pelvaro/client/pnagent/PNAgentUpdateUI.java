/*
 * Reports outcomes to the UI: success, exit, cancellation, and a cleared access gateway session
 * along with its progress dialog.
 */
package com.pelvaro.client.pnagent;

import android.app.ProgressDialog;

public interface PNAgentUpdateUI
{
	public void onSuccess();

	public void onAGSessionStateCleared(ProgressDialog progressDialog);

	public void onExit();

	public void onCancelled();
}
