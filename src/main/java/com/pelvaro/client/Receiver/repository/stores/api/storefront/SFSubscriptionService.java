/*
 * Turns a StoreFront resource's subscription (favourite) on or off on the server. addResource
 * validates the request and requires an SfResource, then hands off to updateResourceSubscription,
 * which builds a UTF-8 XML subscribe or unsubscribe body and posts it to the resource's
 * subscription URL through the auth manager. The helper returns 0 or -1, and records its own error
 * before every -1, so addResource only builds the response. On success the resource's favourite
 * flag is set to match the request. getErrorType and getResponseType supply this service's own
 * error and response codes to the ApiService base.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.Config;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.http.CStringEntity;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.XmlBuilderUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class SFSubscriptionService extends ApiService implements IApiService.ResourceApi 
{
    private static final String TAG = "SFSubscriptionService";

    /**
     * Action words placed in the XML body: SUBSCRIBE when the request's subscribe flag is true,
     * UNSUBSCRIBE otherwise.
     */
    private static final String SUBSCRIBE = "subscribe";
    private static final String UNSUBSCRIBE = "unsubscribe";
    /**
     * Update mode sent with every subscription update, whichever action is chosen.
     */
    private static final String UPDATEDATAMODE = "merge";

    /**
     * Every path returns a response: a failed request check, a null resource and a non-SfResource
     * each end with a failure state, and only a zero status from updateResourceSubscription counts
     * as success.
     */
    @NonNull
    @Override
    public StoreParams.ResourceParams.Response addResource(@NonNull StoreParams.ResourceParams.Request mRequest) 
    {
        setRequest(mRequest);
        // A null ErrorType means the request passed the base checks; any other value is recorded
        // as the failure.
        ErrorType error = checkRequest(mRequest);
        StoreParams.ResourceParams.Response mResponse= null;

        if(error != null)
        {
            setResponseAndError(false, error);

            mResponse = getResponse(mRequest);
        }
        else
        {
            Resource resource = mRequest.getResource();
            if(resource == null)
            {
                setResponseAndError(false, ErrorType.ERROR_SF_ICA_RESOURCE_NULL);
                mResponse = getResponse(mRequest);
            }
            else if(!(resource instanceof SfResource))
            {
                setResponseAndError(false, ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE);
                mResponse = getResponse(mRequest);
            }
            else
            {
                SfResource mSfResource = (SfResource)resource;
                // The subscribe flag selects the action; for example, true sends a subscribe body
                // and, on success, sets favourite to true.
                int Status = updateResourceSubscription(mSfResource, mRequest.getSubscribe(), mRequest.getStore().getStoreId());
                
                if(Status != 0)
                {
                    // No error is set here because the helper has already recorded the failure
                    // before returning -1.
                    mResponse = getResponse(mRequest);
                }
                else
                {
                    //Successfully Subscribed 
                    setResponseAndError(true, null);
                    // The local favourite flag changes only after the server call succeeds, so a
                    // failed call leaves it as it was.
                    resource.setFavourite(mRequest.getSubscribe());
                    mResponse = getResponse(mRequest);
                }
            }
        }

        return mResponse;
    }

    /**
     * Returns 0 when the post completes without an AMException and -1 on any earlier failure.
     */
    private int updateResourceSubscription(@NonNull SfResource mSfResource, @NonNull boolean xmlType, String storeId)
    {
        IAuthManager mAuthManager = InjectionFactory.getAuthManager();

        AMParams.AMRequestParams mAmRequestParams = null;
        try {
            // generateAMRequest may throw or return null; both are treated as failure, and a
            // thrown exception keeps its own error type.
            mAmRequestParams = generateAMRequest(storeId);
        } catch (AMException e) {
            caughtException(e, e.getType(), null);
            return -1;
        }

        if(mAmRequestParams == null)
        {
            setResponseAndError(false, ErrorType.ERROR_SF_SUBSCRIPTION_PARAMS_NULL);
            return -1;
        }

        // The subscription URL is converted through its external string form; a null URI stops
        // before any request is built.
        URI mUri = UrlUtil.getURI(mSfResource.getSubscriptionURL().toExternalForm());
        if(mUri==null)
        {
            setResponseAndError(false, ErrorType.ERROR_SF_SUBSCRIPTION_LAUNCH_URI_NULL);
            return -1;
        }

        CHttpPost mHttpPost = new CHttpPost(mUri);

        try
        {
        	String fullXmlPayload = "";
            if(xmlType)
            {
            	fullXmlPayload = XmlBuilderUtil.getXmlRequestForSFSubscriptionUpdate(SUBSCRIBE, UPDATEDATAMODE, Config.DEVICE_ID);
            }
            else
            {
            	fullXmlPayload = XmlBuilderUtil.getXmlRequestForSFSubscriptionUpdate(UNSUBSCRIBE, UPDATEDATAMODE, Config.DEVICE_ID);
            }
            // The body is encoded as UTF-8 with a subscription-update content type; an
            // UnsupportedEncodingException here maps to its own error code.
            CStringEntity entity = new CStringEntity(fullXmlPayload, "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/vnd.citrix.subscriptionupdate+xml");
            mHttpPost.setEntity(entity);
        }
        catch(TransformerException transEx)
        {
            // Both XML-building exceptions map to the same error type.
            caughtException(transEx, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
            return -1;
        }
        catch(ParserConfigurationException parserEx)
        {
            caughtException(parserEx, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
            return -1;
        }
        catch (UnsupportedEncodingException uee)
        {
            caughtException(uee, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return -1;
        }
        // The Accept header requests the subscription result/conflict content type.
        HttpUtil.setCommonHeaders(mHttpPost);
        HttpUtil.setAcceptHeader(mHttpPost, HttpUtil.AcceptHeaderType.ACCEPT_SF_SUBSCRIPTIONRESULT_CONFLICT_CONTENT_TYPE);
        InputStream mIn= null;
        try
        {
            // No response body is read here; reaching the return below only means the auth manager
            // call did not throw.
            mAuthManager.updateSFResourceSubscription(mAmRequestParams, mHttpPost);
        }
        catch(AMException amex)
        {
            caughtException(amex, amex.getType(), mIn);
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
                return ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL;

            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_NO_STORE_URL;

            default:
                return ErrorType.ERROR_SF_SUBSCRITPION_INVALID_REQUEST;

        }
    }

    /**
     * Maps the success flag onto this service's subscription response types.
     */
    @Override
    protected ResponseType getResponseType(boolean status)
    {
        return status ? ResponseType.SF_SUBSCRIPTION_SUCCESSFULL :  ResponseType.SF_SUBSCRIPTION_FAILED;
    }

}
