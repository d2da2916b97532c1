/*
 * Wraps the storefront's HTTP calls. Each method sends a single request through AMUtils, passing a
 * pair of ErrorType codes for failures while the request is built and while it runs. It then
 * checks the response status and, for most methods, an expected content type, and copies the body
 * into an InputStream. Results are returned as a raw stream, a ResponseData, an AjaxResponse, an
 * SFWebCacheResponse or a boolean. The class holds no state, so calls are independent. Methods
 * taking a CustomHttpGet report failures through logRequestAndThrow, and those taking a
 * CustomHttpPost through logResponseAndThrow.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import http.client.CustomHttpGet;
import http.client.CustomHttpHead;
import http.client.CustomHttpPost;
import http.client.HeaderCopy;

import app.parse.MachinePowerOffParser;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import app.auth2.AjaxResponse;
import app.auth2.AuthManAdapter;

/**
 * Every public method follows the same three steps: create and execute the request, validate the
 * response, and copy its content. Each step has its own ErrorType, so a failure can be traced to
 * the stage and the endpoint. Callers supply the AuthManAdapter and AMAuthFlags, which are passed
 * through to AMUtils unchanged except in downloadGacsV2PrePostAuthResponse.
 */
public class StoreFrontApi {
    /**
     * HEAD overload: no body is read, so the returned AjaxResponse always carries a null stream.
     */
    public AjaxResponse executeAjaxRequest(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpHead requestData) throws AMException {
        HttpResponse hResp = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_WEB_AJAX_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_WEB_AJAX_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        int status = hResp.getStatusLine().getStatusCode();
        // Only a 200 yields the response headers. Any other status returns that status with null
        // headers, and no exception is raised for it.
        return new AjaxResponse(status, (InputStream) null, status == HttpStatus.SC_OK ? AMUtils.toHeaderList(hResp) : null);
    }

    /**
     * GET overload. On a 200 it copies the body and the headers. Any other status is returned with
     * null content and null headers, so the caller decides what a non-200 means.
     */
    public AjaxResponse executeAjaxRequest(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet requestData) throws AMException {
        InputStream content = null;
        ArrayList<HeaderCopy> headers = null;
        HttpResponse hResp = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_WEB_AJAX_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_WEB_AJAX_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        int status = hResp.getStatusLine().getStatusCode();
        // The content copy and the header list are built only for 200, so a 304 or an error status
        // never reaches getContentStream.
        if (status == HttpStatus.SC_OK) {
            try {
                content = AMUtils.getContentStream(hResp, ErrorType.ERROR_SF_WEB_AJAX_FILE_RESPONSE_COPY_EXCEPTION);
                headers = AMUtils.toHeaderList(hResp);
            } catch (AMException e) {
                AMUtils.logRequestAndThrow(amAuthFlags, requestData, hResp, e);
            }
        }
        return new AjaxResponse(status, content, headers);
    }

    /**
     * POST overload. It works like the GET version, but a copy failure is reported through
     * logResponseAndThrow instead of logRequestAndThrow.
     */
    public AjaxResponse executeAjaxRequest(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        InputStream content = null;
        ArrayList<HeaderCopy> headers = null;
        HttpResponse hResp = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_WEB_AJAX_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_WEB_AJAX_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        int status = hResp.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            try {
                content = AMUtils.getContentStream(hResp, ErrorType.ERROR_SF_WEB_AJAX_FILE_RESPONSE_COPY_EXCEPTION);
                headers = AMUtils.toHeaderList(hResp);
            } catch (AMException e) {
                AMUtils.logResponseAndThrow(amAuthFlags, requestData, hResp, e);
            }
        }
        return new AjaxResponse(status, content, headers);
    }

    /**
     * Returns the value of the first Content-Type header, or an empty string when the response has
     * none, so callers never get null.
     */
    static String getContentType(HttpResponse response) {
        Header firstHeader = response.getFirstHeader("Content-Type");
        return firstHeader != null ? firstHeader.getValue() : "";
    }

    /**
     * Reports web authentication as a result type rather than a body. The returned
     * SFWebCacheResponse has no content and no headers.
     */
    public SFWebCacheResponse authenticateWeb(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        // Starts as AUTH_FAILED and is switched to AUTH_SUCCESS only when the status check passes,
        // so any path that skips that line keeps the failure value.
        SFWebCacheResponse.ResultType result = SFWebCacheResponse.ResultType.AUTH_FAILED;
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_WEB_AUTHENTICATION_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_WEB_AUTHENTICATION_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            // A null content type is passed, so only the return status is checked here. The
            // response body is never read.
            AMUtils.checkResponseReturnStatus(httpResponse, (String) null, ErrorType.ERROR_SF_WEB_AUTHENTICATION_RESPONSE_UNEXPECTED);
            result = SFWebCacheResponse.ResultType.AUTH_SUCCESS;
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, httpResponse, e);
        }
        return new SFWebCacheResponse(result, null, null);
    }

    /**
     * Like the other document downloads, but it runs the request through executeWithFallback.
     * allowFallback is forwarded as given, and its effect depends on that method.
     */
    public ResponseData downloadAccountDocument(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request, boolean allowFallback) throws AMException {
        InputStream content = null;
        HttpResponse httpResponse = AMUtils.executeWithFallback(authManAdapter, amAuthFlags, request, ErrorType.ERROR_ACCOUNTS_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_ACCOUNTS_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION, allowFallback);
        try {
            AMUtils.checkResponse(httpResponse, "application/vnd.citrix.roamingaccounts+xml", ErrorType.ERROR_ACCOUNTS_DOCUMENT_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_ACCOUNTS_DOCUMENT_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, httpResponse, e);
        }
        // Pairs the HttpResponse with the copied stream so the caller can still read status and
        // headers alongside the document.
        return new ResponseData(httpResponse, content);
    }

    /**
     * Uses the same create, execute, unexpected-response and copy error codes and the same content
     * type as downloadEndPointDocument, so failures from the two methods are reported the same
     * way.
     */
    public InputStream downloadAuthEndPointDocument(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request) throws AMException {
        InputStream content = null;
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, request, ErrorType.ERROR_ENDPOINT_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_ENDPOINT_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(httpResponse, "application/vnd.citrix.endpoints+xml", ErrorType.ERROR_ENDPOINT_DOCUMENT_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_ENDPOINT_DOCUMENT_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, httpResponse, e);
        }
        return content;
    }

    /**
     * Same pattern as downloadAccountDocument without the fallback step. It expects the discovery
     * XML media type and returns the response together with its content.
     */
    public ResponseData downloadDiscoveryDocument(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request) throws AMException {
        InputStream content = null;
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, request, ErrorType.ERROR_DISCOVERY_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_DISCOVERY_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(httpResponse, "application/vnd.citrix.discovery+xml", ErrorType.ERROR_DISCOVERY_DOCUMENT_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_DISCOVERY_DOCUMENT_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, httpResponse, e);
        }
        return new ResponseData(httpResponse, content);
    }

    /**
     * Requires the endpoints XML media type and returns only the copied body stream.
     */
    public InputStream downloadEndPointDocument(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request) throws AMException {
        InputStream content = null;
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, request, ErrorType.ERROR_ENDPOINT_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_ENDPOINT_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(httpResponse, "application/vnd.citrix.endpoints+xml", ErrorType.ERROR_ENDPOINT_DOCUMENT_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_ENDPOINT_DOCUMENT_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, httpResponse, e);
        }
        return content;
    }

    /**
     * Fetches a JSON pre- or post-authentication response. Before sending, it turns off the
     * auth-required flag on the caller's AMAuthFlags.
     */
    public InputStream downloadGacsV2PrePostAuthResponse(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request) throws AMException {
        // The call is made on the caller's own flags object, so the change is visible to the
        // caller after this method returns.
        amAuthFlags.setAuthRequired(false);
        InputStream content = null;
        HttpResponse response = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, request, ErrorType.ERROR_GACS_V2_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_GACS_v2_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            // The body is copied only after the JSON content-type check. A response with another
            // type goes to logRequestAndThrow without its content being read.
            AMUtils.checkResponse(response, "application/json", ErrorType.ERROR_GACS_V2_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(response, ErrorType.ERROR_GACS_v2_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, response, e);
        }
        return content;
    }

    /**
     * Posts a launch request and returns the launch data body. The response must carry the
     * launch-data XML media type before it is copied.
     */
    public InputStream downloadICA(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        InputStream content = null;
        HttpResponse hResp = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(hResp, "application/vnd.citrix.launchdata+xml", ErrorType.ERROR_SF_ICA_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(hResp, ErrorType.ERROR_SF_ICA_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, hResp, e);
        }
        return content;
    }

    /**
     * GETs the identity provider client configuration and requires an application/json response
     * before returning its body.
     */
    public InputStream downloadIdpClientConfiguration(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet requestData) throws AMException {
        InputStream content = null;
        HttpResponse hResp = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_IDP_CONFIGURATION_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_IDP_CONFIGURATION_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(hResp, "application/json", ErrorType.ERROR_IDP_CONFIGURATION_UNEXPECTED_RESPONSE);
            content = AMUtils.getContentStream(hResp, ErrorType.ERROR_IDP_CONFIGURATION_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, requestData, hResp, e);
        }
        return content;
    }

    /**
     * Only a response declaring image/png passes the check. Other image types are reported as
     * ERROR_SF_IMAGE_RESPONSE_UNEXPECTED.
     */
    public InputStream downloadImage(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet requestData) throws AMException {
        InputStream content = null;
        HttpResponse hResp = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_IMAGE_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_IMAGE_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(hResp, "image/png", ErrorType.ERROR_SF_IMAGE_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(hResp, ErrorType.ERROR_SF_IMAGE_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, requestData, hResp, e);
        }
        return content;
    }

    /**
     * GETs the resource list document. It requires the resources XML media type and returns the
     * raw stream for the caller to parse.
     */
    public InputStream downloadResourceDocument(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request) throws AMException {
        InputStream content = null;
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, request, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(httpResponse, "application/vnd.citrix.resources+xml", ErrorType.ERROR_SF_RESOURCE_DOCUMENT_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, httpResponse, e);
        }
        return content;
    }

    /**
     * Posts for the web configuration and requires application/xml. Here the local named hResp
     * holds the copied body stream, and srcResponse is the HTTP response.
     */
    public InputStream downloadSFWebConfig(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        InputStream hResp = null;
        HttpResponse srcResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_WEB_CONFIG_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_WEB_CONFIG_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(srcResponse, "application/xml", ErrorType.ERROR_SF_WEB_CONFIG_RESPONSE_UNEXPECTED);
            hResp = AMUtils.getContentStream(srcResponse, ErrorType.ERROR_SF_WEB_CONFIG_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, srcResponse, e);
        }
        return hResp;
    }

    /**
     * Posts for the web user name. The content-type check is given "text" rather than a full media
     * type, and how that is matched is left to checkResponse.
     */
    public InputStream downloadSFWebUserName(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        InputStream hResp = null;
        HttpResponse srcResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_WEB_USERNAME_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_WEB_USERNAME_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(srcResponse, "text", ErrorType.ERROR_SF_WEB_USERNAME_RESPONSE_UNEXPECTED);
            hResp = AMUtils.getContentStream(srcResponse, ErrorType.ERROR_SF_WEB_USERNAME_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, srcResponse, e);
        }
        return hResp;
    }

    /**
     * Conditional download for the web cache. A not-modified reply is accepted, and its result
     * type is returned without content or headers.
     */
    public SFWebCacheResponse downloadWebFile(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request) throws AMException {
        InputStream content = null;
        ArrayList<HeaderCopy> headers = null;
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, request, ErrorType.ERROR_SF_WEB_CACHE_FILE_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_WEB_CACHE_FILE_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        SFWebCacheResponse.ResultType url = null;
        SFWebCacheResponse.ResultType compressionType = SFWebCacheResponse.ResultType.NEW_DATA;
        try {
            // Unlike checkResponse, this variant lets a not-modified status through. A null
            // content type means no specific media type is required here.
            AMUtils.checkResponseAllowNotModified(httpResponse, (String) null, ErrorType.ERROR_SF_WEB_CACHE_FILE_RESPONSE_UNEXPECTED);
            // toResultType derives the result from the response. Only NEW_DATA leads to reading
            // the body below.
            url = AMUtils.toResultType(httpResponse);
            compressionType = url;
            // Body and headers are only read when the server sent new data
            if (compressionType == SFWebCacheResponse.ResultType.NEW_DATA) {
                content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_SF_WEB_CACHE_FILE_RESPONSE_COPY_EXCEPTION);
                headers = AMUtils.toHeaderList(httpResponse);
            }
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, httpResponse, e);
        }
        return new SFWebCacheResponse(compressionType, content, headers);
    }

    /**
     * Downloads either the index HTML or the cache manifest, as chosen by isIndexHtml. The flag
     * selects four error codes and the expected content type, so the two files can be told apart
     * in error reports.
     */
    public SFWebCacheResponse downloadWebHtmlorManifest(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request, boolean isIndexHtml) throws AMException {
        String mime = null;
        ArrayList<HeaderCopy> headers = null;
        InputStream content = null;
        ErrorType requestError = null;
        ErrorType executeError = null;
        ErrorType responseError = null;
        ErrorType genericError = null;
        // For example, isIndexHtml true expects "text/html" and uses the HTML error codes, while
        // false expects "text/cache-manifest" and uses the manifest codes.
        if (isIndexHtml) {
            requestError = ErrorType.ERROR_SF_WEB_HTML_CREATE_REQUEST_AUTHMAN_EXCEPTION;
            executeError = ErrorType.ERROR_SF_WEB_HTML_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
            responseError = ErrorType.ERROR_SF_WEB_HTML_RESPONSE_UNEXPECTED;
            genericError = ErrorType.ERROR_SF_WEB_HTML_RESPONSE_COPY_EXCEPTION;
            mime = "text/html";
        } else {
            requestError = ErrorType.ERROR_SF_WEB_MANIFEST_CREATE_REQUEST_AUTHMAN_EXCEPTION;
            executeError = ErrorType.ERROR_SF_WEB_MANIFEST_EXECUTE_REQUEST_AUTHMAN_EXCEPTION;
            responseError = ErrorType.ERROR_SF_WEB_MANIFEST_RESPONSE_UNEXPECTED;
            genericError = ErrorType.ERROR_SF_WEB_MANIFEST_RESPONSE_COPY_EXCEPTION;
            mime = "text/cache-manifest";
        }
        // The request runs with the create and execute codes chosen above, so an execution failure
        // names the file type being fetched.
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, request, requestError, executeError);
        SFWebCacheResponse.ResultType resultType = SFWebCacheResponse.ResultType.NEW_DATA;
        try {
            AMUtils.checkResponseAllowNotModified(httpResponse, mime, responseError);
            resultType = AMUtils.toResultType(httpResponse);
            // Unlike downloadWebFile, the body is copied whatever result type toResultType
            // returned, including a not-modified reply.
            content = AMUtils.getContentStream(httpResponse, genericError);
            // Every response header is wrapped in a HeaderCopy. The list is sized to the header
            // count, so a response with 7 headers allocates exactly 7 slots.
            headers = new ArrayList<>(httpResponse.getAllHeaders().length);
            for (Header h : httpResponse.getAllHeaders()) {
                headers.add(new HeaderCopy(h));
            }
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, httpResponse, e);
        }
        return new SFWebCacheResponse(resultType, content, headers);
    }

    /**
     * GETs the policy-signing certificate and requires the application/x-x509-ca-cert media type.
     * The create, execute and copy codes are the policy-signing ones, while the mismatch code is
     * ERROR_WEB_SAAS_POLICY_RESPONSE_UNEXPECTED.
     */
    public InputStream downloadWebSaaSPolicyCertificate(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet request) throws AMException {
        InputStream content = null;
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, request, ErrorType.ERROR_POLICY_SIGNING_CERT_CREATE_REQUEST_EXCEPTION, ErrorType.ERROR_POLICY_SIGNING_CERT_EXECUTE_REQUEST_EXCEPTION);
        try {
            AMUtils.checkResponse(httpResponse, "application/x-x509-ca-cert", ErrorType.ERROR_WEB_SAAS_POLICY_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_POLICY_SIGNING_CERT_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, request, httpResponse, e);
        }
        return content;
    }

    /**
     * Posts for a ticket and returns the body once the response carries the ticket-response XML
     * media type.
     */
    public InputStream getCasTicket(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        InputStream content = null;
        HttpResponse hResp = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_CAS_TICKET_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_CAS_TICKET_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(hResp, "application/vnd.citrix.requestcasticketresponse+xml", ErrorType.ERROR_CAS_TICKET_RESPONSE_UNEXPECTED);
            content = AMUtils.getContentStream(hResp, ErrorType.ERROR_CAS_TICKET_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, hResp, e);
        }
        return content;
    }

    /**
     * Posts for the active session list and requires the session-state XML media type before
     * copying the body.
     */
    public InputStream getSFActiveSessionList(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        InputStream hResp = null;
        HttpResponse srcResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(srcResponse, "application/vnd.citrix.sessionstate+xml", ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_RESPONSE_UNEXPECTED);
            hResp = AMUtils.getContentStream(srcResponse, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, srcResponse, e);
        }
        return hResp;
    }

    /**
     * Checks only the numeric status code, with no content-type check, before returning the body
     * directly from inside the try block.
     */
    public InputStream getSFSaaSAppUrl(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        HttpResponse httpResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.GET_SAAS_APP_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.GET_SAAS_APP_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            // checkStatusCode can throw AuthManException. That is handled separately below, so
            // callers of this method see only AMException.
            AMUtils.checkStatusCode(httpResponse.getStatusLine().getStatusCode());
            return AMUtils.getContentStream(httpResponse, ErrorType.GET_SAAS_APP_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, httpResponse, e);
            // A method call, unlike a throw statement, does not end the path for the compiler, so
            // each catch branch needs an explicit return.
            return null;
        } catch (AuthManException e2) {
            // Wraps the AuthManException in an AMException carrying
            // GET_SAAS_APP_RESPONSE_UNEXPECTED, with the original kept as its cause.
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, httpResponse, new AMException(ErrorType.GET_SAAS_APP_RESPONSE_UNEXPECTED, e2));
            return null;
        }
    }

    /**
     * GETs a secondary token. There is no status or content-type check, so the body is copied
     * whatever status the server returned.
     */
    public InputStream getSharefileSecondaryTokenUsingGet(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet requestData) throws AMException {
        InputStream hResp = null;
        HttpResponse srcResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SHAREFILESSON_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SHAREFILESSON_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            hResp = AMUtils.getContentStream(srcResponse, ErrorType.ERROR_SHAREFILESSON_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, requestData, srcResponse, e);
        }
        return hResp;
    }

    /**
     * Shares the user-name error codes with downloadSFWebUserName but uses GET and requires the
     * claims-identity XML media type.
     */
    public InputStream getStoreUserName(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet requestData) throws AMException {
        InputStream hResp = null;
        HttpResponse srcResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_WEB_USERNAME_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_WEB_USERNAME_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(srcResponse, "application/vnd.citrix.claimsidentity+xml", ErrorType.ERROR_SF_WEB_USERNAME_RESPONSE_UNEXPECTED);
            hResp = AMUtils.getContentStream(srcResponse, ErrorType.ERROR_SF_WEB_USERNAME_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logRequestAndThrow(amAuthFlags, requestData, srcResponse, e);
        }
        return hResp;
    }

    /**
     * Sends a GET and reduces the status to a boolean. Request creation and execution failures
     * both map to ERROR_SF_ICA_INVALID_REQUEST, and the body is never read.
     */
    public boolean isURLReachable(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpGet requestData) throws AMException {
        HttpResponse hResp = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_ICA_INVALID_REQUEST, ErrorType.ERROR_SF_ICA_INVALID_REQUEST);
        int respCode = hResp.getStatusLine().getStatusCode();
        // 401 to 403 count as reachable. Otherwise only 200 to 399 do. For example, 302 and 403
        // give true, while 404 and 500 give false.
        if (respCode < 401 || respCode > 403) {
            return respCode >= 200 && respCode < 400;
        }
        return true;
    }

    /**
     * Same shape as the other JSON fetches, but the request goes through createAndExecuteSfRequest
     * instead of createAndExecuteRequest.
     */
    public InputStream preRequestSharefileSecondaryTokenUsingPost(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        InputStream hResp = null;
        HttpResponse srcResponse = AMUtils.createAndExecuteSfRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SHAREFILESSON_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SHAREFILESSON_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            AMUtils.checkResponse(srcResponse, "application/json", ErrorType.ERROR_SHAREFILESSON_RESPONSE_UNEXPECTED);
            hResp = AMUtils.getContentStream(srcResponse, ErrorType.ERROR_SHAREFILESSON_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, srcResponse, e);
        }
        return hResp;
    }

    /**
     * Posts a restart request and returns true when the parsed power-off status is "success" or
     * the HTTP status passes the same test as isURLReachable. Both request failure codes are
     * ERROR_VDA_REBOOT_REQUEST.
     */
    public boolean restartVDA(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        boolean status = false;
        HttpResponse srcResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_VDA_REBOOT_REQUEST, ErrorType.ERROR_VDA_REBOOT_REQUEST);
        int respCode = srcResponse.getStatusLine().getStatusCode();
        // The body is copied before the status is examined, and outside any try block. An
        // AMException from the copy therefore propagates directly, without being logged.
        InputStream resultStream = AMUtils.getContentStream(srcResponse, ErrorType.ERROR_VDA_REBOOT_FAILED_EXCEPTION);
        // parsePowerOff reads the stream, and its first element is taken as the status string. The
        // cast assumes that element is a String.
        String powerStatus = (String) MachinePowerOffParser.parsePowerOff(resultStream).getFirst();
        // A failure to close the stream is logged at verbose level under the "SFAPI" tag and
        // swallowed, so it never changes the result.
        try {
            resultStream.close();
        } catch (Exception e) {
            AppLogger.verbose("SFAPI", "Error closing input stream: " + e.getMessage());
        }
        // A "success" status in the body wins, in any letter case and whatever the HTTP code. For
        // example, a 500 with that body still returns true.
        if ("success".equalsIgnoreCase(powerStatus)) {
            status = true;
        } else if (respCode < 401 || respCode > 403) {
            if (respCode >= 200 && respCode < 400) {
                status = true;
            }
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Posts a subscription change and requires the subscription-result XML media type. It uses the
     * launch request's ERROR_SF_ICA error codes for every stage.
     */
    public InputStream updateSFResourceSubscription(AuthManAdapter authManAdapter, AMParams.AMAuthFlags amAuthFlags, CustomHttpPost requestData) throws AMException {
        InputStream hResp = null;
        HttpResponse srcResponse = AMUtils.createAndExecuteRequest(authManAdapter, amAuthFlags, requestData, ErrorType.ERROR_SF_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_SF_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        try {
            getContentType(srcResponse);
            AMUtils.checkResponse(srcResponse, "application/vnd.citrix.subscriptionresult+xml", ErrorType.ERROR_SF_ICA_RESPONSE_UNEXPECTED);
            hResp = AMUtils.getContentStream(srcResponse, ErrorType.ERROR_SF_ICA_RESPONSE_COPY_EXCEPTION);
        } catch (AMException e) {
            AMUtils.logResponseAndThrow(amAuthFlags, requestData, srcResponse, e);
        }
        return hResp;
    }
}
