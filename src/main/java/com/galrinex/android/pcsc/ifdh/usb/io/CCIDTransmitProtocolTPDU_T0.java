/*
 * Sends APDUs to readers that exchange TPDUs under T=0. For a case 4 command the trailing Le is
 * dropped first, one byte in the short case and two in the extended case. The rest goes out in one
 * CCID command, and the reply payload is copied into rapdu with its length in rlen[0].
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCardCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCmd;
import com.galrinex.android.pcsc.type.ApduCase;

import java.io.IOException;
import java.util.Arrays;

public class CCIDTransmitProtocolTPDU_T0 extends CCIDTransmitProtocol {
	
	private final static String ObjName = "CCIDTransmitProtocolTPDU_T0::";
	private final static String TAG = "galriNex";
	
	public CCIDTransmitProtocolTPDU_T0(CCIDSendReceiveInterface ccidInterface, AtrParse atr, CCIDClassDescriptor descriptor) throws IOException {
		super(atr, ccidInterface, descriptor);
	}
	
	@Override
	public boolean transmitApdu(byte[] apdu, int[] rlen, byte[] rapdu) {
		Log.i(TAG, ObjName + "transmitApdu ");
		ApduCase ac = new ApduCase(apdu);
		// For example, a short case 4 APDU of a 4-byte header, Lc 0x02, two data bytes and Le is 9
		// bytes long and goes out as its first 8.
		final int LC_AND_LWTRAILING_BYTE_COUNT = ac.isCase(4) ? (ac.isExtendedCase() ? 2 : 1) : 0;
		byte[] command = Arrays.copyOf(apdu, apdu.length - LC_AND_LWTRAILING_BYTE_COUNT);

		CCIDCmd command_t0;
		try {
			command_t0 = new CCIDCardCmd(command);
					if (!this.comm.sendCCID(command_t0.bytes())) {
						return false;
					}
					
					CCIDDataResponse resp;
					// Keeps waiting through time-extension replies. Other errors are logged, and
					// only card removal returns here; the payload of any other error reply is
					// checked below.
					do {
						resp = new CCIDDataResponse(this.comm.receiveCCID());
						if (resp.noError() || resp.timeExtensionRequest()) {
							// No-op
						} else {
							Log.w(TAG, ObjName + "transmitApdu " + String.format("%s", resp.toString()));
							if (resp.cardRemoved()) {
								return false;
							}
						}
					} while (resp.timeExtensionRequest());
						
					// A null payload means there is no card reply to copy.
					byte[] responseFragment = resp.payload();
					if (responseFragment == null) {
						Log.w(TAG, ObjName + "transmitApdu " + "a card communications error occured.");
						return false;
					}
					if (responseFragment.length > rapdu.length) {
						Log.e(TAG, ObjName + "transmitApdu " + String.format("Buffer is too small (%d) to hold (%d)", rapdu.length, responseFragment.length));
						return false;
					}
					System.arraycopy(responseFragment, 0, rapdu, 0, responseFragment.length);
					rlen[0] = responseFragment.length;

					return true;
		} catch (IOException e) {
			Log.w(TAG, ObjName + "transmitApdu " + String.format("Error receiving from reader: %s", e.getMessage()));
		}
		return false;

	}
}
