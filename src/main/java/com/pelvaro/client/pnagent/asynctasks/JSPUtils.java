/*
 * Two static helpers for XML exchanged with a server. One skips any bytes in front of the first
 * '<' of a response stream. The other form-encodes an XML request as an xmlDocument= body and
 * wipes the caller's input array.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class JSPUtils
{
	/*
	 * Skip garbage pre-content data found before xml data
	 * 
	 * Note: After opening the stream, no other accesses should be made to the input stream except
	 * through this returned stream object
	 */
	public static InputStream consumeLeadingXmlData(InputStream xmlStream)
	{
		final String tag = "consumeLeadingXmlData";
		BufferedInputStream resultantStream = null;
		
		try
		{
			boolean bFoundOpeningTag = false;
			resultantStream = new BufferedInputStream(xmlStream);
			
			if (true == resultantStream.markSupported())
			{
				while (false == bFoundOpeningTag)
				{
					// Marks before each single-byte read so that reset can put the byte back. A
					// '<' is left as the next byte, and any other byte is passed over by reset
					// plus skip(1). For example, input "\r\n<a>" drops two bytes and stops with
					// "<a>" next.
					resultantStream.mark(4);
					int ch = resultantStream.read();
					if (-1 != ch)
					{
						if ('<' == ch)
						{
							resultantStream.reset();
							bFoundOpeningTag = true;
						}
						else
						{
							resultantStream.reset();
							resultantStream.skip(1);
						}
					}
					else
					{
						// Reaching end of stream without finding a '<' also ends the loop, and the
						// returned stream then has nothing left to read.
						bFoundOpeningTag = true;  // Termination break
					}
				}
			}
			else
			{
				Log.e(tag, "BufferedInputStream does not support mark method");
			}
		}
		catch (IOException e)
		{
			// A read failure returns null instead of a stream, so callers must check for null.
			resultantStream = null;
			Log.e(tag, e.getMessage());
		}

		return resultantStream;
	}
	
	public static char[] EncodeForJSP(char[] enumXmlRequest)
	{
		String xmlRequest = new String(enumXmlRequest);
		// Percent is escaped first so that the %XX sequences added later are not escaped again,
		// and '+' is escaped before spaces become '+' for the same reason. For example, "a b+c%"
		// becomes "a+b%2Bc%25".
		xmlRequest = xmlRequest.replace("%", "%25");
		xmlRequest = xmlRequest.replace("+", "%2B");
		xmlRequest = xmlRequest.replace(" ", "+");
		xmlRequest = xmlRequest.replace("&", "%26");
		xmlRequest = xmlRequest.replace("=", "%3D");
         
		char newRequest[] = ("xmlDocument=" + xmlRequest).toCharArray();
         
		// Zero-fills the caller's array, so after this call the request content exists only in the
		// returned array.
		Arrays.fill(enumXmlRequest, (char)0x00);
         
		return newRequest;
	}
}
