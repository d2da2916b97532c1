/*
 * Activity that runs the native run_test entry point once with the argument -d0 on a background
 * thread each time it is created. The static block loads test-lib and calls init_IDs before any
 * instance exists.
 */
package com.pelvaro.udtlibrary;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class UnitTest extends Activity {

	static {
		Log.d("UnitTest", "Abot to load test-lib native library");
		System.loadLibrary("test-lib");
		Log.d("UnitTest", "Loaded test-lib native library");
		init_IDs();
	}

	private native int run_test(String arg[]);

	private static native void init_IDs();

	private TextView outputView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view come from the fixed ids in LayoutIds and ViewIds, so those ids must
		// match the resources built into the app.
		setContentView(LayoutIds.contentLayoutId);

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		outputView = (TextView) findViewById(ViewIds.outputTextViewId);
		outputView.setText("");
		// run_test runs off the UI thread, so onCreate returns without waiting for it; the thread
		// keeps a reference to this Activity until the test returns.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				UnitTest.this.run_test(new String[]{"-d0"});
			}
		});
		thread.start();
	}

}
