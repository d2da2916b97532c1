/*
 * Handles the engine's reconnect requests by showing a countdown dialog that cannot be dismissed
 * by back or outside touches, then reconnecting. requestReconnect reads a delay from the profile,
 * posts a Runnable to the handler that starts an AppAsyncReconnector, and registers this object
 * with SystemExitManager. The task advances a progress bar from a background loop while the dialog
 * counts down the seconds. When the time runs out or the user presses connect, reconnect()
 * installs a fresh reconnector on the engine with the same profile and cookie, marked as
 * reconnecting, and calls connect. Pressing cancel, or finishing reconnect(), removes the
 * SystemExitManager registration again.
 */
package com.pelvaro.client.gui.application;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.SystemExitManager;
import com.pelvaro.client.icaprofile.LightweightICAProfile;
import com.pelvaro.client.icaprofile.OverrideableICAProfile;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.util.LocalizableException;

/**
 * Implementation of the AutoReconnector interface for use by the application
 * that contains all the logic for handling reconnect requests from the engine.
 */
public final class AppReconnector implements AutoReconnector {
	private final Engine								m_engine;
	/**
	 * Wraps the caller's profile; the same instance is handed to the engine and to the next
	 * reconnector on each reconnect.
	 */
	private final OverrideableICAProfile		reconnectProfile;
	/**
	 * False for the instance built by the public constructor, true for each one created in
	 * reconnect().
	 */
	private final boolean								m_bReconnecting;
	/**
	 * Passed unchanged to the reconnector created in reconnect(), so a cookie set here carries
	 * into the next connection attempt.
	 */
	private byte[]								m_cookie;
	private Handler								m_handler;
	private Context								m_context;
	/**
	 * Always this; it is the handle added to and removed from SystemExitManager, including from
	 * the inner task's listeners.
	 */
	private AppReconnector m_reconnector;

	public AppReconnector(final Engine engine, final ReadableICAProfile profile, final Handler handler, final Context context) {
		this(engine, new OverrideableICAProfile(profile), null, handler, context, false);
	}

	private AppReconnector(final Engine engine,
			final OverrideableICAProfile profile,
			final byte[] cookie,
			final Handler handler,
			final Context context,
			final boolean reconnecting) {
		m_engine = engine;
		this.reconnectProfile = profile;
		m_cookie = cookie;
		m_bReconnecting = reconnecting;
		m_handler = handler;
		m_context = context;
		m_reconnector = this;
	}

	@Override
	public LightweightICAProfile getProfile()
	{
		return this.reconnectProfile;
	}

	@Override
	public void requestReconnect()
	{
		performReconnect();

		//ask the system exit manager to inform us when an exit has occurred.
		SystemExitManager.addObject(m_reconnector);
	}

	private void performReconnect()
	{
		// The profile value for TransportReconnectDelay, read with the arguments 10 and 30, is
		// raised to at least 5 seconds; for example, a value of 2 becomes 5.
		final int timeout = 
				Math.max(ReadableICAProfile.Property.getInt(reconnectProfile,
								ReadableICAProfile.Property.key("user", "WFClient", "TransportReconnectDelay"),
								10,
								30),
						5);
		
		// Start the reconnect task on the handler's thread
		m_handler.post(new Runnable() {
			public void run() {
				// onPreExecute builds the dialog on whichever thread calls execute, so the task is
				// both created and started on the handler's thread.
				AppAsyncReconnector reconnector = new AppAsyncReconnector(timeout);
				reconnector.execute((Void)null);
			}
		});
		
	}

	public byte[] getCookie()
	{
		return m_cookie;
	}

	public void setCookie(final byte[] cookie) {
		m_cookie = cookie;
	}

	public boolean getReconnecting() {
		return m_bReconnecting;
	}

	private class AppAsyncReconnector extends AsyncTask<Void, Integer, Void> {
		private AlertDialog m_dialog;
		private TextView m_dlgMessage;
		private ProgressBar m_progressBar;
		private View m_reconnectDlgView;
		private String m_message;
		
		private static final int PROGRESSBAR_UPDATE_INTERVAL = 100;
		private int m_timeOut;
		private int m_timeRemainingSeconds;
		private int m_numIncrements;
		private long m_startTime;

		public AppAsyncReconnector(int timeout) {
			m_timeOut = timeout;
			m_timeRemainingSeconds = timeout;
			m_startTime = System.currentTimeMillis();
			// One increment per 100 ms tick, so a 10 second timeout gives 100 increments; this is
			// also the progress bar maximum.
			m_numIncrements = timeout * (1000 / PROGRESSBAR_UPDATE_INTERVAL);
		}

		protected void onPreExecute() {
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_reconnectDlgView = inflater.inflate(R.layout.autoreconnect, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			m_dialog = builder.create();
			m_dialog.setTitle(R.string.reconnectTitle);
			m_dialog.setView(m_reconnectDlgView);
			m_dialog.setIcon(android.R.drawable.ic_dialog_info);
			m_dialog.setCancelable(false);
			m_dialog.setCanceledOnTouchOutside(false);
			m_progressBar = (ProgressBar) m_reconnectDlgView.findViewById(R.id.reconnectProgressBar);
			m_progressBar.setMax(m_numIncrements);
			m_message = m_context.getResources().getString(R.string.reconnectMessage);
			m_dlgMessage = (TextView) m_reconnectDlgView.findViewById(R.id.reconnectMessage);
			m_dlgMessage.setText(String.format(m_message, m_timeOut));
			m_reconnectDlgView.findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// cancel(true) interrupts the sleeping loop, and a cancelled AsyncTask skips
					// onPostExecute, so reconnect() runs only once on this path.
					AppAsyncReconnector.this.cancel(true);
					m_dialog.dismiss();
					reconnect();
				}
			});
			m_reconnectDlgView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_dialog.dismiss();
					m_engine.reconnectCancelled();
					
					//no longer needs to be informed of a system exit.
					SystemExitManager.removeObject(m_reconnector, 0);
				}
			});
			m_dialog.show();
		}

		protected Void doInBackground(Void... params) {
			try {
				int currentIncrement = 0;
				while (currentIncrement < m_numIncrements) {
					Thread.sleep(PROGRESSBAR_UPDATE_INTERVAL);
					currentIncrement++;
					publishProgress(currentIncrement);
				}
			} catch (InterruptedException e) {
				// Reached through cancel(true), so the loop stops without publishing further
				// progress.
				return null;
			}
			publishProgress(100);
			return null;
		}

		protected void onPostExecute(Void params) {
			m_dialog.dismiss();
			this.reconnect();
		}

		protected void onProgressUpdate(Integer... params) {
			long currentTime = System.currentTimeMillis();
			// Whole seconds since construction; at 3400 ms with a 10 second timeout the message
			// shows 7, and negative remainders are never shown.
			long elapsedTime = (currentTime - m_startTime) / 1000;
			if (m_timeOut - elapsedTime != m_timeRemainingSeconds) {
				if (m_timeOut - elapsedTime >= 0) {
					m_dlgMessage.setText(String.format(m_message, m_timeOut - elapsedTime));
				}
			}
			m_progressBar.setProgress(params[0]);
		}

		private void reconnect()
		{
			try
			{
				System.gc();
				// The replacement reconnector shares the profile, cookie, handler and context, and
				// reports true from getReconnecting.
				AppReconnector rec = new AppReconnector(m_engine, reconnectProfile, m_cookie, m_handler, m_context, true);
				m_engine.setProfile(reconnectProfile);
				m_engine.setAutoReconnector(rec);
				m_engine.connect();
			}
			catch (final LocalizableException e)
			{
				//figure out how to handle this!!
			}
			finally
			{
				// Runs whether connect succeeds or throws, ending the registration made in
				// requestReconnect.
				SystemExitManager.removeObject(m_reconnector, 0);
			}

		}
	}
}
