package com.pelvaro.client.module.vd.thinwire.two;

import android.app.Activity;

import app.geometry.Size;
import com.pelvaro.client.module.vd.VDCapabilityList;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.TwTwoBitmap;
import com.pelvaro.client.module.vd.thinwire.common.TwConstants;
import com.pelvaro.client.module.vd.thinwire.diagnostics.ImageDumpingConfig;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.gl.OpenGlUtils;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.MutableHexInt;
import com.pelvaro.hdx.client.util.IntKeyMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.List;

/**
 * Static helpers for the thinwire decoder: debug dumps to files, string forms for logging, and
 * capability descriptions.
 */
class TwUtils
{
	/**
	 * Dump data from byte array to specified file (for debugging)
	 * 
	 * @param data
	 *        byte array to dump into file
	 * @param strFullName
	 *        full name of file to dump into
	 */
	public static boolean DumpByteArray(byte[] data, String strFullName)
	{
		return DumpByteArray(data, 0, data.length, strFullName);
	}

	public static boolean DumpByteBuffer(ByteBuffer buffer, String strFullName)
	{
		// Dumps from position 0 up to the limit, whatever the current position is.
		return DumpByteBuffer(buffer, 0, buffer.limit(), strFullName);
	}

	/**
	 * Dump data from byte array to specified file (for debugging)
	 * @param data byte array to dump into file
	 * @param offset offset within the data array
	 * @param length number of bytes to dump
	 * @param strFullName full name of file to dump into
	 */
	public static boolean DumpByteArray(byte[] data,
										int offset,
										int length,
										String strFullName)
	{
		// Any failure, including a bad offset or length or a file that cannot be opened, gives
		// false instead of an exception.
		try
		{
			try (FileOutputStream fout = new FileOutputStream(strFullName))
			{
				fout.write(data, offset, length);

				// The try-with-resources closes the stream again, so a failure at this explicit
				// close is also reported as false.
				fout.close();

				return true;
			}
		}
		catch (Throwable ex)
		{
			// failure is reported through the return value
		}

		return false;
	}

	/**
	 * Reads length bytes starting at offset, then rewinds, so the caller's position ends at 0, not
	 * where it was before the call.
	 */
	private static boolean DumpByteBuffer(ByteBuffer buffer, int offset, int length, String strFullName)
	{
		byte [] buf = new byte[length];

		((Buffer) buffer).position(offset);
		// Throws BufferUnderflowException if fewer than length bytes remain after offset; this
		// escapes instead of returning false.
		buffer.get(buf);
		((Buffer) buffer).rewind();

		return DumpByteArray(buf, strFullName);
	}

	/**
	 * dimension to string helper function
	 * @param dim to convert to string
	 * @return string in format WxH
	 */
	public static  String DimToString(Size dim)
	{
		// A null size is logged as "null" rather than throwing.
		return dim == null ? "null" : (dim.getWidth() + "x" + dim.getHeight());
	}

	/**
	 * Each span is written as "top-bottom " with a trailing space; an empty list gives an empty
	 * string.
	 */
	public static String VerticalSpansToString(List<Region.VerticalSpan> spanList)
	{
		if (spanList == null)
		{
			return "(null)";
		}

		StringBuilder spansString = new StringBuilder();

		for (Region.VerticalSpan span : spanList)
		{
			spansString.append(span.getTop());
			spansString.append('-');
			spansString.append(span.getBottom());
			spansString.append(' ');
		}

		return spansString.toString();
	}

        /**
         * Returns the name of the given codec.
         * @param codec one of the @see TwCodecBase values.
         * @return the name of the given codec.
         */
        static String codecName(int codec){
            String ret;
            switch(codec){
                case TwCodecBase.TW_CODEC_NULL:       ret = "null"; break;
                case TwCodecBase.TW_CODEC_2DRLE:      ret = "2drle"; break;
                case TwCodecBase.TW_CODEC_2DRLEV2:    ret = "2drlev2"; break;
                case TwCodecBase.TW_CODEC_JPG:        ret = "jpg"; break;
                case TwCodecBase.TW_CODEC_PIC2:       ret = "pic2"; break;
                case TwCodecBase.TW_CODEC_HDPHOTO:    ret = "hdphoto"; break;
                case TwCodecBase.TW_CODEC_H264:       ret = "h264"; break;
                // Unknown ids still give a readable name, such as "codec9".
                default:                              ret = "codec" + codec;
            }
            return ret;
        }

        /**
         * Returns the name of the given pixelFormat.
         * @param pixelFormat pixel format id of a bitmap.
         * @return the name of the given pixelFormat.
         */
        static String pixelFormatName(int pixelFormat){
            String ret;
            switch(pixelFormat){
                // Ids 1 to 6 are named by bits per pixel; other ids give "pixelformat" followed by
                // the number.
                case 1:   ret = "1bpp"; break;
                case 2:   ret = "4bpp"; break;
                case 3:   ret = "8bpp"; break;
                case 4:   ret = "15bpp"; break;
                case 5:   ret = "24bpp"; break;
                case 6:   ret = "32bpp"; break;
                default:  ret = "pixelformat" + pixelFormat;
            }
            return ret;
        }


    /**
     * Check if OpenGLES 2.0 is supported by current device
     *
     * @param context activity to check with, or null to use the session manager's context
     * @return true if supported, false otherwise
     */
    public static boolean doWeSupportOpenGLES20(Activity context)
    {
        // A null activity falls back to the context held by the session manager.
        return OpenGlUtils.SupportsOpenGLES20(context == null ? SessionManager.getInstance().getContext() : context);
    }

    /**
     * Routine uses by TW orders to check with config params should do dump of tw bitmap to file. A configuration
     * intended for diagnostics purpose.
     *
     * @param cacheSlot cache handle of the bitmap
     * @param ts stream used to read the bitmap
     * @param memCache cache holding the bitmap
     * @param imageDumpingConfig configuration to control dumping of images to the files. Configuration is based on
     *                           strings, see @see ImageDumpingConfig for details
     * @param orderCntr order counter used in the file name
     * @return true if the decoded bitmap was dumped
     */
	public static boolean dumpTwBitmapIfSoConfigured(
        int cacheSlot,
        final TwTwoWireStream ts,
        MemoryCache memCache,
        final ImageDumpingConfig imageDumpingConfig,
        final int orderCntr)
    {
        boolean retVal = false;
        // Each dump kind is turned on only by a non-null folder string; both kinds can run for the
        // same order.
        if( imageDumpingConfig.getStrDumpTwBitmaps() != null )
        {
            Bitmap bitmap = null;

            try
            {
                bitmap = ts.readBitmap(memCache, cacheSlot, true);
            }
            catch(IOException lastError)
            {
                // A read failure is only logged; bitmap stays null and the decoded dump is
                // skipped.
                LogHelper.warnWithThrowable(8L, "DumpTwBitmapIfSoConfigured() - failed to read bitmap from cache", lastError);
            }

            if( bitmap != null )
            {
                StringBuilder bitmapFile = new StringBuilder();

                bitmapFile.append(imageDumpingConfig.getStrDumpTwBitmaps()).append("/TwBitmap");
                // Counters up to 10000 are zero padded to five digits, so 42 gives "TwBitmap00042"
                // and the file names sort in order.
                if( orderCntr > 10000 )
                {
                    bitmapFile.append(orderCntr);
                }
                else
                {
                    bitmapFile.append(String.format("%05d", orderCntr));
                }

                // Name example: folder/TwBitmap00042.7.640x480.bgra for slot 7.
                bitmapFile.append(".").append(cacheSlot).append(".").append(bitmap.getWidth()).append("x");
                bitmapFile.append(bitmap.getHeight()).append(".").append("bgra");

                if( LogHelper.shouldLog(2, 8L) )
                {
                    LogHelper.verbose(8L, "Dumping Thinwire bitmap to file " + bitmapFile);
                }

                if( LogHelper.shouldLog(4, 8192L) )
                {
                    LogHelper.verbose(8192L, "TW BITMAP - cache handle: " + cacheSlot + ", dump file: " + bitmapFile);
                }

                bitmap.dump(bitmapFile.toString());
                // Only the decoded dump sets the return value; the compressed dump never does.
                retVal = true;
            }
        }

        if( imageDumpingConfig.getStrDumpTwBitmapsCompressed() != null)
        {
            TwTwoBitmap bitmap = ts.getCompressedBitmap(memCache, cacheSlot);

            if( bitmap != null )
            {
                StringBuilder bitmapFile = new StringBuilder();

                bitmapFile.append(imageDumpingConfig.getStrDumpTwBitmapsCompressed()).append("/TwBitmapCompressed");
                if( orderCntr > 10000 )
                {
                    bitmapFile.append(orderCntr);
                }
                else
                {
                    bitmapFile.append(String.format("%05d", orderCntr));
                }

                // Name example: folder/TwBitmapCompressed00042.7.640x480.24bpp.jpg for pixel
                // format 5 and codec 3.
                bitmapFile.append(".").append(cacheSlot).append(".").append(bitmap.getIWidth()).append("x");
                bitmapFile.append(bitmap.getIHeight()).append(".").append(pixelFormatName(bitmap.getIPixelFormat()));
                bitmapFile.append(".").append(codecName(bitmap.getICodec()));

                if( LogHelper.shouldLog(2, 8L) )
                {
                    LogHelper.verbose(8L, "Dumping compressed Thinwire bitmap to file " + bitmapFile);
                }

                // A failed write here is ignored because the result of DumpByteArray is dropped.
                DumpByteArray(bitmap.getAbData(), bitmapFile.toString());
            }
        }

        return retVal;
    }

    /**
     * Returns a string that describes the available capabilities.
     * 
     * @param capList capability list to describe
     * @return A string that describes all the available capabilities. 
     */
    public static String getTwCapsInfo(VDCapabilityList capList) {
        final IntKeyMap availableCaps = capList.GetAvailableCaps();
        final StringBuilder builder = new StringBuilder();
        final Enumeration keys = availableCaps.keys();
        // Entries are joined with two leading spaces each and no separator at the end.
        while(keys.hasMoreElements()){
            final int cap = ((MutableHexInt) keys.nextElement()).getValue();
            builder.append ("  " +TwConstants.CAP.idToString(cap) + " (" + cap + ")");
        }
        return builder.toString();
    }
}
