/*
 * Helpers for XML exchanges with a JSP endpoint: one positions a response stream at its first '<',
 * the other percent-encodes an XML request as the form field xmlDocument.
 */
package com.pelvaro.client.pnagent;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JSPUtils {
  /**
   * Returns a buffered stream whose next byte is the first '<', or which is at end of stream if
   * none exists; returns null when reading throws IOException.
   */
  public static InputStream consumeLeadingXmlData(InputStream stream) {
    BufferedInputStream bis = null;
    String LOG_TAG = "consumeLeadingXmlData";
    try {
      bis = new BufferedInputStream(stream);
      boolean bProcessCompleted = false;
      if (bis.markSupported()) {
        while (!bProcessCompleted) {
          // Marks before each read so the byte can be pushed back by reset when it turns out to be
          // '<'.
          bis.mark(4);
          int currentChar = bis.read();
          if (-1 == currentChar) {
            bProcessCompleted = true;
          } else if (currentChar == '<') {
            bis.reset();
            bProcessCompleted = true;
          } else {
            bis.reset();
            // Reset and then skip one byte has the same effect as consuming the byte just read.
            bis.skip(1); // read one character and  discard
          }
        }
      } else {
        Log.e(LOG_TAG, "BufferedInputStream does not support mark method");
      }
    } catch (IOException e) {
      Log.e(LOG_TAG, e.getMessage());
      bis = null;
    }
    return bis;
  }

  /**
   * Throws NullPointerException on null input, because replace is called on it.
   */
  public static String EncodeForJSP(String enumXmlRequest) {
    // '%' must be escaped first so the escapes added later are not encoded again, and '+' before
    // spaces become '+'; for example "a b+c" becomes "a+b%2Bc".
    enumXmlRequest = enumXmlRequest.replace("%", "%25")
                                   .replace("+", "%2B")
                                   .replace(" ", "+")
                                   .replace("&", "%26")
                                   .replace("=", "%3D");
    return "xmlDocument=" + enumXmlRequest;
  }
}
