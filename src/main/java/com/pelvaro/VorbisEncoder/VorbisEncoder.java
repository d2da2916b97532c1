package com.pelvaro.VorbisEncoder;

import com.pelvaro.util.LogFacade;

import java.nio.ByteBuffer;

/**
 * This class holds the vorbis encoder logic
 *
 */
public class VorbisEncoder {
	/**
	 * Stays false if the static block below fails to load the native library; callers should check
	 * isbLibLoaded() before calling any native method, which would otherwise throw
	 * UnsatisfiedLinkError.
	 */
	private static boolean m_bLibLoaded = false;

    /**
     * Native functionality which encodes the supplied buffer of data
     * in OGG format. The encoded data is read back through
     * vorbis_encoder_readbytes.
     *
     * @param rawBytes raw data to encode
     * @param tailPos current tail position within the buffer
     * @param iNumBytes number of bytes to encode
     * @param iChannels number of channels
     * @param iSamplingRate sampling rate
     * @return native status code
     */
	public native int vorbis_encoder_startencode(ByteBuffer rawBytes, int tailPos, int iNumBytes, int iChannels, int iSamplingRate);


	/**
	 * Native functionality used to read back the encoded data (after
	 * the call to vorbis_encoder_startencode)
	 * @param OGGEncodedBytes destination for the encoded data
	 * @param iOGGEncodedBytes size of the destination
	 * @return native status code
	 */
	public native int vorbis_encoder_readbytes(byte[] OGGEncodedBytes, int iOGGEncodedBytes);


	/**
	 * Sets the current tail position within the ByteBuffer during the
	 * OGG encoding process.
	 * @param tailPos - Current tail position within the byte buffer
	 * @return native status code
	 */
	public native int vorbis_encoder_settailpos(int tailPos);


	/**
	 * Encodes raw data from a file into an encoded output file.
	 *
	 * @param inputFile - input file for raw data (.pcm)
	 * @param outputFile - output file for encoded data (.ogg)
	 * @return native status code
	 */
	public native int vorbis_encoder_fileencode(String inputFile, String outputFile);

	/**
	 * Closes the encoder.
	 *
	 * @return native status code
	 */
	public native int vorbis_encoder_forceclose();

    /**
     * Runs once at class initialisation, so a load failure is only logged and never retried.
     */
    static
    {
        try
        {
        	System.loadLibrary("ctxaudio"); //$NON-NLS-1$
        	m_bLibLoaded = true;

        }
        catch(UnsatisfiedLinkError e)
        {
        	// The error is swallowed rather than rethrown, so the class still initialises and
        	// m_bLibLoaded stays false.
        	LogFacade.logError("CTX_AUDIO", "UnsatisfiedLinkError : Vorbis Encoder Library Cannot be loaded");
        }
        catch(SecurityException e)
        {
        	LogFacade.logError("CTX_AUDIO", "SecurityException : Vorbis Encoder Library Cannot be loaded");
        }
    }

	/**
	 * @return the m_bLibLoaded
	 */
	public static boolean isbLibLoaded() {

		return m_bLibLoaded;
	}
}
