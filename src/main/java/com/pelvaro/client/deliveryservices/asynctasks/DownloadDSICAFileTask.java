/*
 * Runs on a background task to fetch the launch (ICA) file for one delivery-services resource and
 * hand it back to the UI through callbacks. onPreExecute registers a cancel hook with the UI sink,
 * doInBackground requests the file and rewrites it for this launch, and onPostExecute routes the
 * result to the success or failure callback. When the server reports the resource as not found,
 * the task asks for the resource details again and parses them with SAX to choose a more specific
 * status. Every failure is turned into an AsyncTaskStatus on the returned result rather than
 * thrown.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSDownloadIcaFileParameters;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSDownloadICAFileResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.parser.Resource;
import com.pelvaro.client.deliveryservices.parser.ResourcesContentHandler;
import com.pelvaro.client.deliveryservices.parser.SingleResourceParserCallback;
import com.pelvaro.client.deliveryservices.resources.ResourcesClient;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.IcaFileFactory;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.contenthandlers.ContentHandlersUtil;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** This task takes a delivery services resource URL and downloads the ICA file
 *  to launch the app.<br>
 */
public class DownloadDSICAFileTask
extends IAsyncTask.DefaultDelegate<DSDownloadIcaFileParameters, Void, DSDownloadICAFileResult> {
    /**
     * Loopback address sent to the server in place of the device address when
     * PNAgentUtil.getLocalIPAddress returns null.
     */
    public static String LOCAL_IP = "127.0.0.1";


    private static final String TAG = "DownloadDSICAFileTask";

    /** Ref to UI event sink object to do UI related things like show spinning dialog or call onPostExecute.*/
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;

    /** Ref to object that knows if the download completed or was cancelled.*/
    private DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback m_completionCallback;

    /** Ref to object that used to communicate with server.*/
    private ProfileData m_profileData;

    /**
     * Initializes a new instance of the DownloadDSICAFileTask class.
     * @param uiCallback User interface call back.
     * @param completionCallback Call back on task completion.
     * @param profileData The profile data in use.
     */
    public DownloadDSICAFileTask(final AsyncTaskEventSinks.UIEventSink uiCallback,
                                 final DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback completionCallback,
                                 final ProfileData profileData)
    {
        m_uiCallback        = uiCallback;
        m_completionCallback  = completionCallback;
        m_profileData = profileData;
    }

    @Override
    public void onPreExecute(final IAsyncTask<DSDownloadIcaFileParameters, Void, DSDownloadICAFileResult> task) {
        Log.d(TAG, "onPreExecute");
        // The cancel callback stops the task and also tells the completion callback, so a user
        // cancel reaches the owner without waiting for onPostExecute.
        m_uiCallback.onAysncTaskPreExecute(
                this,
                new AsyncTaskEventSinks.AsyncTaskCancelCallback(){
                    @Override
                    public void onCancelled() {
                        task.cancel(true);
                        m_completionCallback.onICAFileDownloadCancelled(m_profileData);
                    }},
                true);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask.Delegate#doInBackground(com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask, Params[])
     */
    @Override
    public DSDownloadICAFileResult doInBackground(
            final IAsyncTask<DSDownloadIcaFileParameters, Void, DSDownloadICAFileResult> task,
            final DSDownloadIcaFileParameters... currentParams)
    {
        Log.d(TAG, "doInBackground entry");
        long startTime = System.currentTimeMillis();
        // Only the first parameter object is read; any further ones are ignored.
        DSDownloadIcaFileParameters params = currentParams[0];

        // This fresh result is replaced by the one from getICAFile; it only survives when
        // getICAFile throws, so the catch blocks still have an object to fill.
        DSDownloadICAFileResult result = new DSDownloadICAFileResult();
        // With a smart card the ICA file gets empty username, password and domain instead of the
        // typed credentials.
        String username = ((params.bUsingSmartCard) ? "" : (params.userName));
        char[] password = (params.bUsingSmartCard) ? ("".toCharArray()) : (params.password);
        String domain = (params.bUsingSmartCard) ? "" :(params.domain);
        Resource newResource;
        try {

            String LocalIP = PNAgentUtil.getLocalIPAddress();
            if(LocalIP == null)
            {
                LocalIP = LOCAL_IP;
            }
            // The result returned here already carries the server's status, which the branches
            // below inspect or override.
            result = ResourcesClient.getICAFile(params.resourcesServiceUrl, m_profileData.m_httpClient, params.launchUrl, params.resourcesToken, m_profileData.m_dsInfo.deviceMgmtInfo.deviceId, LocalIP, params.androidReceiverID, params.agAuthInfo);

            // A returned file is only used if it has a WFClient section; otherwise it is dropped
            // and reported as an unexpected response.
            if (result.icaFile != null) {//Resource found and ICA file was returned
                if (IcaFileFactory.icaFileContainsWfClientSection(result.icaFile)) {
                    // Each IcaFileFactory step takes and returns the whole file text, so
                    // credentials, FTA flag, long command line and CDM mount point are applied in
                    // turn to the latest version.
                    result.icaFile = IcaFileFactory.modifyICAFileCreds(result.icaFile, username, password, domain, params.launchUrl);

                    result.icaFile = IcaFileFactory.setIsFTALaunch(result.icaFile, params.bFtaAppLaunch);
                    if (params.bRespectLongCmdLine) { // modify the command line if needed.
                        result.icaFile = IcaFileFactory.modifyICACommandLine(result.icaFile, params.longCmdLine); 
                    }
                    if (params.bFtaAppLaunch){ // modify cdm_mount-pointif needed.
                        result.icaFile = IcaFileFactory.setCdmFtaMountPoint(result.icaFile, params.cdmFtaMountPoint); 
                    }

                }
                else
                {
                    Log.e("doInBackGround", "Received response with no embedded ICA file");
                    result.icaFile = null;
                    result.asyncTaskResult = AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse; 
                }
            }
            else if(result.asyncTaskResult == AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid && params.app.isWorkflowEnabledWithClientInteraction() && StoreFrontUtilities.isFavoriteBasedOnSubscriptionState(params.app.getSubscriptionStatus()))
            {
                result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied;
            }
            else if (!task.isCancelled() && result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesErrorNotFound && !TextUtils.isEmpty(params.resourceDetailUrl)) {

                // Did not find the ICA file in StoreFront, so check if the resource has been disabled or is invalid
                DSResourcesResult resourcesResult = ResourcesClient.GetResources(params.resourceDetailUrl, m_profileData.m_httpClient, params.resourcesToken, m_profileData.m_dsInfo.deviceMgmtInfo.deviceId, params.agAuthInfo);

                if (resourcesResult.entity != null) {

                    // create a SAX parser
                    SAXParserFactory SAXFactory = ContentHandlersUtil.getSaxParserFactoryInstance();
                    SAXParser SAXParser = SAXFactory.newSAXParser();
                    XMLReader reader = SAXParser.getXMLReader();

                    // set the new handler
                    SingleResourceParserCallback parserCallback = new SingleResourceParserCallback();
                    reader.setContentHandler(new ResourcesContentHandler(parserCallback));

                    //Check if we want to exit before parsing the entity.
                    if (!task.isCancelled()){
                    // Parsing fills parserCallback through ResourcesContentHandler; cancellation
                    // is checked before and after, so a cancel during the request skips parsing
                    // and a cancel during parsing leaves the status unchanged.
                    reader.parse(new InputSource(resourcesResult.entity.getContent()));

                    // Need to check again
                    if (!task.isCancelled()){
                        newResource = parserCallback.m_Resource;     // get refreshed resource data

                        //Check if we no longer receive the resource
                        if(newResource == null)
                        {
                            // No resource in the detail response keeps the not-found status.
                            result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
                        }
                        //Check if the resource is Enabled
                        else if(!newResource.getIsEnabled())
                        {
                            result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceDisabled;
                        }
                        //Check if the resource is Workflow enabled
                        else if(newResource.isWorkFlowEnabled())
                        {
                            // A workflow-enabled resource becomes denied if its subscription was
                            // denied, otherwise invalid; an enabled resource without workflow
                            // keeps the original not-found status.
                            result.asyncTaskResult = (newResource.isSubscriptionDenied()) ? (AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied) 
                                                                                                           : (AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid);
                        }
                    }

                }
                   // The entity is consumed whenever it was present, even after a cancel, and the
                   // reference is cleared so the result does not keep it.
                   resourcesResult.entity.consumeContent();
                   resourcesResult.entity = null;

                }
            }

        }        // set if there is any exceptions.
        catch (ClientProtocolException e) {
            // A circular redirect arrives wrapped as the cause of a ClientProtocolException, so
            // the cause is inspected to tell it apart from other protocol errors.
            Throwable cause = e.getCause();
            if(cause instanceof CircularRedirectException){
                Log.v(TAG, "CircularRedirectException  with message " + ((CircularRedirectException)cause).getLocalizedMessage());
                // Through a gateway that rewrites URLs, a redirect loop is read as an invalid
                // gateway cookie; in every other case it is a plain IO error.
                if(params.agAuthInfo.bUsingAG &&
                        (params.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)){
                    result.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
                } else {
                    result.asyncTaskResult =  AsyncTaskStatus.StatusIOException;
                }
            } else {
                Log.v(TAG, "Caught ClientProtocolException");
                result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }
            result.storeException(e);
        }
        catch (IllegalStateException e) {
            result.storeException(e);
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }
        catch (XPathExpressionException e) {
            result.storeException(e);
            result.asyncTaskResult = AsyncTaskStatus.StatusXPathException;
        }
        catch (SSLException e) {
            // SSLException and ClientProtocolException are subclasses of IOException, so their
            // catch blocks must stay ahead of the IOException block or they would never be
            // reached.
            result.storeException(e);
            // A certificate the user declined comes back as the cause of the SSLException and gets
            // its own status so it is not shown as a generic SSL failure.
            if ( e.getCause() instanceof CertificateRejectedByUserException )
            {
                Log.d(TAG, "Certificate rejected by user");
                result.asyncTaskResult = AsyncTaskStatus.StatusSSLCertificateRejected;
            }
            else
            {
                result.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
            }
        }
        catch (IOException e) {
            result.storeException(e);
            result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        }
        catch (TransformerException e)
        {
            result.storeException(e);
            result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
        }
        catch (ParserConfigurationException e) {
            result.storeException(e);
            result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
        } catch (URISyntaxException e) {
            result.storeException(e);
            result.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
        } catch (SAXException e) {
            result.storeException(e);
            result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
        } catch (DeliveryServicesException e) {
            result.storeException(e);
            // DeliveryServicesException carries its own status code, which is passed through
            // unchanged.
            result.asyncTaskResult = e.getErrorCode();
        }

        // Logged on every path, including failures, since the catch blocks fall through to here.
        Log.d(TAG, "doInBackground time = " + (System.currentTimeMillis() - startTime) + " ms");
        return result;
    }

    @Override
    public void onPostExecute(
            final IAsyncTask<DSDownloadIcaFileParameters, Void, DSDownloadICAFileResult> task,
            final DSDownloadICAFileResult result)
    {
        // Request UI to do the post execute tasks 
        m_uiCallback.onAsyncTaskPostExecute();
        // Success needs all three conditions: no stored exception, no challenge and a non-null ICA
        // file; any other combination, including a cancelled or remapped status, goes to the
        // failure callback.
        if (result.exception == null && result.Challenge == null && result.icaFile != null) {
            m_completionCallback.onICAFileDownloadSucceeded(result,m_profileData);
        } else { // Invoke on task failure.
            m_completionCallback.onICAFileDownloadFailed(result,m_profileData);
        }
    }

}
