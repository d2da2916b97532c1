/*
 * Provides a TCP DataConnection to one fixed IPv4 address and port. The constructor turns the int
 * address into an InetAddress, connect opens the socket through ProtectedSocketFactory, and
 * sendData, receiveData and cancel use that socket. The socket stays null until connect runs, so
 * connect must come first.
 */
package com.pelvaro.vpn.stackdriver;

import android.util.Log;

import com.pelvaro.vpn.http.ProtectedSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class VPNProtectedDataConnection  extends DataConnection{
    private   final InetAddress addr;
    private final String destPort;
    private Socket socket;
    public VPNProtectedDataConnection(final int destIP, final String destPort) throws UnknownHostException {
            // The most significant byte goes first, so 0xC0A80001 becomes 192.168.0.1. Each cast
            // to byte keeps only the low eight bits, so sign extension from the shift has no
            // effect.
            final byte[] b = new byte[] { 
            (byte) ((destIP & 0xff000000) >> 24),
            (byte) ((destIP & 0x00ff0000) >> 16),
            (byte) ((destIP & 0x0000ff00) >> 8),
            (byte) (destIP & 0x000000ff) };
            this.addr = InetAddress.getByAddress(b);
            this.destPort = destPort;
            // destPort is parsed as decimal here. A non-numeric port makes the constructor throw
            // NumberFormatException.
            Log.d("protected connection", addr.getHostAddress()+":"+Integer.parseInt(destPort ));
    }

    @Override
    public void connect() throws IOException, UnknownHostException {
            socket = ProtectedSocketFactory.getInstance().createSocket(addr, Integer.parseInt(destPort));
    }
    
    @Override
    public void sendData(byte[] data, int offset, int size) throws IOException {
            socket.getOutputStream().write(data,offset,size);
    }
    
    @Override
    public int receiveData(byte[] data, int offset, int size) throws IOException {
            return socket.getInputStream().read(data,offset,size);
    }
    
    @Override
    public void cancel() throws IOException {
            socket.close();
    }

	@Override
	public String getTunnelType() {
		return null;
	}

	@Override
	public String getCSIP() {
		return null;
	}
}
