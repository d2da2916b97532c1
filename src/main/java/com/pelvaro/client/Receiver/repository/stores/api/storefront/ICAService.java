package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.config.Config;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.http.CStringEntity;
import com.pelvaro.client.Receiver.repository.parsers.CParser;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.XmlBuilderUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Service that downloads the ICA file
 */
public class ICAService extends ApiService implements IApiService.ResourceApi {
    /**
     * Tag for the log line that records the request body sent for the ICA download.
     */
    private static final String TAG = "ICAService";

    /**
     * Downloads the ICA document for a StoreFront resource and attaches it to that resource. Only
     * SfResource instances are accepted, because only they expose the launch URL used here.
     */
    @NonNull
    @Override
    public StoreParams.ResourceParams.Response addResource(@NonNull StoreParams.ResourceParams.Request request) {
        /** Set up the request and validate it */
        setRequest(request);
        ErrorType error = checkRequest(request);
        if (error != null) {
            setResponseAndError(false, error);
            return getResponse(request);
        }

        // The resource is checked in two steps, null first and then type, so each case reports its
        // own error code.
        Resource resource = request.getResource();
        if (resource == null) {
            /** resource is null */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_RESOURCE_NULL);
            return getResponse(request);
        } else if (!(resource instanceof SfResource)) {
            /** resource is of invalid type */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE);
            return getResponse(request);
        }

        // downloadICA returns 0 on success and -1 on error, and it sets the error itself before
        // returning -1.
        int result = downloadICA((SfResource) resource);
        if (result != 0) { // ERROR
            /** error already set while downloading */
            return getResponse(request);
        } else {
            setResponseAndError(true, null);
            return getResponse(request);
        }
    }

    /**
     * Download the ICA document for this resource and set it in this resource
     *
     * @param resource resource for which ica is to be downloaded
     * @return 0 on success, -1 on error
     */
    private int downloadICA(@NonNull SfResource resource) {

        // The launch URL is converted to a URI through its external form. A missing URL and one
        // that UrlUtil cannot parse both leave icaUri null, so both report the same error.
        URI icaUri = null;
        if (resource.getLaunchICAUrl() != null) {
            icaUri = UrlUtil.getURI(resource.getLaunchICAUrl().toExternalForm());
        }

        if (icaUri == null) {
            /** launch uri is missing or invalid */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_LAUNCH_URI_NULL);
            return -1;
        } else {
            // The store id comes from the request stored by setRequest, so this must run after
            // addResource has set the request.
            SFICADocument icaDocument =
                    downloadICADocument(icaUri, getRequest().getStore().getStoreId());

            if (icaDocument == null) {
                /** error already set while downloading */
                return -1;
            } else {
                // The ICA document is attached to the resource only when download and parsing both
                // succeed.
                resource.setICADocument(icaDocument);
                return 0;

            }
        }
    }

    /**
     * Download the ICA document for this resource
     *
     * @param uri uri from which ica is to be downloaded
     * @param storeId store ID
     * @return SFICADocument representing the ICA document
     */
    @Nullable
    private SFICADocument downloadICADocument(@NonNull URI uri, String storeId) {
        // The body posted to StoreFront is built from the device's local IP and the configured
        // device id. When no body can be built, the method stops before any network work.
        String clientIP = CitrixApplication.getInstance().getLocalIp();
        String xmlBody = XmlBuilderUtil.getXmlBodyForSFICAFile(clientIP, Config.DEVICE_ID);

        if (xmlBody == null) {
            /** xml body to post is null */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_XML_BODY_NULL);
            return null;
        } else {
            // The full request body, which contains the local IP and device id, is written to the
            // log at info level.
            Log.i(TAG, "XMLbody:" + xmlBody);
        }

        SFICADocument icaDocument = null;
        InputStream is = null;

        /** Get AuthManager instance to perform the downloading of the ICA
         * document
         */
        IAuthManager authManager = InjectionFactory.getAuthManager();

        /** Generate AM Request */
        AMParams.AMRequestParams amRequest = null;
        try {
            amRequest = generateAMRequest(storeId);
        } catch (AMException e) {
            caughtException(e, e.getType(), null);
            return null;
        }

        // Unlike the document services, this one also treats a null request from generateAMRequest
        // as an error.
        if (amRequest == null) {
            /** null request parameters */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_AM_PARAMS_NULL);
            return null;
        }

        /** prepare ica request to post to uri*/
        CHttpPost httpPost = new CHttpPost(uri);
        // The body is encoded in UTF-8 and the same value is declared as the content encoding; the
        // content type marks it as launch parameters.
        CStringEntity stringEntity = null;
        try {
            stringEntity = new CStringEntity(xmlBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            caughtException(
                    e,
                    ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY,
                    null);
            return null;
        }
        // Reached only when the entity was created, because the failure branch above returns.
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/vnd.citrix.launchparams+xml");
        httpPost.setEntity(stringEntity);

        /** Add required headers to the ICA request */
        HttpUtil.setCommonHeaders(httpPost);
        // HTTP POST is used here, not GET, because the launch parameters travel in the body.
        HttpUtil.setAcceptHeader(httpPost, HttpUtil.AcceptHeaderType.ACCEPT_SF_ICA_CONTENT_TYPE);

        // caughtException receives the stream so it can release it on failure; after a failed call
        // the stream is still null.
        try {
            /** Download the ICA document through the auth manager */
            is = authManager.downloadSFICA(amRequest, httpPost);
        } catch (AMException e) {
            caughtException(e, e.getType(), is);
            return null;
        }

        /** Instantiate an ICA document parser from Injection factory */
        CParser<SFICADocument> parser = null;
        try {
            parser = StoreInjectionFactory.getSFICADocumentParser();
        } catch (XmlPullParserException e) {
            caughtException(
                    e,
                    ErrorType.ERROR_SF_ICA_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION,
                    is);
            return null;
        }

        /** parse the xml response stream*/
        try {
            // The stream is closed on the success path only after a full parse. On every failure
            // branch it goes to caughtException instead.
            parser.parse(is);
        } catch (ParserException e) {
            caughtException(e, ErrorType.ERROR_SF_ICA_XML_PARSER_PARSING_EXCEPTION, is);
            return null;
        }

        /** close the stream */
        AMUtils.closeStream(is);

        /** generate the ICA document from parsing of the xml stream */
        icaDocument = parser.generate();

        /** Return the ICA document model for successfully parsed response */
        return icaDocument;
    }

    @Override
    protected ErrorType getErrorType(ServiceErrorType eErrorType) {
        // Maps generic validation failures onto the SF ICA error codes, which ICAURLService
        // shares.
        ErrorType errorType;
        switch (eErrorType) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_SF_ICA_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_SF_ICA_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_SF_ICA_INVALID_REQUEST;
        }
        return errorType;
    }

    @Override
    protected ResponseType getResponseType(boolean success) {
        // Chooses the response type that setResponseAndError reports for this service.
        return (success) ? ResponseType.ICA_FOUND : ResponseType.ICA_NOT_FOUND;
    }
}
