/*
 * Fetches an ICA launch file with an HTTP GET from a download URL given in the request, for either
 * a PNA store or a Web Interface store, and returns its text as the response data. addResource
 * picks the store by its store type and calls one of two overload pairs, downloadICA and
 * downloadICAFile. Each pair gets AM parameters for the store id and sends the GET with common
 * headers, the ICA Accept type, redirects enabled and any WebView cookies for that URL. It then
 * reads the reply. Failures record their error before yielding null, which addResource turns into
 * a failed response.
 */
package com.pelvaro.client.Receiver.repository.stores.api.pna;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.http.CHttpGet;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixWIServer;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ICAUrlService extends ApiService implements IApiService.ResourceApi {

    private static final String TAG = "ICAService";
    /**
     * The base request check runs first, then the download URL check. The store is chosen by its
     * declared store type and cast to the matching class, so the type value and the class must
     * agree or the cast throws. Only a non-null, non-empty ICA body marks success and is attached
     * as data.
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

            //select the appropriate store where the ica urls are hosted

            CitrixPNAServer pnaServer =  null;
            CitrixWIServer wiServer  =  null;

            if (request.getStore().getStoreType() == Store.StoreType.CITRIX_PNA)
                pnaServer = (CitrixPNAServer) request.getStore();
            else if (request.getStore().getStoreType() == Store.StoreType.CITRIX_WI_STORE)
                wiServer = (CitrixWIServer) request.getStore();

            // The resource URL is used as a plain string here, not parsed into a URI, and goes
            // unchanged into the GET.
            String icaDownloadUrl = request.getResourceUrl();

            if (null == icaDownloadUrl) {
                setResponseAndError(false, ErrorType.ERROR_PNA_ICA_URL_LAUNCH_URI_NULL);
                resResponse = getResponse(request);
            } else {

                String icaFileData = null;

                // When the store type is neither PNA nor Web Interface, both store references stay
                // null and no download is attempted, so icaFileData stays null.
                if(pnaServer != null) {
                    icaFileData = downloadICA(pnaServer, icaDownloadUrl);
                }
                else if(wiServer != null){
                    icaFileData = downloadICA(wiServer, icaDownloadUrl);
                }

                // A null result means the download path already recorded its error, so only the
                // response is built here.
                if (null == icaFileData) {
                    resResponse = getResponse(request);
                } else {
                    setResponseAndError(true, null);
                    resResponse = getResponse(request);
                    resResponse.setData(icaFileData);
                }
            }
        }
        return resResponse;
    }

    /**
     * Empty text is folded into null, so a reply with no lines ("") is reported by addResource as
     * a failure.
     */
    @Nullable
    private String downloadICA(@NonNull CitrixPNAServer pnaServer,
                               @NonNull String downloadUrl) {
        String icaFileData = downloadICAFile(pnaServer, downloadUrl);
        if (null == icaFileData || icaFileData.isEmpty()) {
            icaFileData = null;
        }
        return icaFileData;
    }

    /**
     * Applies the same empty-to-null folding as the PNA overload, for a Web Interface store.
     */
    @Nullable
    private String downloadICA(@NonNull CitrixWIServer wiServer,
                               @NonNull String downloadUrl) {
        String icaFileData = downloadICAFile(wiServer, downloadUrl);
        if (null == icaFileData || icaFileData.isEmpty()) {
            icaFileData = null;
        }
        return icaFileData;
    }


    /**
     * Returns the ICA text or null, and each null return follows an error recorded by
     * setResponseAndError or caughtException.
     */
    @Nullable
    private String downloadICAFile( @NonNull CitrixPNAServer pnaServer,
                                    @NonNull String downloadUrl)
    {

        String icaFileData = null;

        IAuthManager authManager = InjectionFactory.getAuthManager();

        AMParams.AMRequestParams requestParams = null;

        try {
            // AM parameters are looked up by store id; an AMException is passed on with its own
            // type, and the method stops with null.
            requestParams = generateAMRequest(pnaServer.getStoreId());
        } catch (AMException amEx) {
            caughtException(amEx, amEx.getType(), null);
            return icaFileData;
        }

        if (null == requestParams) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_AM_PARAMS_NULL);
        } else {

            CHttpGet httpGet = new CHttpGet(downloadUrl);

            HttpUtil.setCommonHeaders(httpGet);
            HttpUtil.setAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_PNA_ICA_CONTENT_TYPE);

            // Redirects are followed, and the cookie header is filled from the WebView
            // CookieManager for the exact download URL, so cookies stored there for that URL are
            // sent with the request.
            httpGet.setRedirecting(true);
            String cookie = CookieManager.getInstance().getCookie(downloadUrl);
            HttpUtil.setCookieHeader(httpGet, cookie);

            PNAResponse pnaResponse = null;

            try {
                // The auth manager sends the GET with the AM parameters; an AMException ends the
                // download with null, as above.
                pnaResponse = authManager.downloadPNAICA(requestParams, httpGet);
            } catch (AMException amEx) {
                caughtException(amEx, amEx.getType(), null);
                return icaFileData;
            }

            if (null == pnaResponse) {
                setResponseAndError(false, ErrorType.ERROR_PNA_ICA_URL_RESPONSE_NULL);
            } else {

                PNAResponse.PNAError errorStruct = pnaResponse.getError();

                // A PNA error in the reply wins over the body: it is converted to an ErrorType and
                // the stream is not read.
                if (null != errorStruct) {
                    ErrorType errorType = errorStruct.convertToErrorType();
                    setResponseAndError(false, errorType);
                } else {
                    InputStream output = pnaResponse.getInputStream();
                    if (null == output) {
                        setResponseAndError(false, ErrorType.ERROR_PNA_ICA_URL_OUTPUT_STREAM_NULL);
                    } else {

                        //read output stream to a local string
                        icaFileData = getICAFileFromStream(output);

                        // The stream is closed only after it has been read into the string.
                        AMUtils.closeStream(output);
                    }
                }
            }
        }
        return icaFileData;
    }

    /**
     * Takes the same steps as the PNA overload, keyed by the Web Interface store's id, and reports
     * the same ICA URL error codes.
     */
    @Nullable
    private String downloadICAFile( @NonNull CitrixWIServer wiServer,
                                    @NonNull String downloadUrl)
    {
        String icaFileData = null;

        IAuthManager authManager = InjectionFactory.getAuthManager();

        AMParams.AMRequestParams requestParams = null;

        try {
            requestParams = generateAMRequest(wiServer.getStoreId());
        } catch (AMException amEx) {
            caughtException(amEx, amEx.getType(), null);
            return icaFileData;
        }

        if(requestParams == null){
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_AM_PARAMS_NULL);
        }else{
            CHttpGet httpGet = new CHttpGet(downloadUrl);

            HttpUtil.setCommonHeaders(httpGet);
            HttpUtil.setAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_PNA_ICA_CONTENT_TYPE);

            httpGet.setRedirecting(true);
            String cookie = CookieManager.getInstance().getCookie(downloadUrl);
            HttpUtil.setCookieHeader(httpGet, cookie);

            PNAResponse pnaResponse = null;

            try {
                pnaResponse = authManager.downloadPNAICA(requestParams, httpGet);
            } catch (AMException amEx) {
                caughtException(amEx, amEx.getType(), null);
                return icaFileData;
            }

            if (null == pnaResponse) {
                setResponseAndError(false, ErrorType.ERROR_PNA_ICA_URL_RESPONSE_NULL);
            } else {
                PNAResponse.PNAError errorStruct = pnaResponse.getError();

                if (null != errorStruct) {
                    ErrorType errorType = errorStruct.convertToErrorType();
                    setResponseAndError(false, errorType);
                } else {
                    InputStream output = pnaResponse.getInputStream();
                    if (null == output) {
                        setResponseAndError(false, ErrorType.ERROR_PNA_ICA_URL_OUTPUT_STREAM_NULL);
                    } else {

                        //read output stream to a local string
                        icaFileData = getICAFileFromStream(output);

                        AMUtils.closeStream(output);
                    }
                }
            }
        }
        return icaFileData;
    }


    /**
     * Reads the stream as UTF-8 line by line, trimming each line and ending it with one newline,
     * so "  Address=x\r\n" becomes "Address=x\n". An IOException records a copy error and returns
     * the text read so far, never null.
     */
    @NonNull
    private String getICAFileFromStream(@NonNull InputStream stream)
    {
        StringBuilder outSB = new StringBuilder();
        try{
            InputStreamReader inputReader = new InputStreamReader(stream, "UTF-8");
            BufferedReader br = new BufferedReader(inputReader);

            String line;
            while((line = br.readLine()) != null){
                outSB.append(line.trim()).append('\n');
            }
        } catch (IOException ioe) {
            setResponseAndError(false, ErrorType.ERROR_PNA_ICA_COPY_FROM_STREAM_ERROR);
            ioe.printStackTrace();
        }

        return outSB.toString();
    }

    /**
     * Maps the base class's generic request-check failures to the ICA URL error codes; any kind
     * other than a null store or a missing store URL becomes an invalid request.
     */
    @Override
    protected ErrorType getErrorType(ServiceErrorType serviceErrorType) {
        switch (serviceErrorType) {
            case STORE_NULL:
                return ErrorType.ERROR_PNA_ICA_URL_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_PNA_ICA_URL_NO_STORE_URL;
            default:
                return ErrorType.ERROR_PNA_ICA_URL_INVALID_REQUEST;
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
