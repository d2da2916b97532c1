/*
 * Sends HTTP requests to a server and turns each HTTP status or exception into a task status: a
 * GET that fetches a configuration document, POSTs that carry an enumeration or launch request,
 * and a POST that changes a password. getConfigXml and getInputStreamForPost follow the same flow.
 * When agInfo.m_agType is not -1, the client's cookie store is cleared and the gateway auth result
 * cookies are sent as an explicit Cookie header; the request then runs. A 200 hands back the
 * unread body stream and records success, and any other code records a mapped status and releases
 * the body. Callers get null on failure and read taskResult to learn why, while the password
 * method returns its own result value instead.
 */
package com.pelvaro.client.pnagent.networking;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.results.AsyncTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.PasswordChangeTaskResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.cck.jsse.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * Holds only static helpers, and its single shared value is the header name constant below, so
 * calls from different tasks share no mutable state here.
 */
public class XenAppServices {	
	/**
	 * Response header read only on a 500, whose value, or null when the header is absent, is
	 * passed to the 500 error map to choose a more specific status.
	 */
	private static final String DPErrorIdHeaderName = "DPErrorId";

	/**
	 * Returns the open response body on a 200, which the caller must read and close, and null on
	 * every other outcome. Every path that returns normally has first set a status on taskResult,
	 * so callers should check that status rather than rely on the null alone.
	 */
	public static InputStream getConfigXml(HttpClientHelper.IExtendedHttpClient httpClient, String requestURL, AccessGatewayInformation agInfo, AsyncTaskResult taskResult) {
		
		HttpGet request;
		HttpResponse response = null;
		int statusCode = 0;
		InputStream configXmlStream = null;
		HttpEntity entity = null;

		try {
			CookieKeyValuePair[] cookies = null;
			// An m_agType of -1 means no gateway is involved and no cookies are added. Any other
			// value requires an auth result; without one, the DeliveryServicesException thrown
			// here is caught further down, and its InvalidAGCookie code is recorded.
			if(agInfo.m_agType != -1) {	// went through AG 
				if(agInfo.m_authResult == null) {	// no auth result available
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAGCookie);
				}
				// Emptying the client's own store means only the auth result cookies, added below
				// as a header, go out with this request.
				httpClient.getCookieStore().clear();	// clears all cookies if any
				cookies = agInfo.m_authResult.getCookies();
			}
			request = new HttpGet(requestURL);
			if(cookies != null) {
				addCookiesToHttpRequest(request, cookies);
			}
			// Redirects are followed automatically, and a redirect loop surfaces as a
			// ClientProtocolException caused by CircularRedirectException, handled in the first
			// catch.
			HttpClientParams.setRedirecting(request.getParams(), true);
			response = httpClient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			statusCode = statusLine.getStatusCode();
			Log.d("getConfigXml","statusCode = " + statusCode);
			// The stream is returned unread, so the connection stays held until the caller
			// consumes or closes it.
			if(statusCode == 200) {
				entity = response.getEntity();
				configXmlStream = entity.getContent();
				taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSuccess);
				return configXmlStream;
			}
			// Every status other than 200 falls through this chain. For example, 404 gives
			// StatusFileNotFound, 401 gives Unauthorized, 403 gives Forbidden, and a 503 matches
			// none of them and gives StatusErrorOther.
			if(404 == statusCode)
				taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusFileNotFound);
			else if(500 == statusCode) {
				Header errorHeader = response.getFirstHeader(DPErrorIdHeaderName);
				AsyncTaskStatus taskStatus = PNAgent500ErrorMap.getPnAgentStatus((errorHeader == null) ? null : errorHeader.getValue());
				taskResult.setTaskCompletionStatus(taskStatus);
			}
			else if(401 == statusCode) {
				taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusPNAgentResponseUnauthorized);
			}
			else if(403 == statusCode) {
				taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusPNAgentResponseForbidden);
			}
			else taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusErrorOther);
			// Consuming the unused body releases the connection back to the client so later
			// requests can reuse it.
			entity = response.getEntity();
			try {
				entity.consumeContent();
			}
			catch(IOException i) {
				// a failure to release the response body is ignored
			}
		}
		catch(ClientProtocolException e) {
			// A redirect loop is told apart from other protocol errors through the exception's
			// cause.
			Throwable cause = e.getCause();
			if(cause instanceof CircularRedirectException) {
				Log.v("getConfigXml","CircularRedirectException  with message " + cause.getLocalizedMessage());
				// A loop while the auth result's URL rewriter is in any mode other than NoRewrite
				// is reported as an invalid gateway cookie; with no auth result, or with rewriting
				// off, it counts as a plain I/O error.
				if(agInfo.m_authResult != null && agInfo.m_authResult.getUrlRewriter().getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite) {
					taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusErrorInvalidAGCookie);
				}
				else {
					taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
				}
			}
			else {
				Log.v("getConfigXml","Caught ClientProtocolException");
				taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
			}			
			e.printStackTrace();
		}
		catch(SSLException e) {
			// User rejection of a certificate is found through the cause and is tested first, so
			// it wins even when the exception is also the SDK subtype.
			if(e.getCause() instanceof CertificateRejectedByUserException){
				Log.d("getConfigXml","Certificate rejected by user");				
				taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSSLCertificateRejected);
			}
			else if(e instanceof CitrixSSLException) {
				// The SDK subtype carries its own status number, which getCitrixSSLSdkError
				// translates into a smart card or handshake status.
				taskResult.setTaskCompletionStatus(getCitrixSSLSdkError((CitrixSSLException)e));
			}
			else {
				taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSSLException);
			}
		}
		catch(UnknownHostException e) {
			taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusInvalidAddress);
		}
		catch(SocketTimeoutException e) {
			taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSocketTimeout);
		}
		catch(IOException  e) {
			// Reached only by I/O failures not matched above, since ClientProtocolException,
			// SSLException, UnknownHostException and SocketTimeoutException are all IOException
			// subclasses caught earlier.
			e.printStackTrace();
			taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
		}
		catch(IllegalArgumentException e) {
			// HttpGet throws IllegalArgumentException when the request URL string cannot be
			// parsed, so a malformed address is reported like an unknown host.
			taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusInvalidAddress);
		}
		catch(DeliveryServicesException e) {
			e.printStackTrace();
			// The status travels inside the exception, for example the InvalidAGCookie status
			// thrown when a gateway login has no auth result.
			taskResult.setTaskCompletionStatus(e.getErrorCode());
		}
		// Still null here, because only the 200 branch assigns the stream and it returns early.
		return configXmlStream;
	}
        
        /**
         * Maps the SSL SDK status number onto a task status. Numbers not listed keep the smart
         * card handshake failure default, so for example 1001 gives PINExpired, 47 gives the
         * generic SSLHandshakeFailure, and an unlisted 5 stays at the smart card default.
         */
        private static AsyncTaskStatus getCitrixSSLSdkError(final CitrixSSLException e) {
            AsyncTaskStatus relatedCtxStatus = AsyncTaskStatus.StatusErrorSmartCardHandshakeFailure;
            switch (e.getRelatedSslsdkStatus()) {

                case 72:
                    relatedCtxStatus = AsyncTaskStatus.StatusErrorSmartCardFailedToLoadAnyCerts;
                    break;

                case 89:
                    relatedCtxStatus = AsyncTaskStatus.StatusErrorSmartCardUserAbort;
                    break;
                    
                case 1000:
                    relatedCtxStatus = AsyncTaskStatus.StatusErrorSmartCardPINIncorrect;
                    break;
                    
                case 1001:
                    relatedCtxStatus = AsyncTaskStatus.StatusErrorSmartCardPINExpired;
                    break;
                    
                case 1002:
                    relatedCtxStatus = AsyncTaskStatus.StatusErrorSmartCardPINLocked;
                    break;
                                        
                case 47:
                    relatedCtxStatus = AsyncTaskStatus.StatusSSLHandshakeFailure;
                    break;
                    
                default:
                    break;                                        
            }
            return relatedCtxStatus;
        }

	/**
	 * Joins all pairs into one Cookie header through HttpHelper. addHeader appends rather than
	 * replaces, so any Cookie header already on the request stays in place.
	 */
	private static void addCookiesToHttpRequest(AbstractHttpMessage requestMessage, CookieKeyValuePair[] cookies) {
		Header cookieHeader;
		cookieHeader = new BasicHeader("Cookie", HttpHelper.getCookieHeader(cookies));
		requestMessage.addHeader(cookieHeader);
	}
		
	/**
	 * Sends the enumeration request body through the shared POST path. The return value and the
	 * status rules are exactly those of getInputStreamForPost.
	 */
	public static InputStream getApplicationList(HttpClientHelper.IExtendedHttpClient httpClient,
                                                    URL requestURL,
                                                    String enumerateRequest,
                                                    String httpRequestMIMEType,
                                                    AccessGatewayInformation agInfo,
                                                    AsyncTaskResult taskResult) {

		return getInputStreamForPost(httpClient, requestURL, enumerateRequest, httpRequestMIMEType,
														agInfo, taskResult);
	}

	/**
	 * Sends the launch request body through the same shared POST path as the application list,
	 * with the same null and status rules.
	 */
	public static InputStream getIcaFile(HttpClientHelper.IExtendedHttpClient httpClient,
                                            URL requestURL, String launchRequestXml,
                                            String httpRequestMIMEType, AccessGatewayInformation agInfo,
                                            AsyncTaskResult taskResult) {

		return getInputStreamForPost(httpClient, requestURL, launchRequestXml, httpRequestMIMEType, agInfo,
														taskResult);
	}

	/**
	 * Matches getConfigXml in its status and exception mapping, but it POSTs a UTF-8 body with the
	 * caller's MIME type. It also converts the URL with toURI, whose URISyntaxException is
	 * reported as an invalid address.
	 */
	private static InputStream getInputStreamForPost(HttpClientHelper.IExtendedHttpClient httpClient,
                                                        URL requestURL,
                                                        String launchRequestXml,
                                                        String httpRequestMIMEType,
                                                        AccessGatewayInformation agInfo,
                                                        AsyncTaskResult taskResult) {

		CookieKeyValuePair[] cookies = null;
		// Runs outside the try, so anything thrown while reading the gateway cookies reaches the
		// caller instead of being recorded in taskResult.
		if(agInfo.m_agType != -1) {	// went through AG 
                    httpClient.getCookieStore().clear();	// clears all cookies if any
                    cookies = agInfo.m_authResult.getCookies();
		}
		InputStream inputStream = null;
		try {
                    HttpPost request = new HttpPost(requestURL.toURI());

                    // The text is encoded as UTF-8 bytes. The caller's MIME type becomes the
                    // entity's Content-Type, and UTF-8 is also set as the entity's content
                    // encoding.
                    StringEntity stringEntity = new StringEntity(launchRequestXml, HTTP.UTF_8);
                    stringEntity.setContentType(httpRequestMIMEType);
                    stringEntity.setContentEncoding(HTTP.UTF_8);
                    request.setEntity(stringEntity);

                    if(cookies != null) {
                        addCookiesToHttpRequest(request, cookies);
                    }

                    HttpResponse response = httpClient.execute(request);

                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    
                    Log.d("getInputStreamForPost", "Status code: " + statusCode);

                    // Uses the same success rule as getConfigXml: the stream is returned unread
                    // and the caller owns it.
                    if (HttpStatus.SC_OK == statusCode) {
                        HttpEntity entity = response.getEntity();
                        inputStream = entity.getContent();
                        taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSuccess);
                    }
                    else {
                        if (HttpStatus.SC_NOT_FOUND == statusCode) {
                            taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusFileNotFound);
                        }
                        else if (HttpStatus.SC_INTERNAL_SERVER_ERROR == statusCode) {
                            Header errorHeader = response.getFirstHeader(DPErrorIdHeaderName);
                            AsyncTaskStatus taskStatus = PNAgent500ErrorMap.getPnAgentStatus((errorHeader == null) ? null : errorHeader.getValue());
                            taskResult.setTaskCompletionStatus(taskStatus);
                        }
                        else if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                            taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusPNAgentResponseUnauthorized);
                        }
                        else if (HttpStatus.SC_FORBIDDEN == statusCode) {
                            taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusPNAgentResponseForbidden);
                        }
                        else {
                            taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusErrorOther);
                        }

                        // Consuming the unused body on a failure status releases the connection
                        // for reuse.
                        HttpEntity entity = response.getEntity();
                        try {
                            entity.consumeContent();
                        } catch (IOException ex) {
                            // a failure to release the response body is ignored
                        }
                    }
                }
                catch(UnsupportedEncodingException e) {
                    // Thrown when the body cannot be encoded, and caught ahead of IOException, its
                    // superclass, so it is reported as a plain I/O error.
                    e.printStackTrace();
                    taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
                    }
                catch(ClientProtocolException e) {
                    Throwable cause = e.getCause();
                    if(cause instanceof CircularRedirectException) {
                        Log.v("getInputStreamForPost","CircularRedirectException  with message " + cause.getLocalizedMessage());
                        // Uses the same rewrite-mode test as getConfigXml: a loop under active URL
                        // rewriting is reported as an invalid gateway cookie.
                        if(agInfo.m_authResult != null && agInfo.m_authResult.getUrlRewriter().getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite) {
                                taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusErrorInvalidAGCookie);
                        }
                        else {
                                taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
                        }
                    }
                    else {
                        Log.v("getInputStreamForPost","Caught ClientProtocolException");
                        taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
                    }
                    e.printStackTrace();
		}
		catch(SSLException e) {
                    if(e.getCause() instanceof CertificateRejectedByUserException){
                        Log.d("getInputStreamForPost","Certificate rejected by user");				
                        taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSSLCertificateRejected);
                    }
                    else if(e instanceof CitrixSSLException) {
                        taskResult.setTaskCompletionStatus(getCitrixSSLSdkError((CitrixSSLException)e));
                    }
                    else {
                        taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSSLException);
                    }                    
		}
                catch(UnknownHostException e) {
                    taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusInvalidAddress);
                }
                catch(SocketTimeoutException e) {
                    taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSocketTimeout);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
                }                
                catch(IllegalArgumentException | URISyntaxException e) {
                    // Covers both a URL that toURI cannot convert and an IllegalArgumentException
                    // thrown while building or running the request.
                    taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusInvalidAddress);
		}
            return inputStream;
        }
        
        /**
         * Uses a plain HttpClient and caller-supplied cookies, and leaves the client's cookie
         * store untouched. The result starts as StatusOperationFailed and changes only on a 200, a
         * 500 or an SSLException, so for example a 401 or a timeout returns StatusOperationFailed.
         */
        public static PasswordChangeTaskResult sendChangePasswordInformation(HttpClient httpClient,
                                                                                URL requestURL,
                                                                                String passwordChangeRequest,
                                                                                CookieKeyValuePair[] cookies) {
            
            PasswordChangeTaskResult taskCompletionStatus = PasswordChangeTaskResult.StatusOperationFailed;
		try {
                HttpPost request = new HttpPost(requestURL.toURI());
                StringEntity stringEntity = new StringEntity(passwordChangeRequest, HTTP.UTF_8);
                request.setEntity(stringEntity);
                // The XML content type is set as an explicit request header here, not on the
                // entity as in getInputStreamForPost.
                request.addHeader("Content-Type", "text/xml");
                if(cookies != null) {
                    addCookiesToHttpRequest(request, cookies);
                }
                HttpResponse response = httpClient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (HttpStatus.SC_OK == statusCode) {
                    taskCompletionStatus = PasswordChangeTaskResult.StatusSuccess;
                }
                else if(HttpStatus.SC_INTERNAL_SERVER_ERROR == statusCode) {
                    Header errorHeader = response.getFirstHeader(DPErrorIdHeaderName);
                    // A 500 goes through the password-specific lookup of the error map instead of
                    // getPnAgentStatus, again passing null when the error id header is missing.
                    taskCompletionStatus = PNAgent500ErrorMap.getPnAgentPasswordErrorStatus((errorHeader == null) ? null : errorHeader.getValue());
                }
            }
            catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch(ClientProtocolException e) {
                // Protocol errors are only logged, so the result stays StatusOperationFailed
                // whether or not the cause is a redirect loop.
                Throwable cause = e.getCause();
                if(cause instanceof CircularRedirectException) {
                    Log.v("changePassword","CircularRedirectException  with message " + cause.getLocalizedMessage());
                }
                else {
                    Log.v("changePassword","Caught ClientProtocolException");
                }
            }
            catch(SSLException e) {
                // Every SSLException, whatever its cause, is reported as a cancelled certificate
                // choice.
                taskCompletionStatus = PasswordChangeTaskResult.StatusSSLCertCancelled;                
            }
            catch(UnknownHostException e) {
                e.printStackTrace();
            }
            catch(SocketTimeoutException e) {
                e.printStackTrace();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            catch(URISyntaxException e) {
                e.printStackTrace();
            }
            // Holds one of only four outcomes: the OperationFailed default, Success, the mapped
            // 500 status, or SSLCertCancelled.
            return taskCompletionStatus;
        }
}
