/*
 * Connects a DataConnection to the TransportDriver receive loop. Each pumpData call blocks for one
 * read, wraps the bytes in a DataPacket and passes it to the consumer. sendData writes outgoing
 * packets straight to the connection. cancel clears isConnected, which turns off reconnect
 * attempts.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

import java.io.EOFException;
import java.io.IOException;

public final class TunnelTransportDriver extends TransportDriver {

	private final DataConnection conn;
	boolean isConnected = true;
	/**
	 * This one receive buffer is used by every pumpData call, so a single read returns at most
	 * 8192 bytes.
	 */
	byte[] buffer = new byte[8192];

	public TunnelTransportDriver(final DataConnection conn) {// SSL/TCP/UDP
																// Connection
		this.conn = conn;
	}

	@Override
	public Object call() {
		run();
		return null;
	}

	@Override
	public void stopReceiving(Throwable reason) {
	}

	@Override
	protected void pumpData() throws Exception {
		if (conn == null) {
			throw new EOFException("Connection ended");
		}
		if (conn != null) {
			try {
				int length = conn.receiveData(buffer, 0, buffer.length); // BLOCKING
				// The EOFException thrown here is caught by the handler below. endConsuming has
				// already called cancel and cleared isConnected, so no reconnect is tried and the
				// exception ends run's loop.
				if (length < 0) {
					endConsuming(0, null);
					throw new EOFException("Connection ended");
				}
				DataPacket data=new DataPacket();
				data.setData(buffer,0,length,DataPacket.DATA_NETWORK);
				dataArrived(data);
			} catch (final IOException ie) {
				// A successful reconnect returns normally, so run calls pumpData again. Otherwise
				// consuming ends and the rethrown exception stops run.
				if (isConnected && conn.reconnect(ie.getMessage())) {
					return;
				} else {
					endConsuming(0, null);
					throw ie;
				}
			}
		}
	}

	@Override
	protected void sendData(DataPacket outpktbuf) throws IOException {
		try {
			conn.sendData(outpktbuf.getData(), outpktbuf.getOffset(),
					outpktbuf.getLength());
		} catch (final IOException ie) {
			// write errors are only reported once the driver has been cancelled
			if (!isConnected) {
				 throw ie;
			}
		}
	}

	@Override
	public synchronized void cancel() throws IOException {
		isConnected = false;
		if (conn != null) {
			conn.cancel();
		}
	}
}
