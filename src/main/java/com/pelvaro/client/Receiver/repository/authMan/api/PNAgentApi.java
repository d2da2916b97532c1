/*
 * Fetches three kinds of PNA content through AMUtils: an ICA file by POST or GET, a config
 * document by GET, and a resource document by POST. Each method executes the request first,
 * passing one error type for creation failures and one for execution failures. The ICA and
 * resource methods decode a PNA error from the status and response before anything else. Only when
 * there is none do they check the content type and open the body stream. The PNAResponse they
 * return carries either the stream or the error, and any AMException raised in between is handed
 * to an AMUtils log-and-throw helper together with the request and response.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import http.client.CustomHttpGet;
import http.client.CustomHttpPost;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

import app.auth2.AuthManAdapter;

public class PNAgentApi {

    /**
     * A decoded PNA error takes precedence. In that case the content type is not checked, no
     * stream is opened, and the result holds a null stream and the error.
     */
    public PNAResponse getPNAICA(AuthManAdapter adapter, AMParams.AMAuthFlags flags, CustomHttpPost httpPost) throws AMException {
        HttpResponse response = AMUtils.createAndExecuteRequest(adapter, flags, httpPost, 
            ErrorType.ERROR_PNA_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION, 
            ErrorType.ERROR_PNA_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        PNAResponse.PNAError pnaError = null;
        InputStream icaFile = null;
        try {
            try {
                StatusLine statusLine = response.getStatusLine();
                int status = statusLine.getStatusCode();
                pnaError = AMUtils.getPnaError(status, response);

                if (pnaError == null) {
                    AMUtils.checkContentType(response, "application/x-ica", status);
                }
            } catch (AuthManException e) {
                AppLogger.info("PNAapi", AppLogger.stackTraceOf(e));
                throw new AMException(ErrorType.ERROR_PNA_ICA_RESPONSE_UNEXPECTED, e);
            }
            if (pnaError == null) {
                icaFile = AMUtils.getContentStream(response, ErrorType.ERROR_PNA_ICA_RESPONSE_COPY_EXCEPTION);
            }
        } catch (AMException exc) {
            AMUtils.logResponseAndThrow(flags, httpPost, response, exc);
        }
        // The entity is not consumed here, because the body stream is handed to the caller inside
        // the result.
        PNAResponse pnaResponse = new PNAResponse(icaFile, pnaError);
        return pnaResponse;
    }

    /**
     * Same flow as the POST variant, but with the URL error types, and failures are handed to
     * logRequestAndThrow instead.
     */
    public PNAResponse getPNAICA(AuthManAdapter adapter, AMParams.AMAuthFlags flags, CustomHttpGet httpGet) throws AMException {
        HttpResponse response = AMUtils.createAndExecuteRequest(adapter, flags, httpGet, 
            ErrorType.ERROR_PNA_ICA_URL_CREATE_REQUEST_AUTHMAN_EXCEPTION, 
            ErrorType.ERROR_PNA_ICA_URL_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        PNAResponse.PNAError pnaError = null;
        InputStream icaFile = null;
        try {
            try {
                StatusLine statusLine = response.getStatusLine();
                int status = statusLine.getStatusCode();
                pnaError = AMUtils.getPnaError(status, response);
                if (pnaError == null) {
                    AMUtils.checkContentType(response, "application/x-ica", status);
                }
            } catch (AuthManException e) {
                AppLogger.info("PNAapi", AppLogger.stackTraceOf(e));
                throw new AMException(ErrorType.ERROR_PNA_ICA_URL_RESPONSE_UNEXPECTED, e);
            }
            if (pnaError == null) {
                icaFile = AMUtils.getContentStream(response, ErrorType.ERROR_PNA_ICA_URL_RESPONSE_COPY_EXCEPTION);
            }
        } catch (AMException exc) {
            AMUtils.logRequestAndThrow(flags, httpGet, response, exc);
        }
        PNAResponse pnaResponse = new PNAResponse(icaFile, pnaError);
        return pnaResponse;
    }


    /**
     * The config download has no PNA error branch: checkResponse demands text/xml, and the body
     * stream is returned directly.
     */
    public InputStream downloadConfig(AuthManAdapter adapter, AMParams.AMAuthFlags flags, CustomHttpGet httpGet) throws AMException {
        HttpResponse response = AMUtils.createAndExecuteRequest(adapter, flags, httpGet, 
            ErrorType.ERROR_PNA_CONFIG_CREATE_REQUEST_AUTHMAN_EXCEPTION, 
            ErrorType.ERROR_PNA_CONFIG_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        InputStream configStream = null;
        try {
            AMUtils.checkResponse(response, "text/xml", ErrorType.ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED);
            configStream = AMUtils.getContentStream(response, ErrorType.ERROR_PNA_CONFIG_RESPONSE_COPY_EXCEPTION);
        } catch (AMException amE) {
            AMUtils.logRequestAndThrow(flags, httpGet, response, amE);
            // After the catch path the result is reset, so this method never returns a stream from
            // a response that failed its checks.
            configStream = null;
        }
        return configStream;
    }

    /**
     * Follows the ICA POST flow, but expects text/xml and returns the resource stream as the
     * PNAResponse body.
     */
    public PNAResponse getPNAResourceDocument(AuthManAdapter adapter, AMParams.AMAuthFlags flags, CustomHttpPost httpPost) throws AMException {
        HttpResponse response = AMUtils.createAndExecuteRequest(adapter, flags, httpPost, 
            ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION, 
            ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        PNAResponse.PNAError pnaError = null;
        InputStream resourceStream = null;
        try {
            try {
                StatusLine statusLine = response.getStatusLine();
                int status = statusLine.getStatusCode();
                pnaError = AMUtils.getPnaError(status, response);

                if (pnaError == null) {
                    AMUtils.checkContentType(response, "text/xml", status);
                }
            } catch (AuthManException e) {
                AppLogger.info("PNAapi", AppLogger.stackTraceOf(e));
                throw new AMException(ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_UNEXPECTED, e);
            }
            if (pnaError == null) {
                resourceStream = AMUtils.getContentStream(response, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_COPY_EXCEPTION);
            }
        } catch (AMException exc) {
            AMUtils.logResponseAndThrow(flags, httpPost, response, exc);
        }
        PNAResponse pnaResponse = new PNAResponse(resourceStream, pnaError);
        return pnaResponse;
    }

}
