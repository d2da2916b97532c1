package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

import java.io.IOException;

/**
 * TransportDriver represents the driver superclass for the transport protocols.
 * Subclasses have only two method overrides - pumpData (for
 * receiving data) and sendData (for sending data). All the threading components
 * are managed by this class. The threading primarily constitutes receiving data
 * from server, which blocks on the underlying TUNNEL.
 */
public abstract class TransportDriver  extends SocketUsingTask<Object> implements DataProvider, WriteStream {

	boolean stopped = false;
	boolean writeClosed = false;
	private volatile DataConsumer consumer;

	/**
	 * Polymorphism to setConsumer. 
	 * @param dataConsumer DataConsumer for this DATAPROVIDER.
	 */
	@Override
	public final void setDataConsumer(DataConsumer dataConsumer){
		this.consumer =dataConsumer;
	}
	
	/**
	 * Loops on pumpData until it throws; any exception, including EOF at end of stream, ends the
	 * receive thread quietly.
	 */
	public final void run() {
		try {
			while (true) {
				pumpData(); //BLOCKING 
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Precondition: setDataConsumer has been called, or this throws NullPointerException.
	 */
	protected final void dataArrived(final DataPacket pktbuf) throws Exception {
		consumer.consumeData(pktbuf);
	}

	@Override
	public final synchronized void writeData(final DataPacket outpktbuf) { //POLYMORPHISM to WriteStream. NETSTACK->DATA->DRIVER.
		if (!writeClosed) {
			try {
				sendData(outpktbuf);
			} catch (final IOException e) {
				endWriting(e);
			}
		}
	}

	@Override
	public synchronized void endWriting(final Throwable reason) {
		writeClosed = true;
		stopReceiving(reason);
		try {
			cancel();
		} catch (final IOException e) {
			// not interested
		}
	}

	protected abstract void pumpData() throws Exception;

	protected abstract void sendData(final DataPacket outpktbuf) throws IOException;

	public void stopReceiving(final Throwable reason) {
	}

	@Override
	public abstract void cancel() throws IOException;

	protected void setStopped() {
		stopped = true;
	}

	/**
	 * The consumer is read and the connection cancelled under the lock, but the consumer is told
	 * outside it so its callback cannot block writers waiting on this driver.
	 */
	protected void endConsuming(int msgId, final Throwable reason) {
		setStopped();
		DataConsumer tempConsumer;
		synchronized (this) {
			tempConsumer = consumer;
			try {
				cancel();
			} catch (final IOException e) {
				if (tempConsumer != null){
					tempConsumer.warn(e);
				}
			}
		}
		if (tempConsumer != null) {
			tempConsumer.endConsuming(msgId, reason);
		}
	}
}
