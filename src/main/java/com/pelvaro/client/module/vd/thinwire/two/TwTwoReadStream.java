/*
 * Decodes a compact drawing stream: packed sizes and signed coordinates whose length is chosen by
 * the top bits of a leading byte, 15- and 24-bit colours turned into opaque ARGB ints, palettes,
 * bitmaps and clip regions. Subclasses supply the raw byte reads, and these methods build on them.
 * Coordinates read through readCoordinate are deltas added to lastCoordinate, which then moves to
 * the result, so reads must follow stream order; reInitialize restarts at (0, 0). Bitmaps,
 * palettes and region metafiles come from separate object streams opened from a MemoryCache by
 * entry number, and decoded bitmaps can be kept in that cache.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Point2;
import app.geometry.Rect2;
import app.geometry.Size;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.TwTwoBitmap;

import java.io.IOException;

public abstract class TwTwoReadStream implements ReadStream {

	// short-lived reusable objects
	private Point2 coordBuffer = new Point2();

	/**
	 * Scratch points that each read overwrites, so callers copy values out before the next read
	 * that uses the same buffer.
	 */
	private Point2 sizeBuffer = new Point2();
	/**
	 * Running origin for relative coordinates: translatePoint adds it to each delta and then
	 * replaces it with the result.
	 */
	private Point2 lastCoordinate = new Point2();

	public int readBGR() throws IOException {
		return 0xff000000 | this.readUInt3();
	}

	/**
	 * Widens each 5-bit field to 8 bits by repeating its top three bits below it: bits 10-14 land
	 * in byte 2, bits 5-9 in byte 1 and bits 0-4 in byte 0. For example, 0x7FFF gives 0xF8F8F8
	 * after the shifts and 0xFFFFFF after the fill-in.
	 */
	public int readRGB16() throws IOException {
		int i = readUInt2();

		// convert 5-5-5 to 8-8-8
		i = ((i << 9 | i << 3) & 0xF800F8) | ((i << 6) & 0xF800);
		i |= (i >> 5) & 0x070707;

		return 0xff000000 | i;
	}

	/**
	 * Reads an unsigned pair, height first. The top two bits of the first byte choose the form: 0
	 * packs a 3-bit height and a 3-bit width into that byte, 1 adds a width byte to a 6-bit
	 * height, 2 gives a 14-bit height and a 16-bit width, and 3 gives a 30-bit height and a 32-bit
	 * width. For example, 0x4A 0x10 gives height 10 and width 16.
	 */
	public void readUIntXY(Size result) throws IOException {
		int temp;
		int cmdByte = readByte() & 0xFF;
		switch (cmdByte >> 6) {
		case 0:
			temp = cmdByte;
			result.setHeight((temp & 0x38) >> 3);
			result.setWidth(temp & 0x7);
			break;

		case 1:
			result.setHeight(cmdByte & 0x3f);
			result.setWidth(readByte() & 0xFF);
			break;

		case 2:
			temp = cmdByte & 0x3f;

			result.setHeight(temp <<= 8);
			result.setHeight(result.getHeight() | (readByte() & 0xFF));

			result.setWidth(temp = (readByte() & 0xFF) << 8);
			result.setWidth(result.getWidth() | (readByte() & 0xFF));
			break;

		case 3:
			temp = cmdByte & 0x3f;

			temp <<= 8;
			temp |= readByte() & 0xFF;
			temp <<= 8;
			temp |= readByte() & 0xFF;
			temp <<= 8;
			temp |= readByte() & 0xFF;
			result.setHeight(temp);

			result.setWidth(temp = (readByte() & 0xFF) << 8);
			result.setWidth(result.getWidth() | (readByte() & 0xFF));
			result.setWidth(result.getWidth() << 8 | (readByte() & 0xFF));
			temp = result.getWidth();
			temp <<= 8;
			result.setWidth(temp | (readByte() & 0xFF));
			break;
		}
	}

	public void readBGR(int[] r, int offset, int count) throws IOException {
		// count becomes the end index, so the entries from offset to offset+count-1 are filled.
		count += offset;
		for (; offset < count; offset++)
			r[offset] = 0xff000000 | readUInt3();
	}

	public void readRGB16(int[] r, int offset, int count) throws IOException {
		count += offset;
		for (; offset < count; offset++) {
			int i = readUInt2();

			// convert 5-5-5 to 8-8-8
			i = ((i << 9 | i << 3) & 0xF800F8) | ((i << 6) & 0xF800);
			i |= (i >> 5) & 0x070707;

			r[offset] = 0xff000000 | i;
		}
	}

	/**
	 * Same layout as the Size overload, with Y in the height slot and X in the width slot.
	 */
	public void readUIntXY(Point2 result) throws IOException {
		int temp;
		int cmdByte = readByte() & 0xFF;
		switch (cmdByte >> 6) {
		case 0:
			temp = cmdByte;
			result.setY((temp & 0x38) >> 3);
			result.setX(temp & 0x7);
			break;

		case 1:
			result.setY(cmdByte & 0x3f);
			result.setX(readByte() & 0xFF);
			break;

		case 2:
			temp = cmdByte & 0x3f;

			result.setY(temp <<= 8);
			result.setY(result.getY() | (readByte() & 0xFF));

			result.setX(temp = (readByte() & 0xFF) << 8);
			result.setX(result.getX() | (readByte() & 0xFF));
			break;

		case 3:
			temp = cmdByte & 0x3f;

			temp <<= 8;
			temp |= readByte() & 0xFF;
			temp <<= 8;
			temp |= readByte() & 0xFF;
			temp <<= 8;
			temp |= readByte() & 0xFF;
			result.setY(temp);

			result.setX(temp = (readByte() & 0xFF) << 8);
			result.setX(result.getX() | (readByte() & 0xFF));
			result.setX(result.getX() << 8 | (readByte() & 0xFF));
			temp = result.getX();
			temp <<= 8;
			result.setX(temp | (readByte() & 0xFF));
			break;
		}
	}

	/**
	 * Decodes the bitmap without consulting or filling the cache. Then, unless the palette entry
	 * is negative, it attaches a palette whose leading type byte picks RGB (3) or index (4) form;
	 * any other type fails.
	 */
	private final Bitmap readBrush(MemoryCache cache, int pPaletteEntry, int pBitmapEntry) throws IOException {
		Bitmap bmp = this.readBitmap(cache, pBitmapEntry, false);
		if (pPaletteEntry >= 0) {
			TwTwoReadStream paletteEntry = cache.openObjectStream(pPaletteEntry);

			int type = paletteEntry.readUInt1();
			switch (type) {
			case 3: // rgb palette
				int[] r = paletteEntry.readRgbPalette();
				bmp.setPalette(r);
				break;
			case 4: // index palette
				byte [] b = paletteEntry.readIndexPalette();
				bmp.setPalette(b);
				break;
			default:
				throw new IOException("entry " + pPaletteEntry + " is type " + type + "; expected 3 or 4");
			} // switch
		}
		return bmp;
	}

	/**
	 * Works like readBrush, except that the bitmap goes through the cache and checked exceptions
	 * leave undeclared via sneakyThrow.
	 */
	final Bitmap readCachedBrush(MemoryCache cache, int pPaletteEntry, int pBitmapEntry) {
		Bitmap bmp;
		try {
			bmp = this.readBitmap(cache, pBitmapEntry, true);
			if (pPaletteEntry >= 0) {
				TwTwoReadStream paletteEntry = cache.openObjectStream(pPaletteEntry);

				int type = paletteEntry.readUInt1();
				switch (type) {
				case 3: // rgb palette
					int[] r = paletteEntry.readRgbPalette();
					bmp.setPalette(r);
					break;
				case 4: // index palette
					byte[] b = paletteEntry.readIndexPalette();
					bmp.setPalette(b);
					break;
				default:
					throw new IOException("entry " + pPaletteEntry + " is type " + type + "; expected 3 or 4");
				} // switch
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		return bmp;
	}

	final Bitmap readCachedBrushCommand(MemoryCache cache) {
		Bitmap bmp;
		try {
			// Java evaluates arguments left to right, so the palette entry is read from the stream
			// before the bitmap entry.
			bmp = this.readCachedBrush(cache, this.readUInt2(), this.readUInt2());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		return bmp;
	}

	final Bitmap readCachedBitmapCommand(MemoryCache cache) {
		Bitmap bmp;
		try {
			bmp = this.readBitmap(cache, this.readUInt2(), true);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		return bmp;
	}

	/**
	 * Reads a delta position and then a metafile entry holding a type-5 header, a size and a
	 * count. Slot 0 of the clip region is the bounding rectangle at that position with that size,
	 * and slots 1 to count+1 are relative rectangles read from the metafile.
	 */
	@SuppressWarnings("static-access")
	public void cmdChangeClipRegionComplex(final GraphicsContext c, final MemoryCache cache) throws IOException {

		// move clip region
		this.readCoordinate(this.coordBuffer);

		// read clip region metafile
		int entry = this.readUInt2();
		TwTwoReadStream objectStream = cache.openObjectStream(entry);
		// Seeds the metafile stream with the position just read, so that its relative rectangles
		// start from there.
		objectStream.resetLastCoordinate(this.lastCoordinate);

		int type = objectStream.readByte();
		if (type != 5) {
			throw new IOException("entry " + entry + " is type " + type + "; expected 5");
		}
		objectStream.readUIntXY(this.sizeBuffer);
		// readVarUInt yields a negative int when bit 31 ends up set, and the check below rejects
		// that; doing the product in long keeps a huge count from wrapping. For example, a count
		// of 0 needs 2 bytes and gives 2 slots: the bounds and one rectangle.
		int rgncount = objectStream.readVarUInt();
		// each encoded rectangle takes at least two bytes
		if (rgncount < 0 || (rgncount + 1L) * 2 > objectStream.available()) {
			throw new IOException("entry " + entry + " has invalid region count " + rgncount);
		}
		// The metafile holds count+1 rectangles, and slot 0 is added for the bounds.
		int rgnsize = rgncount + 2;
		c.setClipRegionSize(rgnsize);
		Rect2 rect = c.getClipRegionArea(0);
		rect.set(this.coordBuffer.getX(), this.coordBuffer.getY(), this.sizeBuffer.getX(), this.sizeBuffer.getY());
		for (int i = 1; i < rgnsize; i++) {
			rect = c.getClipRegionArea(i);
			objectStream.readRectangle(rect);
		}
	}

	public void cmdChangeClipRegionSimple(final GraphicsContext c) throws IOException {

		// single rectangle clip region
		c.setClipRegionSize(1);
		Rect2 rect = c.getClipRegionArea(0);
		this.readRectangle(rect);
	}

	/**
	 * Overwrites palette entries starting at firstIndex, and the object's second byte is the entry
	 * count minus one: firstIndex 10 with count byte 5 updates indices 10 to 15. Type 3 entries
	 * are byte-swapped colours read via readRGB, and type 4 entries are single bytes.
	 * paletteChanged runs once, after every entry is set.
	 */
	public void cmdChangePalette(final GraphicsContext c, final MemoryCache cache) throws IOException {

		int i, end;
		int firstIndex = this.readUInt1();
		int logpal = this.readUInt2();
		TwTwoReadStream objectStream = cache.openObjectStream(logpal);

		int type = objectStream.readUInt1();
		end = firstIndex + objectStream.readUInt1() + 1;
		switch (type) {
		case 3: // update RGB palette
			for (i = firstIndex; i < end; i++) {
				final int r = objectStream.readRGB();
				c.setPaletteEntry(i, r);
			}
			break;
		case 4: // update index palette
			for (i = firstIndex; i < end; i++) {
				final byte b = objectStream.readByte();
				c.setPaletteEntry(i, b);
			}
			break;
		default:
			throw new IOException("entry " + logpal + " is type " + type + "; expected 3 or 4");
		}

		c.paletteChanged();
	}

	final Bitmap readBrushCommand(MemoryCache cache) {
		Bitmap bmp;
		try {
			// As in readCachedBrushCommand, the palette entry is read before the bitmap entry.
			bmp = this.readBrush(cache, this.readUInt2(), this.readUInt2());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		return bmp;
	}

	final Bitmap readBitmapCommand(MemoryCache cache) {
		Bitmap bmp;
		try {
			bmp = this.readBitmap(cache, this.readUInt2(), false);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		return bmp;
	}

	void clearLastCoordinate() {
		this.lastCoordinate.set(0, 0);
	}

	/**
	 * Gets the compressed bitmap for caching compressed
	 *
	 * @param cache
	 *            the MemoryCache object
	 * @param pBitmapEntry
	 *            the number of the bitmap
	 * @return the TwTwoBitmap object compressed
	 */
	public final TwTwoBitmap getCompressedBitmap(final MemoryCache cache, final int pBitmapEntry) {
		// Unlike readBitmap, this leaves the pixel data undecoded: the bitmap gets the object
		// stream's data array along with the current offset and the remaining length. It returns
		// null when the entry is not type 1 or a read fails, and the stored dimensions are one
		// less than the real ones.
		TwTwoBitmap bmp = null;

		// An entry that is not a CacheStream makes this cast throw ClassCastException, which is
		// not caught below.
		CacheStream objectStream = (CacheStream) cache.openObjectStream(pBitmapEntry);

		try {
			int type = objectStream.readUInt1();
			if (type == 1) { // compressed bitmap
				int compressionType = objectStream.readUInt1();
				objectStream.readUIntXY(this.coordBuffer);
				int len = objectStream.available();
				int offset = objectStream.getCurrentOffset();
				byte[] buffer = objectStream.getData();
				bmp = new TwTwoBitmap(this.coordBuffer.getX() + 1, this.coordBuffer.getY() + 1, compressionType, buffer, offset, len);
			}
		} catch (IOException e) { // not a bitmap - bmp will be null
		}
		return bmp;
	}

	public Point2 getLastCoordinate() {
		return this.lastCoordinate;
	}

	public void reInitialize() {
		this.clearLastCoordinate();
	}

	public void readAbsoluteCoordinate(Point2 result) throws IOException {
		this.readUIntXY(result);
	}

	/**
	 * Both position and size are unsigned here, and lastCoordinate is left alone, unlike in
	 * readRectangle.
	 */
	public void readAbsoluteRectangle(Rect2 result) throws IOException {
		this.readUIntXY(this.coordBuffer);
		result.setLeft(this.coordBuffer.getX());
		result.setTop(this.coordBuffer.getY());
		this.readUIntXY(this.coordBuffer);
		result.setWidth(this.coordBuffer.getX());
		result.setHeight(this.coordBuffer.getY());
	}

	/**
	 * With cacheFlag set, a bitmap already cached for the entry is returned without reading
	 * anything. Otherwise the entry must be type 1, followed by a compression byte and a size, and
	 * the decoded bitmap is stored when cacheFlag is set. Sizes are stored minus one, so an
	 * encoded 0 means 1 pixel.
	 */
	public final Bitmap readBitmap(MemoryCache cache, int pBitmapEntry, boolean cacheFlag) throws IOException {
		Bitmap bmp = null;
		if (cacheFlag) {
			bmp = cache.getBitmap(pBitmapEntry);
		}
		if (bmp == null) {
			TwTwoReadStream objectStream = cache.openObjectStream(pBitmapEntry);

			int type = objectStream.readUInt1();
			if (type == 1) { // compressed bitmap
				int compressionType = objectStream.readUInt1();
				objectStream.readUIntXY(this.coordBuffer);
				bmp = Bitmap.make(objectStream, compressionType, this.coordBuffer.getX() + 1, this.coordBuffer.getY() + 1);
				if (cacheFlag) {
					cache.storeBitmap(pBitmapEntry, bmp);
				}
			} else
				throw new IOException("entry " + pBitmapEntry + " is type " + type + "; expected 1");
		}
		return bmp;
	}

	/**
	 * For example, with lastCoordinate at (100, 50) and a decoded delta of (-3, 0), both the
	 * result and the new lastCoordinate are (97, 50).
	 */
	public void readCoordinate(Point2 result) throws IOException {

		this.readIntXY(result);
		this.translatePoint(result);
	}

	/**
	 * reads an index (8 bit) palette (up to 256 entries)
	 *
	 * @return the bytes for a palette
	 * @throws IOException
	 */
	public byte[] readIndexPalette() throws IOException {

		int numcols = this.readUInt1() + 1;
		byte[] p = new byte[numcols];
		this.readBytes(p, 0, numcols);
		return p;
	}

	/**
	 * Reads a signed pair whose form is chosen by the top three bits of the first byte. Forms 0
	 * and 1 give a 5-bit X or Y with the other axis zero, and 2 and 3 add a signed byte for the
	 * other axis. Forms 4-5 give a 14-bit Y and a 16-bit X, and 6-7 give a 30-bit Y and a 32-bit
	 * X.
	 */
	public void readIntXY(Point2 result) throws IOException {

		int temp;
		int cmdByte = this.readByte() & 0xFF;
		switch (cmdByte >> 5) {
		case 0:
			temp = cmdByte;
			// Moving the five low bits to the top and shifting back arithmetically copies bit 4
			// upward, so 0x1F gives -1 and 0x0F gives 15.
			temp = (temp & 0x1f) << 27; // sign extend
			result.setX(temp >> 27);
			result.setY(0);
			break;

		case 1:
			temp = cmdByte;
			temp = (temp & 0x1f) << 27; // sign extend
			result.setY(temp >> 27);
			result.setX(0);
			break;

		case 2:
			temp = cmdByte;
			temp = (temp & 0x1f) << 27; // sign extend
			result.setX(temp >> 27);
			// readByte returns a signed byte, so this axis covers -128 to 127.
			result.setY(this.readByte());
			break;

		case 3:
			temp = cmdByte;
			temp = (temp & 0x1f) << 27; // sign extend
			result.setY(temp >> 27);
			result.setX(this.readByte());
			break;

		case 4:
		case 5:
			// Bit 5 of the first byte belongs to Y here, so Y has 14 bits: 0x9F 0xFF gives 8191,
			// and 0xBF 0xFF gives -1.
			temp = cmdByte & 0x3f;

			temp <<= 8;
			temp |= this.readByte() & 0xFF;
			temp <<= 32 - 14; // sign extend Y
			result.setY(temp >> (32 - 14));

			temp = (this.readByte() & 0xFF) << 8;
			result.setX(temp | (this.readByte() & 0xFF));
			temp = result.getX();
			temp <<= 32 - 16; // sign extend X
			result.setX(temp >> (32 - 16));
			break;

		case 6:
		case 7:
			temp = cmdByte & 0x3f;

			temp <<= 8;
			temp |= this.readByte() & 0xFF;
			temp <<= 8;
			temp |= this.readByte() & 0xFF;
			temp <<= 8;
			temp |= this.readByte() & 0xFF;
			temp <<= 32 - 30; // sign extend Y
			result.setY(temp >> (32 - 30));

			temp = (this.readByte() & 0xFF) << 8;
			temp |= this.readByte() & 0xFF;
			temp <<= 8;
			temp |= this.readByte() & 0xFF;
			temp <<= 8;
			temp |= this.readByte() & 0xFF;
			result.setX(temp);
			break;

		}
	}

	/**
	 * Reads a 3-byte color, swaps its outer bytes and sets the alpha to 0xff.
	 */
	public int readRGB() throws IOException {

		int r;
		r = this.readUInt3();
		// For example, 0x112233 becomes 0x332211 before the alpha is added.
		r = (r >>> 16) | ((r << 16) & 0xFF0000) | (r & 0x00FF00);

		return 0xff000000 | r;
	}

	public void readRectangle(Rect2 result) throws IOException {
		this.readCoordinate(this.coordBuffer);
		result.setLeft(this.coordBuffer.getX());
		result.setTop(this.coordBuffer.getY());
		this.readUIntXY(this.coordBuffer);
		result.setWidth(this.coordBuffer.getX());
		result.setHeight(this.coordBuffer.getY());
	}

	public int[] readRgbPalette() throws IOException {

		int numcols = this.readUInt1() + 1; // read count byte and convert to
		// values 1 to 256
		int[] p = new int[numcols];
		byte[] bytes = new byte[numcols * 3];
		this.readBytes(bytes, 0, bytes.length);
		int cpos = 0;
		for (int i = 0; i < numcols; ++i) {
			int c;
			// The first byte needs no 0xFF mask, because sign extension only sets bits 24-31,
			// which the alpha sets anyway. Bytes enter in stream order, with no swap, unlike in
			// readRGB.
			c = bytes[cpos++] << 16;
			c |= (bytes[cpos++] & 0x00FF) << 8;
			c |= (bytes[cpos++] & 0x00FF);
			p[i] = 0xff000000 | c;
		}
		return p;
	}

	/**
	 * Reads little-endian groups of seven bits, where a byte with bit 7 set is followed by
	 * another. For example, 0x96 0x01 gives 0x16 | 1 << 7 = 150.
	 */
	public int readVarUInt() throws IOException {

		int count = 0;
		int i = 0;
		int b = this.readByte() & 0xFF;
		while ((b & 0x80) != 0) { // while bit 7 is set
			i |= (b & 0x7F) << count; // add in lower 7 bits
			count += 7;
			b = this.readByte() & 0xFF;
		}
		i |= b << count; // add in the final bits
		return i;
	}

	public void resetLastCoordinate(Point2 pTargetcoord) {
		this.lastCoordinate.copyFrom(pTargetcoord);
	}

	protected void translatePoint(Point2 result) {
		result.offset(this.lastCoordinate.getX(), this.lastCoordinate.getY());
		this.lastCoordinate.copyFrom(result);
	}

	// rethrows any throwable, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable leaves unchanged. The
		// RuntimeException return type only lets callers write throw, so the compiler sees the
		// branch end.
		throw (T) thrown;
	}
}
