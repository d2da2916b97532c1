/*
 * Builds a layered data path over one tunnel connection. A factory method opens a connection of
 * the requested type, wraps it in a transport driver, and stacks compression drivers chosen by the
 * tunnel type the connection reports. Incoming packets flow from the transport through the up
 * drivers, each handing data to the next as its consumer. Outgoing packets flow through the down
 * drivers into the transport. A static executor shared by all stacks must be created with
 * Initialize before start submits the drivers, and shutDown releases it.
 */
package com.pelvaro.vpn.stackdriver;

import android.util.Log;

import com.pelvaro.vpn.compress.MixMode;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ConnectionStack {

	public static enum ConnectionType {
		MUX, TCP, DIRECTTCP, DIRECTUDP;
	}

	private static final ConnectionFactory factory = new ConnectionFactory();
	/**
	 * Shared by every stack; null until Initialize runs and null again after shutDown.
	 */
	static ExecutorService exec = null;
	private List<ProtocolDriver> upDrivers;
	private List<ProtocolDriver> downDrivers;
	/**
	 * Holds the most recently opened MUX connection and is replaced by each MUX request.
	 */
	private static MuxDataConnection muxConn = null;
	private TransportDriver transportDriver;

	private ConnectionStack(List<ProtocolDriver> u, List<ProtocolDriver> d,
			TransportDriver td) {
		upDrivers = u;
		downDrivers = d;
		transportDriver = td;
	}

	/**
	 * Appends driver to the end of the incoming chain: the previous last up driver, or the
	 * transport driver when none exist yet, now hands its packets to it.
	 */
	public void attachToUpDriver(ProtocolDriver driver) {
		if (upDrivers != null && upDrivers.size() > 0)  {
			upDrivers.get(upDrivers.size()-1).setDataConsumer(driver);
		} else  {
			transportDriver.setDataConsumer(driver);
		}
		upDrivers.add(driver);
	}

	/**
	 * The new driver writes into the last element of downDrivers, which is the earliest attached
	 * down driver, or into the transport when the list is empty; it is then inserted at index 0,
	 * so index 0 holds the newest.
	 */
	public void attachToDownDriver(ProtocolDriver driver) {
		
		if (downDrivers != null && downDrivers.size() > 0)  {
			driver.setWriteStream(downDrivers.get(downDrivers.size() - 1));
		} else {
			driver.setWriteStream(transportDriver);
		}
		downDrivers.add(0, driver);
	}

	private static final DataConnection connectTCP(
			ConnectionParameters connParams, int destIP, String srcPort,
			String destPort) throws IOException {
		TCPDataConnection conn = new TCPDataConnection(factory, connParams,
				destIP, srcPort, destPort);
		conn.connect();
		return conn;
	}

	private static final DataConnection connectMUX(
			ConnectionParameters connParams) throws IOException {
		muxConn = new MuxDataConnection(factory, connParams, ConnectivityReceiver.getInstance());
		muxConn.connect();
		return muxConn;
	}

	private static final DataConnection connectDirectTCP(
			int destIp, String destPort) throws IOException,
			UnknownHostException {
		VPNProtectedDataConnection conn = new VPNProtectedDataConnection(
				destIp, destPort);
		conn.connect();
		return conn;
	}

	private static final DataConnection connectDirectUDP(String sPort,
			int destIp, String dPort) throws SocketException,
			UnknownHostException {
		VPNProtectedUdpDataConnection conn = new VPNProtectedUdpDataConnection(
				sPort, destIp, dPort);
		conn.connect();
		return conn;
	}

	/**
	 * Returns null when opening the connection throws or the reported tunnel type is unrecognised;
	 * a null or nocmp tunnel type yields a stack with only the transport driver. Any type other
	 * than TCP, MUX or DIRECTTCP is treated as DIRECTUDP.
	 */
	public static ConnectionStack getConnectionStack(ConnectionType type,
			ConnectionParameters connParameters, int destIP, String srcPort,
			String destPort) 
	{
		DataConnection conn;
		ConnectionStack connStack = null;
		try {
			if (type == ConnectionType.TCP)
				conn = connectTCP(connParameters, destIP, srcPort, destPort);
			else if (type == ConnectionType.MUX)
				conn = connectMUX(connParameters);
			else if (type == ConnectionType.DIRECTTCP)
				conn = connectDirectTCP(destIP, destPort);
			else {
				conn = connectDirectUDP(srcPort, destIP, destPort);
			}
		} catch (IOException ie) {
			Log.d("ConnectionStack", "Connection Error " + ie.getMessage());
			return connStack;
		}
		TransportDriver transportDriver = new TunnelTransportDriver(conn);
		connStack = new ConnectionStack(new LinkedList<ProtocolDriver>(), new LinkedList<ProtocolDriver>(),
				transportDriver);
		String tunnelType = conn.getTunnelType();
		Log.d("TunnelType","tunnlen type : "+tunnelType);
		
		if (tunnelType != null && !tunnelType.equals("nocmp")) {
			if(tunnelType.equals("mix"))
			{
				MixMode mix=new MixMode(true);
				GZipDriver gzipDriver=new GZipDriver(true, GZipDriver.MIX_MODE );
				// Mix mode: incoming packets go from the transport to MixMode to GZipDriver, and
				// outgoing packets go from MixMode to the transport.
				connStack.attachToUpDriver(mix);
				connStack.attachToUpDriver(gzipDriver);
				connStack.attachToDownDriver(mix);
			}else if(tunnelType.equals("clt_gzip"))
			{
				GZipDriver gzipDriver=new GZipDriver(true, GZipDriver.GZIP_CLT );/*only clt*/
				// Compression applies only to outgoing data, so the driver sits on the down side
				// alone.
				connStack.attachToDownDriver(gzipDriver);
			}else if(tunnelType.equals("ns_gzip"))
			{
				GZipDriver gzipDriver=new GZipDriver(true, GZipDriver.GZIP_NS );/*only ns*/
				connStack.attachToUpDriver(gzipDriver);
			}else if(tunnelType.equals("gzip"))
			{
				GZipDriver gzipDriver=new GZipDriver(true, GZipDriver.GZIP );/*gzip both side*/
				connStack.attachToUpDriver(gzipDriver);
				connStack.attachToDownDriver(gzipDriver);
			}else{
				// An unknown tunnel type closes the freshly opened connection, ignoring any
				// failure, and produces no stack.
				try{
					conn.cancel();
				}catch (IOException ie) {

				}
				connStack = null;	
			}
		}
		return connStack;
	}

	/**
	 * Requires Initialize to have run and at least one down driver to be attached, since get(0) on
	 * an empty list throws; the newest down driver is submitted only if it is an AppDriver.
	 */
	public void start() {
		exec.submit(transportDriver);
		if (downDrivers.get(0) instanceof AppDriver) {
			exec.submit((AppDriver)downDrivers.get(0));
		}
	}

	public static void Initialize() throws Exception {
		if (null != exec) {
			throw new Exception(
					 "ConnectionStack already initialized");
		}
		// Fixed pool of 300 threads; calling Initialize a second time throws.
		exec = CancellingExecutor.newFixedThreadPool(300);
	}

	public static void shutDown() throws Exception {
		if (null == exec) {
			throw new Exception(
					 "ConnectionStack already uninitialized");
		}
		// Nulling exec lets Initialize run again later.
		exec.shutdown();
		exec = null;
	}

}
