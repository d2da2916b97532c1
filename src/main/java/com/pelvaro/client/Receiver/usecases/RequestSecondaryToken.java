/*
 * Refreshes the secondary-token data of a store and saves the store back to the repository. A
 * blank or "-1" store ID falls back to the active front-door store. The request fails early unless
 * the store exists, is of the store-front type and has workspace enabled. After that check, the
 * store is made the only active front-door store, its auth domain, workspace address and primary
 * token are filled in from the auth manager, and, for stores with file sharing enabled, a
 * secondary token is fetched over HTTP POST. The store is then written back, and the listener gets
 * one success or error response.
 */
package com.pelvaro.client.Receiver.usecases;

import android.util.Log;

import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.RequestSecondaryTokenParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs as a use case: the request supplies the store ID, and the response goes to the use-case
 * callback as either onSuccess or onError.
 */
public class RequestSecondaryToken extends UseCase<RequestSecondaryTokenParams.Request, RequestSecondaryTokenParams.Response> {


    private final String TAG = "RequestSecondaryToken";

    @Override
    protected void executeUseCase()
    {
        // An ID that is null, empty or "-1" in any letter case means the active front-door store;
        // if the repository has none, the request fails.
        String selectedStoreID = getRequest().getStoreID();

        IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();

        if (selectedStoreID == null || selectedStoreID.isEmpty() || selectedStoreID.equalsIgnoreCase("-1"))
        {
            Log.i(TAG, "We treat storeid empty or null or -1 to mean ActiveStore.");
            // an empty store id means request for the active store to refresh its secondary ticket related data.
            selectedStoreID = storeRepository.getActiveFrontDoorStoreID();
            if (selectedStoreID == null)
            {
                Log.i(TAG, "Request For Secondary Token can't work if storeid not found in repository.");
                sendRequestSecondaryTokenErrorResponse();
                return;
            }
        }

        // The wrapper is only a lookup result; a missing ID ends with the error response before
        // anything is changed.
        IStoreRepository.UserStoreInput selectedStoreWrapper = storeRepository.getStore(selectedStoreID);
        if (selectedStoreWrapper == null)
        {
            Log.i(TAG, "Request For Secondary Token can't work if storeid not found in repository.");
            sendRequestSecondaryTokenErrorResponse();
            return;
        }

        // Only store-front stores carry secondary-token data, and this type check is what permits
        // the cast below.
        if (selectedStoreWrapper.getPreferredStore().getStoreType() != Store.StoreType.CITRIX_STOREFRONT)
        {
            Log.i(TAG, "Request For Secondary Token for non Store Front store.");
            sendRequestSecondaryTokenErrorResponse();
            return;
        }

        CitrixStoreFront citrixStoreFront = (CitrixStoreFront)selectedStoreWrapper.getPreferredStore();

        if (!citrixStoreFront.isWorkspaceEnabled()){
            Log.i(TAG, "Request For Secondary Token for non Workspace Enabled Store.");
            sendRequestSecondaryTokenErrorResponse();
            return;
        }

        IAuthManager am = InjectionFactory.getAuthManager();
        try
        {
            // These parameters carry only the store ID and are passed to the POST pre-request
            // further down.
            AMParams.AMRequestParams amParams = new AMParams.AMRequestParams();
            amParams.setStoreId(citrixStoreFront.getStoreId());

            // Make this the only active front door store
            storeRepository.resetActiveFrontDoorStoreToNew(citrixStoreFront.getStoreId());
            citrixStoreFront.setActiveFrontDoorStore(true);

            // The auth domain is read per store ID and stored on the store; it is read again below
            // to build the token URL.
            citrixStoreFront.setAthenaAuthDomain(am.getAthenaAuthDomain(citrixStoreFront.getStoreId()));

            Gson gson = new Gson();

            // The workspace address is kept as a JSON string built from the store's SRID, its
            // address and the constant 1.
            citrixStoreFront.setActiveWorkSpaceStoreAddress(gson.toJson(new IStoreRepository.PvtActiveWorkspaceAddressJson(citrixStoreFront.getSRID(), citrixStoreFront.getAddress(), 1)));

            citrixStoreFront.setAthenaPrimaryToken(gson.toJson(am.getAthenaPrimaryTokenForMigration(citrixStoreFront.getStoreId())));

            if(citrixStoreFront.isSharefileEnabledStore())
            {
                Log.i(TAG, "Sharefile enabled store.");
                InputStream inputStream = null;
                // Appends the auth domain as an "ad" query parameter, using '?' when the URL has
                // no query yet and '&' otherwise; for example "/sso" with domain D becomes
                // "/sso?ad=D", and "/sso?x=1" becomes "/sso?x=1&ad=D".
                String tokenUrl = citrixStoreFront.getAccessSSODataURL().toExternalForm().indexOf('?') < 0 ?
                        citrixStoreFront.getAccessSSODataURL().toExternalForm()
                                + "?ad=" + am.getAthenaAuthDomain(citrixStoreFront.getStoreId())
                        : citrixStoreFront.getAccessSSODataURL().toExternalForm()
                        + "&ad=" + am.getAthenaAuthDomain(citrixStoreFront.getStoreId());
                CHttpPost hp = new CHttpPost(tokenUrl);
                HttpUtil.setCommonHeaders(hp);
                HttpUtil.setAcceptHeader(hp, HttpUtil.AcceptHeaderType.ACCEPT_ALL);

                try {
                    // The POST response body is read to the end before the secondary token is
                    // requested with the same URL. An AMException from either step is logged and
                    // leaves the file-sharing token unset.
                    inputStream = am.preRequestSharefileSecondaryToken_usingPost(amParams, hp);

                    getStringFromInputStream(inputStream);
                    citrixStoreFront.setAthenaSecondaryTokenShareFile(am.getSecondaryToken(citrixStoreFront.getStoreId(), tokenUrl));
                    Log.i(TAG, "Refreshed Secondary Token succeeded.");
                }catch(AMException ame)
                {
                    Log.e(TAG, ame.getType().toString());
                }

                if (inputStream != null)
                    AMUtils.closeStream(inputStream);

            }else
                Log.i(TAG, "Sharefile NOT enabled store.");

            // The primary token is read from the auth manager a second time, after the
            // file-sharing branch, so the stored value reflects the auth manager's state at this
            // point.
            citrixStoreFront.setAthenaPrimaryToken(gson.toJson(am.getAthenaPrimaryTokenForMigration(citrixStoreFront.getStoreId())));

            // A store that already has an endpoint document is updated as after a logon; otherwise
            // it is added together with the user input stored under its ID.
            if (citrixStoreFront.haveEndPointDocument())
            {

                storeRepository.addOrUpdateStoreAfterSuccessfulLogon(storeRepository.getUserInput(citrixStoreFront.getStoreId()), citrixStoreFront);
            }else
            {
                storeRepository.addStore(storeRepository.getUserInput(citrixStoreFront.getStoreId()), citrixStoreFront);
            }

        }catch(Exception e)
        {
            Log.e(TAG, e.toString());
        }


        sendRequestSecondaryTokenSuccessResponse();

    }

    /**
     * Both responses carry only a result type and a null payload.
     */
    private void sendRequestSecondaryTokenSuccessResponse() {

        RequestSecondaryTokenParams.Response responseValue = new RequestSecondaryTokenParams.Response(ResponseType.SECONDARY_TOKEN_REQUEST_SUCCESS, null);
        getUseCaseCallback().onSuccess(responseValue);
    }

    private void sendRequestSecondaryTokenErrorResponse() {

        RequestSecondaryTokenParams.Response responseValue = new RequestSecondaryTokenParams.Response(ResponseType.SECONDARY_TOKEN_REQUEST_FAILED, null);
        getUseCaseCallback().onError(responseValue);
    }

    // convert InputStream to String
    private String getStringFromInputStream(InputStream is) {

        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = 0;
        try {
            result = bis.read();
            while(result != -1) {
                byte b = (byte)result;
                buf.write(b);
                result = bis.read();
            }

            return buf.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String toString() {
        // Returns a fixed name, whatever the request or state.
        return "RequestSecondaryToken";
    }
}
