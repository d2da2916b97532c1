/*
 * Decodes 8-bit indexed 2D RLE into one byte per pixel, with a stride equal to the width. It
 * tracks pixelZero, the newest colour, and pixelOne, the one before. In multi-colour sections raw
 * pixels come from the stream. In two-colour sections raw data alternates those two colours
 * without reading, and runs end with one pixel of the other colour.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

final class RleDecode8 extends RleDecode {
	private static final byte PIXEL_ONE_INITIAL_STATE = -1;
	private static final byte PIXEL_ZERO_INITIAL_STATE = 0;
	private boolean isMultiColorSection;
	private byte[] output;
	private byte pixelOne;
	private byte pixelZero;
	/**
	 * A row of zeros that stands in for the row above while the first row is decoded.
	 */
	private byte[] initialScanLine = new byte[0];

	protected void doRawData(int rawLength) throws IOException {
		try {
			if (isMultiColorSection) {
				if (rawLength == 1) {
					byte pixel = stream.readByte();
					output[outputIndex++] = pixel;
					pixelOne = pixelZero;
					pixelZero = pixel;
				} else {
					stream.readBytes(output, outputIndex, rawLength);
					outputIndex += rawLength;
					pixelOne = output[outputIndex - 2];
					pixelZero = output[outputIndex - 1];
				}
			} else {
				// With pixelOne A and pixelZero B, a raw length of 3 writes A B A and leaves
				// pixelOne B and pixelZero A.
				int half = rawLength >> 1;
				int i = 0;
				while (i < half) {
					output[outputIndex++] = pixelOne;
					output[outputIndex++] = pixelZero;
					i++;
				}
				if ((rawLength & 1) != 0) {
					byte pixel = output[outputIndex++] = pixelOne;
					pixelOne = pixelZero;
					pixelZero = pixel;
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			// Ignore
		}
	}

	protected final void doRunDataLeft(int length) {
		if (length != 0 && outputIndex < endIndex) {
			int end = Math.min(endIndex, outputIndex + length);
			// A long run copies a solid line and then doubles the filled span; with a 256-byte
			// line, a run of 1000 copies 256, then 256, then 488.
			if (length < 20) {
				while (outputIndex < end)
					output[outputIndex++] = pixelZero;
			} else {
				byte[] line = GraphicsContext.getSolidLine(pixelZero, 256);
				int lineLen = line.length;
				length = Math.min(lineLen, end - outputIndex);
				System.arraycopy(line, 0, output, outputIndex, length);
				outputIndex += length;
				int offset = outputIndex - lineLen;
				int copied = lineLen;
				while (outputIndex < end) {
					length = Math.min(copied, end - outputIndex);
					System.arraycopy(output, offset, output, outputIndex,
							length);
					outputIndex += length;
					copied += length;
				}
			}
			if (!isMultiColorSection && outputIndex < endIndex) {
				byte pixel = pixelOne;
				pixelOne = pixelZero;
				pixelZero = pixel;
				output[outputIndex++] = pixel;
			}
		}
	}

	protected final void doRunDataUp(int length) {
		int end = Math.min(outputIndex + length, endIndex);
		int offset = outputIndex - stride;
		byte pixel;
		// On the first row the missing row above counts as zeros: at outputIndex 3 with stride 8,
		// up to 5 zeros are copied before copying from row 0.
		if (offset < 0) {
			length = Math.min(Math.abs(offset), length);
			System.arraycopy(initialScanLine, 0, output, outputIndex, length);
			outputIndex += length;
			offset = 0;
		}

		// Copied grows by whole rows while the source stays at offset, so each copy doubles the
		// span and keeps repeating the row above.
		int copied = stride;
		while (outputIndex < end) {
			length = Math.min(copied, end - outputIndex);
			System.arraycopy(output, offset, output, outputIndex, length);
			outputIndex += length;
			copied += length;
		}

		if (isMultiColorSection) {
			pixel = outputIndex - 1 >= 0 ? output[outputIndex - 1] : 0;
			if (pixel != pixelZero) {
				pixelOne = pixelZero;
				pixelZero = pixel;
			}
		} else {
			// The closing pixel is whichever colour differs from the pixel above, pixelOne when
			// neither matches, and it ends up as pixelZero.
			pixel = outputIndex - stride >= 0 ? output[outputIndex
					- stride] : 0;
			if (pixel == pixelOne)
				pixel = pixelZero;
			else {
				pixel = pixelOne;
				pixelOne = pixelZero;
				pixelZero = pixel;
			}
			if (outputIndex < endIndex)
				output[outputIndex++] = pixel;
		}
	}

	void startDecode(int scanLineLength, int height, TwTwoReadStream stream,
			byte[] output) {
		isMultiColorSection = true;
		pixelZero = PIXEL_ZERO_INITIAL_STATE;
		pixelOne = PIXEL_ONE_INITIAL_STATE;

		super.setup(scanLineLength, height, 8, stream);
		this.output = output;

		if (initialScanLine.length < scanLineLength) {
			initialScanLine = new byte[scanLineLength];
			for (int i = 0; i < scanLineLength; i++) {
				initialScanLine[i] = PIXEL_ZERO_INITIAL_STATE;
			}
		}
	}

	@Override
	protected void readLengths() throws IOException {
		int opCode = stream.readUInt1();
		// Bit 0x40 sets the section mode for this command's raw data, and bit 0x80 selects an
		// up-run.
		isMultiColorSection = (opCode & 0x40) != 0;
		runLeft = (opCode & RLE_2D_UP_RUN_MASK) == 0;
		parseCommand(opCode & 63);
	}

	protected void reset() {
		super.reset();
		output = null;
	}

}
