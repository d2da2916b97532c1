/*
 * Adapts any ReadStream to the decoder by forwarding each primitive read to a wrapped stream. The
 * wrapped stream can be replaced later while the inherited running coordinate and scratch buffers
 * carry over.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.ReadStream;

import java.io.IOException;

public class TwTwoWireStream extends TwTwoReadStream {

	private ReadStream readStream;

	public TwTwoWireStream(ReadStream pReadStream) {
		super();
		this.readStream = pReadStream;
	}

	/**
	 * An IOException from the wrapped stream is reported as zero bytes available, rather than
	 * propagated.
	 */
	@Override
	public int available() {
		try {
			return this.readStream.available();
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public byte readByte() throws IOException {
		return this.readStream.readByte();
	}

	@Override
	public void readBytes(byte[] result, int offset, int length) throws IOException {
		this.readStream.readBytes(result, offset, length);
	}

	@Override
	public int readInt2() throws IOException {
		return this.readStream.readInt2();
	}

	@Override
	public int readInt3() throws IOException {
		return this.readStream.readInt3();
	}

	@Override
	public int readInt4() throws IOException {
		return this.readStream.readInt4();
	}

	@Override
	public String readString(int length, int charset) throws IOException {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public int readUInt1() throws IOException {
		return this.readStream.readUInt1();
	}

	@Override
	public int readUInt2() throws IOException {
		return this.readStream.readUInt2();
	}

	@Override
	public int readUInt3() throws IOException {
		return this.readStream.readUInt3();
	}

	@Override
	public void skipBytes(int count) throws IOException {
		this.readStream.skipBytes(count);
	}

	/**
	 * Reads issued after this call go to the new stream, while lastCoordinate keeps its current
	 * value.
	 */
	public void switchReadStream(ReadStream pReadStream) {
		this.readStream = pReadStream;
	}

}
