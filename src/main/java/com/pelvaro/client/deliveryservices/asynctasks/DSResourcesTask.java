/*
 * Fetches the Delivery Services resource list for a profile, stores it in the profile database and
 * works out which icons still need downloading. doInBackground asks ResourcesClient for the
 * response, then streams its XML through a SAX parser. The parser's callback inserts or updates
 * one application row for each resource that is kept, and stamps it with a random sequence number
 * drawn for this run. Inside one database transaction, removeNonMatchingApplicationsForProfile is
 * then called with that number, and the icon download map is built from the stored rows. Failures
 * become an AsyncTaskStatus on the result, and onPostExecute reports success only when there is
 * neither a challenge nor a stored exception.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSResourcesTaskParams;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.parser.IResourceParserCallback;
import com.pelvaro.client.deliveryservices.parser.Resource;
import com.pelvaro.client.deliveryservices.parser.ResourcesContentHandler;
import com.pelvaro.client.deliveryservices.resources.ResourcesClient;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.contenthandlers.ContentHandlersUtil;
import com.pelvaro.client.pnagent.contenthandlers.FolderManager;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DSResourcesTask extends IAsyncTask.DefaultDelegate<DSResourcesTaskParams, Void, DSResourcesResult>
{
    private static final String TAG = "DSResourcesTask";
    private static final String ID_STRING = "id";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_MARKET = "market";

    /**
     * One generator is shared by all instances; each run draws a fresh number from it to mark the
     * rows it writes.
     */
    private static Random random = new Random();

    /**
     * Told of success, failure or a user cancel; it is called without a null check, so it must be
     * set.
     */
    private DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback m_completionCallback;
    /**
     * May be null, in which case no cancel hook is registered with the UI.
     */
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private ProfileData m_profileData;

    public DSResourcesTask(AsyncTaskEventSinks.UIEventSink uiCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback completionCallback, ProfileData profileData)
    {
        m_completionCallback = completionCallback;
        m_uiCallback = uiCallback;
        m_profileData = profileData;
    }

    @Override
    public void onPreExecute(final IAsyncTask<DSResourcesTaskParams, Void, DSResourcesResult> task)
    {
        Log.d(TAG, "onPreExecute");
        if (m_uiCallback != null)
        {
            // Hands the UI a cancel hook. Invoking it cancels the task with interruption and tells
            // the completion callback that the download was cancelled.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                @Override
                public void onCancelled()
                {
                    Log.d(TAG, "onCancelled");
                    task.cancel(true);
                    m_completionCallback.onResourcesDownloadCancelled(m_profileData);
                }
            }, true);
        }
    }

    @Override
    public DSResourcesResult doInBackground(IAsyncTask<DSResourcesTaskParams, Void, DSResourcesResult> task, DSResourcesTaskParams... params)
    {
        // Used only for the timing log at the end.
        long start = System.currentTimeMillis();
        // Only the first parameter object is read.
        DSResourcesTaskParams taskParams = params[0];
        ProfileDatabase db = taskParams.db;
        // Returned as it is when the task was cancelled before any request was made.
        DSResourcesResult resResult = new DSResourcesResult();
        try
        {
            Log.d(TAG, "doInBackground Entry");

            // Every row written during this parse is given this value, and the same value is then
            // passed to removeNonMatchingApplicationsForProfile; any int, including a negative
            // one, can be drawn.
            int sequenceNumber = random.nextInt();

            if (!task.isCancelled())
            {
                resResult = ResourcesClient.GetResources(taskParams.resourcesServiceUrl,
                        m_profileData.m_httpClient, m_profileData.m_dsInfo.resourcesToken.getToken(), m_profileData.m_dsInfo.deviceMgmtInfo.deviceId, m_profileData.m_dsInfo.agAuthInfo);

                // A missing entity with a challenge status means the server asked for
                // authentication; any other missing entity is treated as an unexpected response.
                if (resResult.entity != null)
                {
                    Log.d(TAG, "Beginning to parse resources");
                    // The parse, the removal step and the setTransactionSuccessful call all run
                    // inside this transaction; an exception before setTransactionSuccessful leaves
                    // the transaction unmarked when the finally block ends it.
                    db.beginTransaction();

                    parseDsResourcesXml(task, resResult.entity.getContent(), taskParams.context, db, m_profileData.getProfileRowId(), sequenceNumber);
                    Log.d(TAG, "Resource parse complete");
                    // Called only after the whole document has parsed without throwing, using the
                    // same sequence number that every row written in this run was given.
                    db.removeNonMatchingApplicationsForProfile(m_profileData.getProfileRowId(), sequenceNumber);

                    // Only marks the transaction; it is ended in the finally block.
                    db.setTransactionSuccessful();

                    // First store the resources information and then find out what to extract for downloads
                    Log.d(TAG, "Generating icon download map for ProfileData " + m_profileData.toString());
                    // Built after the rows are written, so only rows whose icon column is still
                    // null after this parse get an entry.
                    resResult.IconDownloadMap = getIconDownloadWorkItemsForResources(db, m_profileData.getProfileRowId());
                    Log.d(TAG, "ProfileData " + m_profileData.toString() + " Icon map contains " + resResult.IconDownloadMap.size() + " downloads");
                }
                else if (resResult.asyncTaskResult != AsyncTaskStatus.StatusDeliveryServicesChallengeReceived)
                {
                    // Handled by the DeliveryServicesException catch below, which copies this
                    // status onto the result.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                }
                // Otherwise a challenge was received
            }
        }
        catch (ClientProtocolException cpe)
        {
            Throwable cause = cpe.getCause();
            // Uses the same rule as the icon task: a redirect loop is an invalid gateway cookie
            // only when a gateway with URL rewriting is in use, and an I/O error otherwise.
            if (cause instanceof CircularRedirectException)
            {
                Log.v(TAG, "CircularRedirectException  with message " + cause.getLocalizedMessage());

                if (m_profileData.m_dsInfo.agAuthInfo.bUsingAG
                        && m_profileData.m_dsInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)
                {
                    resResult.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
                }
                else
                {
                    resResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
                }
            }
            else
            {
                Log.v(TAG, "Caught ClientProtocolException");
                resResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }
            cpe.printStackTrace();
            resResult.storeException(cpe);
        }
        catch (IllegalStateException e3)
        {
            // HttpEntity.getContent can throw this when no content stream can be created; it is
            // reported as a generic error.
            e3.printStackTrace();
            resResult.storeException(e3);
            resResult.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }
        catch (XPathExpressionException e4)
        {
            // Reported with the I/O status rather than a status of its own.
            e4.printStackTrace();
            resResult.storeException(e4);
            resResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        }
        catch (SSLException se)
        {
            resResult.storeException(se);
            se.printStackTrace();
            // A certificate the user rejected gets its own status, separate from other TLS
            // failures.
            if (se.getCause() instanceof CertificateRejectedByUserException)
            {
                Log.d(TAG, "Certificate rejected by user");
                resResult.asyncTaskResult = AsyncTaskStatus.StatusSSLCertificateRejected;
            }
            else
            {
                resResult.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
            }
        }
        catch (IOException e2)
        {
            // Reached only by I/O errors not matched above, because ClientProtocolException and
            // SSLException both extend IOException and are caught first.
            e2.printStackTrace();
            resResult.storeException(e2);
            resResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        }
        catch (URISyntaxException urise)
        {
            urise.printStackTrace();
            resResult.storeException(urise);
            resResult.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
        }
        catch (SAXException e1)
        {
            // A cancel during parsing arrives here as the "Cancelled" SAXException thrown by the
            // callback or by the pre-parse check; the result then stores no exception and keeps
            // its status.
            if (!task.isCancelled())
            {
                e1.printStackTrace();
                resResult.storeException(e1);
                resResult.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
            }
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
            resResult.storeException(e);
            resResult.asyncTaskResult = AsyncTaskStatus.StatusParserConfigurationException;
        }
        catch (DeliveryServicesException e)
        {
            e.printStackTrace();
            resResult.storeException(e);
            // The exception's own error code becomes the reported status.
            resResult.asyncTaskResult = e.getErrorCode();
        }
        finally
        {
            // Runs on every path, so the response body is drained even when parsing fails; an I/O
            // error while draining is ignored.
            if (resResult.entity != null)
            {
                try
                {
                    resResult.entity.consumeContent();
                }
                catch (IOException e)
                {
                }
                // To avoid double release
                resResult.entity = null;
            }

            // Ends any transaction still open on any path, whether or not setTransactionSuccessful
            // was reached.
            if (db.inTransaction())
            {
                db.endTransaction();
            }
        }
        Log.d(TAG, "doInBackground complete time = "
                + (System.currentTimeMillis() - start) + " ms");
        return resResult;
    }

    @Override
    public void onPostExecute(IAsyncTask<DSResourcesTaskParams, Void, DSResourcesResult> task,
                              DSResourcesResult result)
    {
        // Success needs both no challenge and no stored exception; the two failure kinds differ
        // only in their log message and both go to onResourcesDownloadFailed.
        if (result.Challenge == null && result.exception == null)
        {
            Log.d(TAG, "onPostExecute resources download succeeded");
            m_completionCallback.onResourcesDownloadSucceeded(result, m_profileData);
        }
        else
        {
            if (result.Challenge != null)
            {
                Log.e(TAG, "onPostExecute resources download failed due to challenge being received");
            }
            else
            {
                Log.e(TAG, "onPostExecute resources download failed due to exception being caught");
            }

            m_completionCallback.onResourcesDownloadFailed(result, m_profileData);
        }
    }

    private void parseDsResourcesXml(final IAsyncTask<DSResourcesTaskParams, Void, DSResourcesResult> task,
                                     InputStream is, final Context context, final ProfileDatabase db,
                                     final int profileRowId, final int sequenceNumber)
            throws ParserConfigurationException, SAXException, IllegalStateException, IOException
    {
        // Created once per parse and shared by every resource callback in this document.
        final FolderManager folderManager = new FolderManager();

        SAXParserFactory spf = ContentHandlersUtil.getSaxParserFactoryInstance();
        SAXParser sp;

        sp = spf.newSAXParser();

        XMLReader xr;
        xr = sp.getXMLReader();

        // The handler invokes this callback once for each parsed resource; all database writes for
        // the document happen here, inside the transaction opened by doInBackground.
        ResourcesContentHandler handler = new ResourcesContentHandler(new IResourceParserCallback()
        {

            @Override
            public void onResourceParsed(Resource resource) throws SAXException
            {
                // bail out when safe to do so if cancel has been called
                if (task.isCancelled())
                {
                    Log.d(TAG, "Cancel detected - aborting");
                    // Throwing from the callback ends the SAX parse at once, and doInBackground
                    // recognises it through task.isCancelled(), so no error is recorded.
                    throw new SAXException("Cancelled");
                }

                Resource.ApplicationType appType = resource.getApplicationType();

                boolean bEnabled = resource.getIsEnabled();

                // if app is disabled ignore if it is an ICA
                if (bEnabled || Resource.ApplicationType.AppTypeIca != appType)
                {
                    // Because disabled ICA resources never reach this point, they are not written
                    // in this run and their rows never get this run's sequence number.
                    String contentAddress = null;
                    boolean bContent = false;
                    boolean bSSOEnabled = false;
                    String ssoPreLaunchServiceURL = null;

                    // Data SSO account handling runs only for enabled resources, and only on API
                    // level 11 (HONEYCOMB) or later.
                    if (bEnabled && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
                    {
                        // Store the DataSSO info
                        if (resource.isDataSSOEnabled())
                        {
                            String dataSSOurl = resource.getFmdSamlUrl();

                            int dataAccountid = db.getDataAccountIdWithProfileId(profileRowId);

                            // When a workflow is still waiting for approval, or the SSO URL is
                            // empty, an existing data account is removed only if it is
                            // SSO-enabled; a non-SSO account is left untouched.
                            if ((resource.isWorkFlowEnabledWithClientInteraction() && !resource.isSubscribedOrApproved()) || TextUtils.isEmpty(dataSSOurl))
                            {
                                if (TextUtils.isEmpty(dataSSOurl))
                                    Log.d(TAG, "Empty SSO URL returned from Share File");
                                else
                                    Log.d(TAG, "Workflow is enabled for Share File app is pending approval");


                                boolean isDataSSO = db.isDataAccountSSOEnabled(dataAccountid);
                                if (isDataSSO)
                                    db.removeDataAccountWithAccountId(dataAccountid);
                            }
                            else
                            {
                                // -1 means the profile has no data account yet, so a new SSO
                                // association is made with this URL.
                                if (dataAccountid == -1)
                                {
                                    db.assosiateSSODataAccountForXenAppProfile(profileRowId, dataSSOurl);
                                }
                                else
                                {
                                    // An SSO-enabled account only has its URL updated; a non-SSO
                                    // account is kept, and a new SSO association is added
                                    // alongside it.
                                    boolean isDataSSO = db.isDataAccountSSOEnabled(dataAccountid);
                                    if (isDataSSO)
                                    {
                                        db.updateSSODataAccountAppUrl(dataAccountid, dataSSOurl);
                                    }
                                    else
                                    {
                                        db.assosiateSSODataAccountForXenAppProfile(profileRowId, dataSSOurl);
                                    }
                                }
                            }
                        }

                    }

                    // Only content resources carry an address and SSO settings; for every other
                    // type these stay null and false when the row is written.
                    if (appType == Resource.ApplicationType.AppTypeContent)
                    {
                        bContent = true;
                        contentAddress = resource.getContentLocation().trim();
                        bSSOEnabled = resource.isSSOEnabled();
                        if (bSSOEnabled)
                        {
                            ssoPreLaunchServiceURL = resource.getSSOPreLaunchServiceURL();
                        }
                    }

                    // Only content resources whose address is a URL, plus ICA and managed Android
                    // applications, are stored; other types are never written and so are removed as stale.
                    if (appType == Resource.ApplicationType.AppTypeContent && Util.isAddressUrlContent(contentAddress)
                            || appType == Resource.ApplicationType.AppTypeIca
                            || appType == Resource.ApplicationType.AppTypeMobileAndroid)
                    {
                        // Looks up an icon already stored for this image URL, so the row can be
                        // written with its icon right away.
                        byte[] pngImage = null;
                        Cursor c = db.getDsIconCursor(resource.getImageURL());
                        if (c.moveToFirst())
                        {
                            // An empty cursor means the URL has no stored icon, so pngImage stays
                            // null.
                            pngImage = c.getBlob(c.getColumnIndex("icon"));
                        }
                        c.close();

                        // -1 means the profile has no row for this resource id, so a new row is
                        // inserted; otherwise the existing row is updated. Both paths write this
                        // run's sequence number.
                        int id = db.getApplicationRowId(profileRowId, resource.getId());

                        // The favorite flag comes only from the resource's subscription status.
                        boolean bFavorite = StoreFrontUtilities.isFavoriteBasedOnSubscriptionState(resource.getsubscriptionStatus());
                        if (id == -1)
                        {
                            db.insertApplicationForDeliveryServices(context, profileRowId, resource, pngImage, sequenceNumber, bContent, bFavorite, bSSOEnabled, ssoPreLaunchServiceURL);
                        }
                        else
                        {
                            db.updateDsApplication(context, id, resource, pngImage, sequenceNumber, bContent, bFavorite, bSSOEnabled, ssoPreLaunchServiceURL);
                        }

                        // In PNAGent, each resource displayed in the UI is represented by an array of "folder" IDs.
                        // In StoreFront, this hierarchical structure is represented by the PNAgentEquivalentPath field
                        // So convert the PNAgent equivalent path into something that gets inserted in the 'folders' table.
                        String PnAgentEquivalentPath = resource.getPNAgentEquivalentPath();
                        // A resource with a null or empty path gets no folder entry.
                        if (!TextUtils.isEmpty(PnAgentEquivalentPath))
                        {
                            folderManager.insertFolderIntoDb(db, profileRowId, sequenceNumber, PnAgentEquivalentPath);
                        }
                    }
                }
            }
        });
        xr.setContentHandler(handler);

        // Checked once more before parsing starts, because the callback only runs once a resource
        // is reached; throwing the same "Cancelled" SAXException lets doInBackground treat both
        // cases alike.
        if (task.isCancelled())
        {
            Log.d(TAG, "Cancel detected - aborting");
            throw new SAXException("Cancelled");
        }

        // Blocks while reading the stream until the document ends or a callback throws.
        xr.parse(new InputSource(is));
    }

    private static Map<String, List<Integer>> getIconDownloadWorkItemsForResources(ProfileDatabase db, int profileId)
    {
        // A TreeMap keeps the keys sorted by image URL, which gives callers a stable order to
        // iterate in.
        Map<String, List<Integer>> map = new TreeMap<String, List<Integer>>();

        Cursor c = db.getAllAppsForProfileIconInfoOnly(profileId);
        // An empty cursor yields an empty map.
        if (c.moveToFirst())
        {
            // Walks exactly getCount rows, starting at the first and moving forward with
            // moveToNext at the end of each pass.
            int records = c.getCount();

            int dataColIndex = c.getColumnIndex("icon");
            int imageUrlColIndex = c.getColumnIndex("dsImageUrl");
            int rowId = c.getColumnIndex("_id");

            // Loop through all apps which don't have data
            for (int index = 0; index < records; ++index)
            {
                // Only rows whose icon column is NULL need a download. For example, rows 3 and 7
                // that share image URL u and have no icon give u -> [3, 7], so a single download
                // serves both rows.
                if (c.isNull(dataColIndex))
                {
                    String imageUrl = c.getString(imageUrlColIndex);
                    int idIndex = c.getInt(rowId);

                    List<Integer> ids = map.get(imageUrl);
                    if (ids == null)
                    {
                        ids = new ArrayList<Integer>();
                        map.put(imageUrl, ids);
                    }

                    ids.add(idIndex);
                }
                c.moveToNext();
            }
        }
        // Closed on both paths, including when there were no rows.
        c.close();
        return map;
    }

}
