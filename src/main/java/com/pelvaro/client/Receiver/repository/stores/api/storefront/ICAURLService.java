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
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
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
public class ICAURLService extends ApiService {

    /**
     * Tag for the log line that records the posted request body.
     */
    private static final String TAG = "ICAURLService";
    /**
     * Downloads an ICA document from a URL supplied as a string in the request, not from a
     * resource object. On success the ICA content is placed into the response data.
     */
    @NonNull
    public StoreParams.ResourceParams.Response addResourceURI(@NonNull StoreParams.ResourceParams.Request request) {
        /** Set up the request and validate it */
        setRequest(request);
        ErrorType error = checkRequest(request);
        if (error != null) {
            setResponseAndError(false, error);
            return getResponse(request);
        }

        // A null URL string is reported with the resource-null error code.
        String resourceURI = request.getResourceUrl();
        if (resourceURI == null) {
            /** resource is null */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_RESOURCE_NULL);
            return getResponse(request);
        }

        // On failure the error variable is known to be null here, since the method returned
        // earlier if it was not. The code recorded inside the download is therefore overwritten
        // with null.
        SFICADocument icaDocument = downloadPinnedICA(resourceURI);
        if (icaDocument == null) {
            setResponseAndError(false, error);
            return getResponse(request);
        }

        // The response is fetched before success is set and then returned with the ICA data
        // attached.
        StoreParams.ResourceParams.Response response = getResponse(request);
        response.setData(icaDocument.getICA());
        setResponseAndError(true, null);
        return response;
    }

    /**
     * Download the ICA document for this resource
     *
     * @param pinnedURI uri from which ica is to be downloaded
     * @return SFICADocument representing the ICA document
     */
    private SFICADocument downloadPinnedICA(@NonNull String pinnedURI) {

        // A string that UrlUtil cannot turn into a URI produces the launch-URI-null error.
        URI icaUri = UrlUtil.getURI(pinnedURI);

        if (icaUri == null) {
            /** uri could not be parsed */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_LAUNCH_URI_NULL);
            return null;
        } else {
            // The store id comes from the request held by setRequest, which addResourceURI sets
            // first.
            SFICADocument icaDocument =
                    downloadICADocument(icaUri, getRequest().getStore().getStoreId());

            if (icaDocument == null) {
                /** error already set while downloading */
                return null;
            } else {
                return icaDocument;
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
        // The body contains the local IP and the device id. A null body stops the method before
        // any auth or network work.
        String clientIP = CitrixApplication.getInstance().getLocalIp();
        String xmlBody = XmlBuilderUtil.getXmlBodyForSFICAFile(clientIP, Config.DEVICE_ID);

        if (xmlBody == null) {
            /** xml body to post is null */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_XML_BODY_NULL);
            return null;
        } else {
            // The full request body, with local IP and device id, is written to the log at info
            // level.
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

        // A null request from generateAMRequest is treated as an error, separate from the
        // exception path.
        if (amRequest == null) {
            /** null request parameters */
            setResponseAndError(false, ErrorType.ERROR_SF_ICA_AM_PARAMS_NULL);
            return null;
        }

        /** prepare ica request to post to uri*/
        CHttpPost httpPost = new CHttpPost(uri);
        // Building the entity can throw UnsupportedEncodingException for the named charset; no
        // stream exists yet, so null is passed.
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
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/vnd.citrix.launchparams+xml");
        httpPost.setEntity(stringEntity);

        /** Add required headers to the ICA request */
        HttpUtil.setCommonHeaders(httpPost);
        // A POST with launch parameters in the body and an ICA Accept type, the same as in
        // ICAService.
        HttpUtil.setAcceptHeader(httpPost, HttpUtil.AcceptHeaderType.ACCEPT_SF_ICA_CONTENT_TYPE);

        try {
            /** Download the ICA document through the auth manager */
            is = authManager.downloadSFICA(amRequest, httpPost);
        } catch (AMException e) {
            // On download failure the stream is passed to caughtException for cleanup; it is still
            // null at this point.
            caughtException(e, e.getType(), is);
            return null;
        }

        /** Instantiate an ICA document parser from Injection factory */
        CParser<SFICADocument> parser = null;
        try {
            // Parser setup happens after the download, so a failure here must release the stream
            // that was already opened.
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
            // Parsing must finish before the stream is closed; on failure caughtException takes
            // over the stream.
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
        // Uses the same SF ICA error codes as ICAService.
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
        // Uses the same ICA response types as ICAService, so callers cannot tell which service
        // produced the response.
        return (success) ? ResponseType.ICA_FOUND : ResponseType.ICA_NOT_FOUND;
    }
}
