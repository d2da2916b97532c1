package com.pelvaro.mvpn.interception;

import http.HttpMessage;
import app.tunnel2.TunnelExecutors;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public abstract class StreamUtils {

	private static final String MITM_STREAM = "MITMv2-SocketStream";

	private static final MitmLogger log = MitmLogger.getInstance();

	/**
	 * 80k buffer
	 */
	private static final int BUFFER_SIZE = 8192 * 10;

	/**
	 * Reads until end of stream and decodes with the platform default charset; the caller keeps
	 * ownership of the stream.
	 */
	public static String readAll(InputStream is) throws IOException {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[BUFFER_SIZE];
		int len;

		while ((len = is.read(buffer)) != -1) {

			outStream.write(buffer, 0, len);

		}

		outStream.flush();
		String retVal = new String(outStream.toByteArray());
		outStream.close();
		return retVal;
	}

	/**
	 * Submits a task that picks data from provided InputStream and writes to the
	 * OutputStream. Calling this method hands the work to an executor and
	 * returns immediately.
	 * 
	 * @param threadName
	 * @param inputStream
	 * @param outputStream
	 * @param urlCon
	 */
	public static void pipeAsync(InputStream inputStream,
			OutputStream outputStream, String threadName, HttpMessage httpMessage,
			HttpsURLConnection urlCon) {

		// Execute the runnable logic.

		Runnable threadExec = () -> pumpStream(threadName, inputStream, outputStream, urlCon, httpMessage);

		// Returns before any bytes are copied; errors from the copy are only logged by the task.
		TunnelExecutors.getExecutor().submit(threadExec);

	}

	/**
	 * The buffered wrapper is flushed but not closed, so the underlying stream stays open for the
	 * pipes that follow.
	 */
	public static void writeSync(OutputStream outputStream, byte[] bytes,
			String logMessage) throws IOException {

		log.info(MITM_STREAM, "Streaming Sync (" + logMessage + ")", null);

		BufferedOutputStream buffOut = new BufferedOutputStream(outputStream);
		buffOut.write(bytes);
		buffOut.flush();

	}

	/**
	 * Picks data from provided InputStream and writes to the OutputStream,
	 * then closes both streams and the connection.
	 * 
	 * @param inputStream
	 * @param outputStream
	 * @param threadName
	 * @param urlCon
	 */
	private static void pumpStream(String threadName, InputStream inputStream,
			OutputStream outputStream, HttpsURLConnection urlCon, HttpMessage httpMsg) {

		// Saves the byte array to String for logging.
		StringBuilder strBldr = null;

		// The full stream is kept in memory only while tracing is on.
		if (MitmLogger.tracingEnabled) {
			strBldr = new StringBuilder();
		}

		// Creates a byte buffer
		byte[] buffer = new byte[BUFFER_SIZE];

		int n;

		log.info(MITM_STREAM, "Streaming data (" + threadName + ")", null);

		try {

			// Reads the data from the input stream and writes to output stream.
			while ((n = inputStream.read(buffer)) != -1) {

				if (strBldr != null) {

					// ISO-8859-1 maps every byte to one char, so binary data cannot break the
					// logged copy.
					String strBuffer = new String(buffer, 0, n,
							StandardCharsets.ISO_8859_1);

					strBldr.append(strBuffer);

				}

				outputStream.write(buffer, 0, n);
				// Flushed after every chunk so streamed responses reach the client without waiting
				// for the buffer to fill.
				outputStream.flush();

			}

		} catch (IOException ioe) {

			log.debug(MITM_STREAM, "Exception caught when writing (" + threadName
					+ "): " + ioe.getMessage(), null);
		
		} finally {

			try {

				log.info(MITM_STREAM, "Stream from (" + threadName + ") completed.",
						null);

				// Gateway and client responses are logged only when tracing is off.
				if (strBldr != null) {
					log.logRawStream(strBldr.toString());
				} else {

					log.logGatewayResponse(urlCon, httpMsg);
					log.logClientResponse(httpMsg);

				}

				// The output is not closed if closing the input throws.
				inputStream.close();
				outputStream.close();
				if (urlCon != null) {
					urlCon.disconnect();
				}

			} catch (IOException ioe) {

				log.info(MITM_STREAM, "Error when trying to close stream: "
						+ ioe.getMessage(), null);

			} finally {

				// Runs even when closing throws.
				log.logRawRequest(httpMsg);
				log.logRawResponse(httpMsg);

			}

		}

	}
}
