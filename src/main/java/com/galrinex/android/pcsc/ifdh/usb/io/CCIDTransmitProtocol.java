/*
 * Base for the CCID exchange levels. The constructor sets up the card link before any APDU is
 * sent. It first tries a PPS at the ATR's fastest Fi/Di when the reader accepts a manual PPS and
 * the ATR says one helps. It then sends SetParameters when the reader negotiates nothing by
 * itself. A failed PPS is only logged, but a missing or failed SetParameters reply aborts
 * construction with an IOException. Subclasses implement transmitApdu over the shared comm
 * channel, using the ATR and class descriptor kept here.
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDParametersResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCardCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDSetParametersCmd;

import java.io.IOException;
import java.util.Arrays;

public abstract class CCIDTransmitProtocol {
	
	
	protected static final String ObjName = "CCIDTransmitProtocol::";
	protected final static String TAG = "galriNex";
	protected AtrParse atr;
	protected CCIDSendReceiveInterface comm;
	protected CCIDClassDescriptor descriptor;
	/**
	 * PPS0 flag announcing that a PPS1 byte follows.
	 */
	protected static final byte INCLUDE_PPS1_PARAMETER = 16;
	
	
	public void logBytes(byte[] a) {
	    logBytes(a, a.length);
	}
	
	/**
	 * Logs at most 400 bytes as hex pairs, after the count. hintLength must not exceed a.length.
	 * For example, {0x3B,0x00} with hint 2 logs "CCIDTransmitProtocol::(2 bytes)[3b][00]".
	 */
	public void logBytes(byte[] a, int hintLength) {
		String l = "";
		String c;
		final int LOG_LIMIT = 400;
	    for (int i = 0; (i < hintLength) && (i < LOG_LIMIT); i++) {
			c = String.format("[%02x]", a[i]);
			l += c;
		}
		if (hintLength > LOG_LIMIT) {
			l += "...";
		}
		if (hintLength > 0) {
			l = String.format("%d ", hintLength) + "bytes)" + l;
		} else {
			l = "bytes)" + "empty";
		}
		Log.d(TAG, ObjName + "(" + l);
	}

	public CCIDTransmitProtocol(AtrParse atr, CCIDSendReceiveInterface ccidInterface, CCIDClassDescriptor descriptor) throws IOException {
		this.atr = atr;
		this.comm = ccidInterface;
		this.descriptor = descriptor;
		// The PPS result is not checked: construction goes on to the SetParameters step either
		// way.
		if (descriptor.canAcceptManualPPS()
		&& atr.canBenefitFromPPS()) {
			performPPS((byte)atr.maxFIDI());
		}
		if (this.descriptor.requiresParameterSettingsFromHost()) {
			CCIDParametersResponse params = setParameters();
			if (params == null) {
				throw new IOException("No response from SetParameters attempt");
			}
			if (!params.noError()) {
				throw new IOException(String.format("SetParameters failed with: %s", params.toString()));
			}
		}
	}

	public abstract boolean transmitApdu(byte[] apdu, int[] apduResponseLength, byte[] apduResponse);
	
	
	/**
	 * XORs the first len bytes together, the PPS check byte rule; a len of 0 gives 0.
	 */
	protected byte xorBytes(byte[] bytes, int len) {
		int l = len;
		byte b = 0;
		while (l > 0) {
			l--;
			b = (byte) (b ^ bytes[l]);
		}
		return b;
	}
	protected byte xorBuffer(byte[] bytes) {
		return xorBytes(bytes, bytes.length);
	}
	/**
	 * Sends a PPS request proposing the given Fi/Di byte for the current protocol.
	 * Returns true only when the card echoes the request unchanged.
	 */
	protected boolean performPPS(byte fDFactor) {
		
		final int PPS_RESPONSE_LENGTH = 4;
		final int LAST = PPS_RESPONSE_LENGTH - 1;
		
		int index = 0;
		byte[] request = new byte[PPS_RESPONSE_LENGTH];
		// The request is PPSS 0xFF, then PPS0 with the PPS1-present flag and the protocol number,
		// then PPS1 with Fi/Di, then PCK. PCK is the XOR of the first three bytes, so all four XOR
		// to zero. For example, T=1 with 0x96 gives PPS0 0x11 and PCK 0xFF^0x11^0x96 = 0x78.
		request[index++] = (byte)0xff;
		request[index++] = (byte)(CCIDTransmitProtocol.INCLUDE_PPS1_PARAMETER | atr.currentProtocol());
		request[index++] = fDFactor;
		request[LAST] = (byte)0x00;
		request[LAST] = xorBytes(request, LAST);
		
		
		Log.d(TAG, ObjName + "performPPS " + "PPS Exchange sending:");
		logBytes(request);
				
		CCIDCmd pps;
		try {
			pps = new CCIDCardCmd(request);
			if (!this.comm.sendCCID(pps.bytes())) {
				return false;
			}
			
			CCIDDataResponse response = new CCIDDataResponse(this.comm.receiveCCID());
			if (response.cardRemoved() || !response.noError()) {
				Log.w(TAG, ObjName + "performPPS " + String.format("Reader returned error: %s", response.toString()));
				return false;
			}
			
			byte[] rawResponse = response.payload();
			// A null payload falls through to the final false.
			if (rawResponse != null) {
				Log.d(TAG, ObjName + "performPPS " + "PPS Exchange returned:");
				logBytes(rawResponse);
				// Arrays.equals also fails when the reply is not exactly four bytes long.
				boolean ppsSuccess = Arrays.equals(request, rawResponse);
				if (!ppsSuccess) {
					Log.w(TAG, ObjName + "performPPS " + "PPS Exchange for max speed was rejected.");
				}
				return ppsSuccess;
			}
		} catch (IOException e) {
			Log.w(TAG, ObjName + "performPPS " + String.format("PPS Exchange failed: %s", e.getMessage()));
		}
		
		return false;
	}
	/**
	 * Builds SetParameters from the ATR. Returns null both when the send fails and when the reply
	 * cannot be parsed, and the constructor reports either case as no response.
	 */
	protected CCIDParametersResponse setParameters() {
		CCIDCmd command_params = new CCIDSetParametersCmd(this.atr);
		if (!this.comm.sendCCID(command_params.bytes())) {
			return null;
		}
		try {
			return new CCIDParametersResponse(this.comm.receiveCCID());
		} catch (IOException e) {
			Log.w(TAG, ObjName + "setParameters " + String.format("CCID SET PARAMETERS failed: %s", e.getMessage()));
		}

		return null;
	}
}
