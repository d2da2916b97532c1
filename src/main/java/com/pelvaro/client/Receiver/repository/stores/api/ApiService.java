/*
 * Base for store API calls that build an XML or plain HTTP request, send it through the
 * authentication client from ServiceLocator, and parse or read the reply. Subclasses call
 * setRequest first, then validateRequest, then an execute helper. Failure paths record their
 * outcome via setResult, which stores a ResponseType chosen by the subclass's responseTypeFor
 * together with an ErrorType. The build*Result methods wrap those two stored fields into the
 * response returned to the caller, so one instance holds the state of one request at a time.
 */
package com.pelvaro.client.Receiver.repository.stores.api;

import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.DetailedResponse;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;
import app.params2.SessionRequest;
import app.parse.DocumentParser;
import http.client.CustomHttpPost;
import http.client.CustomStringEntity;

import com.pelvaro.client.Receiver.config.Credential;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.XmlRequestBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ApiService {

    /**
     * Request-level problems found by validateRequest; each subclass turns them into its own
     * ErrorType through mapServiceError.
     */
    public enum ServiceErrorType {
        REQUEST_NULL,
        STORE_NULL,
        STORE_URL_NULL
    }

    /**
     * Set by setRequest; the cancellation check reads it each time it runs, so it must be set
     * before any authenticated fetch starts.
     */
    private BaseRequest request;

    /**
     * Written only by setResult and copied into responses by the build*Result methods; until
     * setResult runs it holds whatever an earlier call left, or null.
     */
    protected ErrorType errorType;

    private ResponseType responseType;

    /**
     * Cancellation token handed to the auth flags by createAmParams; the lambda looks the request
     * up only when the auth client polls it, so it reports the use case of the request current at
     * that moment.
     */
    private AMParams.AMAuthListener cancelCheck = () -> isRequestCancelled();

    private boolean isRequestCancelled() {
        return getRequest().getUsecase().isCancelled();
    }

    /**
     * Logs and records a failed result with the given type, except that an AMException whose
     * mapped type is user-cancelled or session-expired replaces it so callers can tell those cases
     * apart. For example, an AMException mapped to ERROR_AUTHMAN_SESSION_EXPIRED ends as that type
     * even when the caller passed ERROR_SF_ICA_XML_PARSER_PARSING_EXCEPTION. A non-null stream is
     * closed last.
     */
    protected void handleException(Exception ex, ErrorType type, InputStream stream) {
        AppLogger.error("ApiService", "Exception caught :", ex);
        if (ex instanceof AMException) {
            AMException amEx = (AMException) ex;
            ErrorType amErrorType = ServiceLocator.getDataStore().mapErrorType(amEx);

            if (amErrorType == ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER ||
                    amErrorType == ErrorType.ERROR_AUTHMAN_SESSION_EXPIRED) {

                type = amErrorType;
            }
        }

        setResult(false, type);
        if (stream != null) {
            AMUtils.closeQuietly(stream);
        }
    }

    /**
     * Checks the request, then its store, then the store URL, and returns the first mapped error;
     * null means all three are present and callers treat it as valid.
     */
    protected ErrorType validateRequest(BaseRequest request) {
        if (request == null) {
            return mapServiceError(ServiceErrorType.REQUEST_NULL);
        }
        Store store = request.getStore();
        if (store == null) {
            return mapServiceError(ServiceErrorType.STORE_NULL);
        }
        if (store.getUrl() == null) {
            return mapServiceError(ServiceErrorType.STORE_URL_NULL);
        }
        return null;
    }

    /**
     * Posts launch parameters (local IPv4 address and device name) as launchparams XML to icaUrl
     * and parses the reply into an SFICADocument. Each failure records its error with setResult
     * and returns null; the success path does not call setResult, so the caller sets the outcome.
     */
    protected SFICADocument executeSfIcaRequest(URI icaUrl, String storeName, String transactionId) {
        //build body
        String XMLbody = XmlRequestBuilder.buildLaunchParamsXml(AndroidUtil.getLocalIpv4Address(), DeviceInfo.getDeviceName());
        if (XMLbody == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_XML_BODY_NULL);
            return null;
        }
        AppLogger.warn("ApiService", "XMLbody:" + XMLbody);
        AuthServiceClient authService = ServiceLocator.getDataStore();

        AMParams.AMAuthFlags flags = null;
        try {
            flags = createAmParams(storeName);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }

        if (flags == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_AM_PARAMS_NULL);
            return null;
        }

        CustomHttpPost post = new CustomHttpPost(icaUrl);
        try {
            CustomStringEntity postEntity = new CustomStringEntity(XMLbody, HTTP.UTF_8);

            postEntity.setContentEncoding(HTTP.UTF_8);
            postEntity.setContentType("application/vnd.citrix.launchparams+xml");
            post.setEntity(postEntity);
            // Without a transaction id the common headers are added; with one, the header set that
            // carries it.
            if (transactionId == null) {
                HttpUtil.addCommonPostHeaders(post);
            } else
                HttpUtil.addPostHeadersWithTransactionId(post, transactionId);
            HttpUtil.setPostAcceptHeader(post, HttpUtil.AcceptHeaderType.ACCEPT_SF_ICA_CONTENT_TYPE);

        } catch (UnsupportedEncodingException e) {
            handleException(e, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return null;
        }
        InputStream in;
        try {
            in = authService.fetchLogoffStream(flags, post);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }

        DocumentParser parser;
        try {
            parser = ServiceFactory2.createLaunchResponseParser();
        } catch (XmlPullParserException e) {
            handleException(e, ErrorType.ERROR_SF_ICA_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, in);
            return null;
        }

        // On a parse failure handleException closes the stream; on success it is closed below
        // before the document is generated.
        try {
            parser.parse(in);
        } catch (ParserException e) {
            handleException(e, ErrorType.ERROR_SF_ICA_XML_PARSER_PARSING_EXCEPTION, in);
            return null;
        }
        AMUtils.closeQuietly(in);
        return (SFICADocument) parser.generate();
    }

    /**
     * Builds a PNA resource request from the store's session credential, the resource id, device
     * name and local IPv4 address, posts it as text/xml, and returns the reply body as text. The
     * resource id falls back to storeName when resource is null. Each failure records its error
     * and returns null; readStream may still record a copy error while returning partial text.
     */
    protected String executePnaIcaRequest(PnaStore store, String storeName, PnaResource resource, URI icaUrl, String transactionId) {

        String pnaStoreResourceId;
        if (resource != null) {
            pnaStoreResourceId = resource.getId();
        } else {
            pnaStoreResourceId = storeName;
        }
        Credential token = store.getSession();
        String localEndpointIpv4Address = AndroidUtil.getLocalIpv4Address();
        String XMLbody = XmlRequestBuilder.buildResourceRequest(token, pnaStoreResourceId, DeviceInfo.getDeviceName(), localEndpointIpv4Address);
        if (XMLbody == null) {
            setResult(false, ErrorType.ERROR_PNA_ICA_XML_BODY_NULL);
            return null;
        }
        AppLogger.warn("ApiService", "XMLbody:" + XMLbody);
        AuthServiceClient authService = ServiceLocator.getDataStore();

        AMParams.AMAuthFlags flags = null;
        try {
            // The flags use the store's nickname, not the storeName argument, which serves only as
            // the fallback resource id.
            flags = createAmParams(store.getNickname());
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }

        if (flags == null) {
            setResult(false, ErrorType.ERROR_PNA_ICA_AM_PARAMS_NULL);
            return null;
        }

        CustomHttpPost post = new CustomHttpPost(icaUrl);
        try {
            CustomStringEntity postEntity = new CustomStringEntity(XMLbody, HTTP.UTF_8);
            postEntity.setContentEncoding(HTTP.UTF_8);
            postEntity.setContentType("text/xml");
            post.setEntity(postEntity);
            if (transactionId == null)
                HttpUtil.addCommonPostHeaders(post);
            else
                HttpUtil.addPostHeadersWithTransactionId(post, transactionId);
            HttpUtil.setPostAcceptHeader(post, HttpUtil.AcceptHeaderType.ACCEPT_PNA_ICA_CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            handleException(e, ErrorType.ERROR_PNA_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return null;
        }

        PNAResponse response;
        try {
            response = authService.fetchPnaResponseForm(flags, post);
        } catch (AMException e) {
            handleException(e, e.getType(), null);
            return null;
        }
        if (response == null) {
            setResult(false, ErrorType.ERROR_PNA_ICA_RESPONSE_NULL);
            return null;
        }
        // A PNA-level error inside a delivered response is converted to its ErrorType and ends the
        // call.
        PNAResponse.PNAError responseError = response.getError();
        if (responseError != null) {
            setResult(false, responseError.toErrorType());
            return null;
        }

        InputStream stream = response.getStream();
        if (stream == null) {
            setResult(false, ErrorType.ERROR_PNA_ICA_OUTPUT_STREAM_NULL);
            return null;
        }
        String output = readStream(stream);
        AMUtils.closeQuietly(stream);
        return output;
    }

    protected abstract ErrorType mapServiceError(ServiceErrorType type);

    /**
     * Builds the auth flags for one call: the store id plus the shared cancellation check. A null
     * or empty name throws an AMException of type ERROR_STORE_CONFIG_NO_STORE_ID, so this method
     * itself never returns null.
     */
    protected AMParams.AMAuthFlags createAmParams(String storeName) throws AMException {

        if (null == storeName || storeName.isEmpty()) {
            throw new AMException(ErrorType.ERROR_STORE_CONFIG_NO_STORE_ID, new AMSystemException("Store ID null"));
        }

        AMParams.AMAuthFlags flags = new AMParams.AMAuthFlags();
        flags.setStoreId(storeName);
        flags.setCancellationToken(cancelCheck);
        return flags;
    }

    public BaseRequest getRequest() {
        return request;
    }

    /**
     * Reads the stream as UTF-8 line by line, trimming each line and ending it with a newline; for
     * example "  <a> \r\n  <b>" yields "<a>\n<b>\n". An IOException records
     * ERROR_PNA_ICA_COPY_FROM_STREAM_ERROR and returns what was read so far. Closing the stream is
     * left to the caller.
     */
    protected String readStream(InputStream in) {
        String s;
        StringBuilder result = new StringBuilder();
        try {
            InputStreamReader isreader = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isreader);

            while ((s = br.readLine()) != null) {
                result.append(s.trim());
                result.append("\n");
            }
        } catch (IOException e) {
            setResult(false, ErrorType.ERROR_PNA_ICA_COPY_FROM_STREAM_ERROR);
            AppLogger.info("ApiService", AppLogger.stackTraceOf(e));
        }
        return result.toString();
    }

    /**
     * The three builders package the stored responseType and errorType with data from the request,
     * so they must run after setResult for the outcome to be current.
     */
    protected DetailedResponse buildAjaxResult(SessionRequest request) {
        return new DetailedResponse(responseType, errorType, request.getToken(), request.getServiceUrl());
    }

    protected BaseResponse buildStoreResult(BaseRequest request) {
        return new BaseResponse(responseType, errorType, request.getUserInput());
    }
    protected MessageResponse buildResourceResult(ResourceStoreRequest request) {
        return new MessageResponse(responseType, errorType, request.getUserInput());
    }

    protected abstract ResponseType responseTypeFor(boolean error);

    /**
     * The flag reaches only responseTypeFor, so which ResponseType it selects is fixed by the
     * subclass.
     */
    protected void setResult(boolean error, ErrorType type) {
        responseType = responseTypeFor(error);
        errorType = type;
    }

    public void setRequest(BaseRequest request) {
        this.request = request;
    }
}
