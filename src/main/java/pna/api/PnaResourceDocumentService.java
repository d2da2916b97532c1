/*
 * Fetches a PNA resource document for a store and attaches it to that store. addResource records
 * the request, runs the inherited validation, requires a PnaStore with a web URI, then calls
 * requestResources. requestResources builds an XML body from the store session and gets auth flags
 * from the store nickname. It POSTs the body through the auth service client and parses the
 * returned stream into a PnaResourceDocument. Each failure is recorded with setResult or
 * handleException before buildResourceResult reports it, and responseTypeFor turns the success
 * flag into RESOURCES_FOUND or RESOURCES_NOT_FOUND.
 */
package pna.api;

import app.cache.PnaResourceDocument;

import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;
import app.parse.DocumentParser;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.XmlRequestBuilder;

import http.client.CustomHttpPost;
import http.client.CustomStringEntity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for retrieving the PNA resource document for a PNA store
 */
public class PnaResourceDocumentService extends ApiService implements IApiService.ResourceApi {

    /**
     * Tag passed to every AppLogger call in requestResources.
     */
    private static final String LOG_TAG = "PNAResService";

    @Override
    public MessageResponse addResource(ResourceStoreRequest request) {
        // The request is recorded before validation, so every early return below reports against
        // this request.
        setRequest(request);
        ErrorType oops = validateRequest(request);
        if (oops != null) {
            setResult(false, oops);
            return buildResourceResult(request);
        }

        // A null store also fails the instanceof test, so it ends here with the invalid-store
        // error.
        PnaStore pnaStore = request.getStore() instanceof PnaStore ? (PnaStore) request.getStore() : null;
        if (pnaStore == null) {
            setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_INVALID_STORE);
            return buildResourceResult(request);
        }

        URI pnaServiceUri = pnaStore.getWebUri();
        if (pnaServiceUri == null) {
            setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_URI_NULL);
            return buildResourceResult(request);
        }

        // On failure requestResources has already recorded the error, so this branch only builds
        // the result without calling setResult again.
        PnaResourceDocument resourceDocument = requestResources(pnaStore, pnaServiceUri);
        if (resourceDocument == null) {
            return buildResourceResult(request);
        }

        // The store receives the document only after the request, response and parse all
        // succeeded.
        pnaStore.setConnection(resourceDocument);

        setResult(true, null);
        return buildResourceResult(request);
    }

    @Override
    protected ErrorType mapServiceError(ServiceErrorType errorType) {
        // Generic validation errors are translated into resource-document codes, and every other
        // value becomes the invalid-request code.
        switch (errorType) {
            case STORE_NULL:
                return ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_NO_STORE_URL;
            default:
                return ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean success) {
        return success ? ResponseType.RESOURCES_FOUND : ResponseType.RESOURCES_NOT_FOUND;
    }

    /**
     * Returns null on any failure after recording the cause; callers must not call setResult again
     * in that case.
     */
    PnaResourceDocument requestResources(PnaStore pnaStore, URI pnaUrl) {
        // Build XML request body
        String xmlBody = XmlRequestBuilder.buildProtocolRequest(pnaStore.getSession());
        // A null body stops the call before any auth or network work is done.
        if (xmlBody == null) {
            setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_BODY_NULL);
            return null;
        }
        // The body may carry credentials, so only its length is logged
        AppLogger.warn(LOG_TAG, "XMLbody length:" + xmlBody.length());
        AuthServiceClient authServiceClient = ServiceLocator.getDataStore();
        AMParams.AMAuthFlags authFlags;
        // Flags come from the store id (its nickname), not from the web URI that the POST is sent to.
        try {
            // The flags must exist before the POST, because fetchPnaResponse takes them together
            // with the request.
            authFlags = createAmParams(pnaStore.getNickname());
        } catch (AMException e) {
            AppLogger.info(LOG_TAG, AppLogger.stackTraceOf(e));
            handleException(e, e.getType(), null);
            return null;
        }

        // The inner block limits the entity variable to building the request body.
        CustomHttpPost postRequest = new CustomHttpPost(pnaUrl);
        {
            StringEntity httpEntity = null;
            try {
                httpEntity = new CustomStringEntity(xmlBody, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                handleException(e, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
                return null;
            }
            // The body is sent as UTF-8 text/xml, matching the charset used to build the entity.
            httpEntity.setContentEncoding("UTF-8");
            httpEntity.setContentType("text/xml");
            postRequest.setEntity(httpEntity);
        }
        // Common headers are added first, then the Accept header for the PNA resource content
        // type.
        HttpUtil.addCommonPostHeaders(postRequest);
        HttpUtil.setPostAcceptHeader(postRequest, HttpUtil.AcceptHeaderType.ACCEPT_PNA_RESOURCE_CONTENT_TYPE);

        PNAResponse pnaResponse = null;
        try {
            pnaResponse = authServiceClient.fetchPnaResponse(authFlags, postRequest);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }
        // The response is checked in three steps: not null, no error, then a stream present; each
        // failure has its own error code.
        if (pnaResponse == null) {
            setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_NULL);
            return null;
        }
        PNAResponse.PNAError error = pnaResponse.getError();
        if (error != null) {
            // The PNA error maps itself to an ErrorType, so the server's reason reaches the
            // result.
            setResult(false, error.toErrorType());
            return null;
        }
        InputStream in = pnaResponse.getStream();
        if (in == null) {
            setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_OUTPUT_STREAM_NULL);
            return null;
        }

        // Parse this stream
        DocumentParser parser;
        try {
            // On a parser creation failure the stream goes to handleException together with the
            // error.
            parser = ServiceFactory2.createAppDataSetParser();
        } catch (XmlPullParserException e1) {
            handleException(e1, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, in);
            return null;
        }
        try {
            parser.parse(pnaResponse.getStream());
        } catch (ParserException e) {
            handleException(e, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, in);
            return null;
        }
        // The stream is closed here only after a successful parse; on the failure paths it is
        // passed to handleException instead.
        AMUtils.closeQuietly(in);
        // The cast means a parser that produced some other type would throw ClassCastException
        // here.
        PnaResourceDocument retval = (PnaResourceDocument) parser.generate();
        return retval;
    }
}
