/*
 * Tracks one channel's two-sided close handshake and carries its data between the owning service
 * and the core. Writes go to the core under the core's lock, using the realtime or the ordinary
 * send path as fixed at construction. Incoming pieces flagged partial are copied and queued. The
 * next non-partial piece is appended to them and the whole message goes to the service as one
 * buffer. Once a close has been both sent and received, the channel marks itself destroyed and
 * deregisters from the core.
 */
package com.pelvaro.sdk.cgp;

import java.util.Vector;

/**
 * A stream connection in CGP, either made by a service, or requested by the
 * remote end.
 */
public final class CGPChannel {

	final int channelId;

	final CGPService service;

	private final boolean framed;

	private final boolean isRealtime;

	private final CGPCore core;
	private boolean closeReceived;
	private boolean closeSent;
	private boolean destroyed;

	private byte[] openRequest = null;

	private Vector partialPackets;

	private int partialPacketsSize;

	CGPChannel(CGPCore coreParam, CGPService service, int channelId, boolean framed, boolean isRealtime) {
		this.core = coreParam;
		this.service = service;
		this.channelId = channelId;
		this.framed = framed;
		this.isRealtime = isRealtime;
	}

	public void close(int status) {
		synchronized (this.core) {
			if (this.closeSent || this.destroyed) {
				throw new IllegalStateException("Channel is already closed");
			}
			this.closeSent = true;
			this.core.sendChannelClose(this.channelId, CGPConstants.CGP_CHANNEL_CLOSE_STATUS_NORMAL, status);
			// Whichever of close or closeReceived happens second does the destroy, so the channel
			// leaves the core only after both directions are closed.
			if (this.closeReceived) {
				this.destroy();
			}
		}
	}

	void closeReceived(int status, int childStatus) {
		this.closeReceived = true;
		this.service.channelClosed(this);
		if (this.closeSent) {
			this.destroy();
		}
	}

	void dataArrived(CGPBuffer data, boolean isPartial) {
		if (this.destroyed) {
			throw new IllegalStateException("Channel has been destroyed, should not get any more data");
		}
		if (isPartial) {
			// Message framing enabled / partial message flag set, queue it up
			// and read no more
			boolean isFramed = this.framed;

			// copyData consumes every unread byte into a new array, so the queued piece does not
			// depend on the incoming buffer's array.
			byte[] copiedData = data.copyData();

			if (this.partialPackets == null) {
				this.partialPackets = new Vector();
				this.partialPacketsSize = 0;
			}
			this.partialPackets.add(copiedData);
			this.partialPacketsSize += copiedData.length;
		} else {
			// Message framing off / no partial message flag set, just read
			if (this.partialPackets == null) {
				this.service.dataArrived(this, data);
			} else {
				// Example: queued pieces of 3 and 5 bytes plus a final buffer with 2 unread bytes
				// give a 10-byte array, with the final bytes written at index 8.
				byte[] finalData = new byte[this.partialPacketsSize + data.getLength()];
				int index = 0;
				for (int i = 0; i < this.partialPackets.size(); i++) {
					byte[] p = (byte[]) this.partialPackets.get(i);
					System.arraycopy(p, 0, finalData, index, p.length);
					index += p.length;
				}
				data.readData(finalData, index, data.getLength());
				// Clearing the queue makes the next partial piece start a new one, which also
				// resets partialPacketsSize.
				this.partialPackets = null;
				this.service.dataArrived(this, new CGPBuffer(finalData));
			}
		}
	}

	void destroy() {
		this.destroyed = true;
		this.core.deregisterChannel(this);
	}

	byte[] getOpenRequest() {
		return this.openRequest;
	}

	void storeOpenRequest(byte[] data) {
		if (this.openRequest != null) {
			throw new IllegalStateException("Can only store an open request once per channel");
		}
		this.openRequest = data;
	}

	public void writeData(byte[] data, int offset, int len) {
		synchronized (this.core) {
			if (this.closeSent || this.destroyed) {
				throw new IllegalStateException("Channel may no longer be written to");
			}
			if (this.isRealtime) {
				// The realtime path is passed no channel, unlike sendData.
				this.core.sendRealtimeData(data, offset, len);
			} else {

				this.core.sendData(this, data, offset, len);
			}
		}
	}
}
