/*
 * Decodes run-length-coded 16- or 24-bit pixels into an int array, one packed pixel per element.
 * readLengths reads each section header, which chooses a multi-color or two-color section and a
 * run to the left or up, and passes the low six bits to parseCommand. In multi-color sections, raw
 * pixels are read directly or, with the photo codec, as cache tokens and color deltas chosen by
 * the spareIndex weighting. In two-color sections, raw data alternates between the two colors of
 * the pixel pair. The do* methods keep pixelZero as the last pixel written and pixelOne as the
 * other color, and startDecoding must run first to bind the output and reset the pair, the cache
 * and the weighting.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.util.LogFacade;

import java.io.IOException;

final class RleDecodeInt extends RleDecode
{
	private static final String TAG = "RleDecodeInt";
	/**
	 * Starting spareIndex for the photo codec. It is negative, so raw runs begin in cache-token
	 * mode until enough new colors raise it above zero.
	 */
	private static final int INITIAL_PHOTOGRAPHIC_WEIGHTING = -10;
	private static final int PIXEL_ONE_INITIAL_STATE = 0xFFFFFFFF;
	private static final int PIXEL_ZERO_INITIAL_STATE = 0xFF000000;

	/**
	 * Seed tables copied into pixelCache at each photo-codec start, because decoding reorders and
	 * overwrites the live cache.
	 */
	private static final int[] initialPixelCache16 = getPixelCache16();
	private static final int[] initialPixelCache24 = getPixelCache24();

	/**
	 * Pixels used as the line above while the position is still on the first line. The array grows
	 * only when it is too short, and every entry holds the same value.
	 */
	private int[] initialScanLine = new int[0];
	private int[] output;
	private boolean isPhotoCodec;

	/**
	 * Made of 64 pairs, each an even slot and its odd partner. Cache tokens index it directly with
	 * their low seven bits.
	 */
	private final int[] pixelCache = new int[128];

	private int pixelOne, pixelZero;
	private boolean isMultiColorSection;

	private int getPixel() throws IOException
	{
		if (bitsPerPixel == 16)
		{
			return stream.readRGB16();
		}
		else if (bitsPerPixel == 24)
		{
			return stream.readBGR();
		}
		// Other depths return 0; startDecoding rejects them.
		return 0;
	}
	
	private static final int[] getPixelCache16()
	{
		int[] data = new int[128];
		char hex[] = (
		  "0000611020007e1f400021106000011063ff000043ff7f0823ff7e1803ff673903f0611823f0411843f0211863f00118011f5ad67f00211f411f7e10611f000041002010610000100100601021007f1f7f18000000000000084200007e087bde23e0201803e0001863e0601843e04018401f7f10601f35ad001f00007e00201f39ce00007d084a527fe07c18000000000200631022007c1f4200231062000310031f00007d00231f431f7c10631f0421631802084318220823184208031862087d18252956b50000000000007ff07c0843002210630002100300621023007d1f421f7d10621f0000021f6b5a7c00221f7fff2218021863086218030842182308"
		).toCharArray();
		for (int i = 0, j = 0; i < 128; i++)
		{
			// Each entry is read from four hex digits, widened in the same way as in readCache16,
			// and given the same top byte.
			int rgb = Character.digit(hex[j++], 16) << 12;
			rgb |= Character.digit(hex[j++], 16) << 8;
			rgb |= Character.digit(hex[j++], 16) << 4;
			rgb |= Character.digit(hex[j++], 16);
			rgb = ((rgb << 9) | (rgb << 3)) & 0xF800F8 | (rgb << 6) & 0xF800;
			rgb |= (rgb >> 5) & 0x070707; // Pull in LS bits
			data[i] = rgb | 0xFF000000; // Create pixel value
		}
		return data;
	}

	private static final int[] getPixelCache24()
	{
		int[] data = new int[128];
		char hex[] = (
		  "000000ff8000ecececbfbfbfc7c7c7949494dedede8d8d8d000080ff8080c2c2c29191910000c0ff80c0f0f0f0a3a3a3800000ffc000e3e3e3b0b0b0c000c0c8c8c8d1d1d1828282c00000800080cdcdcd9e9e9e8000c0ffc0c0ffffffacacacebebebb8b8b8ff0000008000c0ffffd9d9d9c0c0c0939393c5c5c5969696008080c0c00080fffff7f7f7ff00c00080c0e4e4e4b7b7b780800000c000d6d6d6858585c080c0cfcfcfcacaca999999808080c0800000fffff8f8f88080c000c0c000ffc0d0d0d08080ff00c0ff00ff80e2e2e2fbfbfba8a8a8fefefeadadadc080ffe7e7e700ff00ccccccd5d5d586868680ffc0dfdfdfff00ff0080ffc0ff0080ff80f4f4f4a7a7a7c0ffc0f1f1f1c0c0ffe8e8e880ff00c0ff80dadada8989898000ffffc0ffffffc0d7d7d7fcfcfcafafafffff80e5e5e5c000ffe0e0e0f9f9f9aaaaaad2d2d2818181ffff00cbcbcb0000ffff80ffd8d8d88b8b8bf3f3f3a0a0a0eaeaeab9b9b9efefefbcbcbcf6f6f6a5a5a5dddddd8e8e8ec4c4c4979797"
		).toCharArray();
		for (int i = 0, j = 0; i < 128; i++)
		{
			// Each entry is read from six hex digits as one 24-bit value.
			int rgb = Character.digit(hex[j++], 16) << 20;
			rgb |= Character.digit(hex[j++], 16) << 16;
			rgb |= Character.digit(hex[j++], 16) << 12;
			rgb |= Character.digit(hex[j++], 16) << 8;
			rgb |= Character.digit(hex[j++], 16) << 4;
			rgb |= Character.digit(hex[j++], 16);
			data[i] = rgb;
		}
		return data;
	}

	/**
	 * Read a cached pixel value using the provided index. If the index is odd, this function also swaps the entry
	 * with its even partner; the value read before the swap is returned.
	 * 
	 * @param index
	 *            to the cache array
	 * @return the cached pixel value
	 */
	private int readCache(int index)
	{
		int pixel = pixelCache[index];
		if ((index & 1) != 0)
		{
			// A hit on an odd slot promotes that pixel to the even slot, so it survives the next
			// insert into this pair, which discards the odd entry.
			int offset = index & ~1;
			pixelCache[index] = pixelCache[offset];
			pixelCache[offset] = pixel;
		}
		return pixel;
	}
	private void readRaw(int length) throws IOException
	{
		// A single pixel shifts the pair, and the old pixelZero becomes pixelOne.
		if (length == 1)
		{
			int pixelTwo = getPixel();
			output[outputIndex++] = pixelTwo;
			pixelOne = pixelZero;
			pixelZero = pixelTwo;
		}
		else
		{
			// A bulk read fills output directly. The pair is then taken from the last two pixels
			// written, so this branch expects a length of at least 2.
			if (bitsPerPixel == 16)
			{
				stream.readRGB16(output, outputIndex, length);
			}
			else if (bitsPerPixel == 24)
			{
				stream.readBGR(output, outputIndex, length);
			}
			outputIndex += length;
			pixelZero = output[outputIndex - 1];
			pixelOne = output[outputIndex - 2];
		}
	}
	
	private void readRawPhoto(int length) throws IOException
	{
		int lastPixel;
		// spareIndex acts as a weighting. Above zero, pixels are color deltas from the previous
		// pixel; otherwise each pixel is a cache token. Cache hits lower it, new colors raise it,
		// and the delta readers move it according to code size. The mode can therefore change
		// between raw runs but not within one.
		if (spareIndex > 0)
		{
			// Reads the pixel just before the current position, so a delta run needs outputIndex
			// to be at least 1.
			lastPixel = output[outputIndex - 1];
			while (length-- > 0)
			{
				lastPixel = (bitsPerPixel == 16) ? readColorDelta16(lastPixel) : readColorDelta24(lastPixel);
				output[outputIndex++] = lastPixel;
			}
		}
		else
		{
			while (length-- > 0)
			{
				int token = stream.readUInt1();
				// Top bit clear: the token is a cache index from 0 to 127. Top bit set: a new
				// color follows; at 16 bits its first byte is this token, and at 24 bits the color
				// is read in full.
				if ((token & 0x80) == 0x00)
				{
					lastPixel = readCache(token);
					spareIndex--;
				}
				else
				{
					spareIndex++;
					lastPixel = (bitsPerPixel == 16) ? readCache16(token) : readCache24();
				}
				output[outputIndex++] = lastPixel;
			}
		}
		// With only one pixel in output, pixelOne keeps the old pixelZero.
		pixelOne = outputIndex > 1 ? output[outputIndex - 2] : pixelZero;
		pixelZero = output[outputIndex - 1];
	}
    
    public void disablePhotoCodec()
    {
        // The flag is checked on later raw runs, and the next startDecoding sets it again from its
        // argument.
        isPhotoCodec = false;
    }

	@Override
	protected void doRawData(int length) throws IOException
	{
		try
		{
			if (isMultiColorSection)
			{
				if (isPhotoCodec)
				{
					readRawPhoto(length);
				}
				else
				{
					readRaw(length);
				}
			}
			else
			{
				// Writes pixelOne, pixelZero pairs. An odd count ends with pixelOne and swaps the
				// pair, so pixelZero is again the last pixel written. For example, length 3 writes
				// one, zero, one, and afterwards pixelZero holds the old pixelOne.
				boolean hasTrailing = (length & 1) != 0;
				length >>= 1;
				for (int i = 0; i < length; i++)
				{
					output[outputIndex++] = pixelOne;
					output[outputIndex++] = pixelZero;
				}
				if (hasTrailing)
				{
					int pixel = output[outputIndex++] = pixelOne;
					pixelOne = pixelZero;
					pixelZero = pixel;
				}
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// The error is logged and the rest of this raw run is given up.
			LogFacade.logError(TAG, LogFacade.describeThrowable(e));
		}
	}

	@Override
	protected final void doRunDataLeft(int length)
	{
		if (length != 0 && outputIndex < endIndex)
		{
			int last = Math.min(endIndex, outputIndex + length);
			// Short runs are filled pixel by pixel. Longer runs start from the line returned by
			// getSolidLine and then copy the filled area onto itself.
			if (length < 20)
			{
				while (outputIndex < last)
				{
					output[outputIndex++] = pixelZero;
				}
			}
			else
			{
				int[] line = GraphicsContext.getSolidLine(pixelZero, 256);
				int fillLength = line.length;
				int fillLeft = Math.min(fillLength, last - outputIndex);

				System.arraycopy(line, 0, output, outputIndex, fillLeft);
				outputIndex += fillLeft;
				// After the first copy, lastIndex marks the start of the run and stays fixed while
				// the filled area grows.
				int lastIndex = outputIndex;
				lastIndex -= fillLength;

				// Copy the already filled area onto itself in growing blocks
				while (outputIndex < last)
				{
					// Each block is no longer than the area already filled, so source and target
					// never overlap and block sizes double. With a 256-pixel line and a run of
					// 1000, the copies are 256, 256 and 488.
					fillLeft = Math.min(fillLength, last - outputIndex);
					System.arraycopy(output, lastIndex, output, outputIndex, fillLeft);
					outputIndex += fillLeft;
					fillLength += fillLeft;
				}
			}
			// In a two-color section, a left run ends with one pixel of the other color, and the
			// pair swaps so pixelZero stays the last pixel written.
			if (!isMultiColorSection && outputIndex < endIndex)
			{
				int p = pixelOne;
				pixelOne = pixelZero;
				pixelZero = p;
				output[outputIndex++] = p;
			}
		}
	}

	@Override
	protected final void doRunDataUp(int length)
	{
		int last = Math.min(outputIndex + length, endIndex);
		int lastIndex = outputIndex - stride;
		int pixel = 0xFF000000;
		// A negative lastIndex means the position is on the first line, so the rest of that line
		// comes from initialScanLine. Copying from index 0 is enough because all its entries are
		// equal.
		if (lastIndex < 0)
		{
			int lenPre = Math.min(Math.abs(lastIndex), last - outputIndex);
			if (lenPre > 0)
			{
				System.arraycopy(initialScanLine, 0, output, outputIndex, lenPre);
				outputIndex += lenPre;
			}
			lastIndex = 0;
		}
		// Uses the same growing-block copy as doRunDataLeft. The distance back to the source
		// equals lineLength, which starts at one stride, so the blocks never overlap.
		int lineLength = stride;
		while (outputIndex < last)
		{
			int fillLeft = Math.min(lineLength, last - outputIndex);
			System.arraycopy(output, lastIndex, output, outputIndex, fillLeft);
			outputIndex += fillLeft;
			lineLength += fillLeft;
		}
		// Update the pixel pair from the copied pixels
		if (isMultiColorSection)
		{
			// Multi-color: the last copied pixel becomes pixelZero if it differs from it, pushing
			// the old pixelZero to pixelOne. If nothing has been written yet, 0xFF000000 is used.
			if (outputIndex - 1 >= 0) pixel = output[outputIndex - 1];
			if (pixel != pixelZero)
			{
				pixelOne = pixelZero;
				pixelZero = pixel;
			}
		}
		else
		{
			// Two-color: the pixel above the next position decides the extra pixel. If it equals
			// pixelOne, pixelZero is written and the pair is unchanged; otherwise pixelOne is
			// written and the pair swaps, so pixelZero stays the last pixel written.
			lastIndex = outputIndex - stride;
			if (lastIndex >= 0) pixel = output[lastIndex];
			if (pixel == pixelOne)
			{
				pixel = pixelZero;
			}
			else
			{
				pixel = pixelOne;
				pixelOne = pixelZero;
				pixelZero = pixel;
			}
			if (outputIndex < endIndex)
			{
				output[outputIndex++] = pixel;
			}
		}
	}
	
    final void startDecoding(int stride, int endIndex, int bitsPerPixel, TwTwoReadStream stream, int[] color, boolean isPhotoCodec) {
        // Any depth other than 16 or 24 throws before any state changes.
        if (bitsPerPixel != 16 && bitsPerPixel != 24) {
			throw new IllegalArgumentException("Invalid depth :" + bitsPerPixel);
		}

        this.isPhotoCodec = isPhotoCodec;
        isMultiColorSection = true;
        pixelZero = PIXEL_ZERO_INITIAL_STATE;
        pixelOne = PIXEL_ONE_INITIAL_STATE;
        
        super.setup(stride, endIndex, bitsPerPixel, stream);
        this.output = color;

        // The array is filled only when it is reallocated; a reused array already holds the same
        // value in every entry.
        if (this.initialScanLine.length < stride) {
            this.initialScanLine = new int[stride];
            int pixelZero = 0xFF000000;

            for (int i = 0; i < stride; i++) {
				this.initialScanLine[i] = pixelZero;
			}
        }

        // Photo mode restarts the weighting and restores the seed cache for the depth, because
        // readCache, readCache16 and readCache24 all change pixelCache.
        if (isPhotoCodec) {
            this.spareIndex = INITIAL_PHOTOGRAPHIC_WEIGHTING;
            int[] otherInitialCache = (bitsPerPixel == 16) ? RleDecodeInt.initialPixelCache16 : RleDecodeInt.initialPixelCache24;
            System.arraycopy(otherInitialCache, 0, pixelCache, 0, pixelCache.length);
        }
    }
	
	public int readCache16(int token) throws IOException
	{
		int x, y;
		// The low seven bits of the token and the next byte form a 15-bit 5-5-5 value.
		y = ((token & 0x7F) << 8) | stream.readUInt1();
		int index = y >>> 4 ^ y;
		index ^= y >>> 7 ^ y >>> 13;
		// The hash folds the value into 6 bits, and the shift turns it into an even slot from 0 to
		// 126.
		index = (index & 0x3F) << 1;
		// Each 5-bit field moves to the top of its 8-bit channel, and its top three bits are
		// copied into the low three, so 0x7FFF becomes 0xFFFFFF before the top byte is set.
		y = ((y << 9) | (y << 3)) & 0xF800F8 | (y << 6) & 0xF800;
		y |= (y >> 5) & 0x070707; // Pull in LS bits
		x = y | 0xFF000000;
		// Inserts at the even slot, pushing the old even entry into the odd slot and dropping the
		// old odd entry.
		pixelCache[index + 1] = pixelCache[index];
		pixelCache[index] = x;
		return x;
	}

	public int readCache24() throws IOException
	{
		int x = stream.readBGR();
		// Uses the same even-slot hashing and insertion as readCache16, applied to the 24-bit
		// value.
		int index = x >>> 5 ^ x;
		index ^= x >>> 11 ^ x >>> 15 ^ x >>> 20;
		index = (index & 0x3F) << 1;
		pixelCache[index + 1] = pixelCache[index];
		pixelCache[index] = x;
		return x;
	}

	public int readColorDelta16(int color) throws IOException
	{
		int u, v;
		int uv = stream.readUInt1();
		// Top bit clear: one byte packs three small deltas of two, two and three bits, and
		// spareIndex rises. Top bit set: a second byte follows with three five-bit deltas, and
		// spareIndex drops.
		if ((uv & 0x80) == 0)
		{
			// 1 byte pixel delta
			u = uv & 0x3;
			v = uv >> 4;
			uv = (uv >> 2) & 0x3;
			spareIndex++;
		}
		else
		{
			// 2 byte pixel delta
			int lastIndex = stream.readUInt1();
			spareIndex--;
			v = ((uv << 3) & 0x18) | (lastIndex & 0x07);
			u = (uv >>> 2) & 0x1F;
			uv = lastIndex >>> 3;
		}
		color |= 0x070707;
		// Odd delta values are negative: n ^ 0x3F is ~n within six bits, which is -(n+1), so 1
		// means -2 while 2 means +2. The three shifted deltas are added to the packed color in one
		// addition, then the result is masked and the low bits are refilled.
		color += (((u ^ (u & 1) * 0x3F) << 2) + ((v ^ (v & 1) * 0x3F) << 10) + ((uv ^ (uv & 1) * 0x3F) << 18));
		color &= 0xF8F8F8;
		color |= (color >> 5) & 0x070707; // Pull in LS bits
		return color | 0xFF000000;
	}

	public int readColorDelta24(int color) throws IOException
	{
		int u, v;
		int uv = stream.readByte();
		// The lead byte selects the size. Top bit clear: two bytes with five-bit deltas (+1).
		// Prefix 10: one byte of two-bit deltas (+2). Prefix 110: three bytes (-1). Prefix 111:
		// three further full bytes (-2). Short codes push toward delta mode and long codes back
		// toward cache tokens.
		if ((uv & 0x80) == 0)
		{
			spareIndex++;
			// 2 byte pixel delta
			int lastIndex = stream.readUInt1();
			v = (lastIndex & 0x7) | ((uv >>> 2) & 0x18);
			u = uv & 0x1F;
			uv = lastIndex >>> 3;
		}
		else
		{
			if ((uv & 0x40) == 0)
			{
				spareIndex += 2;
				u = uv & 0x3;
				v = (uv >> 2) & 0x3;
				uv = (uv >> 4) & 0x3;
			}
			else
			{
				if ((uv & 0x20) == 0)
				{
					spareIndex--;
					int lastIndex = stream.readUInt2();
					u = ((uv << 2) & 0x7C) | ((lastIndex >> 7) & 0x2) | (lastIndex & 0x1);
					v = (lastIndex >>> 1) & 0x7F;
					uv = lastIndex >>> 9;
				}
				else
				{
					spareIndex -= 2;
					u = stream.readUInt1();
					v = stream.readUInt1();
					uv = stream.readUInt1();
				}
			}
		}
		// Uses the same odd-is-negative mapping with a nine-bit mask, adds the three deltas at
		// once, and keeps only the low 24 bits of the result.
		color += (((uv ^ (uv & 1) * 0x1FF) << 15) | ((v ^ (v & 1) * 0x1FF) << 7) | ((u ^ (u & 1) * 0x1FF) >> 1));
		return color & 0xFFFFFF;
	}

	@Override
	protected void readLengths() throws IOException
	{
		int header = stream.readUInt1();
		// Bit 6 selects a multi-color section and bit 7 clear a run to the left; the low six bits
		// go to parseCommand.
		isMultiColorSection = (header & 0x40) != 0;
		runLeft = (header & 0x80) == 0;
		header &= 0x3F;
		parseCommand(header);
	}

	@Override
	protected void reset()
	{
		super.reset();
		// Drops the reference to the caller's output array.
		output = null;
	}
}
