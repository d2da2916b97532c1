/*
 * Downloads the ICA launch file for one resource of a PNA store and attaches it to that resource.
 * The request is stored and validated, then the server's launch URI and the resource's type are
 * checked. Next, an XML launch request is posted through the auth manager, and its response text
 * is read into the resource. Each failing step records its own error code and returns early. The
 * response is marked successful only when a non-empty ICA file was saved.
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
import com.pelvaro.client.Receiver.repository.stores.PNAResource;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.XmlBuilderUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

/**
 * Downloads the ICA file of a resource from a PNA store
 */
public class ICAService extends ApiService implements IApiService.ResourceApi {
    private static final String TAG = "ICAService";

    @NonNull
    @Override
    public StoreParams.ResourceParams.Response addResource(@NonNull StoreParams.ResourceParams.Request request) {
        // Unlike ConfigService, the request is stored before validation; either way, getResponse
        // is built from the stored request.
        setRequest(request);
        ErrorType errorType = checkRequest(request);

        if (errorType != null) {
            setResponseAndError(false, errorType);
            return getResponse(request);
        }

        Store store = request.getStore();
        CitrixPNAServer server = null;
        if (store instanceof CitrixPNAServer) {
            server = (CitrixPNAServer) store;
        }
        URI icaLaunchUri = server.getResourceLaunchURI();
        if (icaLaunchUri == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_LAUNCH_URI_NULL);
            return getResponse(request);
        }

        // The resource must be a PNAResource, because that is the type that receives the
        // downloaded ICA file.
        Resource resource = request.getResource();
        if (resource == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_RESOURCE_NULL);
            return getResponse(request);
        } else if (!(resource instanceof  PNAResource)) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_RESOURCE_INVALID_TYPE);
            return getResponse(request);
        }

        // A nonzero status means no ICA file was attached. Any error code set by the download
        // steps is left as it is in the response.
        int status = downloadICA(server, (PNAResource) resource, icaLaunchUri);
        if (status != 0) {
            return getResponse(request);
        }

        setResponseAndError(true, null);
        return getResponse(request);
    }


    /**
     * Returns 0 after storing the file on the resource, or -1 when the download produced null or
     * an empty string.
     */
    private int downloadICA(@NonNull CitrixPNAServer server, @NonNull PNAResource resource, @NonNull URI launchUri) {
        String icaFile = downloadICAFile(server, resource, launchUri);

        if (icaFile == null || icaFile.isEmpty()) {
            return -1;
        }

        resource.setIcaFile(icaFile);

        return 0;
    }

    @Nullable
    private String downloadICAFile(@NonNull CitrixPNAServer server, @NonNull PNAResource resource, @NonNull URI icaUri) {
        // The launch body combines the server's credential, the resource id, the configured device
        // id and the device's local IP address.
        String iPAddress = CitrixApplication.getInstance().getLocalIp();
        String xmlBody = XmlBuilderUtil.buildRequestForAppLaunchEx(server.getCredential(), resource.getId(), Config.DEVICE_ID, iPAddress);
        if (xmlBody == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_XML_BODY_NULL);
            return null;
        }

        // The body carries the user's credentials, so only its size is logged.
        Log.i(TAG, "XMLbody length:" + xmlBody.length());
        IAuthManager am = InjectionFactory.getAuthManager();
        AMParams.AMRequestParams requestParams;
        try {
            requestParams = generateAMRequest(server.getStoreId());
        } catch (AMException e) {
            caughtException(e, e.getType(), null);
            return null;
        }
        // Null parameters get their own error code, separate from the exception path above.
        if (requestParams == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_AM_PARAMS_NULL);
            return null;
        }

        CHttpPost httpRequest = new CHttpPost(icaUri);

        CStringEntity icaStringEntity;
        try {
            // The body is sent as UTF-8 text/xml. If the encoding is not supported, the request
            // stops before anything is sent.
            icaStringEntity = new CStringEntity(xmlBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            caughtException(e, ErrorType.ERROR_PNA_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return null;
        }
        icaStringEntity.setContentEncoding("UTF-8");
        icaStringEntity.setContentType("text/xml");

        httpRequest.setEntity(icaStringEntity);
        HttpUtil.setCommonHeaders(httpRequest);
        HttpUtil.setAcceptHeader(httpRequest, HttpUtil.AcceptHeaderType.ACCEPT_PNA_ICA_CONTENT_TYPE);

        PNAResponse icaResponse;
        try {
            icaResponse = am.downloadPNAICA(requestParams, httpRequest);
        } catch (AMException e) {
            caughtException(e, e.getType(), null);
            return null;
        }

        // A response can fail in two ways: there is no response at all, or it carries a PNA error,
        // which is converted into the matching ErrorType.
        if (icaResponse == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_RESPONSE_NULL);
            return null;
        } else {
            PNAResponse.PNAError pnaError = icaResponse.getError();
            if (pnaError != null)
            {
                setResponseAndError(false, pnaError.convertToErrorType());
                return null;
            }
        }

        // This stream is the body of the ICA response, and it is read below before being closed.
        InputStream outputStream = icaResponse.getInputStream();
        if (outputStream == null) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_OUTPUT_STREAM_NULL);
            return null;
        }

        String icaFile = getICAFileFromStream(outputStream);
        AMUtils.closeStream(outputStream);

        return icaFile;
    }

    @NonNull
    private String getICAFileFromStream(@NonNull InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(inputLine.trim()).append("\n");
            }
        } catch (IOException e) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_COPY_FROM_STREAM_ERROR);
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Maps the base class's generic validation failures to ICA-specific error codes; any case not
     * listed becomes ERROR_PNA_ICA_INVALID_REQUEST.
     */
    @Override
    protected ErrorType getErrorType(final ServiceErrorType serviceErrorType) {
        ErrorType errorType;
        switch (serviceErrorType) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_PNA_ICA_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_PNA_ICA_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_PNA_ICA_INVALID_REQUEST;
                break;
        }
        return errorType;
    }

    @Override
    protected ResponseType getResponseType(boolean isValidResponse) {
        return isValidResponse ? ResponseType.ICA_FOUND : ResponseType.ICA_NOT_FOUND;
    }
}
