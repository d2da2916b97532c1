/*
 * Main tabbed screen of the app. On creation it checks for the Bluetooth scan and connect
 * permissions and asks for both if either is missing. It then builds four tabs, each hosting a
 * separate activity started through an intent. Tab building can be reached from three places: the
 * permission check when both permissions are already held, a granted permission result, and every
 * onStart. A flag makes sure only the first of these builds the tabs. The activity also acts as a
 * PC/SC status callback: it keeps the bound client in pcsc and unregisters from it on refusal,
 * unbinding or destruction.
 */
package com.galrinex.android.credential.library;

import android.Manifest;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TabHost;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galrinex.android.credential.library.tabs.about.AboutActivity;
import com.galrinex.android.credential.library.tabs.license.LicenseActivity;
import com.galrinex.android.credential.library.tabs.status.StatusActivity;
import com.galrinex.android.credential.library.tabs.supported.SupportedDevicesActivity;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;

public class AndroidCredentialServiceActivity extends TabActivity implements PcscStatusCallback, LogTag {
    static {
        // Loads the shared C++ runtime once, when the class is first initialized, before any
        // instance exists.
        System.loadLibrary("c++_shared");
    }
	private static final String ObjName = "AndroidCredentialServiceActivity::";

	/**
	 * This class only ever sets the flag to false, each time just before it tries to build the
	 * tabs.
	 */
	public static boolean PcscServiceStarted = false;
	protected PcscLite pcsc;
	/**
	 * Per-instance guard, so a newly created activity always starts with no tabs built.
	 */
	private boolean tabsInitialized = false;
	private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1;
	private void requestBluetoothPermissions() {
		// If either permission is missing, both are requested together, and the answer arrives in
		// onRequestPermissionsResult with request code 1.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT
			}, REQUEST_BLUETOOTH_PERMISSIONS);
		 } else {
			PcscServiceStarted = false;
			startPcscLite();
		}
	}

	private void startPcscLite() {
		// Later calls from onStart or the permission result return here, so the tab list is filled
		// once per instance.
		if (tabsInitialized) {
			return;
		}
		
		tabsInitialized = true;
        TabHost tabHost = getTabHost();
        		
        Resources res = getResources();
		TabInfo[] tabs = new TabInfo[] {
			StatusActivity.tabInfo(res),
			AboutActivity.tabInfo(res),
			LicenseActivity.tabInfo(res),
			SupportedDevicesActivity.tabInfo(res)
		};

		// add the tabs that have been defined
        tabHost.clearAllTabs();
    
		for (int i = 0; i < tabs.length; i++) {
			TabInfo ti = tabs[i];
			// The title serves as both the tab tag and its label, and the tab's content is the
			// activity class held in the TabInfo.
			Intent i1 = new Intent(this, ti.clazz());
            TabHost.TabSpec ts = tabHost.newTabSpec(ti.title());
            ts.setIndicator(ti.title(), ti.icon());
            ts.setContent(i1);
            tabHost.addTab(ts);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.main);
		requestBluetoothPermissions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Reports the menu as handled without adding any items.
    	return true;
	}

	@Override
	protected void onDestroy() {
    	// pcsc is only set once onPcscBound has run, and it is cleared on unbind, so this block is
    	// skipped if no client is bound.
    	if (this.pcsc != null) {
    		this.pcsc.unbindPcscService();
    		this.pcsc.unregister(this);
    		this.pcsc = null;
    	}
    	super.onDestroy();
	}

	@Override
	public void onPcscBound(JniPcscLite arg0) {
		// The cast requires the bound object to be a PcscLite.
		this.pcsc = (PcscLite)arg0;
    }

	@Override
	public void onPcscRefused(JniPcscLite arg0, final String arg1, final int arg2) {
		// A refusal only unregisters this callback and leaves pcsc unchanged.
		arg0.unregister(this);
	}
	
	@Override
	public void onPcscUnbound() {
		this.pcsc.unregister(this);
		// Clearing the field stops onDestroy from unbinding a second time.
		this.pcsc = null;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            // Only the first result is checked, which is BLUETOOTH_SCAN given the order of the
            // request array. A denial does nothing here, but onStart still calls startPcscLite.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PcscServiceStarted = false;
				startPcscLite();
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start. After the first build the guard flag turns this call into a no-op.
		startPcscLite();
	}

}
