/*
 * Downloads missing application icons in parallel and writes them into the profile database.
 * doInBackground first forces the shared HTTP client to keep every connection alive. It then calls
 * getImageDataForResources, which submits one IconDownloader per image base URL to a fixed pool
 * and collects the results through a completion service as each one finishes. A successful
 * download is written to the database and a failed one is only logged. Network, TLS, URI and
 * Delivery Services errors that are thrown become an AsyncTaskStatus on the returned result, and
 * both cancel callbacks stop the pool at once.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSDownloadIconsParams;
import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.IconDownloadResult;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public class DSIconsTask extends IAsyncTask.DefaultDelegate<DSDownloadIconsParams, Void, DeliveryServicesResult>
{
    // Defines the number of icons that we try to download from a given point in time
    private static final int THREAD_COUNT = 16;

    // The standard size(dimensions) of icons that we download
    public static final int ICONDIMS = 48;
    private static final String TAG = "DSIconsTask";

    // Thread pool that we will download icons over
    private final ExecutorService m_executor = Executors.newFixedThreadPool(THREAD_COUNT);

    /**
     * Supplies the shared HTTP client, resources URL and token, gateway authentication info and
     * device id that every download uses.
     */
    private final ProfileData m_profileData;

    /**
     * Constructor. Stores parameters which will be used when making the asynchronous call to
     * the Delivery Services server
     */
    public DSIconsTask(ProfileData profileData)
    {
        m_profileData = profileData;
    }

    @Override
    public void onCancelled(IAsyncTask<DSDownloadIconsParams, Void, DeliveryServicesResult> task, DeliveryServicesResult deliveryServicesResult)
    {
        super.onCancelled(task, deliveryServicesResult);
        // shutdownNow interrupts running downloads and drops queued ones, so a cancel does not
        // leave up to THREAD_COUNT requests running.
        m_executor.shutdownNow();
    }


    @Override
    public void onCancelled(IAsyncTask<DSDownloadIconsParams, Void, DeliveryServicesResult> task)
    {
        super.onCancelled(task);
        // Both cancel overloads must stop the pool, because either one may be the one called.
        m_executor.shutdownNow();
    }

    @Override
    public DeliveryServicesResult doInBackground(IAsyncTask<DSDownloadIconsParams, Void, DeliveryServicesResult> task, DSDownloadIconsParams... params)
    {
        // Only the first parameter object is read; any others are ignored.
        DSDownloadIconsParams parameter = params[0];
        DeliveryServicesResult dsResult = new DeliveryServicesResult();

        // Kept so the client's own reuse strategy can be put back afterwards, since the client is
        // shared through m_profileData with other tasks.
        ConnectionReuseStrategy savedStrategy = m_profileData.m_httpClient.getConnectionReuseStrategy();
        // Returning true for every response lets the many small icon requests reuse open
        // connections instead of reconnecting for each one.
        m_profileData.m_httpClient.setReuseStrategy(new ConnectionReuseStrategy()
        {
            @Override
            public boolean keepAlive(HttpResponse httpResponse, HttpContext httpContext)
            {
                return true;
            }
        });


        try
        {
            dsResult = getImageDataForResources(task, parameter);
        }
        catch (ClientProtocolException cpe)
        {
            Throwable cause = cpe.getCause();
            // A redirect loop while a gateway is rewriting URLs is reported as an invalid gateway
            // cookie; without a gateway, or with NoRewrite, it counts as a plain I/O error.
            if (cause instanceof CircularRedirectException)
            {
                Log.v(TAG, "CircularRedirectException  with message " + cause.getLocalizedMessage());

                if (m_profileData.m_dsInfo.agAuthInfo.bUsingAG
                        && m_profileData.m_dsInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)
                {
                    dsResult.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
                }
                else
                {
                    dsResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
                }
            }
            else
            {
                Log.v(TAG, "Caught ClientProtocolException");
                dsResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }
            cpe.printStackTrace();
            dsResult.storeException(cpe);
        }
        catch (SSLException se)
        {
            dsResult.storeException(se);
            se.printStackTrace();
            // A TLS failure caused by the user rejecting the server certificate gets its own
            // status, so it can be told apart from other SSL errors.
            if (se.getCause() instanceof CertificateRejectedByUserException)
            {
                Log.d(TAG, "Certificate rejected by user");
                dsResult.asyncTaskResult = AsyncTaskStatus.StatusSSLCertificateRejected;
            }
            else
            {
                dsResult.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
            }
        }
        catch (IOException e2)
        {
            // Reached only by I/O errors not matched above, because ClientProtocolException and
            // SSLException both extend IOException and are caught first.
            e2.printStackTrace();
            dsResult.storeException(e2);
            dsResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        }
        catch (URISyntaxException urise)
        {
            urise.printStackTrace();
            dsResult.storeException(urise);
            dsResult.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;

        }
        catch (DeliveryServicesException e)
        {
            e.printStackTrace();
            dsResult.storeException(e);
            // The exception already carries the status to report, so that status is copied through
            // unchanged.
            dsResult.asyncTaskResult = e.getErrorCode();
        }

        // Runs after every catch above, so the keep-alive override is undone on both success and
        // failure; when the client had no strategy, nothing is restored and the always-keep-alive
        // one stays set.
        if (savedStrategy != null)
        {
            m_profileData.m_httpClient.setReuseStrategy(savedStrategy);
        }
        return dsResult;
    }

    private DeliveryServicesResult getImageDataForResources(IAsyncTask<DSDownloadIconsParams, Void, DeliveryServicesResult> task,
                                                            DSDownloadIconsParams params) throws IOException, URISyntaxException, DeliveryServicesException
    {
        // Keys are image base URLs, and each value holds the integer list that is handed to that
        // URL's downloader.
        Map<String, List<Integer>> downloadMap = params.downloadMap;
        String resourcesToken = m_profileData.m_dsInfo.resourcesToken.getToken();

        ProfileDatabase db = params.db;
        DeliveryServicesResult result = new DeliveryServicesResult();

        Set<Map.Entry<String, List<Integer>>> setOfDownloads = downloadMap.entrySet();

        // The completion service returns futures in the order they finish rather than the order
        // they were submitted, so each icon is stored as soon as its download ends.
        CompletionService<IconDownloadResult> ecs = new ExecutorCompletionService<IconDownloadResult>(m_executor);
        ArrayList<Future<IconDownloadResult>> downloads = new ArrayList<Future<IconDownloadResult>>();

        String resourcesUrl = m_profileData.m_dsInfo.resourcesUrl;
        HttpClient httpClient = m_profileData.m_httpClient;
        AGAuthenticationInfo agAuthInfo = m_profileData.m_dsInfo.agAuthInfo;
        String deviceId = m_profileData.m_dsInfo.deviceMgmtInfo.deviceId;

        for (Map.Entry<String, List<Integer>> entry : setOfDownloads)
        {
            // Once cancellation is seen, no further downloads are submitted and every submitted
            // one is cancelled with interruption; this repeats for each remaining entry.
            if (!task.isCancelled())
            {
                String imageBaseUrl = entry.getKey();
                IconDownloader downloader = new IconDownloader(resourcesUrl, httpClient, resourcesToken, imageBaseUrl, ICONDIMS,
                        agAuthInfo, entry.getValue(), deviceId);

                downloads.add(ecs.submit(downloader));
            }
            else
            {
                for (Future<IconDownloadResult> f : downloads)
                {
                    f.cancel(true);
                }
            }
        }

        // Runs once per map entry. take() blocks until the next job completes, and when the task
        // was not cancelled, every entry has a job.
        for (int n = 0; n < setOfDownloads.size(); ++n)
        {
            try
            {
                if (!task.isCancelled())
                {
                    // get() rethrows a job's own failure wrapped in ExecutionException, which is
                    // caught below, so one failed icon does not stop the others.
                    IconDownloadResult dsr = ecs.take().get();
                    // result is ready
                    if (dsr.Challenge == null && dsr.PngData != null)
                    {
                        db.updateDsApplicationIcon(dsr.keys, dsr.imageBaseUrl, dsr.PngData);
                    }
                    else
                    {
                        Log.d(TAG, "Failed to download icon with url " + dsr.imageBaseUrl);
                    }
                }
                else
                {
                    for (Future<IconDownloadResult> f : downloads)
                    {
                        f.cancel(true);
                    }
                }
            }
            catch (ExecutionException e)
            {
                // Only logged; the loop goes on to the next finished download.
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // By this point every job has been collected or cancelled, and shutting down releases the
        // pool's threads.
        m_executor.shutdownNow();

        // Per-icon failures are only logged, so the result returned is the one created at the top
        // of this method and holds nothing about individual icons.
        return result;
    }

}
