/*
 * An activity with no content. It sets its result to the code from the termination list's
 * awaitCode and finishes at once in onCreate.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.os.Bundle;

import com.pelvaro.hdx.client.gui.TerminationList;
import com.pelvaro.hdx.sdk.api.TerminationConstants;

public class HDXTerminateActivity extends Activity implements TerminationConstants {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(TerminationList.getInstance().awaitCode());
		finish();
	}
}
