package com.pelvaro.client.module.vd.mobilevc.commands;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.DeviceUuid;
import com.pelvaro.util.LogFacade;

import java.io.UnsupportedEncodingException;

/** <p>The MRVCCmdDeviceStringGetResponse class represents MRVC Device String Get Response Command.</p> */
public class MRVCCmdDeviceStringGetResponse
{
	// MRVC Constants:
	private final int COMMAND_SIZE = 16;

	private final String UTF8_CHARSET = PlatformUtils.getCharsetName("UTF8");

	// Instance fields:
	private VirtualStream m_vStream;
	private int m_transactionId;
	private int m_errorCode;
	private Context m_context;
	private int m_devicePropertyId;
	private byte[] m_deviceString;
	private int m_deviceStringOffset;
	private int m_deviceStringLength;

	/** Constructor - MRVCCmdDeviceStringGetResponse.
	 * @param vStream is the virtual stream.
	 * @param transactionId is the transaction identifier that this response matches.
	 * @param context is the Android context in which the device string is being got.
	 * @param devicePropertyId is the MRVC_DEVICE_PROPERTY_* identifier for the device property whose string is being got.
	 */
	public MRVCCmdDeviceStringGetResponse(VirtualStream vStream, int transactionId, Context context, int devicePropertyId) {
		super();

		// Save the input arguments as instance fields:
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_context = context;
		m_devicePropertyId = devicePropertyId;

		// Initialise the rest of the instance fields:
		initialise();
	}

	private int getSize() {
		// The response is 16 fixed bytes followed by the string bytes, so a 5-byte string gives
		// 21.
		return COMMAND_SIZE + m_deviceStringLength;
	}

    private BluetoothAdapter m_BluetoothAdapter = null;

    // Fetches the default adapter on a separate looper thread and waits until it has been stored.
    private synchronized BluetoothAdapter getDefaultBluetoothAdapter() {
    	// One-element array so the anonymous thread can set the flag; it is also the monitor for
    	// wait/notify.
    	final boolean[] done = {false};
    	new Thread() {
    	    @Override
			public void run() {
    	        // The adapter is fetched on a thread that has its own prepared Looper, and that
    	        // Looper is kept running afterwards.
    	        Looper.prepare();

    	        setBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
    	        synchronized (done) {
    	            done[0] = true;
    	            done.notify();
    	        }
    	        Looper.loop();
    	    }
    	}.start();
    	synchronized (done) {
    	    // The loop guards against spurious wakeups, and an interrupt is swallowed, so this
    	    // blocks until the adapter has been stored.
    	    while (!done[0]) {
    	        try {
    	            done.wait();
    	        } catch (InterruptedException e) {}
    	    }
    	}
    	return m_BluetoothAdapter;
    }


    /**
     * Picks the string for the property id and sets the error code: unknown ids give 1; a known id
     * with no string gives 7.
     */
    private void initialise() {
		m_errorCode = 0; //MRVC_SUCCESS;


		String deviceString = null;

		if (m_devicePropertyId == 1/*MRVC_DEVICE_PROPERTY_MANUFACTURER_NAME*/) {
			deviceString = Build.MANUFACTURER;
		}
		else if (m_devicePropertyId == 2/*MRVC_DEVICE_PROPERTY_MODEL_NAME*/) {
			deviceString = Build.MODEL;
		}
		else if (m_devicePropertyId == 3/*MRVC_DEVICE_PROPERTY_SERIAL_NUMBER*/) {
			deviceString = DeviceUuid.getDeviceId(SessionManager.getInstance().getContext());
		}
		else if (m_devicePropertyId == 4/*MRVC_DEVICE_PROPERTY_BTH_DEVICE_NAME*/) {
		    final BluetoothAdapter bluetoothAdapter = getDefaultBluetoothAdapter();
			// A disabled or absent adapter leaves the string null, which becomes error 7.
			if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled())
				deviceString = bluetoothAdapter.getName();
		}
		else if ((m_devicePropertyId == 5/*MRVC_DEVICE_PROPERTY_WIFI_MAC_ADDRESS*/) || (m_devicePropertyId == 6/*MRVC_DEVICE_PROPERTY_BTH_MAC_ADDRESS*/)) {
			// The real MAC addresses are not reported; a fixed placeholder address is returned instead.
			deviceString = CONSTANT_MAC_ADDRESS;
		}
		else {
			m_errorCode = 1/*MRVC_FAILURE*/;
		}
		// Initialise the offset of the device string and its length:
		m_deviceStringOffset = COMMAND_SIZE;
		// The offset is always set, even when there is no string, so the header stays well formed.
		m_deviceStringLength = 0;

		if (deviceString != null) {
			try {
				// Reaching here keeps error 0 even if encoding fails; the length then stays 0 and
				// an empty string is sent.
				m_deviceString = deviceString.getBytes(UTF8_CHARSET);
				m_deviceStringLength = m_deviceString.length;
			}
			catch (UnsupportedEncodingException e) {
				LogFacade.logError(TAG, LogFacade.describeThrowable(e));
			}
		}
		else if (m_errorCode == 0/*MRVC_SUCCESS*/) {
			m_errorCode = 7/*MRVC_WORKSTATION_MESSAGE_INVALID*/;
		}
	}

	// Constants:
	private static final String TAG = "MRVCCmdDeviceStringGetR";
    private final String CONSTANT_MAC_ADDRESS = "02:00:00:00:00:00";

	/** Sends the MRVC Device String Get Response using the virtual stream. */
	public void send() {
		// This method constructs the device string get response message and sends it along the stream:
		int commandSize = getSize();
		byte[] response = new byte[commandSize];
		int index = 0;
		// Header, then five 2-byte fields: error, string type, property id, length, offset; this
		// order must match the fixed size.
		index = VdCommandHeader.serialize(response, index, commandSize, 72/*MRVC_CMD_DEVICE_STRING_GET_RESPONSE*/, m_transactionId);
		index = ArrayWriter.writeInt2(response, index, m_errorCode);
		index = ArrayWriter.writeInt2(response, index, 4/*MRVC_DEVICE_STRING_TYPE_UTF8*/);
		index = ArrayWriter.writeInt2(response, index, m_devicePropertyId);
		index = ArrayWriter.writeInt2(response, index, m_deviceStringLength);
		index = ArrayWriter.writeInt2(response, index, m_deviceStringOffset);

		// A zero length means m_deviceString may be null, so the copy is skipped.
		if (m_deviceStringLength > 0)
		{
			// index equals COMMAND_SIZE here, which is the offset written above.
			System.arraycopy(m_deviceString, 0, response, index, m_deviceStringLength);
		}

		// Send the device string get response to the host:
		if (m_vStream != null)
			m_vStream.writeBytes(response, 0, commandSize);
	}

	void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
	    m_BluetoothAdapter = bluetoothAdapter;
	}
}
