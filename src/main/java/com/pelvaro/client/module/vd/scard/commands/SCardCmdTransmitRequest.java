/*
 * Parses the smart card transmit request, command code 28, from a VirtualStream once its header
 * has been read. The constructor runs initialize, which reads the fixed fields and then uses the
 * offsets and counts among them to find and read the send PCI and the send buffer.
 * appendAuxiliaryCmdRawData extends the send buffer with later parts of the data. Requests are
 * only read, and send is rejected.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdTransmitRequest implements SCardCmdExternal {
	// size of this command without variable fields
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 24;

	private SCardVdHeader _header;
	private int _scContextHandle;
	private short _oSendPciBuffer;
	private short _sendPciBufferByteCount;
	private short _oSendBuffer;
	private short _sendBufferByteCount;
	private short _recvPciBufferByteCount;
	private int _recvBufferByteCount;
	/**
	 * A four-byte total send length, read separately from the two-byte count of send bytes present
	 * in this command.
	 */
	private int _sendBufferTotalByteCount;
	private SCardIoRequest _ioSendPci = new SCardIoRequest();
	private byte[] _sendBuffer = new byte[] {};

	public SCardCmdTransmitRequest(SCardVdHeader header, VirtualStream stream) throws IOException {
		super();
		initialize(header, stream);
	}

	/**
	 * Both arrays are copied into a new one; for example, a 2000-byte buffer plus 500 appended
	 * bytes becomes 2500 bytes. The new array replaces _sendBuffer, so an array returned earlier
	 * by getSendBuffer keeps the old contents.
	 */
	public void appendAuxiliaryCmdRawData (byte[] dataToAppend){

		byte[] tBuffer = new byte[_sendBuffer.length + dataToAppend.length];
		System.arraycopy( _sendBuffer, 0, tBuffer, 0, _sendBuffer.length);
        System.arraycopy( dataToAppend, 0, tBuffer, _sendBuffer.length, dataToAppend.length);
		_sendBuffer = tBuffer;
	}

	@Override
	public int getCmdCode() {
		return 28;
	}

	@Override
	public SCardVdHeader getHeader() {
		return _header;
	}

	public SCardIoRequest getIoSendPci() {
		return _ioSendPci;
	}

	public int getRecvBufferByteCount() {
		return _recvBufferByteCount;
	}

	public short getRecvPciBufferByteCount() {
		return _recvPciBufferByteCount;
	}

	public int getSCContextHandle() {
		return _scContextHandle;
	}

	public byte[] getSendBuffer() {
		return _sendBuffer;
	}

	public int getSendBufferTotalByteCount() {
		return _sendBufferTotalByteCount;
	}
	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException {
		_header = header;

		_scContextHandle = stream.readInt4();
		_oSendPciBuffer = (short)stream.readInt2();
		_sendPciBufferByteCount = (short)stream.readInt2();
		_oSendBuffer = (short)stream.readInt2();
		_sendBufferByteCount = (short)stream.readInt2();
		_recvPciBufferByteCount = (short)stream.readInt2();

		// skip padding
		stream.skipBytes(2);

		_recvBufferByteCount = stream.readInt4();
		_sendBufferTotalByteCount = stream.readInt4();

		// Offsets count from the start of the command, header included, and the stream now stands
		// at CMD_BASE_SIZE, so the gap up to the PCI is skipped. For example, an offset of
		// CMD_BASE_SIZE + 4 skips 4 bytes. An offset inside the fixed fields is a protocol error.
		if (_sendPciBufferByteCount > 0) {
			if (_oSendPciBuffer < CMD_BASE_SIZE)
			throw new IOException("SCard VC ProtocolError: (_sendPicBufferByteCount > 0) && (_oSendPciBuffer < CMD_BASE_SIZE)");
			stream.skipBytes((short)(_oSendPciBuffer - CMD_BASE_SIZE));

			byte[] ioSendPciRawData = new byte[_sendPciBufferByteCount];
			stream.readBytes(ioSendPciRawData, 0, ioSendPciRawData.length);

			_ioSendPci = new SCardIoRequest(ioSendPciRawData);
		}
		else
			_ioSendPci = new SCardIoRequest();

		// The send buffer may not start before the end of the base plus the PCI. The bytes before
		// it are skipped, and then the buffer is read in full.
		if (_sendBufferByteCount > 0) {
			if (_oSendBuffer < (CMD_BASE_SIZE + _sendPciBufferByteCount))
			throw new IOException("SCard VC ProtocolError: (_sendBufferByteCount > 0) && (_oSendBuffer < (CMD_BASE_SIZE + _sendPciBufferByteCount))");
			stream.skipBytes((short)(_oSendBuffer - (CMD_BASE_SIZE + _sendPciBufferByteCount)));

			_sendBuffer = new byte[_sendBufferByteCount];
			stream.readBytes(_sendBuffer, 0, _sendBuffer.length);
		}
		else {
			_sendBuffer = new byte[] {};
		}
	}

	@Override
	public void send(VirtualStream stream) throws IOException {
		// A request is only ever read, so sending one is rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		String returnVal = "SCardCmdTransmitRequest: SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
		returnVal += "IoSendPci: " + _ioSendPci.toString();
		returnVal += "SendBuffer: '" + SCardUtils.ByteArrayToHexString(_sendBuffer) + "' ";
		returnVal += "RecvPciBufferByteCount: " + _recvPciBufferByteCount + " ";
		returnVal += "RecvBufferByteCount: " + _recvBufferByteCount + " ";
		returnVal += "SendBufferTotalByteCount: " + _sendBufferTotalByteCount + " ";
		return returnVal;
	}
}
