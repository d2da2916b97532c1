/*
 * Exchanges APDUs with readers that work at the CCID APDU level. A short APDU goes out in one
 * command and its single reply is copied to rapdu. An extended one is split into fragments tagged
 * as begin, continue or end, and its response is gathered across repeated receive-more requests.
 * Both paths skip time-extension replies and fail on any other reader error, which they log unless
 * the card was removed. Both set rlen[0] to the number of bytes copied.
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

public class CCIDTransmitProtocolAPDU extends CCIDTransmitProtocol {
	
	private final static String ObjName = "CCIDTransmitProtocolAPDU::";
	private final static String TAG = "galriNex";

	public CCIDTransmitProtocolAPDU(CCIDSendReceiveInterface ccidInterface, AtrParse atr, CCIDClassDescriptor descriptor) throws IOException {
		super(atr, ccidInterface, descriptor);
	}
	
	@Override
	public boolean transmitApdu(byte[] capdu, int[] rlen, byte[] rapdu) {
		
		try {
			// An IOException from either path, including from reply parsing, is logged and
			// reported as false.
			ApduCase apduCase = new ApduCase(capdu);
			if (apduCase.isExtendedCase()) {
				return transmitApduExtended(capdu, rlen, rapdu);
			}
			return transmitApduShort(capdu, rlen, rapdu);
		} catch (IOException e) {
			Log.w(TAG, ObjName + "transmitApdu " + String.format("Error transacting with reader: %s", e.getMessage()));
			return false;
		}
	}

	public boolean transmitApduExtended(byte[] capdu, int[] rlen, byte[] rapdu) throws IOException {

		/*
		 * capdu is the entire CAPDU, including the Lc and Le.
		 */

		int clen = capdu.length;
		int leftToSend = clen;
		
		// Largest fragment sent per CCID message.
		final int MAX_CCID_TRANSACTION_BYTES = descriptor.maxCCIDMessageLength() - 10;
		int offset = 0;
		int payloadLength = 0;

		sendNextFragment:
		while (true) {

			// Each fragment holds at most the reader's maximum message length minus 10, leaving
			// room for the CCID header. For example, a 271-byte maximum gives 261-byte fragments,
			// so a 600-byte APDU goes out as 261, 261 and 78 bytes.
			boolean moreToSend = leftToSend > MAX_CCID_TRANSACTION_BYTES;
			byte[] command = Arrays.copyOfRange(capdu, offset, offset + (moreToSend ? MAX_CCID_TRANSACTION_BYTES : leftToSend));
			CCIDCardCmd command_tpdu = new CCIDCardCmd(command);
			// STEP tells the reader where this fragment sits: ONLY when it fits in one message,
			// otherwise BEGINS, then CONTINUES for middle parts and ENDS for the last.
			if (moreToSend) {
				if (offset == 0) {
					command_tpdu.setExtendedCaseStep(CCIDCardCmd.STEP.BEGINS);
				} else {
					command_tpdu.setExtendedCaseStep(CCIDCardCmd.STEP.CONTINUES);
				}
			} else {
				if (offset == 0) {
					command_tpdu.setExtendedCaseStep(CCIDCardCmd.STEP.ONLY);
				} else {
					command_tpdu.setExtendedCaseStep(CCIDCardCmd.STEP.ENDS);
				}
			}

			// Each pass sends one command, either the current fragment or a receive-more request.
			// A failed send leaves the loop and returns false.
			while (this.comm.sendCCID(command_tpdu.bytes())) {
				CCIDDataResponse resp;
				// Time-extension replies only mean the reader is still working, so the loop keeps
				// receiving.
				do {
					resp = new CCIDDataResponse(this.comm.receiveCCID());
				} while (resp.timeExtensionRequest());

				if (!resp.noError()) {
					if (!resp.cardRemoved()) {
						Log.w(TAG, ObjName + "transmitApduExtended " + String.format("CCID error: %s", resp.toString()));
					}
					return false;
				}

				// The offsets move only after the reader accepts the fragment. Receive-more
				// commands carry no payload and leave the offsets unchanged.
				if (command_tpdu.hasPayload()) {
					leftToSend -= command_tpdu.payloadLength();
					offset += command_tpdu.payloadLength();
				}

				// The reader wants the next command fragment before it answers.
				if (resp.isRequestToContinueAPDU()) {
					continue sendNextFragment;
				}
				if (!resp.hasData()) {
					return true;
				}

				int fragmentLength = resp.dataLength();
				// Response fragments are appended in order. On overflow the method returns false,
				// and rlen still holds the bytes copied so far.
				if (payloadLength + fragmentLength > rapdu.length) {
					return false;
				}
				System.arraycopy(resp.payload(), 0, rapdu, payloadLength, fragmentLength);
				payloadLength += fragmentLength;
				rlen[0] = payloadLength;
				// A fragment exactly at the limit may be partial, so another receive-more request
				// is sent even without the more-data flag.
				if (!resp.moreResponseDataExpected() && fragmentLength != MAX_CCID_TRANSACTION_BYTES) {
					return true;
				}

				// Ask the reader for the next part of the response.
				command_tpdu = new CCIDCardCmd(null);
				command_tpdu.setExtendedCaseStep(CCIDCardCmd.STEP.RX_MORE);
			}
			return false;
		}
	}
	/**
	 * Sends the whole APDU in one CCID command and copies the single data reply.
	 */
	public boolean transmitApduShort(byte[] capdu, int[] rlen, byte[] rapdu) throws IOException {

		CCIDCmd command_tpdu = new CCIDCardCmd(capdu);
		if (!comm.sendCCID(command_tpdu.bytes())) {
			return false;
		}
		CCIDDataResponse response; 

		do {
			response = new CCIDDataResponse(this.comm.receiveCCID());
			if (response.timeExtensionRequest()) {
				continue;
			} else if (!response.noError()) {
				if (!response.cardRemoved()) {
					Log.w(TAG, ObjName + "transmitApduShort " + String.format("CCID error: %s", response.toString()));
				}
				return false;
			}
			break;
		} while (true);
		
		byte[] responseFragment = response.payload();
		if (responseFragment == null) {
			Log.w(TAG, ObjName + "transmitApduShort " + "a card communications error occured.");
			return false;
		}
		if (responseFragment.length > rapdu.length) {
			Log.e(TAG, ObjName + "transmitApduShort " + String.format("Buffer is too small (%d) to hold (%d)", rapdu.length, responseFragment.length));
			return false;
		}
		System.arraycopy(responseFragment, 0, rapdu, 0, responseFragment.length);
		rlen[0] = responseFragment.length;
		return true;
	}
}
