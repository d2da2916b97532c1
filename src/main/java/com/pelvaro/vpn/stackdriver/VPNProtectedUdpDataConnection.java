/*
 * Provides a UDP DataConnection whose DatagramSocket is excluded from the VPN through
 * CitrixVpnService.protect. The constructor builds one reusable send packet that already holds the
 * destination address and port. connect creates and protects the socket, and receiveData blocks in
 * a timeout loop. Ports arrive as hexadecimal strings.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.service.CitrixVpnService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/** 
* This class represents a UDP data connection over a datagram socket
* protected from the VPN.
*/
public class VPNProtectedUdpDataConnection  extends DataConnection{
    private   DatagramSocket socket=null; 
    private   String srcPort;
    private final int BUFF_SIZE = 8192;
    static final int timeout = 60000;
    private DatagramPacket sendPacket=null;
    /**
     * This buffer only sizes the initial packet. sendData swaps in the caller's array on every
     * send.
     */
    private byte[] sendbuf = new byte[BUFF_SIZE];
    private InetAddress destaddr = null;
    private final Logger Log = Logger.getLogger(VPNProtectedUdpDataConnection.class.getName());
    
    
    public VPNProtectedUdpDataConnection(String srcport,final int destIP, final String destPort) throws UnknownHostException {
            final byte[] b = new byte[] { 
            (byte) ((destIP & 0xff000000) >> 24),
            (byte) ((destIP & 0x00ff0000) >> 16),
            (byte) ((destIP & 0x0000ff00) >> 8),
            (byte) (destIP & 0x000000ff) };
        	this.srcPort=srcport;
        	destaddr = InetAddress.getByAddress(b);
        	sendPacket = new DatagramPacket(sendbuf, BUFF_SIZE);
    		this.sendPacket.setAddress(destaddr);
    		// Both ports are parsed in base 16, so a destPort of "35" means port 53.
    		this.sendPacket.setPort(Integer.parseInt(destPort,16));
    		Log.info("send srcport "+Integer.parseInt(srcPort, 16)+" destip "+this.destaddr.getHostAddress()+" destport "+Integer.parseInt(destPort,16));
    }

    @Override
    public void connect() throws SocketException {
        	socket = new DatagramSocket();
        	// connect fails with SocketException when protect returns false, which includes the
        	// case where no CitrixVpnService instance exists.
        	if(!protect(this.socket)){
        		throw new SocketException();
        	}
    }
    
    @Override
    public void sendData(byte[] data, int offset, int size) throws IOException {
    	// The same packet is reused for each send. Only its data, offset and length change, while
    	// the destination set in the constructor stays.
    	sendPacket.setData(data,offset,size);
            socket.send(sendPacket);
    }
    
    @Override
    public int receiveData(byte[] data, int offset, int size) throws IOException {
    	DatagramPacket receivePacket = new DatagramPacket(data, offset, size);
    	while(true){
    		try {
    			socket.setSoTimeout(timeout);
    			socket.receive(receivePacket);
    			Log.info("receive srcport "+receivePacket.getPort()+" srcip "+receivePacket.getAddress().getHostAddress());
    			return receivePacket.getLength();
    		} catch (SocketTimeoutException e) {
    			// On timeout, end the connection only if the local source port is free again
    			try {
    				// After each 60-second wait with no data, the code tries to bind srcPort on
    				// CitrixVpnService.iip. If the bind succeeds, the port is free, so the probe
    				// socket is closed and an IOException ends the receive. If the bind fails with
    				// SocketException, the port is still held and the wait repeats.
    				DatagramSocket sock= new DatagramSocket(Integer.parseInt(this.srcPort,16), CitrixVpnService.iip);
    				sock.close();
    				throw new IOException();
    			} catch (SocketException e1) {
    				continue;
    			}

    		} 
    	}
    }
    
    
    @Override
    public void cancel() throws IOException {
            socket.close();
    }

	@Override
	public String getTunnelType() {
		return null;
	}
	
	   /**
	    * Returns false when no service instance exists; otherwise it returns the service's result.
	    */
	   public static boolean protect(DatagramSocket socket){
		    CitrixVpnService service = CitrixVpnService.getInstance();
		    if(service != null){
		    	return service.protect(socket);
		    }
		    return false;
		 }

	@Override
	public String getCSIP() {
		return null;
	}


}
