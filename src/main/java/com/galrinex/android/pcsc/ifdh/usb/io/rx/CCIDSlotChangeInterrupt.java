package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

/**
 * This is the slot change notification received on the interrupt endpoint
 */
public class CCIDSlotChangeInterrupt {

	private static final byte SLOT_CHANGE_INTERRUPT_TYPE = 0x50;
	private static final int SLOT_CHANGE_INTERRUPT_LENGTH = 2;

	protected byte[] data;

	/**
	 * Constructor sets the message data
	 * 
	 * @param response
	 *            Slot change message data from interrupt endpoint
	 * @throws IOException
	 *            if the message is missing, too short or of the wrong type
	 */
	public CCIDSlotChangeInterrupt(byte[] response) throws IOException {

		if (response == null)
			throw new IOException("No slot change interrupt bytes received");

		if (response.length < SLOT_CHANGE_INTERRUPT_LENGTH)
			throw new IOException(String.format("Invalid reader slot change interrupt"
					+ " size (%d bytes)", response.length));

		// The comparison is between signed bytes. That works here because 0x50 is below 0x80.
		if (response[0] != SLOT_CHANGE_INTERRUPT_TYPE)
			throw new IOException(String.format(
					"Unexpected packet type.  Expected [%02x] found [%02x]",
					SLOT_CHANGE_INTERRUPT_TYPE, (int) response[0] & 0xFF));
		
		data = response;
	}

	/**
	 * Test if a change of state has occurred
	 * 
	 * @return True if the slot has changed state
	 */
	public boolean stateChanged() {
		// 0xAA selects the odd bits, which are the change flags for slots 0 to 3, so a change in
		// any slot counts.
		return (data[1] & 0xAA) != 0;
	}
	
	/**
	 * Test if a card is present
	 * 
	 * @return True if a card is present, false otherwise
	 */
	public boolean cardPresent() {
		// 0x55 selects the even bits, the presence flags for slots 0 to 3. This is true if a card
		// is present in any of them.
		return (data[1] & 0x55) != 0;
	}
	
	/**
	 * get the name of the message type
	 */
	public String name() {
		return "RDR_to_PC_NotifySlotChange";
	}

	
	/**
	 * Print values for debugging and logging
	 */
	@Override
	public String toString() {
		String moreInfo = "";

		if (stateChanged())
			moreInfo += " [State Changed]";
		else
			moreInfo += " [No Change]";

		if (cardPresent())
			moreInfo += " [Card Present]";
		else
			moreInfo += " [Card Absent]";

		return name() + moreInfo;
	}
}
