package com.pelvaro.client.Receiver.repository.casAnalytics;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.http.CBasicHeader;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.http.CStringEntity;
import com.pelvaro.client.Receiver.repository.storage.ICasTicketRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.CasTicketDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.Receiver.util.HttpUtil;

import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * This file is responsible for sending the payloads to Cas EventHub
 */

public class EventHubHelper {

    CasTicketDocument mCasTicketDoc = null;

    EventPayloadFormationHelper mPayloadHelper = null;
    private IStoreRepository mStoreRepository = null;
    ICasTicketRepository mCasTicketRepository = null;
    /**
     * Set once an upload succeeds or throws; never reset, so one instance should handle a single
     * payload row.
     */
    private boolean mDeletePayloadRow = false;
    private Store mCurStore = null;


    private final static String TAG = "EventHubHelper";
    //Constructor
    public EventHubHelper(Store curStore) {
        mCurStore = curStore;
        mCasTicketDoc = CasTicketDocument.getInstance();
        mPayloadHelper = EventPayloadFormationHelper.getInstance();
        mStoreRepository = StoreInjectionFactory.getStoreRepository();
        mCasTicketRepository = StoreInjectionFactory.getCasTicketRepository();
    }

    /**
     * This function will post the event to the CAS Event Hub in a POST request
     * @param srid - we need to peform the CAS token info lookup in DB using SRID
     */
    public boolean uploadToEventHub(String srid, JSONObject payloadJson) {
        boolean retVal = false;
        try {
            //Getting the CAS ticket info from DB
            Hashtable casInfo = mCasTicketRepository.getEventHubData(srid);
            //If Event Hub has some valid info
            if(casInfo.size() != 0) {
                //Setting the casTicket info
                mCasTicketDoc.setEventHubInfo(true, casInfo);
                //Creating a tenant json object for appending in the payload
                JSONObject tenant = new JSONObject();
                String customerId = mCasTicketDoc.getEventHubCustomerId();
                tenant.put(CasEventStructure.CasCommonHeaders.TENANT_ID, customerId);
                //Adding the tenant json object in the event
                payloadJson.put(CasEventStructure.CasCommonHeaders.TENANT, tenant);
                String payload = payloadJson.toString();
                int retCode = performPostToEventHub(payload);
                if (retCode == 201) {
                    retVal = true;
                    mDeletePayloadRow = true;
                }
                else if(retCode == 401){
                    //CAS token is invalid, we need to re-fetch it from Store Front
                    //Checking if the data in CasTicketDoc matches the current store info
                    String curSRID = getCurSRID();
                    if(curSRID != null) {
                        // Refetching only helps when the payload's store is the active one,
                        // because the refetch uses mCurStore.
                        if(srid.equalsIgnoreCase(curSRID)) {
                            //Data to Event hub is not being sent, we need to re-fetch the token info from storefront
                            Log.i(TAG, "Cas token found to be invalid, Refetching CAS token from SF, will not send data to event hub now");
                            // Need to delete the stale data from mCasTokenDoc & DB
                            mCasTicketDoc.removeEventHubDataFromDB(curSRID);
                            fetchCasTokenInfo();
                        }
                        else {
                            //No need to re-attempt request with CAS ticket refetched,since the payload belongs to some other store
                            Log.e(TAG, "Uploading event to event hub failed, not retrying since the payload belongs to a different store than current store");
                        }
                    }
                }
                else {
                    // Other codes, including -1 from a failed request, leave the row in place for
                    // a later attempt.
                    Log.e(TAG, "Unexpected response code, unable to upload event to event hub" );
                }
            }
            else {
                Log.e(TAG, "Not able to fetch CAS token info from DB, hence not sending event to event hub");
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Exception in uploadToEventHub : "+ e.toString());
            //Since there has been an exception trying to upload the data, we need to delete the row in the DB
            mDeletePayloadRow = true;
        }
        return retVal;
    }

    /**
     * Performs the POST request to the Event Hub
     * @return the HTTP status code, or -1 if the request failed
     */
    private int performPostToEventHub(String payload) {
        // Stays -1 when the request throws before a status line is read.
        int retCode = -1;
        // A new client per call; its connection manager is shut down in finally so no connections
        // leak between uploads.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            String ehAuthToken = mCasTicketDoc.getEventHubToken();
            String ehURL = mCasTicketDoc.getEventHubURL();
            //Setting post message
            CHttpPost httpPost = new CHttpPost(ehURL);
            HttpUtil.setPostAcceptHeader(httpPost, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE);
            // The stored Event Hub token is sent as the whole Authorization value, with no scheme
            // prefix added here.
            httpPost.setHeader(new CBasicHeader("Authorization", ehAuthToken));
            httpPost.setHeader(new CBasicHeader("Content-Type", "application/json"));
            CStringEntity stringEntity = new CStringEntity(payload);
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");
            httpPost.setEntity(stringEntity);
            //Executing the post command
            HttpResponse response = client.execute(httpPost);
            Log.i(TAG, "Response line is : " + response.getStatusLine().toString());
            retCode = response.getStatusLine().getStatusCode();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception in performPostToEventHub : "+ e.toString());
        }
        finally {
            client.getConnectionManager().shutdown();
        }
        return retCode;
    }

    private String getCurSRID() {
        if(mCurStore != null) {
            return mCurStore.getSRID();
        }
        return null;
    }

    public boolean getDelPayloadRow() {
        return mDeletePayloadRow;
    }

    /**
     * Fetching the Cas Token Info from Store Front API
     */
    private void fetchCasTokenInfo() {
        try {
            // Needs mCurStore to be non-null; a null store raises an exception that is caught and
            // logged below.
            String input = mStoreRepository.getUserInput(mCurStore.getStoreId());
            UseCase useCase = StoreInjectionFactory.getCasTicketUseCase();
            if (useCase != null) {
                StoreParams.ApiParams.Request request = StoreInjectionFactory.createApiParamRequest(useCase, input, mCurStore);
                UseCaseHandler mHandler = InjectionFactory.getUseCaseHandler();
                // Runs asynchronously; this method returns before the ticket is refetched, and
                // both outcomes are only logged.
                mHandler.execute(useCase, request, new UseCaseCallBack<>(new DefaultCallBack() {
                    @Override
                    public void handleResponse(@NonNull StoreParams.ApiParams.Response response){
                        Log.i(TAG, "Cas ticket info has been refetched");
                    }
                    @Override
                    public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                        Log.e(TAG, "Unable to re-fetch the CAS ticket info");
                    }
                }));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception in fetchCasTokenInfo : "+ e.toString());
        }
    }
}
