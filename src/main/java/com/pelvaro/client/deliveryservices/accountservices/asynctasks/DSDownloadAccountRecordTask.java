/*
 * Downloads an account record from an Account Service on a background thread and hands the outcome
 * to a completion callback. onPreExecute registers a cancel handler with the UI sink,
 * doInBackground passes the first parameter set to getAccountRecord and turns each thrown
 * exception into an AsyncTaskStatus, and onPostExecute sends the result to the failure or success
 * callback. getAccountRecord rewrites the URL and adds AG headers when AG is in use, issues an
 * authenticated GET, and interprets 404, 401 and 200 responses. On 200 the body is wrapped in a
 * stream that logs every byte the parser reads. getAccountRecord is static, so it can be called
 * without a task instance.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.params.DSDownloadAccountRecordParams;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSDownloadAccountRecordTaskResult;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountRecordParser;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

/**
 * Task to download the account record from the Account Service
 * 
 */
public class DSDownloadAccountRecordTask extends IAsyncTask.DefaultDelegate<DSDownloadAccountRecordParams, Void, DSDownloadAccountRecordTaskResult> {

	private static final String TAG = "DSDownloadAccountRecordTask";

	/**
	 * Optional sink; when it is null no cancel handler is registered in onPreExecute.
	 */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback = null;

	/**
	 * Dereferenced without a null check in the cancel handler and in onPostExecute, so a null
	 * callback fails there.
	 */
	private DSDownloadAccountRecordCallback m_completionCallback = null;

	/**
	 * Constructor
	 * 
	 * @param uiCallback
	 *            Sink for UI events
	 * @param completionCallback
	 *            Completion callback for the task
	 */
	public DSDownloadAccountRecordTask(AsyncTaskEventSinks.UIEventSink uiCallback, DSDownloadAccountRecordCallback completionCallback) {
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
	}

	@Override
	public void onPreExecute(final IAsyncTask<DSDownloadAccountRecordParams, Void, DSDownloadAccountRecordTaskResult> task) {
		Log.d(TAG, "onPreExecute");

		// Only when a UI sink is present can the user cancel; the handler stops the task with
		// interruption and then reports the cancellation to the completion callback.
		if (m_uiCallback != null) {
			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
				@Override
				public void onCancelled() {
					task.cancel(true);
					m_completionCallback.onDownloadAccountRecordCancelled();
				}
			}, true);
		}
	}

	@Override
	public DSDownloadAccountRecordTaskResult doInBackground(
			IAsyncTask<DSDownloadAccountRecordParams, Void, DSDownloadAccountRecordTaskResult> task, DSDownloadAccountRecordParams... params) {
		// Only the first parameter set is used; any further ones are ignored.
		DSDownloadAccountRecordParams param = params[0];
		DSDownloadAccountRecordTaskResult result = new DSDownloadAccountRecordTaskResult();
		// This preset object is kept whenever getAccountRecord throws, so each catch below fills
		// in the exception and status on it; it is replaced only when getAccountRecord returns
		// normally.
		result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;

		// Catch order matters: MalformedURLException, ClientProtocolException and SSLException are
		// all IOException subclasses and must come before the IOException catch to get their own
		// statuses.
		try {
			result = getAccountRecord(param.accountServiceAddress, param.accountServiceToken, param.dsInfo.agAuthInfo, param.httpClient);
		} catch (MalformedURLException muex) {
			result.exception = muex;
			result.asyncTaskResult = AsyncTaskStatus.StatusMalformedUrlException;
		} catch (ClientProtocolException cpex) {
			// CircularRedirectException
			Throwable pee = cpex.getCause();
			if (pee instanceof CircularRedirectException) {
				Log.v(TAG, "CircularRedirectException  with message " + pee.getLocalizedMessage());
				// This could mean that the AG cookie is invalid.
				if (param.dsInfo.agAuthInfo.bUsingAG && (param.dsInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)) {
					result.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
				} else {
					// Not using AG, so some type of redirection.
					result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
				}
			} else {
				Log.v(TAG, "Caught ClientProtocolException");
				result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
			}
			cpex.printStackTrace();
			result.exception = cpex;
		} catch (IllegalStateException isex) {
			isex.printStackTrace();
			result.exception = isex;
			result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
		} catch (SSLException e) {
			result.exception = e;
			e.printStackTrace();
			result.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
		} catch (IOException e) {
			e.printStackTrace();
			result.exception = e;
			result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
		} catch (URISyntaxException use) {
			use.printStackTrace();
			result.exception = use;
			result.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
		} catch (DeliveryServicesException e) {
			e.printStackTrace();
			result.exception = e;
			result.asyncTaskResult =  e.getErrorCode();
		} catch (Exception e) {
			result.exception = e;
			result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
		}

		return result;

	}

	/**
	 * Get the account record from an Account Service with the specified account
	 * service address and access token.
	 * 
	 * @param accountServiceUrl
	 *            URL of the Account Service
	 * @param accountServiceToken
	 *            RequestTokenResponse received for this Account Service
	 * @param agAuthInfo
	 *            Auth header information to reach the server through AG
	 * @param httpClient
	 *            HTTPClient instance to use for communication with the Account
	 *            Service.
	 * @return DSDownloadAccountRecordTaskResult that contains the downloaded
	 *         account record
	 * @throws MalformedURLException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 * @throws DeliveryServicesException
	 * @throws URISyntaxException 
	 */
	public static DSDownloadAccountRecordTaskResult getAccountRecord(URL accountServiceUrl, RequestTokenResponse accountServiceToken,
			final AGAuthenticationInfo agAuthInfo, HttpClient httpClient) throws MalformedURLException, ClientProtocolException, IOException,
			IllegalStateException, TransformerException, ParserConfigurationException, DeliveryServicesException, URISyntaxException {
		Log.d(TAG + "::getAccountRecord", "Entry");

		// The exception message names "resourceURL" even though the parameter is
		// accountServiceUrl.
		if (accountServiceUrl == null)
			throw new IllegalArgumentException("resourceURL");

		DSDownloadAccountRecordTaskResult result = new DSDownloadAccountRecordTaskResult();

		URL accountServiceUrlAfterRewrite = null;
		HttpRequestParameters reqParams = null;
		// agAuthInfo is dereferenced here without a check, so it must not be null.
		if (agAuthInfo.bUsingAG) {
			UrlRewriter rewriter = agAuthInfo.urlRewriter;
			accountServiceUrlAfterRewrite = rewriter.translateUrl(accountServiceUrl);

			Log.d(TAG + "::getAccountRecord", "accountServiceUrlAfterRewrite=" + accountServiceUrlAfterRewrite);

			Map<String, String> extraHeaders = agAuthInfo.getAGHeaders();
			// The AG headers go in as the third constructor argument; the non-AG branch passes
			// null for all three.
			reqParams = new HttpRequestParameters(null, null, extraHeaders);

		} else {
			accountServiceUrlAfterRewrite = accountServiceUrl;
			reqParams = new HttpRequestParameters(null, null, null);
		}

		// The token from the RequestTokenResponse is sent with the GET to the rewritten URL.
		HttpResponse response = HttpHelpers.ReceiveHttpGetResponse(httpClient, accountServiceUrlAfterRewrite.toExternalForm(), accountServiceToken.getToken(),
				reqParams, null);
		final HttpEntity entity = response.getEntity();
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();

		// Only 404, 401 and 200 produce a result; every other status throws from the default
		// branch.
		switch (statusCode) {
		case (HttpStatus.SC_NOT_FOUND): {
			Log.d(TAG + "::getAccountRecord", "Received HTTP 404 response");

			result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
			break;
		}

		case (HttpStatus.SC_UNAUTHORIZED): {
			Log.d(TAG + "::getAccountRecord", "Received HTTP 401 challenge response");

			// The challenge is parsed against the original, unrewritten URL, not the AG-translated
			// one.
			result.Challenge = CitrixAuthChallenge.Parse(response, new URI(accountServiceUrl.toExternalForm()));
			result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesChallengeReceived;
			break;
		}

		case (HttpStatus.SC_OK): {
			Log.d(TAG + "::getAccountRecord", "Received HTTP 200 response with resources");

			// Wraps the response content and logs everything read from it
			final InputStream inputStream = new InputStream() {

				private static final String TAG = "DSAccountRecordStream";
				static final int LOG_CHUNK_SIZE = 80;

				final InputStream m_inputStream = entity.getContent();

				// A byte matches (b & 0xC0) == 0x80 when it is a UTF-8 continuation byte
				// (10xxxxxx). For example, with len 100 and chunkSize 80, if bytes 80 and 81 are
				// continuation bytes the first chunk grows to 82 bytes, leaving len 18 for a
				// second chunk of 18.
				private void logBuffer(byte[] b, int off, int len, int chunkSize) throws UnsupportedEncodingException {
					// Skip UTF-8 continuation bytes at the start of the buffer
					for (; off < b.length && ((b[off] & 0xC0) == 0x80); off++, len--)
						;

					while (len > 0) {
						int size = (len < chunkSize) ? len : chunkSize;
						// Extend the chunk so a multi-byte character is not split
						for (; (off + size) < b.length && ((b[off + size] & 0xC0) == 0x80); size++)
							;
						byte[] chunk = Arrays.copyOfRange(b, off, off + size);
						String s;
						s = new String(chunk, "UTF-8");
						Log.i(TAG, s + ";");
						// If the last chunk was extended, len can drop below zero, which also ends
						// the loop.
						len -= size;
						off += size;
					}
				}

				@Override
				public int available() throws IOException {
					return m_inputStream.available();
				}

				@Override
				public void close() throws IOException {
					m_inputStream.close();
				}

				@Override
				public void mark(int readlimit) {
					m_inputStream.mark(readlimit);
				}

				@Override
				public boolean markSupported() {
					return m_inputStream.markSupported();
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int result = m_inputStream.read(b, off, len);
					// Logs the requested offset and length and the count actually read, which is
					// -1 at end of stream; only bytes actually read are passed to logBuffer.
					Log.i(TAG, "read_3(" + off + ", " + len + ") wrote " + result + " bytes to buffer");
					if (result != -1) {
						logBuffer(b, off, result, LOG_CHUNK_SIZE);
					}
					return result;
				}

				@Override
				public int read(byte[] b) throws IOException {
					int result = m_inputStream.read(b);
					Log.i(TAG, "read_2() wrote " + result + " bytes to buffer");
					if (result != -1)
						logBuffer(b, 0, result, LOG_CHUNK_SIZE);
					return result;
				}

				@Override
				public int read() throws IOException {
					int result = m_inputStream.read();
					if (result == -1)
						Log.i(TAG, "read_1() returned -1");
					else
						Log.i(TAG, "read_1() returned '" + (char) result + "'");
					return result;

				}

				@Override
				public void reset() throws IOException {
					m_inputStream.reset();
				}

				@Override
				public long skip(long byteCount) throws IOException {
					return m_inputStream.skip(byteCount);
				}

			};

			// The parser reads through the logging wrapper, so the whole body it consumes is
			// written to the log.
			try {
				result.accountRecord = AccountRecordParser.createFromStream(inputStream);
				result.asyncTaskResult = AsyncTaskStatus.StatusSuccess;
			} catch (SAXException e) {
				result.exception = e;
				result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
			} catch (IOException e) {
				result.exception = e;
				result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
			} catch (ParserConfigurationException e) {
				result.exception = e;
				result.asyncTaskResult = AsyncTaskStatus.StatusParserConfigurationException;
			} catch (XPathExpressionException e) {
				result.exception = e;
				result.asyncTaskResult = AsyncTaskStatus.StatusXPathException;
			}
			break;
		}
		default:
			// The content is consumed before throwing so the entity is released even on this error
			// path.
			Log.e(TAG + "::getAccountRecord", "Received unexpected HTTP " + statusCode + " response");
			entity.consumeContent();
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedAccountServiceResponse);
		}

		// Releases the entity for the 404, 401 and 200 paths; the default branch has already done
		// so before throwing.
		entity.consumeContent();

		// asyncTaskResult is never null here, because each case that reaches this point sets it.
		Log.d(TAG + "::getAccountRecord", "Exiting with status: " + result.asyncTaskResult.name());
		return result;
	}

	@Override
	public void onPostExecute(IAsyncTask<DSDownloadAccountRecordParams, Void, DSDownloadAccountRecordTaskResult> task,
			DSDownloadAccountRecordTaskResult result) {
		// Every non-success status goes to the failure callback, including a received challenge;
		// Challenge only selects which message is logged.
		if (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess) {
			if (result.Challenge != null) {
				Log.e(TAG, "onPostExecute content app launch failed due to challenge being received");
			} else {
				Log.e(TAG, "onPostExecute content app launch failed due to exception being caught");
			}

			m_completionCallback.onDownloadAccountRecordFailed(result);
		} else {
			Log.d(TAG, "onPostExecute resources download succeeded");
			m_completionCallback.onDownloadAccountRecordSucceeded(result);
		}

	}

}
