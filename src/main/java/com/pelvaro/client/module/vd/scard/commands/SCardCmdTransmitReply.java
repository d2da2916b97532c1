/*
 * Builds and writes the smart card transmit reply, command code 156, which carries a result code,
 * the receive PCI and the received bytes over a VirtualStream. The reply is only sent, never read.
 * send lays out the whole message in one byte array. It writes the array in one piece when it fits
 * in 2043 bytes; otherwise it sends a first packet of 2043 bytes followed by
 * SCardCmdAuxiliaryTransmitReply packets. The setters or the three-argument constructor fill in
 * the fields that send reads.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.util.LogFacade;

import java.io.IOException;

public class SCardCmdTransmitReply implements SCardCmdExternal {
	private static final String TAG = "SCardVirtualDriver";

	// size of this command without variable fields
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 16;

	private SCardVdHeader _header;
	private int _returnCode;
	private byte[] _recvBuffer;
	private SCardIoRequest _ioRecvPci = new SCardIoRequest();

	public SCardCmdTransmitReply(){
		// An empty array lets the length test in send and the hex dump in toString work before any
		// buffer is set.
		_recvBuffer = new byte[] {};
	}

	public SCardCmdTransmitReply(int returnCode, SCardIoRequest ioRecvPci, byte[] recvBuffer) {
		super();
		_returnCode = returnCode;
		_ioRecvPci = ioRecvPci;
		_recvBuffer = recvBuffer;
	}

	@Override
	public int getCmdCode() {
		return 156;
	}

	@Override
	public SCardVdHeader getHeader() {
		return	_header;
	}

	public SCardIoRequest getIoRecvPci() {
		return _ioRecvPci;
	}

	public byte[] getRecvBuffer() {
		return _recvBuffer;
	}

	public int getReturnCode() {
		return _returnCode;
	}

	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException {
		// A reply is only ever written, so reading one from a stream is rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	public void send(VirtualStream stream) throws IOException {
		int size = CMD_BASE_SIZE;
		int totalToSend = 0;

		byte[] msgBytes;


		// A successful reply with data carries the PCI and the received bytes. A non-zero return
		// code or an empty buffer takes the else branch, which sends the PCI alone.
		if((_returnCode == 0) && (_recvBuffer.length != 0)) {
			//compute size
			size += _ioRecvPci.getSize() + _recvBuffer.length;
			msgBytes = new byte[size];

			//serialize
			boolean isFragmented = false;
			// The header length field holds the full message size, unless the message is
			// fragmented, when it is capped at 2043.
			int headerSize = size;
			if(size > 2043){
				LogFacade.logWarningSimple(TAG,"SCardCmdTransmitReply.send: packet size: " + size +
						" is greater than CTXSCARD_MAX_VD_PACKET_DATA_SIZE: 2043 => fragementation");
				isFragmented = true;
				//the header of the first packet only announces the max possible
				headerSize = 2043;
			}
			totalToSend = size;


			int loc = 0;
			// Flag value 2 marks a header whose message continues in auxiliary packets, and 0
			// marks a complete message.
			SCardVdHeader header = new SCardVdHeader((short)headerSize, (byte)getCmdCode(), (byte)(isFragmented ? 2 : 0));
			loc = header.serialize(msgBytes, loc);

			loc = ArrayWriter.writeInt4(msgBytes, loc, _returnCode);
			// Offsets count from the start of the header: the PCI sits right after the fixed
			// fields, and the received bytes sit right after the PCI.
			loc = ArrayWriter.writeInt2(msgBytes, loc, CMD_BASE_SIZE);
			loc = ArrayWriter.writeInt2(msgBytes, loc, _ioRecvPci.getSize());
			loc = ArrayWriter.writeInt2(msgBytes, loc, CMD_BASE_SIZE + _ioRecvPci.getSize());

			if (isFragmented) {

				int recvBufferLen = _recvBuffer.length;
				int fixedFields = CMD_BASE_SIZE + _ioRecvPci.getSize();

				// In a fragmented reply, the two-byte length counts only the received bytes inside
				// the first 2043-byte packet, while the four-byte field keeps the full length. For
				// example, with F bytes of fixed fields plus PCI and a 3000-byte buffer, the
				// fields hold 2043 - F and 3000.
				if (_recvBuffer.length <= (2043 - fixedFields)) {
					LogFacade.logWarningSimple(TAG,"SCardCmdTransmitReply.send: unexpected: extended CmdTransmitReply with (_recvBuffer.length" +
							" <= (SCardConstants.MAX_VD_PACKET_DATA_SIZE - (CMD_BASE_SIZE + _ioRecvPci.getSize()))) (!)" );
					recvBufferLen = 0;
				} else {
				 	recvBufferLen = 2043 - (CMD_BASE_SIZE + _ioRecvPci.getSize());
				}
				loc = ArrayWriter.writeInt2(msgBytes,loc, recvBufferLen);
				loc = ArrayWriter.writeInt4(msgBytes,loc, _recvBuffer.length);
			}
			else {
				loc = ArrayWriter.writeInt2(msgBytes,loc, _recvBuffer.length);
				loc = ArrayWriter.writeInt4(msgBytes,loc, _recvBuffer.length);
			}

			// The PCI and then the received bytes follow the length fields and fill msgBytes to
			// its computed size.
			loc = _ioRecvPci.serialize(msgBytes, loc);
			System.arraycopy(_recvBuffer, 0, msgBytes, loc, _recvBuffer.length);
		}
		else {
			//compute size
			size += _ioRecvPci.getSize();
			msgBytes = new byte[size];
			totalToSend = size;

			//serialize
			int loc = 0;
			loc = new SCardVdHeader((short)size, (byte)getCmdCode(), (byte)0).serialize(msgBytes,loc);
			loc = ArrayWriter.writeInt4(msgBytes, loc, _returnCode);
			loc = ArrayWriter.writeInt2(msgBytes, loc, CMD_BASE_SIZE);
			loc = ArrayWriter.writeInt2(msgBytes, loc, _ioRecvPci.getSize());
			// The receive-buffer offset and length fields are zero because no received bytes
			// follow the PCI.
			loc = ArrayWriter.writeInt2(msgBytes, loc, 0);
			loc = ArrayWriter.writeInt2(msgBytes, loc, 0);
			loc = ArrayWriter.writeInt2(msgBytes, loc, 0);
			loc = ArrayWriter.writeInt4(msgBytes, loc, 0);

			loc = _ioRecvPci.serialize(msgBytes, loc);

		}

		// Only a reply with data can exceed 2043 bytes, so error replies and empty replies always
		// go out in one write.
		if (size <= 2043) {

			LogFacade.logVerbose(TAG, "SCardCmdTransmitReply.send: sending non extended command" +
					" packetSize: " + size + " Cmd: " + this.toString());
			stream.writeBytes(msgBytes, 0, size);
		}
		else{

			boolean isFirst = false;
			int dataToSendSize;
			int dataToSendOffset = 0;
			byte [] dataTosend;

			// totalToSend and dataToSendOffset walk msgBytes from start to end, so each byte is
			// sent exactly once.
			while (totalToSend > 0) {

				dataToSendSize = Math.min(totalToSend, 2043);

				if (isFirst == false) {
					LogFacade.logVerbose(TAG,"SCardCmdTransmitReply.send: sending extended command dataToSendSize: " +
							dataToSendSize + " Cmd: " + this.toString());
					// The first 2043 bytes go out as they are, because msgBytes already begins
					// with the header that announces fragmentation.
					stream.writeBytes(msgBytes, 0, dataToSendSize);
				    isFirst = true;
				}
                else {

					// Each continuation chunk gets its own header from
					// SCardCmdAuxiliaryTransmitReply, so the chunk is shortened by the header size
					// whenever chunk plus header would pass 2043.
					if (dataToSendSize + SCardVdHeader.getScardvdHeaderSize()
							> 2043){

						dataToSendSize =  dataToSendSize - SCardVdHeader.getScardvdHeaderSize();
					}

                    // A chunk is last when it takes all remaining bytes. A chunk shortened above
                    // never does, so at least one more packet follows it.
                    boolean isLastPart = totalToSend == dataToSendSize;

					dataTosend = new byte[dataToSendSize];
					System.arraycopy(msgBytes, dataToSendOffset, dataTosend, 0, dataToSendSize);


					SCardCmdAuxiliaryTransmitReply  auxCmd= new SCardCmdAuxiliaryTransmitReply(dataTosend,isLastPart);
					LogFacade.logVerbose(TAG, "SCardCmdTransmitReply.send: sending auxiliary command dataToSendSize: " + dataToSendSize +
							" Cmd: " + auxCmd.toString());
					auxCmd.send(stream);
				}

				totalToSend -= dataToSendSize;
				dataToSendOffset += dataToSendSize;
			}
		}

	}

	public void setIoRecvPci(SCardIoRequest ioRecvPci) {
		_ioRecvPci = ioRecvPci;
	}

	public void setRecvBuffer(byte[] recvBuffer) {
		_recvBuffer = recvBuffer;
	}

	public void setReturnCode(int returnCode) {
		_returnCode = returnCode;
	}

	@Override
	public String toString() {
		String returnVal = "SCardCmdTransmitReply: ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";

		returnVal += "IoRecvPci: " + _ioRecvPci.toString();
		returnVal += "RecvBuffer: '" + SCardUtils.ByteArrayToHexString(_recvBuffer) + "' ";
		return returnVal;
	}
}
