/*
 * Runs on a background thread to download the MAM file for a published application and reports the
 * outcome to a completion callback. doInBackground first makes the profile's shared HTTP client
 * keep connections alive, then calls isSubscribed. That check may refresh the app's subscription
 * status from Delivery Services, write it to the profile database and replace params.app. Only a
 * subscribed, uncancelled app with a download URL reaches ResourcesClient.getMAMZipFile, which
 * gets this task as its TaskProgress. Caught exceptions become AsyncTaskStatus codes on one result
 * object, and onPostExecute picks the success or failure callback from that result.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.data.dataasynctasks.TaskProgress;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSDownloadMAMFileParams;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSDownloadMAMFileResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.parser.Resource;
import com.pelvaro.client.deliveryservices.parser.ResourcesContentHandler;
import com.pelvaro.client.deliveryservices.parser.SingleResourceParserCallback;
import com.pelvaro.client.deliveryservices.resources.ResourcesClient;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.PublishedApplication;
import com.pelvaro.client.pnagent.contenthandlers.ContentHandlersUtil;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implementing TaskProgress lets ResourcesClient report download progress and poll for
 * cancellation through this task while it downloads.
 */
public class DSDownloadMAMFileTask extends AsyncTask<DSDownloadMAMFileParams, Void, DSDownloadMAMFileResult>
		implements TaskProgress {

	private static final String TAG = "DSDownloadMAMFileTask";
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	private DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadMAMFileCallback m_completionCallback;
	private DataUIParams m_uiParams;
	/**
	 * Supplies the HTTP client, which is shared with other requests, and the device id used in the
	 * resource lookup, and is handed back unchanged to both completion callbacks.
	 */
	private ProfileData m_profileData;

	/**
	 * Holds the last number given to publishTaskProgress, because publishProgress is called with
	 * no values and so carries no number to onProgressUpdate.
	 */
	private int m_downloadProgress;
	// set when progress is updated for the first time to enable onCancel
	// callback. Resets back to false
	private boolean m_bIsFirstProgressUpdate;

	public DSDownloadMAMFileTask(AsyncTaskEventSinks.UIEventSink uiCallback,
			DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadMAMFileCallback completionCallback,
			DataUIParams uiparams, ProfileData profileData) {
		m_uiCallback = uiCallback;
		m_uiParams = uiparams;
		m_completionCallback = completionCallback;
		m_profileData = profileData;
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
	}

	@Override
	protected DSDownloadMAMFileResult doInBackground(final DSDownloadMAMFileParams... fileparams) {
		Log.d(TAG, "doInBackground entry");
		long doInBackgroundStartTime = System.currentTimeMillis();

		// Only the first parameter object is read, so execute must be given at least one or this
		// line throws.
		DSDownloadMAMFileParams params = fileparams[0];
		DSDownloadMAMFileResult result = new DSDownloadMAMFileResult();

		// The replacement strategy answers true for every response, so connections are kept open
		// for reuse whatever the server sends; this task does not put the previous strategy back
		// afterwards.
		if (HttpClientHelper.supportsConnectionReuseStrategy(m_profileData.m_httpClient)) {
			HttpClientHelper.getConnectionReuseStrategy(m_profileData.m_httpClient);
			final ConnectionReuseStrategy customReuseStrategy = new ConnectionReuseStrategy() {
				public boolean keepAlive(final HttpResponse response, final HttpContext context) {
					return true;
				}
			};

			HttpClientHelper.setConnectionReuseStrategy(m_profileData.m_httpClient, customReuseStrategy);
		}

		try {
			// check if the app is subscribed or not
			// if its not, refresh the app status
			// from DS, unless it is pending,
			boolean isAppSubscribed = isSubscribed(params, result);

			// isSubscribed may already have set result.asyncTaskResult, even when it returns true.
			// All three conditions must hold to download; otherwise the else branch below works
			// out the final status.
			if (isAppSubscribed && !isCancelled()
					&& !TextUtils.isEmpty(params.app.getMAMDownloadURL())) {
				Log.d(TAG, "App is subscribed, now getting Zip File");
				// The flag is set before the first publish so that onProgressUpdate, on the UI
				// thread, sees the first update exactly once.
				m_bIsFirstProgressUpdate = true;
				publishTaskProgress(0);
				// The returned object replaces the local result, so the fields set below are
				// written to the object that onPostExecute will receive.
				result = ResourcesClient.getMAMZipFile(this, m_profileData.m_httpClient, params, result);

				// set app on result to be returned in onpostexecute
				result.app = params.app;

				// A missing path is reported with the SAX status and also sends onPostExecute down
				// its failure branch.
				if (result.apkFilePath == null) {
					Log.e(TAG, "Resulting APK file path was null");
					result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
				}
			} else {
				// The order of checks decides the status. An empty URL wins over anything
				// isSubscribed set; for example, a denied app with an empty URL ends as
				// StatusInvalidAddress. A status from isSubscribed that none of these branches
				// names, such as not-found or a code copied from the resource lookup, is
				// overwritten with StatusErrorOther. That includes a subscribed app with a valid
				// URL whose task was cancelled.
				if (TextUtils.isEmpty(params.app.getMAMDownloadURL())) {
					Log.d(TAG, "Invalid Download URL");
					result.asyncTaskResult = AsyncTaskStatus.StatusInvalidAddress;
				} else if(AsyncTaskStatus.StatusErrorResourceDisabled.equals(result.asyncTaskResult)) {
					Log.d(TAG, "Resource Disabled");
					result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceDisabled;
				} else if(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied.equals(result.asyncTaskResult)) {
					Log.d(TAG, "Subscription status denied");
					result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied;
				} else if ("pending".equals(params.app.getSubscriptionStatus())) {
					Log.d(TAG, "Subscription status pending");
					result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid;
				} else {
					Log.d(TAG, "App is not subscribed");
					result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
				}

				// Clearing the path ensures onPostExecute calls the failure callback for every
				// case in this branch.
				result.apkFilePath = null;
			}

		} catch (ClientProtocolException e) {

			Throwable exceptionCause = e.getCause();

			// The HTTP client reports a redirect loop as the cause of a ClientProtocolException,
			// so the cause is checked rather than the exception type.
			if (exceptionCause instanceof CircularRedirectException) {
				Log.v(TAG,
						"CircularRedirectException " + " with message " + exceptionCause.getLocalizedMessage());
				// This can happen in AG mode when invalid AG session token is
				// used in REWRITE modes
				if ((params.agAuthInfo.bUsingAG == true)
						&& (params.agAuthInfo.urlRewriter
								.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)) {
					result.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
				} else {
					result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
				}
			} else {
				Log.v(TAG, "Caught ClientProtocolException");
				result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
			}

			e.printStackTrace();
			result.storeException(e);

		} catch (IllegalStateException e) {
			result.storeException(e);
			result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
			e.printStackTrace();

		} catch (XPathExpressionException e) {
			result.storeException(e);
			result.asyncTaskResult = AsyncTaskStatus.StatusXPathException;
			e.printStackTrace();

		} catch (SSLException e) {
			result.storeException(e);
			if (e.getCause() instanceof CertificateRejectedByUserException) {
				Log.d(TAG, "Certificate rejected by user");
				result.asyncTaskResult = AsyncTaskStatus.StatusSSLCertificateRejected;
			} else {
				result.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
			}
			e.printStackTrace();

		} catch (IOException e) {
			result.storeException(e);
			result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			result.storeException(e);
			result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
			e.printStackTrace();

		} catch (URISyntaxException e) {
			result.storeException(e);
			result.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
			e.printStackTrace();

		} catch (SAXException e) {
			result.storeException(e);
			result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
			e.printStackTrace();
		} catch (DeliveryServicesException dsException) {
			result.storeException(dsException);
			result.asyncTaskResult = dsException.getErrorCode();
			dsException.printStackTrace();
		}

		long doInBackgroundTimeSpent = System.currentTimeMillis() - doInBackgroundStartTime;
		Log.d(TAG, "doInBackground time = " + doInBackgroundTimeSpent + " ms");

		return result;
	}

	/**
	 * The app counts as subscribed without any network call unless workflow with client
	 * interaction is enabled and the status is not subscribed or approved. Only in that case is
	 * the resource detail fetched and parsed, and the flag may then turn true. As a side effect,
	 * params.app can be swapped for a fresh copy loaded from the database.
	 */
	private boolean isSubscribed(DSDownloadMAMFileParams params, DSDownloadMAMFileResult result)
			throws ClientProtocolException, IllegalStateException, XPathExpressionException, IOException,
			URISyntaxException, SAXException, ParserConfigurationException, DeliveryServicesException {
		// bypass approval check only if workflow with client inteaction is not
		// enabled
		boolean isAppSubscribed = !(params.app.isWorkflowEnabledWithClientInteraction()
				&& !StoreFrontUtilities.isSubscribedOrApproved(params.app.getSubscriptionStatus()));

		Log.d(TAG, "Subscription Status: " + params.app.getSubscriptionStatus() + ", is approved: "
				+ StoreFrontUtilities.isSubscribedOrApproved(params.app.getSubscriptionStatus()));

		// A denied or invalid status is set first, so it stays in place as the reported reason if
		// the refresh below does not change it.
		if (false == isAppSubscribed) {
			result.asyncTaskResult = (StoreFrontUtilities
					.isSubscriptionDenied(params.app.getSubscriptionStatus()))
							? AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied
							: AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid;

			DSResourcesResult resResult = ResourcesClient.GetResources(params.app.getDSResourceDetailURL(),
					m_profileData.m_httpClient, params.resourcesToken,
					m_profileData.m_dsInfo.deviceMgmtInfo.deviceId, params.agAuthInfo);
			// With no entity there is nothing to parse; the lookup's challenge and status are
			// passed on instead.
			if (resResult.entity != null) {
				SAXParser saxParser = ContentHandlersUtil.getSaxParserFactoryInstance().newSAXParser();
				XMLReader singleResourceXMLReader = saxParser.getXMLReader();
				SingleResourceParserCallback singleResourceParserCallback = new SingleResourceParserCallback();
				singleResourceXMLReader
						.setContentHandler(new ResourcesContentHandler(singleResourceParserCallback));

				// Cancellation is checked before and after parsing. A cancelled task skips the
				// parse or ignores what it produced, but still falls through to consume the entity
				// below.
				if (false == isCancelled()) {
					singleResourceXMLReader.parse(new InputSource(resResult.entity.getContent()));
					if (false == isCancelled()) {
						Resource singleResource = singleResourceParserCallback.m_Resource;
						// The checks run in order: missing resource, then disabled, then workflow
						// status. A resource that is enabled but has no workflow leaves the status
						// set above and the flag false.
						if (singleResource == null) {
							Log.d(TAG, "Resource is null");
							result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
						} else if (!singleResource.getIsEnabled()) {
							Log.d(TAG, "Resource Disabled");
							result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceDisabled;
						} else if (singleResource.isWorkFlowEnabled()) {
							String newSubscriptionStatus = singleResource.getsubscriptionStatus();
							Log.d(TAG, "Workflow enabled with status: " + newSubscriptionStatus);
							// The status from the server replaces the local one, so an app that
							// was pending and is now approved goes on to download.
							isAppSubscribed = StoreFrontUtilities.isSubscribedOrApproved(newSubscriptionStatus);

							if ((isAppSubscribed) && !isCancelled()) {
								ProfileDatabase profileDatabase = ProfileDatabase
										.obtainProfileDatabase(params.context);

								Log.d(TAG,
										"Received subscription action response updating database. SubscriptionId = "
												+ singleResource.getId() + " subscription status = "
												+ newSubscriptionStatus);

								boolean bFavorite = StoreFrontUtilities
										.isFavoriteBasedOnSubscriptionState(newSubscriptionStatus);
								// The database row id is narrowed to int for this call.
								profileDatabase.updateDsSubscriptionInfo(params.context,
										(int) params.app.getRowId(), singleResource.getId(),
										singleResource.getSubscriptionId(), newSubscriptionStatus, bFavorite);
								// Reloading from the row gives params.app the updated status, and
								// doInBackground reads the download URL from it next. The database
								// handle is released only on this path, after the reload.
								params.app = PublishedApplication.createFromRowId(profileDatabase,
										params.app.getRowId());
								ProfileDatabase.releaseProfileDatabase(profileDatabase);
							} else if (StoreFrontUtilities.isSubscriptionDenied(newSubscriptionStatus)) {
								Log.d(TAG, "Subscription denied");
								result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied;
							}
						}
					}
				}
				// Consuming the rest of the body lets the kept-alive connection be used for the
				// next request on the shared client, such as the zip download.
				resResult.entity.consumeContent();
				resResult.entity = null;
			} else {
				Log.d(TAG, "Resource Result returned null, check ");
				// Copying the challenge makes onPostExecute report failure even if no exception
				// was stored.
				result.Challenge = resResult.Challenge;
				// A resource the server reports as removed is treated as still pending approval.
				if (resResult.asyncTaskResult == AsyncTaskStatus.StatusApplicationRemoved) {
					Log.d(TAG, "App is still pending approval");
					result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid;
				} else {
					result.asyncTaskResult = resResult.asyncTaskResult;
				}

			}
		}

		return isAppSubscribed;
	}

	@Override
	protected void onPostExecute(DSDownloadMAMFileResult result) {
		// Success needs all three conditions together; the status code itself is only logged, not
		// used to choose the callback.
		if ((result.Challenge == null) && (result.exception == null) && (result.apkFilePath != null)) {
			Log.d(TAG, "Download succeeded with Async Result: " + result.asyncTaskResult);
			if (null != m_completionCallback) {
				m_completionCallback.onMAMFileDownloadSucceeded(result, m_profileData);
			} else {
				Log.e(TAG, "Completion Callback is null");
			}
		} else {
			// Notify user of failure
			if (result.Challenge != null) {
				Log.e(TAG, "onPostExecute app download failed due to challenge being received");
			} else if (result.exception != null) {
				Log.e(TAG, "onPostExecute app download failed due to exception being caught");
				result.exception.printStackTrace();
			} else {
				Log.e(TAG, "onPostExecute app download failed due to null path or empty launch URL");
			}
			if (null != m_completionCallback) {
				m_completionCallback.onMAMFileDownloadFailed(result, m_profileData);
			} else {
				Log.e(TAG, "Completion Callback is null");
			}
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// Only the first update after the flag is set does anything; later updates return without
		// work.
		if (m_bIsFirstProgressUpdate) {
			Log.d(TAG + ":onProgressUpdate", "First Progress update, set onCancel callback");
			m_bIsFirstProgressUpdate = false;
		}

	}

	// ///////////////////////////////////////////////////////
	// Implementation of TaskProgress
	// ///////////////////////////////////////////////////////

	@Override
	public void publishTaskProgress(int progress) {
		updateProgressBar(progress);
	}

	private void updateProgressBar(int progress) {
		m_downloadProgress = progress;
		publishProgress();
	}

	@Override
	public boolean isTaskCancelled() {
		// ResourcesClient polls this during the download to stop early when the task is cancelled.
		return this.isCancelled();
	}
}
