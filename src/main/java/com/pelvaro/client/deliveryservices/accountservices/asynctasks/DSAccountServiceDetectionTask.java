/*
 * Locates the account service for a domain by querying DNS for an SRV record under a fixed prefix,
 * choosing one record, and turning its target and port into an https URL. That URL is first
 * fetched once with a client that allows redirects and checks host names strictly against the
 * domain, then probed with a second client to classify it as a gateway or store account service.
 * Gateway services also get their auth type detected; store services with no path get the default
 * path. onPreExecute registers a cancel hook with the UI sink, doInBackground fills the result,
 * and onPostExecute routes it to exactly one completion callback method.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.deliveryservices.accountservices.AccountServicesUtility;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.params.DSAccountServiceDetectionParams;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSAccountServiceDetectionResult;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownServiceException;

import javax.net.ssl.SSLException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpParams;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class DSAccountServiceDetectionTask extends IAsyncTask.DefaultDelegate<DSAccountServiceDetectionParams, Void, DSAccountServiceDetectionResult> {
    private static final String TAG = "DSAccountServiceDetectionTask";
    /**
     * Joined directly in front of the domain to form the SRV query name, so a domain d is queried
     * as this prefix followed by d.
     */
    private static final String DNS_LOOKUP_PREFIX = "_citrixreceiver._tcp.";
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private DSAccountServiceDetectionTaskCallback m_completionCallback;

    public DSAccountServiceDetectionTask(AsyncTaskEventSinks.UIEventSink uiCallback, DSAccountServiceDetectionTaskCallback completionCallback) {
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
    }

    @Override
    public void onPreExecute(IAsyncTask<DSAccountServiceDetectionParams, Void, DSAccountServiceDetectionResult> task) {
        Log.d(TAG, "onPreExecute");
        // The cancel hook interrupts the running task and then reports cancellation, so the
        // completion callback hears about a cancel even though onPostExecute may not run.
        m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
            @Override
            public void onCancelled() {
                task.cancel(true);
                m_completionCallback.onAccountServiceDetectionCancelled();
            }
        }, true);
    }

    @Override
    public DSAccountServiceDetectionResult doInBackground(IAsyncTask<DSAccountServiceDetectionParams, Void, DSAccountServiceDetectionResult> task, DSAccountServiceDetectionParams... paramsArray) {
        DSAccountServiceDetectionResult result = new DSAccountServiceDetectionResult();
        DSAccountServiceDetectionParams params = paramsArray[0];
        try {
            Lookup lookup = new Lookup(DNS_LOOKUP_PREFIX + params.domainAddress, Type.SRV);
            Cache cache = Lookup.getDefaultCache(DClass.ANY);
            cache.clearCache();
            // dnsjava returns null when the lookup finds nothing; the selector below treats null
            // as no record, which leads to StatusErrorAccountServiceNotDetected.
            Record[] records = lookup.run();
            Log.i(TAG, "Lookup result: " + lookup.getResult());
            SRVRecord accountServiceSRVRecord = getSRVRecordWithHighestPriorityAndHighestWeight(records);
            if(accountServiceSRVRecord != null) {
                Log.i(TAG, "Host " + accountServiceSRVRecord.getTarget() +
                        " has priority " + accountServiceSRVRecord.getPriority() +
                        " with weight " + accountServiceSRVRecord.getWeight() +
                        " on port " + accountServiceSRVRecord.getPort() +
                        " has additional name " + accountServiceSRVRecord.getAdditionalName());

                // An SRV target prints as a fully qualified name ending in a dot; that trailing
                // dot is removed so it can be used as a host in a URL.
                String accountServiceAddress = accountServiceSRVRecord.getTarget().toString().trim();
                if (accountServiceAddress.endsWith(".")) {
                    accountServiceAddress = accountServiceAddress.substring(0, accountServiceAddress.length() - 1);
                }

                if (!URLUtil.isValidUrl(accountServiceAddress)) {
                    // prepend protocol if none.
                    accountServiceAddress = "https://" + accountServiceAddress;
                }

                URL url = new URL(accountServiceAddress);
                // An SRV port of 0 is treated as unset and becomes 443; any other port, such as
                // 8443, is kept.
                int port = accountServiceSRVRecord.getPort();
                if(port == 0) {
                    port = 443;
                }
                // The scheme is forced to https whatever the target said; the path comes from the
                // parsed target and is normally empty for a bare host, which is why the store
                // branch below may add a suffix.
                result.accountServiceAddress = new URL("https", url.getHost(), port, url.getPath());
                if(result.accountServiceAddress != null) {
                    HttpClient httpClient;
                    //Allow redirect from DNS lookup
                    httpClient = HttpClientHelper.createHttpClientWithPlatformCertChecksAndStrictHostNameVerifier(10000, 60000, null, params.domainAddress);
                    HttpGet request = new HttpGet(result.accountServiceAddress.toExternalForm());
                    HttpParams req_params = request.getParams();
                    HttpClientParams.setRedirecting(req_params, true);
                    // Only whether this request completes matters: its response is discarded, and
                    // any failure throws into the handlers below.
                    httpClient.execute(request);
                    //Reset httpClient to original setting
                    httpClient =  HttpClientHelper.createHttpClientWithPlatformCertChecksOnly(10000, 60000, null);
                    result.accountServiceType = getServiceType(httpClient, result.accountServiceAddress);
                    if(result.accountServiceType == DSAccountServiceDetectionResult.AccountServiceType.AG_ACCOUNT_SERVICE) {
                        result.agAccountServiceAuthType = AccountServicesUtility.getAGServiceAuthType(httpClient, result.accountServiceAddress);
                        // -1 from getAGServiceAuthType means the auth type could not be
                        // determined.
                        if (result.agAccountServiceAuthType == -1) {
                            Log.e(TAG, "Failed to detect AG auth Type");
                            result.asyncTaskResult = AsyncTaskStatus.StatusErrorAccountServiceNotDetected;
                        }
                    } else if (result.accountServiceType == DSAccountServiceDetectionResult.AccountServiceType.SF_ACCOUNT_SERVICE) {
                        if (TextUtils.isEmpty(result.accountServiceAddress.getPath())) {
                            result.accountServiceAddress = new URL(result.accountServiceAddress.getProtocol(),
                                    result.accountServiceAddress.getHost(),
                                    result.accountServiceAddress.getPort(),
                                    AccountServicePaths.SF_ACCOUNT_SERVICE_SUFFIX);
                        }
                    }  else {
                        Log.e(TAG, "Failed to detect account service Type");
                        result.asyncTaskResult = AsyncTaskStatus.StatusErrorAccountServiceNotDetected;
                    }
                }
                else {
                    result.asyncTaskResult = AsyncTaskStatus.StatusInvalidAddress;
                }
            }
            else {
                Log.e(TAG, "Unable to determine the address of an account service");
                result.asyncTaskResult = AsyncTaskStatus.StatusErrorAccountServiceNotDetected;
            }
        } catch (UnknownServiceException e) {
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusInvalidAddress;
        }catch (MalformedURLException e) {
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusInvalidAddress;
        } catch (ClientProtocolException e) {
            Throwable exceptionCause = e.getCause();
            if (exceptionCause instanceof CircularRedirectException) {
                Log.v(TAG, "CircularRedirectException  with message " + exceptionCause.getLocalizedMessage());
            } else {
                Log.v(TAG, "Caught ClientProtocolException");
            }
            e.printStackTrace();
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        } catch (SSLException e) {
            result.exception = e;
            e.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
        } catch (IOException e) {
            e.printStackTrace();
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
        } catch (DeliveryServicesException e) {
            e.printStackTrace();
            result.exception = e;
            result.asyncTaskResult = e.getErrorCode();
        }catch (Exception e) {
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }
        return result;
    }

    @Override
    public void onPostExecute(IAsyncTask<DSAccountServiceDetectionParams, Void, DSAccountServiceDetectionResult> task, DSAccountServiceDetectionResult result) {
        // A success status alone is not enough: a not-detected or unknown service type also goes
        // to the failure callback.
        if (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess) {
            m_completionCallback.onAccountServiceDetectionFailed(result);
        } else if(result.accountServiceType == DSAccountServiceDetectionResult.AccountServiceType.ACCOUNT_SERVICE_NOT_DETECTED ||
                  result.accountServiceType == DSAccountServiceDetectionResult.AccountServiceType.UNKNOWN_ACCOUNT_SERVICE){
            m_completionCallback.onAccountServiceDetectionFailed(result);
        }else{
            m_completionCallback.onAccountServiceDetectionSucceeded(result);
        }
    }

    /**
     * Prefers the lowest priority number, then the highest weight, keeping the earlier record on a
     * full tie; priorities of 1000 or more never beat the starting value and are never chosen.
     * Example: (10,5), (10,20), (5,1) selects (10,5), then (10,20) on weight, then (5,1) because 5
     * is lower than 10.
     */
    private static SRVRecord getSRVRecordWithHighestPriorityAndHighestWeight(Record[] records) {
        SRVRecord selectedSRV = null;
        if (records != null) {
            int heighestPriority = 1000;
            int heighestWeight = 0;
            for (int i = 0; i < records.length; ++i) {
                SRVRecord srv = (SRVRecord)records[i];
                if (srv.getPriority() < heighestPriority) {
                    selectedSRV = srv;
                    heighestPriority = srv.getPriority();
                    heighestWeight = srv.getWeight();
                } else if (srv.getPriority() == heighestPriority && srv.getWeight() > heighestWeight) {
                    selectedSRV = srv;
                    heighestWeight = srv.getWeight();
                }
            }
        }
        return selectedSRV;
    }

    /**
     * The gateway probe runs first and the store probe only if it fails, so a server matching both
     * is classed as gateway; matching neither gives UNKNOWN_ACCOUNT_SERVICE.
     */
    private static DSAccountServiceDetectionResult.AccountServiceType getServiceType(HttpClient httpClient, URL url) throws MalformedURLException, ClientProtocolException, IOException, DeliveryServicesException, URISyntaxException {
        DSAccountServiceDetectionResult.AccountServiceType serverType = DSAccountServiceDetectionResult.AccountServiceType.UNKNOWN_ACCOUNT_SERVICE;
        if (AccountServicesUtility.isAGAccountService(httpClient, url)) {
            serverType = DSAccountServiceDetectionResult.AccountServiceType.AG_ACCOUNT_SERVICE;
        } else if (AccountServicesUtility.isSFAccountService(httpClient, url)) {
            serverType = DSAccountServiceDetectionResult.AccountServiceType.SF_ACCOUNT_SERVICE;
        }

        return serverType;
    }
}
