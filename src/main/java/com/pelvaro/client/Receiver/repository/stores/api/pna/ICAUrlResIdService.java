/*
 * Downloads an ICA launch file and hands its text back as the response data. It POSTs an XML
 * app-launch request, built from the store's credential and a resource id, to the request's
 * resource URL. addResource validates the request, downloadICA and downloadICAFile build and send
 * the POST through the injected auth manager, and getICAFileFromStream reads the reply into a
 * string. Each failing step records its error through setResponseAndError or caughtException
 * before yielding null, so addResource only has to build the response with getResponse.
 */
package com.pelvaro.client.Receiver.repository.stores.api.pna;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.config.Config;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.http.CHttpPost;
import com.pelvaro.client.Receiver.repository.http.CStringEntity;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.XmlBuilderUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

public class ICAUrlResIdService extends ApiService implements IApiService.ResourceApi {

    private static final String TAG = "ICAUrlResIdService";

    /**
     * Checks run in order: the base request check, then the resource URL parse, then the resource
     * id. The first failure sets its error and builds a failed response without any network call.
     * Only a non-null, non-empty ICA body sets success and is attached as data.
     */
    @Override
    @NonNull
    public StoreParams.ResourceParams.Response addResource(@NonNull StoreParams.ResourceParams.Request request) {

        setRequest(request);

        StoreParams.ResourceParams.Response resResponse;

        ErrorType errorType = checkRequest(request);

        if (null != errorType) {
            setResponseAndError(false, errorType);
            resResponse = getResponse(request);
        } else {

            //in this implementation presence of a uri, resourceId and storeURL can enable ica download
            //from the server

            CitrixPNAServer pnaServer = null;
            // The store is cast only when it is a CitrixPNAServer; its credential and store id
            // feed the launch request built further down.
            if (request.getStore() instanceof CitrixPNAServer)
                pnaServer = (CitrixPNAServer) request.getStore();

            // A URL that UrlUtil cannot turn into a URI is handled like a missing one and reported
            // as a null launch URI.
            URI uri = UrlUtil.getURI(request.getResourceUrl());

            if (null == uri) {
                setResponseAndError(false, ErrorType.ERROR_PNA_ICA_LAUNCH_URI_NULL);
                resResponse = getResponse(request);
            } else {

                String resourceId = request.getResourceId();
                if (null == resourceId) {
                    setResponseAndError(false, ErrorType.ERROR_PNA_ICA_RESOURCE_NULL);
                    resResponse = getResponse(request);
                } else {

                    String icaFileData = downloadICA(pnaServer, resourceId, uri);

                    // A null here means the download path already recorded its own error, so the
                    // response is built from that state without setting it again.
                    if (null == icaFileData) {
                        resResponse = getResponse(request);
                    } else {
                        setResponseAndError(true, null);
                        resResponse = getResponse(request);
                        resResponse.setData(icaFileData);
                    }
                }
            }
        }

        return resResponse;
    }


    /**
     * Folds an empty download into null so callers test one value: a reply with no lines reads as
     * "" and becomes null, which addResource reports as a failure.
     */
    private String downloadICA(@NonNull CitrixPNAServer pnaServer,
                               @NonNull String resourceId,
                               @NonNull URI uri) {
        String icaFileData = downloadICAFile(pnaServer, resourceId, uri);
        if (null == icaFileData || icaFileData.isEmpty()) {
            icaFileData = null;
        }
        return icaFileData;
    }


    /**
     * Returns the ICA text or null, and every null return follows an error recorded through
     * setResponseAndError or caughtException.
     */
    @Nullable
    private String downloadICAFile(@NonNull CitrixPNAServer pnaServer,
                                   @NonNull String resourceId,
                                   @NonNull URI uri) {
        String icaFileData = null;

        CitrixApplication citrixApp = CitrixApplication.getInstance();

        String localIpAddress = citrixApp.getLocalIp();

        // The launch request combines the store credential, the resource id, the fixed device id
        // from Config and the device's current local IP.
        String xmlBody = XmlBuilderUtil.buildRequestForAppLaunchEx(pnaServer.getCredential(),
                resourceId,
                Config.DEVICE_ID,
                localIpAddress);

        if (null == xmlBody) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_XML_BODY_NULL);
        } else {

            // the body carries the credential, so only its length is logged
            Log.i("ICAUrlResIdService", "XMLbody length:" + xmlBody.length());

            IAuthManager authManager = InjectionFactory.getAuthManager();

            AMParams.AMRequestParams requestParams = null;
            try {
                // AM request parameters are looked up by store id; an AMException is passed to
                // caughtException with its own type, and the method stops with null.
                requestParams = generateAMRequest(pnaServer.getStoreId());
            } catch (AMException amEx) {
                caughtException(amEx, amEx.getType(), null);
                return null;
            }

            if (null == requestParams) {
                setResponseAndError(false, ErrorType.ERROR_PNA_ICA_AM_PARAMS_NULL);
            } else {

                CHttpPost httpPost = new CHttpPost(uri);

                CStringEntity entity = null;

                try {
                    // The CStringEntity constructor declares UnsupportedEncodingException for the
                    // charset name, so that failure is mapped to its own error code instead of
                    // being thrown on.
                    entity = new CStringEntity(xmlBody, "UTF-8");
                } catch (UnsupportedEncodingException uEx) {
                    caughtException(uEx, ErrorType.ERROR_PNA_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
                    return null;
                }

                // Encoding and content type are set after construction so the body goes out as
                // UTF-8 text/xml; the Accept header set below asks for the ICA content type.
                entity.setContentEncoding("UTF-8");
                entity.setContentType("text/xml");
                httpPost.setEntity(entity);

                HttpUtil.setCommonHeaders(httpPost);
                HttpUtil.setAcceptHeader(httpPost, HttpUtil.AcceptHeaderType.ACCEPT_PNA_ICA_CONTENT_TYPE);

                PNAResponse pnaResponse = null;

                try {
                    // The auth manager sends the POST with the AM parameters; an AMException here
                    // ends the download the same way as the earlier one.
                    pnaResponse = authManager.downloadPNAICA(requestParams, httpPost);
                } catch (AMException amEx) {
                    caughtException(amEx, amEx.getType(), null);
                    return null;
                }

                if (null == pnaResponse) {
                    setResponseAndError(false, ErrorType.ERROR_PNA_ICA_RESPONSE_NULL);
                }
                else
                {
                    PNAResponse.PNAError errorStruct = pnaResponse.getError();

                    // A PNA error in the reply takes precedence over any body: it is converted to
                    // an ErrorType and no stream is read.
                    if (null != errorStruct) {
                        ErrorType errorType = errorStruct.convertToErrorType();
                        setResponseAndError(false, errorType);
                    } else {
                        InputStream output = pnaResponse.getInputStream();
                        if (null == output) {
                            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_OUTPUT_STREAM_NULL);
                        } else {

                            //read output stream to a local string
                            icaFileData = getICAFileFromStream(output);

                            // The stream is closed only after it has been fully read into the
                            // string.
                            AMUtils.closeStream(output);
                        }
                    }

                }
            }
        }

        return icaFileData;
    }


    /**
     * Decodes the stream as UTF-8 line by line, trimming each line and ending it with a single
     * newline, so "  Address=x\r\n" becomes "Address=x\n". An IOException records a copy error and
     * returns whatever was read before it, so the result is never null.
     */
    @NonNull
    private String getICAFileFromStream(@NonNull InputStream stream) {

        StringBuilder outSB = new StringBuilder();

        try {
            InputStreamReader inputReader = new InputStreamReader(stream, "UTF-8");
            BufferedReader br = new BufferedReader(inputReader);

            String line;
            while ((line = br.readLine()) != null) {
                outSB.append(line.trim()).append('\n');
            }
        } catch (IOException ioe) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_COPY_FROM_STREAM_ERROR);
            ioe.printStackTrace();
        }

        return outSB.toString();
    }



    /**
     * Translates the base class's generic request-check failures into this service's error codes;
     * anything other than a null store or a missing store URL becomes an invalid-request error.
     */
    @Override
    protected ErrorType getErrorType(ServiceErrorType serviceErrorType) {
        switch (serviceErrorType) {
            case STORE_NULL:
                return ErrorType.ERROR_PNA_ICA_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_PNA_ICA_NO_STORE_URL;
            default:
                return ErrorType.ERROR_PNA_ICA_INVALID_REQUEST;
        }
    }

    /**
     * Maps the success flag to ICA found or not found.
     */
    @Override
    protected ResponseType getResponseType(boolean success) {
        return success ? ResponseType.ICA_FOUND : ResponseType.ICA_NOT_FOUND;
    }
}
