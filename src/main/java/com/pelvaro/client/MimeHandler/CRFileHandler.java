package com.pelvaro.client.MimeHandler;

import android.app.Activity;
import android.os.Bundle;

import com.pelvaro.client.MimeType;

/**
 * This activity intercepts invocations for files with a mimetype of "application/cr".
 */
public class CRFileHandler extends Activity
{
	/**
	 * Called when the activity is first created
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        CoreMimeHandler.coreHandleMimeBasedInvocation(this, getIntent(), MimeType.SERVICE_RECORD_MIME_TYPE);
	}	
}
