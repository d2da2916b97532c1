package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

/**
 * WriteStream represents write stream (output stream) through which
 * a data packet flows. Basically we send data out from netstack
 * to driver (which sends data to server) before that - the write
 * stream is set in netstack through the data consumer.
 * This interface represents abstraction of a stream.
 * After consuming the data, netstack prepares a data packet - which represents the
 * data available to be sent out to server.
 * Before calling this the writestream is set for this netstack so that netstack
 * can trigger this when actually that data packet is arrived.
 * Mainly netstack prepares data packet from application layer data.
 */
public interface WriteStream {

	/**
	 * netstack calls this method to send TCP data through this writestream.
	 * @param outpktbuf DataPacket representing the generated TCP data from APP layer
	 * for netstack.
	 */
	public void writeData(final DataPacket outpktbuf) throws Exception; 
	
	/**
	 * netstack calls this method to signal the end of writing on this connection.
	 * @param ex Throwable conveying reason for end writing to the data driver.
	 */
	public void endWriting(final Throwable ex);
}
