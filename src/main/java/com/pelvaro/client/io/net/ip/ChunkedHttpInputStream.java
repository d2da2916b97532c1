/*
 * Decodes an HTTP chunked body from the wrapped stream. Each chunk's hex size line is parsed, up
 * to that many data bytes are pulled into a 1024-byte buffer, and readers are served from that
 * buffer. index is the next byte to hand out and length the end of buffered data. chunkUsed counts
 * bytes handed out from the current chunk, and once it reaches chunkLength the next refill reads
 * the following header. A zero-size chunk sets streamEnded, after which reads return -1.
 */
package com.pelvaro.client.io.net.ip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/*
 * InputStream that decodes an HTTP body sent with chunked transfer coding.
 */
class ChunkedHttpInputStream extends InputStream {
	private static final char LF = '\n';
	private static final int BUFFER_LENGTH = 1024;

	private final InputStream input;

	private byte[] buffer = new byte[BUFFER_LENGTH];
	private int length;
	private int index;

	private boolean streamEnded = false;
	/**
	 * Only the first header follows no chunk data; every later header is preceded by the CRLF that
	 * ends the previous chunk.
	 */
	private boolean firstPacket = true;

	private int chunkLength;
	private int chunkUsed;

	public ChunkedHttpInputStream(InputStream is) {
		input = is;
	}

	public int available() throws IOException {
		/*
		 * At all times length is >= 0
		 */
		int stored;
		if (length < 0) {
			stored = 0;
		} else if ((stored = length - index - 1) <= 0) {
			// Refills only when the wrapped stream reports bytes ready.
			if (!streamEnded && input.available() > 0)
				readIntoBuffer();
			stored = length - index - 1;
		}
		return stored;
	}

	private void readIntoBuffer() throws IOException {
		/*
		 * Fill the buffer from the current chunk
		 */
		int writePos;
		int amountRead;
		boolean exhausted;

		if (chunkUsed >= chunkLength) {
			readChunkHeader();
		}
		if (!streamEnded) {
			exhausted = length <= index;
			int spaceInBuffer = buffer.length;
			// With nothing left unread the buffer is reset to the start, so the whole buffer is
			// free for the new data.
			if (!exhausted) {
				spaceInBuffer -= (writePos = length);
			} else {
				length = writePos = index = 0;
			}
			// Never reads past the current chunk, so the next size line stays in the wrapped
			// stream for readChunkHeader.
			int toRead = Math.min(chunkLength - chunkUsed, spaceInBuffer);
			// A zero-length read falls back to a single blocking read, so each refill adds at
			// least one byte.
			if ((amountRead = input.read(buffer, writePos, toRead)) == 0) {
				int byteRead = input.read();
				if (byteRead < 0) {
					throw new ProtocolException("Unexpected EOF");
				}
				buffer[writePos] = (byte) byteRead;
				amountRead = 1;
			} else if (amountRead < 0) {
				throw new ProtocolException("Unexpected EOS");
			}
			length += amountRead;
		}
	}

	/*
	 * Reads a chunking header on initialization or, if at the end of a chunk, the header of the next chunk
	 */
	private void readChunkHeader() throws IOException {
		int byteRead;
		if (!firstPacket) {
			// Skips the CRLF after the previous chunk's data.
			while ((byteRead = input.read()) >= 0 && byteRead != LF)
				;
		} else {
			firstPacket = false;
		}
		if (!streamEnded && chunkUsed >= chunkLength) {
			StringBuffer sb = new StringBuffer();
			while ((byteRead = input.read()) >= 0 && byteRead != LF)
				sb.append((char) byteRead);
			if (byteRead < 0)
				throw new EOFException("Unexpected end of stream");

			String chunkHeaderLine = sb.toString();

			String chunkHeader = chunkHeaderLine;
			int semicolonIndex = chunkHeader.indexOf(';');
			if (semicolonIndex >= 0) {
				chunkHeader = chunkHeaderLine.substring(0, semicolonIndex);
			}
			// Extensions after ';' are dropped and trim removes the CR, so 1a;x=y followed by CR
			// parses as 26.
			chunkHeader = chunkHeader.trim();
			int chunkLength;
			try {
				chunkLength = Integer.parseInt(chunkHeader, 0x10);
			} catch (NumberFormatException e) {
				throw new ProtocolException("Invalid HTTP chunk protocol header: " + chunkHeaderLine);
			}
			if (chunkLength > 0) {
				this.chunkLength = chunkLength;
			} else if (chunkLength < 0) {
				throw new ProtocolException("Invalid HTTP chunk length: " + chunkLength);
			} else {
				// Size 0 marks the last chunk; read and skip check this flag to report end of
				// stream.
				streamEnded = true;
			}
			chunkUsed = 0;
		}
	}

	public void close() throws IOException {
		try {
			input.close();
		} finally {
			buffer = null;
		}
	}

	public void mark(int readLimit) {
	}

	public boolean markSupported() {
		return false;
	}

	public int read() throws IOException {
		if (length - index < 1) {
			readIntoBuffer();
			if (streamEnded) {
				return -1;
			}
		}
		byte b = buffer[index++];
		chunkUsed++;
		// Masked to give 0 to 255, so byte -1 becomes 255 rather than looking like end of stream.
		return b & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int stored;
		if ((stored = length - index) > 0) {
			int min = Math.min(stored, len);
			System.arraycopy(buffer, index, b, off, min);
			index += min;
			chunkUsed += min;
			return min;
		} else {
			readIntoBuffer();
			if (streamEnded) {
				return -1;
			} else if ((stored = length - index) > 0) {
				int min = Math.min(stored, len);
				System.arraycopy(buffer, index, b, off, min);
				index += min;
				chunkUsed += min;
				return min;
			}
			// Reached only if the refill added nothing to the buffer.
			return 0;
		}
	}

	/*
	 * Marking is not supported.
	 */
	public void reset() throws IOException {
		throw new IOException("Mark not supported");
	}

	public long skip(long n) throws IOException {
		long toSkip = 0;
		long stored;
		if (streamEnded) {
			// Once the last chunk has been seen, skip returns -1 rather than 0.
			return -1;
		} else if ((stored = length - index) > 0) {
			toSkip = Math.min(n, stored);
			index += toSkip;
			chunkUsed += toSkip;
		} else {
			readIntoBuffer();
			if ((stored = length - index) > 0) {
				toSkip = Math.min(n, stored);
				index += toSkip;
				chunkUsed += toSkip;
			}
		}
		return toSkip;
	}
}
