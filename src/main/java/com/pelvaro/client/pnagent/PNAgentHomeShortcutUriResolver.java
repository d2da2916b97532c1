package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.client.Platform;

/**
 * Resolves URIs with the "citrixreceiver" scheme.
 *
 * After resolving the uri it reformats the intent to start either PNAgent or PNAgentTablet with the same data.
 */
public class PNAgentHomeShortcutUriResolver extends Activity
{
	private static final String TAG = "PNAgentHomeShortcutUriResolver";

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate()");

		final Intent intentReceived = getIntent();
		// Intents without data or with another scheme are ignored; the activity always finishes.
		if ((intentReceived != null) && (intentReceived.getData() != null))
		{
			final String ourUriScheme = "citrixreceiver";
			final String dataScheme = intentReceived.getData().getScheme();
			if (ourUriScheme.equals(dataScheme))
			{
				// Make the intent for starting either PNAgent or PNAgentTablet
				final Intent intent = new Intent();
				// Only the data URI is forwarded; extras and flags of the received intent are not
				// copied.
				intent.setData(intentReceived.getData());

				// If this app is being launched on a Tablet then pass the call to Tablet version of PNAgent
				if (Platform.isTabletDevice(this))
				{
					intent.setClass(this, PNAgentTablet.class);
				}
				else
				{
					intent.setClass(this, PNAgent.class);
				}
				this.startActivity(intent);
			}
		}
		// This activity is no longer required
		finish();
	}
}
