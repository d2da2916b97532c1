/*
 * Turns a decoded preview image for one window into an Android Bitmap, from either a full frame or
 * a frame that only carries an XOR difference against the last frame stored for that window.
 * processDecompressedBitmap reads the header and checks the sizes; for a difference frame it also
 * requires a stored frame of the same size. It then calls getBitmap, which reorders the pixels,
 * resolves any XOR, stores the result in currentBitmapMap and fills the Bitmap. A difference frame
 * can therefore only follow a frame already processed for the same window id.
 */
package com.pelvaro.client.module.vd.twi.appswitcher;

import android.graphics.Bitmap;

import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/* ****************************************************************************
 *
 * The purpose of this class is to process PreviewBitmap and differential PreviewBitmap
 *
 * ****************************************************************************
 */


public class AppSwitcherBitmapParser {
    private static String AppSwitcherBitmapParserTAG = "AppSwitcherBitmapParser";

    /**
     * Latest frame per window id, kept as flipped R,G,B,A bytes with alpha as received so the next
     * difference frame can be XORed against it; each successful getBitmap replaces the window's
     * entry.
     */
    public static ConcurrentHashMap<Integer, TwiPreviewBitmap> currentBitmapMap = new ConcurrentHashMap<Integer, TwiPreviewBitmap>();

    /**
     * Expects 32-bit pixels starting at offset, dataSize equal to scanLineSize times bmpHeight,
     * and for a difference frame a prevPreviewBmp holding at least dataSize bytes.
     */
    private static Bitmap getBitmap( byte[] decompressedBitmap, boolean bDifferential, int windowID, TwiPreviewBitmap prevPreviewBmp, int bmpWidth, int bmpHeight, int bits_per_pixel, int scanLineSize, int dataSize, int offset )
    {

        Bitmap previewBitmap = Bitmap.createBitmap( bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888 );

        byte[] tempArrayEndianFlipped = new byte[ dataSize ];
        byte[] tempArrayAlphaAdded = null;

        if (bDifferential == false)
        {
            tempArrayAlphaAdded = new byte[ dataSize ];
        }

        int tempIndex = 0;
        for (int height = 0; height < bmpHeight; height++ )
        {
            // Source rows run bottom-up and output rows top-down: with bmpHeight 3, source row 0
            // starts at byte 2 * scanLineSize of the output and source row 2 at byte 0.
            tempIndex = scanLineSize * ( bmpHeight - 1 - height );
            for (int width = 0; width < bmpWidth; width++ )
            {
                int index = width * ( bits_per_pixel / 8 ) + offset;
                byte B = decompressedBitmap[ index ];
                byte G = decompressedBitmap[ index + 1 ];
                byte R = decompressedBitmap[ index + 2 ];
                byte A = decompressedBitmap[ index + 3 ];
                // Source order B,G,R,A becomes R,G,B,A, the byte order copyPixelsFromBuffer uses
                // for an ARGB_8888 bitmap.
                tempArrayEndianFlipped[ tempIndex++ ] = R;
                tempArrayEndianFlipped[ tempIndex++ ] = G;
                tempArrayEndianFlipped[ tempIndex++ ] = B;
                tempArrayEndianFlipped[ tempIndex++ ] = A;

                if (bDifferential == false)
                {
                    tempArrayAlphaAdded[ tempIndex - 4 ] = R;
                    tempArrayAlphaAdded[ tempIndex - 3 ] = G;
                    tempArrayAlphaAdded[ tempIndex - 2 ] = B;
                    tempArrayAlphaAdded[ tempIndex - 1 ] = (byte)255;
                }
            }
            // Advances to the next source row; for width 10 at 32 bits this is 40 bytes, equal to
            // scanLineSize.
            offset += ( bmpWidth * bits_per_pixel ) / 8;
        }

        byte[] unMaskedPreview = null;
        if (bDifferential == true)
        {
            LogFacade.logInfo( AppSwitcherBitmapParserTAG, "Start Processing differential Bitmap" );
            byte[] prevPreviewData = prevPreviewBmp.getPreviousBitmapData().toByteArray();
            unMaskedPreview = new byte[ dataSize ];

            for (int i = 0; i < dataSize; i++ )
            {
                // XOR with the stored frame rebuilds the new frame byte by byte: stored 0x5A with
                // difference 0x0F gives 0x55.
                unMaskedPreview[ i ] = (byte)( prevPreviewData[ i ] ^ tempArrayEndianFlipped[ i ] );
            }
        }
        else
        {
            unMaskedPreview = tempArrayEndianFlipped;
        }


        //Keep the data before the alpha byte of every pixel is forced to 255,
        // so that the next differential Bitmap can be applied to it
        {
            TwiPreviewBitmap newPreviewBitmap = new TwiPreviewBitmap();
            newPreviewBitmap.getPreviousBitmapData().write(unMaskedPreview, 0, dataSize );
            // Width and height are stored so processDecompressedBitmap can reject a later
            // difference frame of another size.
            newPreviewBitmap.setHeight( bmpHeight );
            newPreviewBitmap.setWidth( bmpWidth );
            currentBitmapMap.put( windowID, newPreviewBitmap );
        }

        if (bDifferential == true)
        {
            // Alpha is forced to 255 in the resolved buffer only after it has been written into
            // the stored entry.
            setAlphaValForBitmap( unMaskedPreview, bmpHeight, scanLineSize, bits_per_pixel, offset, bmpWidth );
            previewBitmap.copyPixelsFromBuffer( ByteBuffer.wrap( unMaskedPreview ) );
        }
        else
        {
            previewBitmap.copyPixelsFromBuffer( ByteBuffer.wrap( tempArrayAlphaAdded ) );
        }

        return previewBitmap;
    }

    /**
     * Returns null when the data is 52 bytes or shorter, a dimension is zero, the length disagrees
     * with the dimensions, a difference frame has no same-sized stored frame, or an exception is
     * thrown; the null returns before getBitmap leave the stored frame untouched.
     */
    public static Bitmap processDecompressedBitmap( byte[] decompressedBitmap, boolean bDifferential, int windowID )
    {
        // The header read consumes the first 40 bytes; pixel data starts at byte 52, and bytes 40
        // to 51 are not read.
        final int offsetintoFinalBitmap = 52;

        try
        {
            //Check the size of validity
            if (decompressedBitmap.length <= offsetintoFinalBitmap)
            {
                // Passing this check also guarantees the 40 bytes the header read needs.
                LogFacade.logError( AppSwitcherBitmapParserTAG, "Invalid decompressedBitmap size <=52" );
                return null;
            }

            TwiPreviewBitmap prevPreviewBmp = null;
            if (bDifferential == true)
            {
                //Check if we have previous Preview bitmap for the window

                prevPreviewBmp = currentBitmapMap.get( windowID );
                if (prevPreviewBmp == null)
                {
                    LogFacade.logError( AppSwitcherBitmapParserTAG, "We got a differential Bitmap, But we don't have previous non differential bitmap" );
                    return null;
                }
            }

            InputStream in = new ByteArrayInputStream( decompressedBitmap );
            ProtocolTypes.BITMAPINFOHEADER m_bitmapheader = new ProtocolTypes.BITMAPINFOHEADER();
            readBitmapInfoHeader( in, m_bitmapheader );
            int bmpWidth = m_bitmapheader.biWidth;
            int bmpHeight = m_bitmapheader.biHeight;

            if (bmpWidth == 0 || bmpHeight == 0)
            {
                LogFacade.logError( AppSwitcherBitmapParserTAG, "Invalid Preview Height and Width " );
                return null;
            }

            // Rows are 4 bytes per pixel with no padding: a 3-wide, 2-high image gives
            // scanLineSize 12 and dataSize 24.
            int scanLineSize = bmpWidth * 4;
            int dataSize = scanLineSize * bmpHeight;

            // The length must be exactly header plus pixels, 24 + 52 = 76 for the 3x2 example; a
            // negative height with a positive width gives a negative dataSize and fails here.
            if ((dataSize + offsetintoFinalBitmap) != decompressedBitmap.length)
            {
                LogFacade.logError( AppSwitcherBitmapParserTAG, "Invalid Preview dataSize dataSize= " + dataSize + " decompressedBitmap.length= " + decompressedBitmap.length );
                return null;
            }

            if (bDifferential == true)
            {
                //Ensure that the previous bmp and  current bmp have same height and width
                if ((bmpWidth != prevPreviewBmp.getWidth()) ||
                        (bmpHeight != prevPreviewBmp.getHeight()))
                {
                    LogFacade.logError( AppSwitcherBitmapParserTAG, "The Previous Bitmap and differential bitmap has different height and width" );
                    return null;

                }
            }

            return AppSwitcherBitmapParser.getBitmap( decompressedBitmap, bDifferential, windowID, prevPreviewBmp, bmpWidth, bmpHeight, 32,
                    scanLineSize, dataSize, offsetintoFinalBitmap );

        }
        catch (Exception e)
        {
            // Any exception, such as Bitmap.createBitmap rejecting negative dimensions, is logged
            // and becomes the null return below.
            LogFacade.logError( AppSwitcherBitmapParserTAG, "Exception in processDecompressedBitmap " + e );
        }
        return null;
    }

    /**
     * Reads eleven little-endian fields of 4 or 2 bytes, 40 bytes in all; the caller uses only
     * width and height.
     */
    private static void readBitmapInfoHeader( InputStream inputStream, ProtocolTypes.BITMAPINFOHEADER m_bitmapheader ) throws IOException
    {
        m_bitmapheader.biSize = LittleEndianUtils.readInt32( inputStream );
        m_bitmapheader.biWidth = LittleEndianUtils.readInt32( inputStream );

        m_bitmapheader.biHeight = LittleEndianUtils.readInt32( inputStream );
        m_bitmapheader.biPlanes = (short)LittleEndianUtils.readUInt16( inputStream );
        m_bitmapheader.biBitCount = (short)LittleEndianUtils.readUInt16( inputStream );
        m_bitmapheader.biCompression = LittleEndianUtils.readInt32( inputStream );
        m_bitmapheader.biSizeImage = LittleEndianUtils.readInt32( inputStream );
        m_bitmapheader.biXPelsPerMeter = LittleEndianUtils.readInt32( inputStream );
        m_bitmapheader.biYPelsPerMeter = LittleEndianUtils.readInt32( inputStream );
        m_bitmapheader.biClrUsed = LittleEndianUtils.readInt32( inputStream );
        m_bitmapheader.biClrImportant = LittleEndianUtils.readInt32( inputStream );
    }

    /**
     * Sets the fourth byte of every 4-byte pixel to 255 in place; rows are visited through the
     * same flipped start formula as getBitmap, and every row is reached.
     */
    private static void setAlphaValForBitmap( byte[] bmpdata, int bmpHeight, int scanLineSize, int bits_per_pixel, int offset, int bmpWidth )
    {
        for (int y = 0; y < bmpHeight; y++ )
        {
            int index = scanLineSize * ( bmpHeight - 1 - y );
            for (int x = 0; x < bmpWidth; x++ )
            {
                bmpdata[ index + 3 ] = (byte)255;
                index = index + 4;
            }
        }
    }
}
