/*
 * Accepts TCP connections on port 3128, bound to the tunnel address, and gives each one to the
 * ConnectionStack that PortMap holds for the client's source port. An AppLayerTcpDriver wraps the
 * socket and is attached as both up and down driver before the stack starts. shutDown closes the
 * server socket, which makes accept throw and ends run.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

public class TcpListener implements Runnable {

	/**
	 * These fields are static, so all instances share them and run binds to the address from the
	 * most recent constructor call.
	 */
	private static String tunnelIp;
	private static short listnerPort = 3128; //default value
	private static ServerSocket listnerSocket;
	private final static Logger LOGGER = Logger.getLogger(TcpListener.class.getName());

	public TcpListener(String ip) {
		tunnelIp = ip;
	}

	public void shutDown() {
		try {
			listnerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void run() {
		try {
			listnerSocket = new ServerSocket(
					(int) listnerPort, 100,
					InetAddress.getByName(tunnelIp));
			while (true) {
				Socket cltSock = listnerSocket.accept();
				// The port is cast to short, so ports above 32767 become negative keys; for
				// example, 40000 becomes -25536.
				short orgsrcport = (short) cltSock.getPort();
				ConnectionStack tcpConnStack = PortMap.instance().getDescriptor(
						orgsrcport);
				if (tcpConnStack != null) {
					AppLayerTcpDriver tcpAppDriver = new AppLayerTcpDriver(
							cltSock);

					tcpConnStack.attachToUpDriver(tcpAppDriver);
					tcpConnStack.attachToDownDriver(tcpAppDriver);
					tcpConnStack.start();
				}
			}
		} catch (IOException e) {
			LOGGER.warning(e.getLocalizedMessage());
			return;
		}
	}
}
