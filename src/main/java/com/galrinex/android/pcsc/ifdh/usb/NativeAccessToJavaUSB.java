package com.galrinex.android.pcsc.ifdh.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Wrapper to give lower level access from IFDHandler to specific low level USB / Java API that can also be invoked from outside of the IFDHandler interface
 * 
 * Class is implemented such that all methods and entry points are re-entrant / thread save. I'm assuming all calls will come into
 * this object via IFDH, there should be no bypassing of IFDH for onward transmission of content to an applet.
 **/

/* @hide */
public class NativeAccessToJavaUSB implements HandleInsertRemove {
	private static final String TAG = "galriNex";
    private static final String ObjName = "NativeAccessToJavaUSB::";

    /**
     * Created eagerly, so getInstance never returns null; every caller shares its reader and
     * receive buffer.
     */
    private static NativeAccessToJavaUSB singletonObj = new NativeAccessToJavaUSB(); 
	/**
	 * Shared by transmit calls, so transmit must stay synchronized; responses are limited to 768
	 * bytes.
	 */
	private byte[] rxBuffer = new byte[768];	// receive buffer shared by all transmit calls
	private Context appContext = null;
	private Reader reader = null;

	private NativeAccessToJavaUSB() {}
    public static NativeAccessToJavaUSB getInstance() {
    	return singletonObj;
    }

    /** Method for runtime determination of whether this platform includes support for Host Mode USB 
     * This needs to be complemented with build-time exclusion to control the hardware ICS that gets linked in **/
    public static boolean canBeSupportedOnVersionOS(Context ctx) {
    	boolean mightWork = false;
    	try {
			// Found by reflection so this still loads on Android versions without USB host
			// classes; any lookup failure counts as unsupported.
			Class<?> usbMgrClass = Class.forName("android.hardware.usb.UsbManager");    		
    		Method method = usbMgrClass.getMethod("getDeviceList");
    		if (method != null) {
    			mightWork = true;
    		}
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
    	if (!mightWork)
    		Log.w(TAG, ObjName + "canBeSupportedOnVersionOS OS version does not support Host Mode for USB devices.");
    	return mightWork;
    }
    
    /* Call once with the primary context and only once per process lifecycle */	
    
    /** This private API is called if the JNI wrapper really needs to init with the Java side **/
    public synchronized void initialize(Context context) {
    	// Only the first context is kept; later calls do nothing. Other methods need this done
    	// first, because handleAttachment dereferences appContext.
    	if (appContext != null) {
        	return;
    	}
    	appContext = context.getApplicationContext();
    }   
    
    public Reader getReader() {
    	return reader;
    }
    
    /**
     * Modes 1, 2 and 3 pick product, manufacturer and serial number; any other mode, or no reader,
     * gives an empty string.
     */
    public String getDeviceDescription(int mode) {
    	if (reader != null) {
        	if (mode == 1) {
        		return reader.id().product();
        	}
        	else  if (mode == 2) {        	
        		return reader.id().manufacturer();
        	}            	
        	else  if (mode == 3) { 
        		return reader.id().serialNumber();
        	}
    	}
		return "";
    }
    
    /** Exposes card state to the native driver code. Synchronous. Returns with card's state and ATR if present **/
    public synchronized void driverRequestsCurrentCardState() {
    	// State 2 is the only state reported as card present; every other state, or no reader,
    	// reports removal.
    	if ((reader != null) && (reader.getCardState() == 2)) {
    		notifyCardInserted(reader.getATR(false));
    		return;
    	}
    	notifyCardRemoved();
    }

    @Override
    public native synchronized void notifyCardInserted(byte[] atr);	// card present 
    @Override
    public native synchronized void notifyCardRemoved();			// no card 
    
    /** Translate the Java-side Reader.Protocol to constants used by C code & IFDHandler.h, return all-zeroes if not present **/ 
    public int protocol() {
    	synchronized (NativeAccessToJavaUSB.this) {
    		if ((reader != null) && (reader.getCardState() == 2)) {
	    		return reader.getProtocol(); 
	    	}
    		Log.w(TAG, ObjName + "protocol (bad state)");
	    	return 0;
    	}
    }
    
    public byte[] reset() {
    	synchronized (NativeAccessToJavaUSB.this) {
    		// A null return stands for a missing reader or state 0; true asks the reader for a
    		// fresh ATR.
    		if (reader == null || reader.getCardState() == 0) {
    			Log.e(TAG, ObjName + "reset (bad state)");
    	    	return null;
    		}
    		return reader.getATR(true);
    	}
    }
    
    public synchronized byte[] transmit(byte[] txContent) {
	    if (reader == null) {
			Log.w(TAG, ObjName + "transmit (bad state)");
	    	return null;
	    }
    	
	    int[] response = { 0 };
	    if (!reader.transmitApdu(txContent, response, rxBuffer)) {
	    	Log.w(TAG, ObjName + "transmit failed to transmit APDU");
	    	return null;
	    }
    	// The reply is copied out to its reported length because rxBuffer is reused by the next
    	// call.
    	byte[] ret = Arrays.copyOf(rxBuffer, response[0]);

    	return ret;
    }
    
    /**
     * At most 300 bytes are formatted, with "..." marking truncation; a null argument throws.
     */
    public void logBytes(byte[] txContent) {
    	String contentStr = "", contentLen = ""; 
    	if (txContent.length > 0) {
    		contentLen = String.format("%d ", txContent.length);
    		int maxBytes = txContent.length;
    		if (txContent.length > 300) {
    			maxBytes = 300;
    		}
    		for (int i = 0; i < maxBytes; i++) {
    			contentStr += String.format("[%02x]", txContent[i]);
    		}
    		if (txContent.length > 300) {
    			contentStr += "...";
    		}
    	} else {
    		contentStr = "empty";
    	}
    	Log.w(TAG, ObjName + "(" + contentLen + "bytes)" + contentStr);
    }
    
    
    public boolean handleAttachment(UsbDevice device) {
    	synchronized (this) {
			try {
				// A failed open leaves reader null, so later calls see the bad-state path instead
				// of a stale reader.
				reader = new Reader((UsbManager) appContext.getSystemService(Context.USB_SERVICE), device);
			}
			catch (Exception e) {
	    		Log.e(TAG, ObjName + "handleAttachment failed to open the reader");
				e.printStackTrace();
	    		reader = null;
	    		return false;
			}
	    }
	    return true;
    }

    public synchronized void handleDetachment() {
    	if (reader != null) {
    		reader = null;
    	}
    }
}
