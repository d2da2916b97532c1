/*
 * Sends one analytics event as JSON to an event hub endpoint and reports whether it was accepted.
 * uploadToEventHub loads the stored CAS credentials for the event's store id into the
 * EventHubSettings singleton, adds a tenant object holding the customer id, and posts the body
 * with the settings' token and URL. A 201 reply, or a store id that AndroidUtil treats as an ICA
 * key, counts as sent. On a 401 for the current store, it asks the server for a fresh CAS ticket
 * in the background instead of retrying the post.
 */
package app.payload;

import app.cache.EventHubSettings;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.SessionEntryStorage;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import http.client.CustomHttpPost;
import http.client.CustomStringEntity;
import http.client.HeaderCopy;

import java.util.Hashtable;

import network.HttpClientManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EventHubUploader {
    /**
     * Singleton supplying the token, URL and customer id; load in uploadToEventHub must run before
     * postToEventHub reads them.
     */
    EventHubSettings tokenManager = null;
    private Store store;
    private IStoreRepository storeRepository = null;
    /**
     * Holds stored credential entries keyed by store id.
     */
    SessionEntryStorage tokenRepository = null;
    /**
     * Set to true once an upload is accepted, and also in the catch block of uploadToEventHub; it
     * is never reset.
     */
    private boolean sent = false;

    /**
     * Constructor for the event hub helper
     * 
     * @param store Current Store
     */
    public EventHubUploader(Store store) {
        this.store = store;
        tokenManager = EventHubSettings.getInstance();
        storeRepository = ServiceFactory2.createStoreRepository();
        tokenRepository = ServiceFactory2.createStorageRepository();
    }

    /**
     * Starts a CAS ticket download for the current store through the use case runner; its
     * callbacks only log the outcome, so the event being uploaded now is not posted again.
     */
    private void refetchCasToken() {
        try {
            // Ask storekey from IStore repository
            final String storeKey = storeRepository.getStoreIdByAlias(store.getNickname());

            // Make useCase to fetch CAS ticket info
            UseCase useCase = ServiceFactory2.createSfCasTicketDownloader();
            // Without a downloader use case there is nothing to run, so the method returns
            // silently.
            if (useCase == null) {
                return;
            }

            // Create a params object to pass n/w specific info
            BaseRequest request = ServiceFactory2.createStoreUseCase(useCase, storeKey, store);

            // start listening to callback on whether call is successful or not
            ServiceLocator.getUseCaseRunner().execute(useCase, request, new CallbackAdapter(new ResponseCallback() {
                @Override
                public void handleResponse(BaseResponse response) {
                    AppLogger.warn("EventHubHelper", "Cas ticket info has been refetched");
                }

                @Override
                public void reportError(BaseResponse response) {
                    AppLogger.info("EventHubHelper", "Unable to re-fetch the CAS ticket info");
                }
            }));
        } catch (Exception e) {
            AppLogger.info("EventHubHelper", "Exception in fetchCasTokenInfo : " + e.toString());
        }
    }

    /**
     * Null when the uploader was built without a store, which makes uploadToEventHub skip the
     * token refetch on a 401.
     */
    private String getStoreId(){
        if(store != null) {
            return store.getStoreKey();
        }
        return null;
    }

    /**
     * Returns the HTTP status code of the POST, or -1 when building or sending the request throws.
     */
    private int postToEventHub(String payload) {
        // A new client is created per call and its connection manager is shut down in the finally
        // block, so no connection outlives the request.
        final HttpClient httpClient = HttpClientManager.getInstance().getClientFactory().createClient();
        try {
            //Get token
            String token = tokenManager.getToken();
            //CAS API URL
            String url = tokenManager.getUrl();

            CustomHttpPost httpPost = new CustomHttpPost(url);
            HttpUtil.setPostAcceptHeader(httpPost, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE);
            // The token from the settings is sent as the whole Authorization header value.
            httpPost.setHeader(new HeaderCopy("Authorization", token));
            httpPost.setHeader(new HeaderCopy("Content-Type", "application/json"));
            StringEntity entity = new CustomStringEntity(payload);
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            AppLogger.warn("EventHubHelper", "Response line is : " + httpResponse.getStatusLine().toString());
            return httpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            AppLogger.info("EventHubHelper", "Exception in performPostToEventHub : " + e.toString());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return  -1;
    }

    public boolean isSent() {
        return sent;
    }

    /**
     * Returns true only when the post is accepted or the srid is an ICA key; an empty credential
     * table, any other status or an exception returns false. The caller's payload object is
     * changed in place by adding the tenant entry.
     */
    public boolean uploadToEventHub(String srid, JSONObject payload) {
        Boolean isTokenRefetched = Boolean.FALSE;
        try {
            Hashtable<String, String> credentialsTable = tokenRepository.loadEntries(srid);
            // With no stored credentials for this srid there is no token or URL to use, so nothing
            // is posted.
            if(credentialsTable.size() == 0) {
                AppLogger.info("EventHubHelper", "Not able to fetch CAS Token info from DB, hence not sending event to event hub");
                return isTokenRefetched;
            }
            // Must come before the payload and post steps, which read the customer id, token and
            // URL from the settings.
            tokenManager.load(true, credentialsTable);
            JSONObject tenantDetails = new JSONObject();
            tenantDetails.put("id", tokenManager.getCustomerId());
            payload.put("tenant", tenantDetails);
            int errorCode = postToEventHub(payload.toString());
            // Example: an ICA srid key counts as sent even when the post returned -1 or 401.
            if(errorCode == 201 || AndroidUtil.isIcaSridKey(srid)) {
                isTokenRefetched = true;
                sent = true;
            } else {
                // A -1 from postToEventHub ends up in the unexpected response branch below, not
                // here.
                if(errorCode == 401) {
                    // 401 Token is expired , call for refetching the token again from the SF server
                    String storeId = getStoreId();
                    if (storeId != null) {
                        // Only refetch when the event belongs to the current store
                        if (srid.equalsIgnoreCase(storeId)) {
                            // current storekey matches to that for which we have 401 for the token
                            AppLogger.warn("EventHubHelper", "Cas Token found to be invalid, Refetching CAS Token from SF, will not send data to event hub now");
                            // Called with the current store id before the ticket refetch starts.
                            tokenManager.log(storeId);

                            //Call for refetching token
                            refetchCasToken();
                        } else {
                            AppLogger.info("EventHubHelper", "Uploading event to event hub failed, not retrying since the payload belongs to a different store than current store");
                        }
                    }
                } else {
                    AppLogger.info("EventHubHelper", "Unexpected response code, unable to upload event to event hub");
                }
            }
        } catch (Exception e) {
            // Any exception from loading credentials or building the JSON is logged here and the
            // method returns false.
            AppLogger.info("EventHubHelper", "Exception in uploadToEventHub : " + e.toString());
            sent = true;
        }
       return isTokenRefetched;
    }
}
