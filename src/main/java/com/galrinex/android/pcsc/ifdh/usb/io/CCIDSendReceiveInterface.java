/*
 * Sends CCID command buffers to a reader and receives its next CCID reply.
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

public interface CCIDSendReceiveInterface {
	public boolean sendCCID(byte[] command, int commandLen);
	public boolean sendCCID(byte[] command);
	public byte[] receiveCCID();
}
