/*
 * Fetches and stores the PNA agent configuration for a PNA store. The request is first validated,
 * then the gateway auth data for the detection store id is checked for a legacy redirect. If that
 * redirect ends in config.xml, it may be appended to the store's URL, and any other redirect ends
 * the request with an error. The config URI built from the store URL is then downloaded through
 * the auth manager and parsed as XML. On success the result is saved on the CitrixPNAServer, and
 * every path returns getResponse for the stored request.
 */
package com.pelvaro.client.Receiver.repository.stores.api.pna;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.exceptions.AuthManException;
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
import com.pelvaro.client.Receiver.repository.http.CHttpGet;
import com.pelvaro.client.Receiver.repository.parsers.CParser;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.util.HtmlParserUtil;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Downloads the PNA agent configuration of a PNA store
 */
public class ConfigService extends ApiService implements IApiService.StoreApi {
    private static final String TAG = "PNAConfig";

    @NonNull
    @Override
    public StoreParams.ApiParams.Response executeRequest(@NonNull StoreParams.ApiParams.Request request) {
        // Validation runs first, but its error is reported only after setRequest, so the error
        // response is built for this request.
        ErrorType errorType = checkRequest(request);
        IAuthManager am = InjectionFactory.getAuthManager();

        setRequest(request);

        if (errorType != null) {
            setResponseAndError(false, errorType);
            return getResponse(request);
        }

        String detectedPNAServerURL=null;
        try {
            // Redirect detection is optional: if fetching gateway auth data fails, the stack trace
            // is printed and the store's own URL is used.
            AuthMan.AgAuthData agAuthData = am.getGatewayAuthDataForStore(getRequest()
                    .getStoreIdToUseForDetection(), false, false);
            String setClientResponseBody = ((AuthMan.AgAuthData) agAuthData).getLegacySetClientResponseBody();
            if (setClientResponseBody != null) {
                detectedPNAServerURL = HtmlParserUtil.extractRedirectFromHtml(setClientResponseBody);
            }
        } catch (AuthManException exception) {
            exception.printStackTrace();
        }

        CitrixPNAServer server = null;

        try {
            // Only CITRIX_PNA stores are handled; any other type leaves server null and ends with
            // ERROR_PNA_CONFIG_INVALID_STORE below.
            if (request.getStore().getStoreType() == Store.StoreType.CITRIX_PNA) {
                server = (CitrixPNAServer) (request.getStore());

                if ((detectedPNAServerURL != null) && !detectedPNAServerURL.isEmpty()) {
                    // The redirect must end in config.xml, ignoring case; for example
                    // ".../PNAgent/CONFIG.XML" passes, while ".../login.aspx" ends the request
                    // with an unexpected-response error.
                    if (!detectedPNAServerURL.toLowerCase().endsWith("config.xml".toLowerCase())) {
                        setResponseAndError(false, ErrorType.ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED);
                        return getResponse(request);
                    } else if (!UrlUtil.checkURLPath(server.getURL(), "config.xml")) {
                        URI updatedUri = UrlUtil.appendPath(server.getURL(),detectedPNAServerURL);
                        URL detectedUrl = new URL(updatedUri.toString());
                        server.setURL(detectedUrl);
                    }
                }
            }
        } catch (MalformedURLException e) {
            // If the combined URL is malformed, server is already set, so the flow goes on with
            // the unchanged store URL.
            e.printStackTrace();
        }

        if (server == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_CONFIG_INVALID_STORE);
            return getResponse(request);
        }

        URI configUri = getPNAgentConfigURI(server.getURL());
        if (configUri == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_CONFIG_URI_NULL);
            return getResponse(request);
        }

        // A null result means the download helper has already recorded the error through
        // caughtException, so the response is returned as is.
        PNAConfig pnaConfig = downloadPNAgentConfig(configUri, request.getStore().getStoreId());
        if (pnaConfig == null) {
            return getResponse(request);
        }

        server.setPNAgentConfig(pnaConfig);
        setResponseAndError(true, null);

        return getResponse(request);
    }

    /**
     * Maps the base class's generic validation failures to config-specific error codes; any case
     * not listed becomes ERROR_PNA_CONFIG_INVALID_REQUEST.
     */
    @Override
    protected ErrorType getErrorType(final ServiceErrorType serviceErrorType) {
        ErrorType errorType;
        switch (serviceErrorType) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_PNA_CONFIG_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_PNA_CONFIG_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_PNA_CONFIG_INVALID_REQUEST;
                break;
        }
        return errorType;
    }

    @Override
    protected ResponseType getResponseType(boolean isValidResponse) {
        return isValidResponse ? ResponseType.PNA_CONFIG_FOUND : ResponseType.PNA_CONFIG_NOT_FOUND;
    }

    private URI getPNAgentConfigURI(URL serverURL) {
        Log.i(TAG, "getPNAgentConfig for :" + serverURL.toString());
        return UrlUtil.getPNAConfigURI(serverURL);
    }

    /**
     * Builds the auth manager parameters, then sends a GET with the common headers and the PNA
     * config Accept header, following redirects. The body is then parsed with the injected config
     * parser. Each failing step reports through caughtException, passing along the stream it has
     * so far, and returns null.
     */
    private PNAConfig downloadPNAgentConfig(@NonNull URI configUri, String storeId) {
        IAuthManager am = InjectionFactory.getAuthManager();
        AMParams.AMRequestParams requestParams;
        try {
            requestParams = generateAMRequest(storeId);
        } catch (AMException e) {
            e.printStackTrace();
            caughtException(e, e.getType(), null /*inputStream*/);
            return null;
        }
        CHttpGet httpRequest = new CHttpGet(configUri);
        HttpUtil.setCommonHeaders(httpRequest);
        HttpUtil.setAcceptHeader(httpRequest, HttpUtil.AcceptHeaderType.ACCEPT_PNA_CONFIG_CONTENT_TYPE);
        httpRequest.setRedirecting(true);


        InputStream inputStream = null;
        try {
            inputStream = am.downloadPNAgentConfig(requestParams, httpRequest);
        } catch (AMException e) {
            caughtException(e, e.getType(), inputStream);
            return null;
        }

        CParser<PNAConfig> xmlParser;
        try {
            xmlParser = StoreInjectionFactory.getPNAgentConfigParser();
        } catch (XmlPullParserException e) {
            caughtException(e, ErrorType.ERROR_PNA_CONFIG_XML_PARSER_INSTANTIATION_EXCEPTION, inputStream);
            return null;
        }

        try {
            xmlParser.parse(inputStream);
        } catch (ParserException e) {
            caughtException(e, ErrorType.ERROR_PNA_CONFIG_XML_PARSER_PARSING_EXCEPTION, inputStream);
            return null;
        }

        // The stream is closed here only on the success path, once parsing has finished reading
        // it.
        AMUtils.closeStream(inputStream);
        // generate is called after parse, because it builds the config from what the parser has
        // read.
        PNAConfig pnaConfig = xmlParser.generate();
        return pnaConfig;
    }
}
