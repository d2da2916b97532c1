/*
 * Authenticates a StoreFront store against its web authentication endpoint and records the result
 * on the store. executeRequest validates the request and requires the store to be a
 * CitrixStoreFront. Only when the store is not yet authenticated does it call authenticateStore,
 * which posts to the web auth URI through the auth manager and accepts only an AUTH_SUCCESS
 * result. A store already marked authenticated gets a success response with no network call. The
 * flag is set to true only after a successful post.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;

import java.net.URI;

public class WebAuthService extends ApiService implements IApiService.StoreApi
{
    private static final String TAG = "WebAuthService";


    @NonNull
    @Override
    public StoreParams.ApiParams.Response executeRequest(@NonNull StoreParams.ApiParams.Request Request)
    {
        setRequest(Request);
        ErrorType error = checkRequest(Request);
        StoreParams.ApiParams.Response mResponse= null;
        if(error != null)
        {
            setResponseAndError(false, error);


            mResponse = getResponse(Request);
        }
        else
        {
            // Any store that is not a CitrixStoreFront, including null, leaves store null and is
            // reported as an invalid store.
            CitrixStoreFront store = null;
            if(Request.getStore() instanceof CitrixStoreFront)
                store = (CitrixStoreFront) Request.getStore();

            if(store == null)
            {
                setResponseAndError(false, ErrorType.ERROR_SF_WEB_AUTHENTICATION_INVALID_STORE);
                mResponse = getResponse(Request);
            }
            else
            {
                if(!store.isAuthenticated())
                {
                    // This is reached only for unauthenticated stores; a missing web auth URI
                    // returns at once without an attempt.
                    URI webAuthUri = store.getWebAuthUri();
                    if(webAuthUri == null)
                    {
                        setResponseAndError(false, ErrorType.ERROR_SF_WEB_AUTHENTICATION_URI_NULL);

                        mResponse = getResponse(Request);
                        return mResponse;
                    }

                    int Status = authenticateStore(webAuthUri, Request.getStore().getStoreId());
                    // A non-zero status means authenticateStore has already set the failure, so
                    // the store's flag stays false and a later call will try again.
                    if(Status != 0) {
                        mResponse = getResponse(Request);
                        return mResponse;
                    }
                    store.setAuthenticated(true);
                }

                // Success is reported both right after a fresh authentication and when the store
                // was already authenticated.
                setResponseAndError(true, null);
                mResponse = getResponse(Request);
            }
        }

        return mResponse;
    }

    /**
     * Returns 0 only when the auth manager call does not throw and its result type is
     * AUTH_SUCCESS, and -1 otherwise, after recording the error.
     */
    private int authenticateStore(@NonNull URI webAuthUri, String storeId)
    {
        IAuthManager mAuthManager = InjectionFactory.getAuthManager();

        AMParams.AMRequestParams mAmRequestParams = null;
        try {
            mAmRequestParams = generateAMRequest(storeId);
        } catch (AMException e) {
            caughtException(e, e.getType(), null);
            return -1;
        }

        if(mAmRequestParams == null)
        {
            setResponseAndError(false, ErrorType.ERROR_SF_WEB_AUTHENTICATION_PARAMS_NULL);
            return -1;
        }

        // The post carries the common headers and no body.
        CHttpPost mHttpPost = new CHttpPost(webAuthUri);
        HttpUtil.setCommonHeaders(mHttpPost);

        SFWebCacheResponse sfResponse= null;
        try
        {
            sfResponse = mAuthManager.authenticateSFWeb(mAmRequestParams, mHttpPost);
        }
        catch(AMException amex)
        {
            caughtException(amex, amex.getType(), null);
            return -1;
        }


        // Any result type other than AUTH_SUCCESS is treated as an unexpected response.
        if(SFWebCacheResponse.ResultType.AUTH_SUCCESS != sfResponse.getType())
        {
            setResponseAndError(false, ErrorType.ERROR_SF_WEB_AUTHENTICATION_RESPONSE_UNEXPECTED);

            return -1;
        }

        return 0;

    }

    /**
     * STORE_NULL and STORE_URL_NULL get their own codes; any other kind becomes an invalid-request
     * error.
     */
    @Override
    protected ErrorType getErrorType(ServiceErrorType errorType)
    {
        switch(errorType)
        {
            case STORE_NULL:
                return ErrorType.ERROR_SF_WEB_AUTHENTICATION_STORE_NULL;

            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_WEB_AUTHENTICATION_NO_STORE_URL_NO_GATEWAY_URL;

            default:
                return ErrorType.ERROR_SF_WEB_AUTHENTICATION_INVALID_REQUEST;

        }
    }

    /**
     * The documentFound flag is just the success status passed in by the base class.
     */
    @Override
    protected ResponseType getResponseType(boolean documentFound)
    {
        return documentFound ? ResponseType.WEB_AUTH_SUCCESS :  ResponseType.WEB_AUTH_FAILED;
    }

}
