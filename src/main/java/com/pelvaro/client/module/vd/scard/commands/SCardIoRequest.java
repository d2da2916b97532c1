/*
 * Holds a protocol value and a PCI byte count, 8 bytes on the wire, and converts them to and from
 * that form. An instance can be built empty, from raw bytes as SCardCmdTransmitRequest does, from
 * two values, or filled from a stream. getSize reports the fixed 8 bytes that callers reserve
 * before serialize writes into their array.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardIoRequest {
	private static final int IO_REQUEST_SIZE = 8;

	private int _protocol;
	private int _pciByteCount;

	public SCardIoRequest() {
	}

	public SCardIoRequest(byte[] ioRequestRawData) throws IOException {
		deserialize(ioRequestRawData);
	}

	public SCardIoRequest(int protocol, int pciByteCount) {
		_protocol = protocol;
		_pciByteCount = pciByteCount;
	}

	/**
	 * At least 8 bytes are required, and any bytes beyond them are ignored. Each field is
	 * assembled from four bytes, with the first byte in the lowest position.
	 */
	private void deserialize(byte[] ioRequestRawData) throws IOException {
		if (ioRequestRawData.length < getSize())
			throw new IOException("SCardIoRequest.deserialize: data.length < getSize()");
		_protocol = ioRequestRawData[0];
		_protocol = _protocol | (ioRequestRawData[1] << 8);
		_protocol = _protocol | (ioRequestRawData[2] << 16);
		_protocol = _protocol | (ioRequestRawData[3] << 24);

		_pciByteCount = ioRequestRawData[4];
		_pciByteCount = _pciByteCount | (ioRequestRawData[5] << 8);
		_pciByteCount = _pciByteCount | (ioRequestRawData[6] << 16);
		_pciByteCount = _pciByteCount | (ioRequestRawData[7] << 24);
	}

	public int getPciByteCount() {
		return _pciByteCount;
	}

	public int getProtocol() {
		return _protocol;
	}

	public int getSize() {
		return IO_REQUEST_SIZE;
	}

	/**
	 * Reads the same two fields straight from the stream, protocol first.
	 */
	public void initializeFromStream(VirtualStream stream) throws IOException {
		_protocol = stream.readInt4();
		_pciByteCount = stream.readInt4();
	}

	/**
	 * Writes both fields in order and returns loc + 8, so calls can chain as the transmit reply
	 * does.
	 */
	public int serialize(byte[] msgData, int loc) {
		loc = ArrayWriter.writeInt4(msgData, loc, _protocol);
		loc = ArrayWriter.writeInt4(msgData, loc, _pciByteCount);
		return loc;
	}

	public void setPciByteCount(int pciByteCount) {
		_pciByteCount = pciByteCount;
	}

	public void setProtocol(int protocol) {
		_protocol = protocol;
	}

	@Override
	public String toString() {
		String returnVal = "SCardIoRequest: Protocol: 0x" + Integer.toHexString(_protocol) + " ";
		returnVal += "PciByteCount: " + _pciByteCount + " ";
		return returnVal;
	}
}
