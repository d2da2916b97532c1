/*
 * Listens for Bluetooth link broadcasts and notifies an IBTMouseDetector when a bonded peripheral
 * whose class has the pointer bit set connects. The constructor only builds the receiver. Nothing
 * is delivered until register attaches it to a Context for both the connect and the disconnect
 * actions.
 */
package com.pelvaro.client.gui;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BluetoothDeviceDetector {

    private final BroadcastReceiver m_btReceiver;
    /**
     * Bit in the low byte of the device class that marks a peripheral as a pointing device.
     */
    private static final int EXTERNAL_POINTER_BIT_POS = 7;
    private IBTMouseDetector m_btMouseDetectorCallback;

    public BluetoothDeviceDetector(IBTMouseDetector btMouseDetector) {

	m_btMouseDetectorCallback = btMouseDetector;

	m_btReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BluetoothDevice device = intent
			.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		Log.d("externalMouse", "externalMouse onReceive intent.getAction() is " + intent.getAction() + "device name is" + device.getName() + "device bond state is" + device.getBondState());
		// Disconnect broadcasts also reach this receiver, but they match no branch and have no
		// effect.
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
		    // A device whose bond state is NONE is ignored even when its class matches.
		    if(device.getBondState() != BluetoothDevice.BOND_NONE)
		    {
		       if(device.getBluetoothClass().getMajorDeviceClass() ==  BluetoothClass.Device.Major.PERIPHERAL)
		       {
		          int deviceClassId = device.getBluetoothClass().getDeviceClass();
		          
		          boolean isPointer = BluetoothDeviceDetector.this.IsBitSet((byte)deviceClassId, EXTERNAL_POINTER_BIT_POS);
		          if(isPointer)
		          {
		        	Log.d("externalMouse", "externalMouse Connected");
		            m_btMouseDetectorCallback.onBTMouseConnected();
		          }
		       }
		    }

		}
	    }
	};
    }
    
    /**
     * Tests a single bit of a byte. With pos 7 the mask is 128, and (byte)0xC0, which is -64,
     * still gives a nonzero AND because sign extension leaves bit 7 set.
     */
    private boolean IsBitSet(byte b, int pos) {
        return (b & (1 << pos)) != 0;
     }
    
    public void register(Context context) {
	IntentFilter filterBTDeviceConnected = new IntentFilter(
		BluetoothDevice.ACTION_ACL_CONNECTED);
	IntentFilter filterBTDeviceDisconnected = new IntentFilter(
		BluetoothDevice.ACTION_ACL_DISCONNECTED);
	context.registerReceiver(m_btReceiver, filterBTDeviceConnected);
	context.registerReceiver(m_btReceiver, filterBTDeviceDisconnected);
    }

}
