/*
 * Parses an incoming request made of four 4-byte integers that follow a header the caller has
 * already read. The constructor calls initialize at once, which stores the header and reads the
 * context handle, share mode, protocols mask and initialization flag in that order. The getters
 * and toString only expose those values. send throws UnsupportedOperationException, so the object
 * is inbound only.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdReconnectRequest implements SCardCmdExternal
{
	private SCardVdHeader _header;
	private int _scContextHandle;
	private int _shareModeFlag;
	private int _protocolsBitMask;
	private int _initializationFlag;
	
	public SCardCmdReconnectRequest(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		initialize(header, stream);
	}
	
	@Override
	public int getCmdCode() {return 22;}
	
	@Override
	public SCardVdHeader getHeader() {return _header;}

	public int getInitializationFlag() {return _initializationFlag;}
	public int getProtocolsBitMask() {return _protocolsBitMask;}
	public int getSCContextHandle() {return _scContextHandle;}
	public int getShareModeFlag() {return _shareModeFlag;}
	
	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		_header = header;
		// The reads must stay in wire order, because swapping two lines would silently exchange
		// the field values.
		_scContextHandle = stream.readInt4();
		_shareModeFlag = stream.readInt4();
		_protocolsBitMask = stream.readInt4();
		_initializationFlag = stream.readInt4();
	}
	
	@Override
	public void send(VirtualStream stream) throws IOException
	{throw new UnsupportedOperationException();}

	@Override
	public String toString()
	{
		return "SCardReconnectRequest: " + 
		"SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " " +
		"ShareModeFlag: 0x" + Integer.toHexString(_shareModeFlag) + " " +
		"ProtocolsBitMask: 0x" + Integer.toHexString(_protocolsBitMask) + " " +
		"InitializationFlag: 0x" + Integer.toHexString(_initializationFlag) + " ";
	}
}
