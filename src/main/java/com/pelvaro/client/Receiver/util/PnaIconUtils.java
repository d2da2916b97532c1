/*
 * Turns icon strings received as text into Android bitmaps, in two encodings: Base64 with raw
 * 32-bit pixels at its end for 16, 32 or 48 pixel squares, and a fixed-length Base32 form holding
 * a 32x32 icon as a transparency mask plus 4-bit indices into a fixed 16-color palette.
 * decodeSizedIcon picks a shared static pixel buffer by size and hands it to decodeArgb. Decoding
 * errors inside either decoder are logged and replaced by a broken-image asset scaled to the icon
 * size, loaded once and cached.
 */
package com.pelvaro.client.Receiver.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.apache.commons.codec.binary.Base32;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.io.IOException;

public class PnaIconUtils {
	/**
	 * Buffers reused by every decodeSizedIcon call of the matching size, so their contents are
	 * overwritten on each decode.
	 */
	private static final int [] pixels48 = new int[48 * 48];
	private static final int [] pixels32 = new int[32 * 32];
	private static final int [] pixels16 = new int [16 * 16];
	private static final int [] palette = new int[] {
		// 16-color palette, fully opaque ARGB
		0xff000000, 0xff800000, 0xff008000, 0xff808000, 0xff000080, 0xff800080, 0xff008080, 0xff808080, 
		0xffc0c0c0, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff0000ff, 0xffff00ff, 0xff00ffff, 0xffffffff,
	};
	
	/**
	 * Loaded on first use by getBrokenIcon and kept for later calls.
	 */
	static Bitmap brokenImage;
	
	private static Bitmap decodeArgb (String data, int size, int[] pixels) {
		Bitmap bitmap;
		byte [] bytes;

		// Malformed Base64 throws here, outside the try, so it reaches the caller instead of
		// producing the broken icon.
		bytes = Base64.decode (data, Base64.DEFAULT);
		int pixelCount = size * size;
		// Pixels are read from the tail, so any header bytes before them are skipped; size 16
		// needs 1024 bytes, and a 1064-byte input starts at offset 40. Too short an input gives a
		// negative offset, and the out-of-range read lands in the catch.
		int offset = bytes.length - pixelCount * 4; // 4 bytes per pixel, pixel data sits at the end
		
		try {
			for (int i = 0; i < pixelCount; ++i) {
				int position = offset + i * 4;
				// Each pixel is little-endian: bytes 10 20 30 FF become 0xFF302010, that is alpha
				// FF, red 30, green 20, blue 10.
				pixels [i] = (bytes [position] & 0xff) | ((bytes [position + 1] << 8) & 0xff00) | ((bytes [position + 2] << 16) & 0xff0000) | (bytes [position + 3] << 24);		
			}

			bitmap = Bitmap.createBitmap (pixels, size, size, Bitmap.Config.ARGB_8888);
		}
		catch (Exception e) {
			AppLogger.info ("PNAUtils", "Corrupt Icon found: Exception: " + AppLogger.stackTraceOf(e));
			AppLogger.warn ("PNAUtils", "Corrupt Icon found: Data: " + data);

			bitmap = getBrokenIcon (size);
		}	
		return bitmap;
	}
	
	public static Bitmap decodeSizedIcon (String data, String size) {
		// Only 16, 32 and 48 have buffers; a non-numeric size throws NumberFormatException to the
		// caller.
		int size0 = Integer.parseInt (size);
		int[] pixels = pixelBufferFor (size0);
		return decodeArgb (data, size0, pixels);
	}
	
	public static Bitmap decodeCompressedIcon (String data) {
		int octets = data.length ();
		if (octets == 1280) {
			Bitmap bitmap;
			int [] pixels = new int [32 * 32];
			byte [] rawBitMap = new byte[32 * 32];

			int [] colors = new int [16];
			byte [] bwMap = new Base32().decode (data.getBytes ());

			try {
				// 1-bit mask (128 bytes) followed by 4-bit palette indices, two pixels per byte
				for (int i = 0; i < pixels.length; ++i) {
					// Mask bits are read most significant first: pixel 10 tests bit 0x20 of byte
					// 1. A set bit marks the pixel with the 0xff placeholder.
					int value = bwMap [i >> 3] & (0x80 >> (i & 7));
					if (value != 0) {
						rawBitMap [i] = (byte) 0xff;
					}
					else {
						// Indices start after the 128 mask bytes, two per byte: pixel 5 takes the
						// low nibble of byte 130.
						byte b = bwMap [(i >> 1) + (32 * 32 / 8)];
						int index = ((i & 1) == 0) ? (b >> 4) & 0xf : b & 0xf;
						rawBitMap [i] = (byte) index;
						colors [index] = palette [index];
					}
				}

				// Palette entries are all non-zero, so a zero slot in colors is an index no pixel
				// uses; the first such index becomes the background, or 16 if all are used.
				int background = 0;
				while (background < 16 && colors [background] != 0) {
					background++;	
				}

				for (int i = 0; i < rawBitMap.length; i++) {
					// Masked pixels take the background index, which the final pass turns into
					// transparent 0; with background 16 they fail the color < 16 test and become 0
					// as well.
					if ((rawBitMap[i] & 0xff) == 0xFF) {
						rawBitMap[i] = (byte)background;
					}
				}

				for (int y = 0; y < 32; ++y) {
					for (int x = 0; x < 32; ++x) {
						int offset = y * 32 + x;
						byte color = rawBitMap [offset];
						if (color < 16) {
							pixels [offset] = colors [color]; 							
							if(color == background) {
								pixels[offset] = 0;
							}
							else {
								pixels[offset] = colors[color];
							}
						} else {
							pixels[offset] = 0;
						}
					}
				}
				bitmap = Bitmap.createBitmap (pixels, 32, 32, Bitmap.Config.ARGB_8888);
			}
			catch (Exception e) {
				AppLogger.info ("PNAUtils", "Corrupt Icon found: Exception: " + AppLogger.stackTraceOf(e));
				AppLogger.warn ("PNAUtils", "Corrupt Icon found: Data: " + data);

				bitmap = getBrokenIcon (32);
			}

			return bitmap;
		}
		else {
			// Any length other than 1280 characters returns null rather than the broken icon.
			AppLogger.info ("PNAUtils", "Received encoded bitmap with invalid length " + data.length () + " characters");
			return null;
		}
	}
	
	private static int [] pixelBufferFor (int size) {
		switch (size) {
			case 16: return pixels16;
			case 32: return pixels32;
			case 48: return pixels48;
		}
		return null;
	}

	private static Bitmap getBrokenIcon(int size) {
		try {
			if(brokenImage == null) {
				brokenImage = BitmapFactory.decodeStream(CitrixApplication.getInstance().getAssets().open("brokenimage.png"));
			}
			// A new scaled copy is returned on each call; failing to open the asset or to scale is
			// logged and gives null.
			return  Bitmap.createScaledBitmap(brokenImage, size, size, true);
		} catch (IOException ex) {
			AppLogger.info ("PNAUtils", "getScaledImage threw IOException " + AppLogger.stackTraceOf (ex));
		} catch (IllegalArgumentException ex) {
			AppLogger.info ("PNAUtils", "getScaledImage threw IllegalArgumentException " + AppLogger.stackTraceOf (ex));
		}
		return null;
	}
}
