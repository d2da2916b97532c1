package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.util.LogFacade;

import java.io.IOException;

/**
 * This class holds the ControlReply CMD data sent on the VD channel.
 *
 */
public class SCardCmdControlReply implements SCardCmdExternal
{
	private static final String	TAG = "SCardVirtualDriver";

	/**
	 * The fixed part is the header plus return code (4), buffer offset (2), buffer length (2) and
	 * total length (4).
	 */
	private static final int	CMD_BASE_SIZE	= SCardVdHeader.getScardvdHeaderSize() + 12;

	private SCardVdHeader _header;
	private int _returnCode;
	/**
	 * Never null when built with the no-arg constructor. The other constructor and the setter keep
	 * whatever they are given.
	 */
	private byte[]	_outBuffer;

	/**
	 * Creates an empty ControlReply Object
	 */
	public SCardCmdControlReply()
	{
		_outBuffer = new byte[0];
	}

	/**
	 * Creates a ControlReply object with the values specified
	 * 
	 * @param returnCode ReturnCode value
	 * @param outBuffer  OutBuffer byte array
	 */
	public SCardCmdControlReply(int returnCode, byte[] outBuffer)
	{
		_returnCode = returnCode;
		_outBuffer = outBuffer;
	}

	/**
	 * Returns command code
	 *
	 * @return CmdCode
	 */
	@Override
	public int getCmdCode()
	{
		return 157;
	}

	/**
	 * Returns SCardVdHeader object.
	 *
	 * @return SCardVdHeader Object
	 */
	@Override
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	/**
	 * Returns outBuffer value.
	 *
	 * @return outBuffer value
	 */
	public byte[] getOutBuffer()
	{
		return _outBuffer;
	}

	/**
	 * Returns returnCode value.
	 *
	 * @return returnCode value
	 */
	public int getReturnCode()
	{
		return _returnCode;
	}

	/**
	 * Initializes the SCardCmdControlReply for an reply cmd throws UnsupportedException.
	 * This only for compliance with the interface.
	 *
	 * @param header SCardVdHeader object
	 * @param vs  VirtualStream
	 *
	 * @throws java.io.IOException
	 */
	@Override
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Marshals the CMD data and sends it over the VD channel.
	 *
	 * @param vs VirtualStream
	 * @throws java.io.IOException
	 */
	@Override
	public void send(VirtualStream vs) throws IOException
	{
		int	packetSize;
		int	dataSize;
		int	pos;
		byte[] buf;

		// A failure code or an empty buffer sends only the fixed part, with offset, length and
		// total all zero.
		if((_returnCode != 0) || (_outBuffer.length == 0))
		{
			packetSize = CMD_BASE_SIZE;
			
			buf = new byte[packetSize];
			
			// The byte -99 is 0x9D, which is 157 and matches getCmdCode, the ControlRequest code
			// 29 plus 128.
			pos = new SCardVdHeader((short) packetSize, (byte) -99, (byte) 0).serialize(buf, 0);
			
			pos = ArrayWriter.writeInt4(buf, pos, _returnCode); // _outBuffer is not sent on failure or when empty
			pos = ArrayWriter.writeInt2(buf, pos, 0);
			pos = ArrayWriter.writeInt2(buf, pos, 0);
			pos = ArrayWriter.writeInt4(buf, pos, 0);
		}
		else
		{
			packetSize = CMD_BASE_SIZE + _outBuffer.length;
			buf = new byte[packetSize];
			
			// Packets up to 2043 bytes go out in one write. The offset points just past the fixed
			// part, and the length equals the total.
			if(packetSize <= 2043)
			{
				pos = new SCardVdHeader((short) packetSize, (byte) -99, (byte) 0).serialize(buf, 0);
				pos = ArrayWriter.writeInt4(buf, pos, _returnCode);
				pos = ArrayWriter.writeInt2(buf, pos, CMD_BASE_SIZE);
				pos = ArrayWriter.writeInt2(buf, pos, _outBuffer.length);

				pos = ArrayWriter.writeInt4(buf, pos, _outBuffer.length);
			}
			else
			{ 
				//
				// packetSize > 2043 = fragment the buffer through 
				// ExtendedCmdReply + sequence of auxiliary cmd replies
				//
				
				LogFacade.logWarningSimple(TAG, "SCardCmdControlReply.send: packet size: " + packetSize + " is greater than " + "CTXSCARD_MAX_VD_PACKET_DATA_SIZE: " +  2043 + " => fragementation");

				dataSize = 2043;
				
				// Flag 2 marks an extended reply. The header length is capped at 2043 even though
				// the whole buffer is larger.
				pos = new SCardVdHeader((short) dataSize, (byte) -99, (byte) 2).serialize(buf, 0); 
				pos = ArrayWriter.writeInt4(buf, pos, _returnCode);
				pos = ArrayWriter.writeInt2(buf, pos, CMD_BASE_SIZE);

				// The first chunk holds only the data that fits after the fixed part. The total
				// field tells the peer how much to expect across the auxiliary replies.
				if(_outBuffer.length > 2043 - CMD_BASE_SIZE)
				{
					pos = ArrayWriter.writeInt2(buf, pos, 2043 - CMD_BASE_SIZE);
				}
				else
				{
					LogFacade.logWarningSimple(TAG, "SCardCmdControlReply.send: unexpected: extended CmdControlReply with (_outBuffer.length <= (SCardConstants.MAX_VD_PACKET_DATA_SIZE - CMD_BASE_SIZE)) (!)");
					pos = ArrayWriter.writeInt2(buf, pos, 0);
				}

				pos = ArrayWriter.writeInt4(buf, pos, _outBuffer.length);
			}
			
			// The whole payload is copied after the fixed part, so buf is the full logical packet
			// and the chunk loop below slices it.
			System.arraycopy(_outBuffer, 0, buf, pos, _outBuffer.length);
		}
		
		if(packetSize <= 2043)
		{
			LogFacade.logVerbose(TAG, "SCardCmdControlReply.send: sending non extended command packetSize: " + packetSize + " Cmd: " + this.toString());
			vs.writeBytes(buf, 0, packetSize);
		}
		else
		{
			// send in chunks

			int dataToSendSize;
			boolean first = true;
			int srcPos = 0, dstPos = 0;
			
			// Take H as the header size and an out buffer of 3000 bytes. packetSize is H+3012, the
			// first write sends 2043, and the remaining H+969 go in auxiliary replies.
			while(packetSize > 0)
			{
				dataToSendSize = Math.min(packetSize, 2043);
			
				if(first == true)
				{
					LogFacade.logVerbose(TAG, "SCardCmdControlReply.send: sending extended command dataToSendSize: " + dataToSendSize + " Cmd: " + this.toString());
					vs.writeBytes(buf, srcPos, dataToSendSize);
					first = false; 
				}
				else // auxiliary cmd control reply
				{
					// leave room for the auxiliary cmd header
					if((SCardVdHeader.getScardvdHeaderSize() + dataToSendSize) > 2043)
					{
						dataToSendSize -= SCardVdHeader.getScardvdHeaderSize(); 
					}
					
					// Marks the chunk that empties the remaining bytes, so the peer knows the data
					// is complete.
					boolean lastPacket = (packetSize == dataToSendSize) ? true : false;
					
					byte[] dataToSend = new byte[dataToSendSize];
					System.arraycopy(buf, srcPos, dataToSend, dstPos, dataToSendSize);
					SCardCmdAuxiliaryControlReply cmdAuxiliaryControlReply = new SCardCmdAuxiliaryControlReply(dataToSend, lastPacket);
					LogFacade.logVerbose(TAG, "SCardCmdControlReply.send: sending auxiliary command dataToSendSize: " + dataToSendSize + " Cmd: " + cmdAuxiliaryControlReply.toString());
					cmdAuxiliaryControlReply.send(vs);
				}
				
				packetSize -= dataToSendSize;
				srcPos += dataToSendSize;
			}
		}
	}

	/**
	 * Sets OutBuffer value.
	 *
	 * @param outBuffer OutBuffer value
	 */
	public void setOutBuffer(byte[] outBuffer)
	{
		_outBuffer = outBuffer;
	}

	/**
	 * Sets ReturnCode value.
	 *
	 * @param returnCode ReturnCode value
	 */
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}

	/**
	 * Returns a string representation of this cmd object
	 *
	 * @return String representation of this object.
	 */
	@Override
	public String toString()
	{
		String str;

		str = "SCardCmdControlReply: ";
		str += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
		str += "OutBuffer: '" + SCardUtils.ByteArrayToHexString(_outBuffer) + "' ";

		return str;
	}
}
