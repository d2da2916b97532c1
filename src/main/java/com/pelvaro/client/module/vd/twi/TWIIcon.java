package com.pelvaro.client.module.vd.twi;

import android.graphics.Bitmap;

import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.net.ProtocolException;

/**
 * Information about a particular icon.
 */
public class TWIIcon
{
	private static final String TAG = "TWIIcon";

	/* header fields of the raw icon data */
	private int m_version;
	private int m_headerSize;
	private int m_totalSize;
	private int m_offsetMaskInfo;
	private int m_offsetMaskBits;
	private int m_offsetIconInfo;
	private int m_offsetIconBits;

	/* unpacking a bitmap header from the raw data */
	private static final int BITMAP_SIZE_OFFSET = 0; /* 32b, size of bitmapheader structure */
	private static final int BITMAP_WIDTH_OFFSET = 4; /* 32b, width in integer pixels */
	private static final int BITMAP_HEIGHT_OFFSET = 8; /* 32b, height in integer pixels */
	private static final int BITMAP_PLANES_OFFSET = 12; /* 16b, number of planes */
	private static final int BITMAP_BITCOUNT_OFFSET = 14; /* 16b, bits per plane (and thus pixel) */
	private static final int BITMAP_COMPRESSION_OFFSET = 16; /* 32b, compression mode */
	private static final int BITMAP_SIZEIMAGE_OFFSET = 20; /* 32b, bytes in bitmap */
	private static final int BITMAP_XPELSPERMETER_OFFSET = 24; /* 32b resolution in dots/meter */
	private static final int BITMAP_YPELSPERMETER_OFFSET = 28; /* 32b resolution in dots/meter */
	private static final int BITMAP_CLRUSED_OFFSET = 32; /* 32b, palette entries used */
	private static final int BITMAP_CLRIMPORTANT_OFFSET = 36; /* 32b, */
	private static final int BITMAP_RGBQUADS_OFFSET = 40; /* RGB quads */
	private static final int RGBQUAD_SIZE = 4; /* Number of bytes in each RGBQUAD */

	/* expanded pixel data, top row first */
	private byte[] m_iconPixels;

	// Raw icon data.
	private byte[] m_iconData;

	// Decoded icon bitmap buffer
	private Bitmap m_iconBmp;

	private int m_iconBitCount;
	private int m_iconWidth;
	private int m_iconHeight;


	/**
	 * Parses and validates the header of the raw icon data.
	 */
	public TWIIcon(byte[] bData) throws ProtocolException
	{
		try
		{
			/* determine size and location of resource components */
			m_iconData = bData;
			m_version = LittleEndianUtils.readUInt16At(bData, 0);
			m_headerSize = LittleEndianUtils.readUInt16At(bData, 2);
			m_totalSize = LittleEndianUtils.readInt32At(bData, 4);
			m_offsetMaskInfo = LittleEndianUtils.readInt32At(bData, 8);
			m_offsetMaskBits = LittleEndianUtils.readInt32At(bData, 12);
			m_offsetIconInfo = LittleEndianUtils.readInt32At(bData, 16);
			m_offsetIconBits = LittleEndianUtils.readInt32At(bData, 20);

			// read the bitmap headers of the image and of the mask
			int maskBitCount = LittleEndianUtils.readUInt16At(bData, m_offsetMaskInfo + BITMAP_BITCOUNT_OFFSET);
			m_iconBitCount = LittleEndianUtils.readUInt16At(bData, m_offsetIconInfo + BITMAP_BITCOUNT_OFFSET);
			m_iconWidth = LittleEndianUtils.readInt32At(bData, m_offsetIconInfo + BITMAP_WIDTH_OFFSET);
			m_iconHeight = LittleEndianUtils.readInt32At(bData, m_offsetIconInfo + BITMAP_HEIGHT_OFFSET);
			int maskWidth = LittleEndianUtils.readInt32At(bData, m_offsetMaskInfo + BITMAP_WIDTH_OFFSET);
			int maskHeight = LittleEndianUtils.readInt32At(bData, m_offsetMaskInfo + BITMAP_HEIGHT_OFFSET);

			/* the mask must be 1bpp */
			if (maskBitCount != 1) {
				throw new ProtocolException("Icons with >1bpp masks cannot be created");
			}
			if ((m_iconWidth != maskWidth) || (m_iconHeight != maskHeight)) {
				throw new ProtocolException("Cannot create an icon with differently sized image and masks");
			}

			/*
			 * Row lengths of the image and of the mask, padded to 32 bits.
			 */
			final float bytesPerPixel = 8.0f / ((float) m_iconBitCount);
			final int wbytesPerLine = (int) ((m_iconWidth + (float) bytesPerPixel - 1) / bytesPerPixel);
			final int mbytesPerLine = (m_iconWidth + 7) / 8;
			final int wstride = (wbytesPerLine + 3) & ~3;
			final int mstride = (mbytesPerLine + 3) & ~3;

			/* check if data is complete */
			if ((m_offsetIconBits > bData.length) || (m_offsetMaskBits > bData.length) || ((m_offsetIconBits + (wstride * m_iconHeight)) > bData.length)
					|| ((m_offsetMaskBits + (mstride * m_iconHeight)) > bData.length))
			{
				throw new ProtocolException("Incomplete icon data");
			}
		}
		catch (final ArrayIndexOutOfBoundsException ex)
		{
			throw new ProtocolException("Icon data too short/corrupted");
		}
	}

	/**
	 * Check the standard transparency mask, and do a 1bpp to 8bpp simple RGB cutout using the specified color
	 */
	private static void cutOutMask(byte[] ctl, int ctlOffset, byte[] rgb, int rgbOffset, int width, int height, byte cutValue)
	{
		final int rowLength = ((width / 8) + 3) & ~3;

		for (int row = 0; row < height; ++row) {
			cutOutMaskRow(ctl, ((height - row - 1) * rowLength) + ctlOffset, rgb, ((row * width) + rgbOffset), width, cutValue);
		}
	}

   /**
    * Process an individual row for cutOutMask
    */
   private static void cutOutMaskRow(byte[] ctl, int ctlOffset, byte[] rgb, int rgbOffset, int rowWidth, byte cutValue)
   {
      int rowByte = 0;
      byte ctlByte = 0;
      while (rowByte < rowWidth)
      {
         if ((rowByte & 7) == 0){
            ctlByte = ctl[ctlOffset + (rowByte / 8)];
         }

         if ((ctlByte & 0x80) == 0x80){	// if this bit is high, use cutValue in the image
               rgb[rgbOffset + rowByte] = cutValue;
         }

         ctlByte <<= 1;
         rowByte++;
      }
   }

   /**
    * Decode the raw icon data into m_iconBmp.
    */
    private void decodeIconBitmap() {
        byte[] r = new byte[256];
        byte[] g = new byte[256];
        byte[] b = new byte[256];
        byte[] a = new byte[256];

        int size = m_iconWidth * m_iconHeight;
        int bpp = Math.round((float) m_iconBitCount / 8);

        // Expand image
        m_iconPixels = expandImage(m_iconData, m_offsetIconBits, m_iconWidth, m_iconHeight, m_iconBitCount);
        if (m_iconPixels == null) {
            return;
        }

        // Create bitmap
        m_iconBmp = Bitmap.createBitmap(m_iconWidth, m_iconHeight,
                Bitmap.Config.ARGB_8888);

        try {
            // Read the palette of 1bpp to 8bpp bitmaps
            if (m_iconBitCount <= 8) {
                int offsetRgbQuad = m_offsetIconInfo + BITMAP_RGBQUADS_OFFSET;

                // Number of colors
                int iNumColors = 1 << m_iconBitCount;

                for (int i = 0; i < iNumColors; i++) {
                    b[i] = m_iconData[offsetRgbQuad];
                    g[i] = m_iconData[offsetRgbQuad + 1];
                    r[i] = m_iconData[offsetRgbQuad + 2];
                    offsetRgbQuad += RGBQUAD_SIZE; // next rgb quad entry
                }
            }

            // Stays true only for images above 8bpp without any alpha
            boolean has32bppAlpha = m_iconBitCount > 8;
            for (int j = 0; j < size; j++) {
                int x = (int) (j % m_iconWidth);
                int y = (int) (j / m_iconWidth);

                int rr, gg, bb, aa;

                if (m_iconBitCount <= 8) // Palette-based image
                {
                    int indx = m_iconPixels[j] & 0xFF;

                    // Retrieve color
                    bb = b[indx] & 0xFF;
                    gg = (((int) g[indx]) << 8) & 0xFF00;
                    rr = (((int) r[indx]) << 16) & 0xFF0000;
                    aa = (a[indx] << 24) & 0xFF000000;
                } else {
                    // Get color information
                    bb = m_iconPixels[j * bpp] & 0xFF;
                    gg = (((int) m_iconPixels[j * bpp + 1]) << 8) & 0xFF00;
                    rr = (((int) m_iconPixels[j * bpp + 2]) << 16) & 0xFF0000;
                    aa = (m_iconPixels[j * bpp + 3] << 24) & 0xFF000000;

                    // Check alpha
                    if ((aa != 0) && has32bppAlpha) {
                        has32bppAlpha = false;
                    }
                }

                // Write pixel
                int argb = aa | rr | gg | bb;
                m_iconBmp.setPixel(x, y, argb);
            }

            // No alpha found: draw the image fully opaque
            if (has32bppAlpha) {
                for (int j = 0; j < size; j++) {
                    int x = (int) (j % m_iconWidth);
                    int y = (int) (j / m_iconWidth);

                    // Get color information
                    int bb = m_iconPixels[j * bpp] & 0xFF;
                    int gg = (((int) m_iconPixels[j * bpp + 1]) << 8) & 0xFF00;
                    int rr = (((int) m_iconPixels[j * bpp + 2]) << 16) & 0xFF0000;
                    int aa = 0xFF000000;

                    // Write pixel
                    int argb = aa | rr | gg | bb;
                    m_iconBmp.setPixel(x, y, argb);
                }
            }

        } catch (Exception ex) {
        	LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(ex));
        }
    }

    /**
     * Expands the bottom-up pixel rows into top-down rows: one byte per pixel for 8bpp or less,
     * raw pixel bytes otherwise.
     */
    private static byte[] expandImage(byte[] image, int imageOffset, int width, int height, int bpp) {

        // Expand image
        byte[] expandedImage = null;
        int lineWidth;
        int size = width * height;

        // Rgb
        if (bpp > 8) {
            // Expand rgb image
            int bpp1 = (int) ((float) bpp / 8);
            expandedImage = new byte[size * bpp1];

            // Copy bitmap data from bottom line until the top
            for (int j = 0; j < height; j++) {
                System.arraycopy(image, imageOffset + ((height - j - 1) * width)
                        * bpp1, expandedImage, j * width * bpp1, width * bpp1);
            }
        } else {
            switch (bpp) {
            case 1:
            case 2:
            case 4:
            case 8:
                int iMask = (1 << bpp) - 1;
                int iPixelsPerByte = 8 / bpp;

                // Size of line in bytes, rounded to 32b
                lineWidth = (width + iPixelsPerByte - 1) / iPixelsPerByte;
                int lineWidth2 = (lineWidth + 3) & ~3;

                // Number of full byte to process (excluding byte where last
                // pixel is)
                int iByteToErase = lineWidth;
                int iLastPixelBits = width & (iPixelsPerByte - 1);
                if (iLastPixelBits > 0) {
                    iByteToErase--;

                }

                // Allocate data for the expanded icon (8bpp)
                expandedImage = new byte[size];

                for (int j = 0; j < height; ++j) {
                    int iRealPicIdx = (height - j - 1) * width;
                    int imagePos = imageOffset + j * lineWidth2; // Remember that
                                                                 // byte
                                                                 // alignment is
                                                                 // at dword
                                                                 // boundaries

                    // Copy line data
                    for (int i = 0; i < iByteToErase; i++) {
                        int iValByte = image[imagePos++];

                        switch (bpp) {
                        case 1:
                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;

                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;

                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;

                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;
                            // fall thru

                        case 2:
                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;

                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;
                            // fall thru

                        case 4:
                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;
                            // fall thru

                        case 8:
                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;
                            break;
                        }
                    }

                    // If there is some pixels at the end of line (if not a
                    // multiple octet)
                    if (iLastPixelBits > 0) {

                        // Copy the remaining pixels
                        int iValByte = image[imagePos];
                        for (int i = 0; i < iLastPixelBits; i++) {
                            expandedImage[iRealPicIdx++] = (byte) (iValByte >> (8 - bpp) & iMask);
                            iValByte <<= bpp;
                        }
                    }
                }
            }
        }
        return expandedImage;
    }

    /**
     * Returns the icon bitmap, decoding it on first use.
     */
    public synchronized Bitmap getIconBitmap()
    {
    	if (m_iconPixels == null && (m_iconBitCount <= 32)) {
    		decodeIconBitmap();
    	}
    	return m_iconBmp;
    }

	public byte[] getRawIcon()
	{
		return m_iconData;
	}
}
