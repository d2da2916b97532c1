/*
 * Pairs an activity with a Bluetooth adapter so both reach a task as one object.
 */
package com.pelvaro.client.pnagent.asynctasks.parameters;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

/**
 * Describes required parameters for the StartupSmartcardInitializationTask class.
 */
public class StartupSmartcardInitializationTaskParams {

	public Activity activity;
	public BluetoothAdapter bluetoothAdapter;
	
	/**
	 * Both arguments are stored as given, without null checks.
	 */
	public StartupSmartcardInitializationTaskParams(Activity activity, BluetoothAdapter bluetoothAdapter) {
		this.activity = activity;
		this.bluetoothAdapter = bluetoothAdapter;
	}

}
