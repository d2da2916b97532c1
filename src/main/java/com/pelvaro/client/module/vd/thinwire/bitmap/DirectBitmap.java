/*
 * Holds a bitmap as an int array of pixels, filled by decoding a wire stream with the codec that
 * reps selects, and supports copying out sub-rectangles and drawing clipped lines into it.
 * Instances are requested from a static cache by size and format through make and handed back
 * through release, so a pixel array may be reused instead of newly allocated. pixelOffset marks
 * where the image starts inside that array, since some decoders leave it nonzero.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Rect2;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.NativeRleDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.hdx.client.LogHelper;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Direct color bitmap
 */
public class DirectBitmap extends Bitmap
{

	private static final int STOCK_PARTITION_POWER = 8;

	private static BitmapCache bitmapCache = BitmapCache.newInstance(STOCK_PARTITION_POWER);

	@Override
	public Bitmap getPixels(Rect2 rect)
	{
		if (rect.getLeft() >= 0 && rect.getTop() >= 0 && rect.getLeft() + rect.getWidth() <= getWidth() && rect.getTop() + rect.getHeight() <= getHeight())
		{
			DirectBitmap bitmap = make(rect.getWidth(), rect.getHeight(), m_format);

			int lineSkip = getLineSkip();

			// Source rows are lineSkip ints apart while the copy is packed at rect width; e.g. a
			// 2x2 rect at (3,1) with lineSkip 10 copies from 13, then 23.
			int from = rect.getLeft() + rect.getTop() * lineSkip;

			for (int to = 0; to < rect.getHeight(); to++)
			{
				System.arraycopy(pixels, from, bitmap.pixels, to * rect.getWidth(), rect.getWidth());
				from += lineSkip;
			}
			return bitmap;
		}
		else
			throw new IllegalArgumentException();
	}

	int[] pixels;

	int pixelOffset;

	private int m_format;

	public int[] getPixels()
	{
		return pixels;
	}

	DirectBitmap(int width, int height, int format)
	{
		super(width, height);
		this.m_format = format;
		// type 0: direct bitmap
		this.setType(0);
	}

	public static void addClient()
	{

	}

	static DirectBitmap decodeFromStream(int width, int height, TwTwoReadStream in, int format, int reps) throws IOException
	{

		DirectBitmap bitmap;

		// reps picks the codec: 0 unpacks an uncompressed stream, 1 and 2 use the RLE decoders, 3
		// hands off to the JPEG decoder, which builds its own bitmap, and any other value is
		// rejected as a protocol error.
		switch (reps)
		{
			case 0:
				bitmap = DirectBitmap.make(width, height, format);
				// expand wire format bitmap into direct memory
				BitmapDecoder.expandNullBitmap(format, width, height, in, bitmap.getPixels());
				bitmap.pixelOffset = 0;
				break;
			case 1:
				// For formats 5 and 6 the native decoder returns where the image begins in the
				// array, and that becomes pixelOffset; other formats start at 0.
				bitmap = DirectBitmap.make(width, height, format);
				// uncompress 2d bitmap directly
				if (format == 5 || format == 6)
					bitmap.pixelOffset = NativeRleDecoder.rleDecompressCommon(format, width, height, reps, in, bitmap.getPixels());
				else
				{
					BitmapDecoder.rleDecompress2D(format, width, height, in, bitmap.getPixels());
					bitmap.pixelOffset = 0;
				}
				break;

			case 3:
				bitmap = (DirectBitmap) BitmapDecoder.decompressJpeg(format, in);
				bitmap.pixelOffset = 0;
				break;
			case 2:
				bitmap = DirectBitmap.make(width, height, format);

				if (format == 5 || format == 6)
					bitmap.pixelOffset = NativeRleDecoder.rleDecompressCommon(format, width, height, reps, in, bitmap.getPixels());
				else
				{
					// uncompress photographic bitmap directly
					BitmapDecoder.rleDecompressPhotographic(format, width, height, in, bitmap.getPixels());
					bitmap.pixelOffset = 0;
				}
				break;
			default:
				throw new ProtocolException("TW2 protocol error - invalid codec type");
		}

		return bitmap;
	}

	public static DirectBitmap make(int width, int height, int format)
	{
		// A cached bitmap is used as handed back; only on a miss is a new one built with a fresh
		// array.
		DirectBitmap bitmap = (DirectBitmap) bitmapCache.grab(width, height, format);
		if (bitmap == null)
		{
			bitmap = new DirectBitmap(width, height, format);
			bitmap.pixels = bitmap.allocatePixels(width, height, format);
		}
		return bitmap;
	}

	public static void removeClient()
	{

	}

	int[] allocatePixels(int width, int height, int format)
	{
		// Format 4 keeps a raw unpacked buffer of one int per pixel.
		if (format == 4)
		{
			return new int[width * height];
		}

		return new int[BitmapDecoder.Tw2BitmapSpaceNeeded(format, width, height) / 4];

	}

	@Override
	public boolean drawHorizontalLine(int color, int xLeft, int y, int xRightInclusive)
	{
		if (y < 0 || y >= getHeight())
		{
			return false;
		}

		if (xLeft < 0)
		{
			xLeft = 0;
		}
		if (xRightInclusive >= getWidth())
		{
			xRightInclusive = getWidth() - 1;
		}

		// The row start is pixelOffset plus y full widths, and endIndex is fixed from the clamped
		// right edge before xLeft is added; e.g. width 10, y 2, xLeft 3, xRight 5 fills indices 23
		// to 25 with offset 0.
		int startIndex = pixelOffset + y * getWidth();
		int endIndex = startIndex + xRightInclusive;
		startIndex += xLeft;

		for (int i = startIndex; i <= endIndex; i++)
		{
			pixels[i] = color;
		}

		return true;
	}

	@Override
	public boolean drawVerticalLine(int color, int x, int yTop, int yBottomInclusive)
	{
		int width = getWidth();
		if (x < 0 || x >= width)
			return false;
		if (yTop < 0)
			yTop = 0;
		if (yBottomInclusive >= getHeight())
			yBottomInclusive = getHeight();
		if (yTop > yBottomInclusive)
			return false;

		// Indices step by width, one row at a time, and the loop stops before endIndex; e.g. x 2,
		// yTop 1, yBottomInclusive 3, width 10 writes 12 and 22.
		int startIndex = pixelOffset + x + yTop * width;
		int endIndex = pixelOffset + x + yBottomInclusive * width;
		for (int i = startIndex; i < endIndex; i += width)
		{
			pixels[i] = color;
		}

		return true;

	}

	@Override
	public boolean dump(String fileName)
	{
		// Only formats 5 and 6 are written out; native failures and exceptions are logged and
		// reported as false, not thrown.
		if (m_format != 5 && m_format != 6)
		{
			LogHelper.warn(8L, "Bitmap not dumped to file " + fileName + ": Unsupported color format");
			return false;
		}

		boolean success = false;
		try
		{
			success = NativeGraphicsLibBase.DumpIntArrayToFile(pixels, pixelOffset, getWidth() * getHeight(), fileName);
		}
		catch (Throwable e)
		{
			LogHelper.warnWithThrowable(8L, "Exception when trying to dump bitmap to file " + fileName, e);
			return false;
		}

		if (!success)
		{
			LogHelper.warn(8L, "Failed to dump bitmap to file " + fileName);
			return false;
		}

		return success;
	}

	/**
	 * overridden to simply add the bitmap to the direct bitmap cache.
	 */
	@Override
	public void release()
	{
		outlineDrawn = false;
		// The pixel array stays with the bitmap; its length is passed to the cache along with the
		// instance.
		bitmapCache.release(this, pixels.length);
	}

	@Override
	protected void resize(int width, int height)
	{
		super.resize(width, height);

		// Format 4 keeps a raw unpacked buffer of one int per pixel.
		int spaceNeeded;
		if (m_format == 4)
		{
			spaceNeeded = (width * height);
		}
		else
		{
			spaceNeeded = BitmapDecoder.Tw2BitmapSpaceNeeded(m_format, width, height) / 4;
		}
		
		// The existing array is kept whenever it is large enough, so shrinking never reallocates
		// and the array can be longer than the new size needs.
		if (pixels.length < spaceNeeded)
		{
			pixels = null;
			pixels = allocatePixels(width, height, m_format);
		}
	}
}
