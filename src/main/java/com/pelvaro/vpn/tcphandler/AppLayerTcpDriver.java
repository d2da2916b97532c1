/*
 * Joins a local TCP socket to the network stack. run reads the socket in a blocking loop and hands
 * each chunk to the WriteStream. consumeData writes incoming packets back to the socket. A read
 * error, end of stream or endConsuming closes the socket and ends writing on the WriteStream.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.stackdriver.AppDriver;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

class AppLayerTcpDriver extends AppDriver{
	private final Socket socket;
	private static final Logger LOGGER = Logger.getLogger(AppLayerTcpDriver.class.getName());
	
	/**
	 * Errors from close are ignored, and endWriting(null) still runs, so the WriteStream side is
	 * stopped either way.
	 */
	private void disconnect() {
		try {
			if (!socket.isClosed()) {
				socket.close();
			}
		} catch (IOException e) {
			
		}
		gWriteStream.endWriting(null);
	}

	public AppLayerTcpDriver(final Socket socket){
		super(true);
		this.socket=socket;
	}

	@Override
	public void consumeData(DataPacket data) throws Exception {
		//Local Socket
		data.write(socket.getOutputStream());
	}

	@Override
	public void writeData(DataPacket data) throws Exception {
		gWriteStream.writeData(data);	//local Socket>data>NetStack
	}

	@Override
	public void endConsuming(int msgId, Throwable reason) {
		disconnect();
	}

	 @Override
     public void run() {
            final DataPacket pktbuf = new DataPacket();
            final byte[] buffer = new byte[9000];
            try {
                    while (true) {
                            int length = socket.getInputStream().read(buffer, 0, buffer.length); // BLOCKING
                            if (length < 0) {
                                    // End of stream is turned into an exception so the catch below
                                    // runs the same disconnect as a read error.
                                    throw new IOException();
                            }
                            pktbuf.setData(buffer, 0, length, 0);
                            writeData(pktbuf);	//max size of pktbuf is 9000, one packet object is reused
            }
    } catch (Exception e) {
            disconnect();
    }
}
	
}
