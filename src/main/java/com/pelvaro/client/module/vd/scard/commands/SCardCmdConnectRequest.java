package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * This class holds the ConnectRequest cmd data received on the VD channel.
 *
 */
public class SCardCmdConnectRequest implements SCardCmdExternal
{
	/**
	 * The fixed part is the header plus 4+2+2+4+4 = 16 bytes. The reader name offset is measured
	 * from the start of the packet, header included.
	 */
	private static final int	CMD_BASE_SIZE	= SCardVdHeader.getScardvdHeaderSize() + 16; 

	private SCardVdHeader 	_header;
	/**
	 * Stays "" when the peer sends a zero byte count.
	 */
	private String 			_readerName 				= "";
	private short			_oReaderName;
	private short			_readerNameByteCount;
	private int 			_rmContextHandle;
	private int 			_shareModeFlag;
	private int 			_preferredProtocolsBitMask;

	/**
	 * Creates a ConnectRequest object with the CmdCode filed set to ConnectRequest.
	 * 
	 * @param header SCardVdHeader object
	 * @param vs VirtualStream
	 * @throws java.io.IOException
	 */
	public SCardCmdConnectRequest(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		initialize(header, vs);
	}

	/**
	 * Returns command code
	 * 
	 * @return CmdCode  
	 */
	@Override
	public int getCmdCode()
	{
		return 21;
	}

	/**
	 * Returns SCardVdHeader Object
	 * 
	 * @return SCardVdHeader Object 
	 */
	@Override
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	/**
	 * Returns the PreferredProtocolsBitMask value
	 * 
	 * @return PreferredProtocolsBitMask value
	 */
	public int getPreferredProtocolsBitMask()
	{
		return _preferredProtocolsBitMask;
	}

	/**
	 * Returns the RMContextHandle value.
	 * 
	 * @return RMContextHandle value
	 */
	public int getRMContextHandle()
	{
		return _rmContextHandle;
	}

	/**
	 * Returns ReaderName value.
	 * 
	 * @return ReaderName value
	 */
	public String getReaderName()
	{
		return _readerName;
	}

	/**
	 * Returns ShareModeFlag value
	 * @return ShareModeFlag value
	 */
	public int getShareModeFlag()
	{
		return _shareModeFlag;
	}

	/**
	 * Initializes the SCardCmdConnectRequest object. This method reads 
	 * data from provided Virtual Stream and populates the internal members.
	 * 
	 * @param header SCardVdHeader
	 * @param vs  VirtualStream
	 *  
	 * @throws java.io.IOException
	 */
	@Override
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException 
	{
		_header = header;
		_rmContextHandle = vs.readInt4();
		// Both 2-byte values are narrowed to short. A value above 32767 turns negative, so a byte
		// count that large is read as no name at all.
		_oReaderName = (short)vs.readUInt2();
		_readerNameByteCount = (short)vs.readUInt2();
		_shareModeFlag = vs.readInt4();
		_preferredProtocolsBitMask = vs.readInt4();

		// A positive count needs an offset at or past the fixed part. Otherwise the name would
		// overlap the fields already read.
		if(_readerNameByteCount > 0)
		{
			if(_oReaderName < CMD_BASE_SIZE)
			{
				throw new IOException("SCard VC ProtocolError: (_readerNameByteCount > 0) && (_oReaderName < CMD_BASE_SIZE)");
			}

			// skip the data 'till start of readerNameDta data
			vs.skipBytes((short)(_oReaderName - CMD_BASE_SIZE));

			byte[] dta = new byte[_readerNameByteCount];
			vs.readBytes(dta, 0, dta.length);
			_readerName = SCardUtils.ByteArrayToString(dta);
		}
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
	 * Returns a string representation of this cmd object.
	 * 
	 * @return String representation of ConnectRequest object in string form
	 */
	@Override
	public String toString()
	{
		String str;

		str = "SCardConnectRequest: ";
		str += "RMContextHandle: 0x" + Integer.toHexString(_rmContextHandle) + " ";
		str += "ShareModeFlag: 0x" + Integer.toHexString(_shareModeFlag) + " ";
		str += "PreferredProtocolsBitMask: 0x" + Integer.toHexString(_preferredProtocolsBitMask) + " ";
		str += "ReaderName: '" + _readerName + "' ";

		return str;
	}
}
