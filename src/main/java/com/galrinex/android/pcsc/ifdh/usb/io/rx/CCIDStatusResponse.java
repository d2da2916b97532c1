package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

/**
 * Slot status response. It differs from the base class only in its expected type 0x81 and its
 * name.
 */
public class CCIDStatusResponse extends CCIDResponse {

	public CCIDStatusResponse(byte[] response) throws IOException {
		super(response);
	}

	/**
	 * Returns the message response type to match the TX message<br>
	 * Used to check the response type
	 */
	@Override
	public int messageType() {
		return 0x81;
	}
	
	/**
	 * Returns the name of the response type
	 */
	@Override
	public String name() {
		return "RDR_to_PC_SlotStatus";
	}
}
