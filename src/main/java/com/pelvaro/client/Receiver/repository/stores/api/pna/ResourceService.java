/*
 * Fetches the list of resources a PNAgent store publishes and attaches that list to the store.
 * addResource validates the request and requires the store to be a CitrixPNAServer with a resource
 * enumeration URI. It then calls downloadResourceList, which posts an XML body built from the
 * store's credential through the auth manager and parses the reply into a PNAResourceDocument.
 * Each failing step records an error through the inherited setResponseAndError or caughtException
 * and stops, and every path of addResource ends in getResponse. The two overrides at the end
 * supply the resource-specific error codes and response types.
 */
package com.pelvaro.client.Receiver.repository.stores.api.pna;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.http.CStringEntity;
import com.pelvaro.client.Receiver.repository.parsers.CParser;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAResourceDocument;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.XmlBuilderUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class ResourceService extends ApiService implements IApiService.ResourceApi {
    private static final String TAG = "PNAResService";

    @NonNull
    @Override
    public StoreParams.ResourceParams.Response addResource(@NonNull StoreParams.ResourceParams.Request request) {
        setRequest(request);

        PNAResourceDocument pnaResourceDocument;

        // checkRequest returns null when the request passes; any error it returns is recorded as a
        // failed response and returned at once.
        ErrorType error = checkRequest(request);
        if (error != null){
            setResponseAndError(false, error);
            return getResponse(request);
        }

        // The request has the store (CitrixPNAServer)
        // Retrieve resource enumeration URL from server

        CitrixPNAServer store = request.getStore() instanceof CitrixPNAServer ? (CitrixPNAServer)request.getStore() : null;
        // A store of any other type, or no store, is rejected with the invalid-store error instead
        // of failing on a cast.
        if (store == null){
            setResponseAndError(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_INVALID_STORE);
            return getResponse(request);
        }

        URI resourceEnumerationUrl = store.getResourceEnumerationURI();
        if (resourceEnumerationUrl == null){
            setResponseAndError(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_URI_NULL);
            return getResponse(request);
        }

        pnaResourceDocument = downloadResourceList(store, resourceEnumerationUrl);

        // A null document means downloadResourceList has already recorded the error, so the
        // response is returned without setting another one.
        if (pnaResourceDocument == null) return getResponse(request);

        // The store's resource list is replaced, and the response marked successful, only after a
        // document was parsed.
        store.setResourceList(pnaResourceDocument);

        setResponseAndError(true, null);

        return getResponse(request);
    }

    @Nullable
    PNAResourceDocument downloadResourceList(@NonNull CitrixPNAServer store, @NonNull URI url) {
        PNAResourceDocument pnaResourceDocument;

        // Prepare xml body to be posted.
        String xmlBody = XmlBuilderUtil.getXmlBodyForPNAResourceEnumeration(store.getCredential());

        if (xmlBody == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_BODY_NULL);
            return null;
        }

        // The body carries the credential, so only its size is logged
        Log.i(TAG, "XMLbody length:" + xmlBody.length());

        // Post the resource document request
        IAuthManager authman = InjectionFactory.getAuthManager();

        // The auth request parameters come from the store id; if they cannot be built, the error
        // type carried by the AMException is recorded.
        AMParams.AMRequestParams amParams = null;
        try {
            amParams = generateAMRequest(store.getStoreId());
        } catch (AMException e) {
            e.printStackTrace();
            caughtException(e, e.getType(),null);
            return null;
        }

        PNAResponse pnaResponse;

        CHttpPost httpPost = new CHttpPost(url);
        CStringEntity stringEntity;
        try {
            // Building the entity declares a checked encoding exception, which is mapped to its
            // own resource-document error.
            stringEntity = new CStringEntity(xmlBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            caughtException(e, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return null;
        }

        // The body is labelled as UTF-8 XML, matching the encoding used to build the entity.
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("text/xml");
        httpPost.setEntity(stringEntity);

        // Common headers go on first, then an Accept header for the PNA resource content type.
        HttpUtil.setCommonHeaders(httpPost);
        HttpUtil.setAcceptHeader(httpPost,
                HttpUtil.AcceptHeaderType.ACCEPT_PNA_RESOURCE_CONTENT_TYPE);

        try {
            // The post is sent through the auth manager together with the parameters built for
            // this store.
            pnaResponse = authman.downloadPNAgentResource(amParams, httpPost);
        } catch (AMException e) {
            caughtException(e, e.getType(),null);
            return null;
        }

        if (pnaResponse == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_NULL);
            return null;
        }

        // A reply can still carry a PNAgent error; it is converted to an ErrorType and treated as
        // a failure.
        PNAResponse.PNAError pnaError = pnaResponse.getError();
        if (pnaError != null){
            setResponseAndError(false, pnaError.convertToErrorType());
            return null;
        }

        // parse
        InputStream inputStream = pnaResponse.getInputStream();
        // Without a body stream there is nothing to parse, so a missing stream is its own error.
        if (inputStream == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_OUTPUT_STREAM_NULL);
            return null;
        }

        CParser<PNAResourceDocument> parser;
        try {
            parser = StoreInjectionFactory.getPNAResourceDocumentParser();
        } catch (XmlPullParserException e) {
            // If the parser cannot be created, the already-open stream is passed to
            // caughtException along with the error.
            caughtException(e, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, inputStream);
            return null;
        }
        try {
            parser.parse(pnaResponse.getInputStream());
        } catch (ParserException e) {
            caughtException(e, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, inputStream);
            return null;
        }

        // On success the stream is closed here, after parsing and before the document is built
        // from the parser.
        AMUtils.closeStream(inputStream);
        pnaResourceDocument = parser.generate();

        return pnaResourceDocument;
    }

    @Override
    protected ErrorType getErrorType(ApiService.ServiceErrorType serviceError) {
        ErrorType error;

        switch (serviceError){
            case STORE_NULL:
                error = ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_STORE_NULL;
                break;
            case STORE_URL_NULL:
                error = ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_NO_STORE_URL;
                break;
            default:
                error = ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_INVALID_REQUEST;
                break;
        }

        return error;
    }

    @Override
    protected ResponseType getResponseType(boolean documentFound){
        return documentFound ? ResponseType.RESOURCES_FOUND : ResponseType.RESOURCES_NOT_FOUND;
    }
}
