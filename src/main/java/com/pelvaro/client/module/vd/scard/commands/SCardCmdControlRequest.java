package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * This class holds the ControlRequest cmd data received on the VD channel.
 *
 */
public class SCardCmdControlRequest implements SCardCmdExternal
{
	/**
	 * The fixed part is the header plus handle (4), control code (4), offset (2), length (2), out
	 * count (4) and total count (4).
	 */
	private static final int	CMD_BASE_SIZE	= SCardVdHeader.getScardvdHeaderSize() + 20; 

	private SCardVdHeader _header;
	private int _scContextHandle;
	private int _controlCode;
	private short _oInBuffer; 
	private short _inBufferByteCount;
	private int _outBufferByteCount;
	private int _inBufferTotalByteCount;
	private byte[] _inBuffer = new byte[0];

	/**
	 * Creates an object of type ControlRequest from the data 
	 * contained in the provided VirtualStream streaming object. This
	 * object will be initialized with the contents received.
	 * 
	 * @param header SCardVdHeader object
	 * @param vs VirtualStream that contains actual data streamed for this cmd
	 * @throws java.io.IOException
	 */
	public SCardCmdControlRequest(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		initialize(header, vs);
	}

	/**
	 * Appends raw data bufer received on auxiliary cmd received data to the
	 * InBuffer of this class.
	 * 
	 * @param dataBuf byte array holding data read from the peer in auxiliary cmds
	 */
	public void appendAuxiliaryCmdRawData(byte[] dataBuf)
	{		
		byte[] buf = new byte[_inBuffer.length + dataBuf.length];
		System.arraycopy(_inBuffer, 0, buf, 0, _inBuffer.length);
		System.arraycopy(dataBuf, 0, buf, _inBuffer.length, dataBuf.length);
		_inBuffer = buf;
	}

	/**
	 * Returns command code
	 * 
	 * @return CmdCode
	 */
	@Override
	public int getCmdCode()
	{
		return 29;
	}

	/**
	 * Returns ControlCode Value
	 *  
	 * @return ControlCode Value
	 */
	public int getControlCode()
	{
		return _controlCode;
	}

	/**
	 * Returns SCardVdHeader object
	 * 
	 * @return SCardVdHeader Object
	 */
	@Override
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	/**
	 * Returns InBuffer byte array
	 * @return InBuffer byte array
	 */
	public byte[] getInBuffer()
	{
		return _inBuffer;
	}

	/**
	 * Returns InBufferTotalByteCount value
	 * 
	 * @return InBufferTotalByteCount value
	 */
	public int getInBufferTotalByteCount()
	{
		return _inBufferTotalByteCount;
	}

	/**
	 * Returns OutBufferByteCount value
	 * 
	 * @return OutBufferByteCount value
	 */
	public int getOutBufferByteCount()
	{
		return _outBufferByteCount;
	}

	/**
	 * Retuens SCContextHandle value
	 * 
	 * @return SCContextHandle value
	 */
	public int getSCContextHandle()
	{
		return _scContextHandle;
	}

	/**
	 * Initializes this ControlRequest, contents are read from the VirtualStream
	 * provided.
	 * 
	 * @param header SCardVdHeader object associated with this cmd
	 * @param vs VirtualStream
	 * @throws java.io.IOException
	 */
	@Override
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		_header = header;
		_scContextHandle = vs.readInt4();
		_controlCode = vs.readInt4();
		// These are narrowed to short, so values above 32767 turn negative and are treated as no
		// inline data.
		_oInBuffer = (short)vs.readInt2();
		_inBufferByteCount = (short)vs.readInt2();
		_outBufferByteCount = vs.readInt4();
		_inBufferTotalByteCount = vs.readInt4();

		// Inline data must start at or after the fixed part. The offset counts from the packet
		// start, header included.
		if(_inBufferByteCount > 0)
		{
			if(_oInBuffer < CMD_BASE_SIZE)
			{
				throw new IOException("SCard VC ProtocolError: (_inBufferByteCount > 0) && (_oInBuffer < CMD_BASE_SIZE)");
			}

			//skip the data untill start of inBufferData 
			vs.skipBytes((short)(_oInBuffer - CMD_BASE_SIZE));
			
			byte[] buf = new byte[_inBufferByteCount];
			vs.readBytes(buf, 0, buf.length);

			// This holds only the first fragment. Later bytes arrive through
			// appendAuxiliaryCmdRawData, up to the total count.
			_inBuffer = buf;
		}
		else
			_inBuffer = new byte[0];
	}

	/**
	 * Marshals the CMD data and sends it over the VD channel. Since this class is
	 * to represent request from the peer, this operation is not supported and will
	 * always throw {@link UnsupportedOperationException}  
	 * 
	 * @param vs VirtualStream 
	 * @throws java.io.IOException 
	 */
	@Override
	public void send(VirtualStream vs) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a string representation of this cmd object
	 * 
	 * @return String representation of this object.
	 */
	@Override
	public String toString()
	{
		String str = "SCardCmdControlRequest: ";
		str += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
		str += "ControlCode: 0x" + Integer.toHexString(_controlCode) + " ";
		str += "InBuffer: '" + SCardUtils.ByteArrayToHexString(_inBuffer) + "' ";
		str += "OutBufferByteCount: " + _outBufferByteCount + " ";
		str += "InBufferTotalByteCount: " + _inBufferTotalByteCount + " ";

		return str;
	}
}
