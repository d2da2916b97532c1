/*
 * Helpers for authenticated HTTP calls. They pick the AML route or the legacy route for each
 * store, run the request and, for a fixed set of hosts, retry a failed AML request the legacy way.
 * Other helpers check status codes and content types, turning failures into AuthManException and
 * then AMException. They also buffer and read response bodies, copy headers and map an
 * AMException's original exception onto an ErrorType. The AML decision is cached per key in
 * amlSupportCache, which every caller shares, so the first lookup for a key fixes its answer
 * unless AML use is forced.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import com.pelvaro.auth.impl.HttpUtils;
import http.client.CustomHttpGet;
import http.client.CustomHttpPost;
import http.client.HeaderCopy;
import app.auth2.ApacheAuthRequestFactory;
import app.auth2.AuthManAdapter;
import app.auth2.AuthRequestFactory;
import app.auth2.AuthenticatedRequest;
import app.auth2.LegacyRequest;
import app.factory.ServiceFactory2;
import resources.ResourceIds;
import flags.FeatureFlags;

import com.pelvaro.auth.exceptions.AccessDeniedException;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.CredentialTypeNotSupportedException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.InteractionNotAllowedException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.NoKeyManagerException;
import com.pelvaro.auth.exceptions.OperationAbortedException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.exceptions.ProtocolException;
import com.pelvaro.auth.exceptions.SSLFailureException;
import com.pelvaro.auth.exceptions.SessionExpiredException;
import com.pelvaro.authmanagerlite.common.exceptions.AMLException;
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * All members are static, so the class holds no per-instance state.
 */
public class AMUtils {
    // Per store URL: whether requests go through AML.
    static ConcurrentHashMap amlSupportCache = new ConcurrentHashMap();
    // Hosts for which a failed AML request is retried through the legacy route.
    private static final Set alternativeRouteHosts = new HashSet();
    /**
     * Serves as the prefix of thrown protocol messages and, with "404" appended, as the text
     * mapProtocolExceptionType compares against, so a change to it applies to both sides.
     */
    static String httpErrorMessage = "Responded with Http error status:";

    static {
        // Matched by exact, case-sensitive string equality against the request URI's host in
        // executeWithFallback, so a host written in different letter case does not match.
        alternativeRouteHosts.add("connector.staging.example");
        alternativeRouteHosts.add("connector.production.example");
        alternativeRouteHosts.add("workspace.staging.example");
        alternativeRouteHosts.add("region.staging.example");
        alternativeRouteHosts.add("workspace.production.example");
    }

    // Buffers the body so it stays readable after the entity has been consumed.
    public static InputStream getContentStream(HttpResponse response, ErrorType errorType) throws AMException {
        // Content-Length is only logged; the whole body is read into memory whatever its size.
        try {
            Header hLength = response.getFirstHeader("Content-Length");
            if (hLength != null) {
                AppLogger.warn("AMUtils", "Content Length:" + hLength.getValue());
            }
            return IOUtils.toBufferedInputStream(response.getEntity().getContent());
        } catch (IOException e) {
            AppLogger.info("AMUtils", AppLogger.stackTraceOf(e));
            String errorMsg = "getting InputStream failure:" + e.getCause();
            // The AMException carries the caller's errorType and the IOException itself; the
            // message quotes only the IOException's cause.
            throw new AMException(errorType, errorMsg, e);
        } finally {
            // Runs on success and on failure alike, after the body has been copied, so the entity
            // is consumed in both cases and the returned stream does not depend on it.
            HttpUtils.consumeEntity(response);
        }
    }

    /**
     * Only status 304 gives NOT_MODIFIED; every other code, error codes included, gives NEW_DATA.
     */
    public static SFWebCacheResponse.ResultType toResultType(HttpResponse httpResponse) {
        return httpResponse.getStatusLine().getStatusCode() == 304 ? SFWebCacheResponse.ResultType.NOT_MODIFIED : SFWebCacheResponse.ResultType.NEW_DATA;
    }

    /**
     * The unforced form of isAmlEnabled, so the answer comes from the cache or from the flag and
     * the store lookup.
     */
    public static boolean isAmlEnabledFor(String url) {
        return isAmlEnabled(url, false);
    }

    /**
     * Decides in three steps: a forced call with the flag on returns true without touching the
     * cache; otherwise a cached answer wins even if the flag has changed since; otherwise the
     * answer is the flag and the store setting together, and it is cached. Example: flag on, not
     * forced, store found with AML off gives false, which is stored, and later calls return false
     * from memory without another store lookup.
     */
    public static boolean isAmlEnabled(String url, boolean forceAML) {
        boolean amEnabled = false;
        boolean isLDEnabled = FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.AML_INTEGRATION, url);
        AppLogger.verbose("AMUtils", "LD flag for AML integration is " + isLDEnabled);
        if (isLDEnabled && forceAML) {
            AppLogger.verbose("AMUtils", "Forcing AML usage");
            amEnabled = true;
        } else if (amlSupportCache.containsKey(url)) {
            amEnabled = isAmlSupportedInMemory(url);
        } else {
            // The short-circuit && runs the store lookup only when the flag is on; with the flag
            // off, false is cached without a lookup.
            if (isLDEnabled && isAmlSupportedInDb(url)) {
                amEnabled = true;
            }
            // False answers are cached as well, so a store that was not found is not looked up
            // again through this method.
            amlSupportCache.put(url, Boolean.valueOf(amEnabled));
        }
        return amEnabled;
    }

    /**
     * Declared void but always throws. The status is appended with no separator, so
     * httpErrorMessage with 404 gives "Responded with Http error status:404".
     */
    public static void throwProtocolError(String error, int status) throws AuthManException {
        throw AuthManException.protocolError(error + status);
    }

    /**
     * Logs the flags and the GET, consumes the response entity, then rethrows e unchanged; it
     * never returns normally.
     */
    public static void logRequestAndThrow(AMParams.AMAuthFlags params, CustomHttpGet httpGet, HttpResponse response, AMException e) throws AMException {
        logParamsInfo(params);
        logRequestInfo(httpGet);
        HttpUtils.consumeEntity(response);
        throw e;
    }

    /**
     * Same sequence as logRequestAndThrow for a POST, with the POST written through
     * logResponseInfo.
     */
    public static void logResponseAndThrow(AMParams.AMAuthFlags params, CustomHttpPost httpPost, HttpResponse response, AMException e) throws AMException {
        logParamsInfo(params);
        logResponseInfo(httpPost);
        HttpUtils.consumeEntity(response);
        throw e;
    }

    /**
     * Matching is left to HttpUtils.contentTypeMatches. On a mismatch the received type, or an
     * empty string when the header is absent, is logged and a protocol error carrying the status
     * is thrown.
     */
    public static void checkContentType(HttpResponse response, String expecting, int status) throws AuthManException {
        if (!HttpUtils.contentTypeMatches(response, expecting)) {
            Header ct = response.getFirstHeader("Content-Type");
            AppLogger.info("AMUtils", "Received content type:" + (ct != null ? ct.getValue() : "") + " expecting:" + expecting);
            throwProtocolError("Responded with unexpected content type:", status);
        }
    }

    /**
     * Only 200 passes. A 401 gets its own message and never reaches the generic one, because
     * throwProtocolError always throws; a 404 fails with the httpErrorMessage prefix.
     */
    public static void checkStatusCode(int code) throws AuthManException {
        if (code != 200) {
            if (code == 401) {
                throwProtocolError("Responded with unauthorized:", code);
            }
            throwProtocolError(httpErrorMessage, code);
        }
    }

    /**
     * Returns null for 200 and BAD_CREDENTIALS for 401; any other status apart from 500 throws a
     * protocol error. For 500, the DPErrorId header names the error and fromCode looks it up
     * ignoring case.
     */
    public static PNAResponse.PNAError getPnaError(int code, HttpResponse response) throws AuthManException {
        if (code == 200) {
            return null;
        }
        if (code == 401) {
            return PNAResponse.PNAError.BAD_CREDENTIALS;
        }
        if (code != 500) {
            throwProtocolError(httpErrorMessage, code);
            // Never reached, because the call above always throws; it only satisfies the compiler.
            return null;
        }
        Header h = response.getFirstHeader("DPErrorId");
        // A missing header gives UNSPECIFIED, because the empty code matches none of the table's
        // keys, and so does any code that is not in the table.
        return PNAResponse.PNAError.fromCode(h != null ? h.getValue() : "");
    }

    /**
     * Only a 200 with the expected content type passes; a failed check becomes an AMException of
     * authManErrorType.
     */
    public static void checkResponse(HttpResponse response, String expectedContentType, ErrorType authManErrorType) throws AMException {
        try {
            int status = response.getStatusLine().getStatusCode();
            checkStatusCode(status);
            checkContentType(response, expectedContentType, status);
        } catch (AuthManException ex) {
            AppLogger.info("AMUtils", AppLogger.stackTraceOf(ex));
            throw new AMException(authManErrorType, ex);
        } catch (NullPointerException npe) {
            AppLogger.info("AMUtils", AppLogger.stackTraceOf(npe));
        }
    }

    /**
     * Accepts 200 and 304. A null expectedContentType skips the content-type check, while a
     * non-null one applies to 304 replies too. Unlike checkResponse, the status is read outside
     * the try and no NullPointerException is caught.
     */
    public static void checkResponseAllowNotModified(HttpResponse response, String expectedContentType, ErrorType authManErrorType) throws AMException {
        int status = response.getStatusLine().getStatusCode();
        try {
            checkStatusAllowNotModified(status);
            if (expectedContentType != null) {
                checkContentType(response, expectedContentType, status);
            }
        } catch (AuthManException ex) {
            AppLogger.info("AMUtils", AppLogger.stackTraceOf(ex));
            throw new AMException(authManErrorType, ex);
        }
    }

    /**
     * Same as checkStatusCode, except that 304 also passes.
     */
    public static void checkStatusAllowNotModified(int code) throws AuthManException {
        if (code != 200 && code != 304) {
            if (code == 401) {
                throwProtocolError("Responded with unauthorized:", code);
            }
            throwProtocolError(httpErrorMessage, code);
        }
    }

    /**
     * Returns only when the status is 200, so the value it returns is always 200; every other
     * status throws an AMException of authManErrorType.
     */
    public static int checkResponseReturnStatus(HttpResponse response, String expectedContentType, ErrorType authManErrorType) throws AMException {
        int status = response.getStatusLine().getStatusCode();
        try {
            checkStatusCode(status);
            if (expectedContentType != null) {
                checkContentType(response, expectedContentType, status);
            }
            return status;
        } catch (AuthManException ex) {
            AppLogger.info("AMUtils", AppLogger.stackTraceOf(ex));
            throw new AMException(authManErrorType, ex);
        }
    }

    public static boolean hasHeader(HttpResponse response, String header) {
        return response.getFirstHeader(header) != null;
    }

    /**
     * Both this method and readStreamAsString are static synchronized, so they share the class
     * lock and a close and a read from different threads never overlap.
     */
    public static synchronized void closeQuietly(Closeable resource) {
        IOUtils.closeQuietly(resource);
    }

    /**
     * Reads the stream to its end as UTF-8 and leaves it open; when reading fails it returns null
     * instead of throwing.
     */
    public static synchronized String readStreamAsString(InputStream inputStream) {
        String responseString;
        try {
            responseString = IOUtils.toString(inputStream, "UTF-8");
        } catch (IOException e) {
            AppLogger.info("AMUtils", AppLogger.stackTraceOf(e));
            responseString = null;
        }
        return responseString;
    }

    /**
     * Runs the request on the route isAmlEnabled picks, without forcing AML.
     */
    public static HttpResponse createAndExecuteRequest(AuthManAdapter adapterImpl, AMParams.AMAuthFlags flags, HttpRequestBase request, ErrorType gatewayErrorType, ErrorType authManException) throws AMException {
        return executeWithFallback(adapterImpl, flags, request, gatewayErrorType, authManException, false);
    }

    /**
     * With AML on, the request goes through AuthRequestFactory; an AMException from it is retried
     * once by LegacyRequest when the URI host is in alternativeRouteHosts and is rethrown
     * otherwise. Any other exception becomes an AMException of ERROR_AUTHMANLITE. With AML off,
     * LegacyRequest runs directly.
     */
    public static HttpResponse executeWithFallback(AuthManAdapter adapterImpl, AMParams.AMAuthFlags flags, HttpRequestBase request, ErrorType gatewayErrorType, ErrorType authManException, boolean forceAML) throws AMException {
        // The store ID is the key for both the flag lookup and the cache.
        if (isAmlEnabled(flags.getStoreId(), forceAML)) {
            AppLogger.verbose("AMUtils", "Using AML");
            try {
                return (HttpResponse) new AuthRequestFactory(adapterImpl, flags, request, gatewayErrorType, authManException).execute();
            } catch (AMException amlException) {
                if (alternativeRouteHosts.contains(request.getURI().getHost())) {
                    AppLogger.warn("AMUtils", "Request failed, retrying using alternative route");
                    // An exception from this legacy retry leaves the method as thrown, because the
                    // other catch clauses of the same try do not see exceptions raised inside a
                    // catch block.
                    return (HttpResponse) new LegacyRequest(adapterImpl, flags, request, gatewayErrorType, authManException).execute();
                }
                throw amlException;
            } catch (Exception e) {
                AppLogger.info("AMUtils", "Exception happens during execute AML request " + AppLogger.stackTraceOf(e));
                throw new AMException(ErrorType.ERROR_AUTHMANLITE, e);
            }
        } else {
            AppLogger.verbose("AMUtils", "Using AM Legacy");
            return (HttpResponse) new LegacyRequest(adapterImpl, flags, request, gatewayErrorType, authManException).execute();
        }
    }

    /**
     * No AML check and no fallback: the OkHttp request always goes through AuthenticatedRequest.
     */
    public static Response createAndExecuteIwsRequest(AuthManAdapter adapter, AMParams.AMAuthFlags flags, Request request, ErrorType gatewayErrorType, ErrorType authManException) throws AMException {
        AppLogger.verbose("AMUtils", "Using AML for IWS");
        return (Response) new AuthenticatedRequest(adapter, flags, request, gatewayErrorType, authManException).execute();
    }

    /**
     * Picks the route as createAndExecuteRequest does, but uses ApacheAuthRequestFactory for AML,
     * with no legacy retry and no wrapping; exceptions from either route propagate as thrown.
     */
    public static HttpResponse createAndExecuteSfRequest(AuthManAdapter adapterImpl, AMParams.AMAuthFlags flags, HttpRequestBase request, ErrorType gatewayErrorType, ErrorType authManException) throws AMException {
        if (isAmlEnabled(flags.getStoreId(), false)) {
            AppLogger.verbose("AMUtils", " createAndExecuteRequestSFRequest Using AML");
            return (HttpResponse) new ApacheAuthRequestFactory(adapterImpl, flags, request, gatewayErrorType, authManException).execute();
        }
        AppLogger.verbose("AMUtils", " createAndExecuteRequestSFRequest Using AM Legacy");
        return (HttpResponse) new LegacyRequest(adapterImpl, flags, request, gatewayErrorType, authManException).execute();
    }

    /**
     * The logging helpers write their argument's toString() at warn level.
     */
    public static void logRequestInfo(CustomHttpGet httpGet) {
        AppLogger.warn("AMUtils", httpGet.toString());
    }

    public static void logResponseInfo(CustomHttpPost httpPost) {
        AppLogger.warn("AMUtils", httpPost.toString());
    }

    public static void logParamsInfo(AMParams.AMAuthFlags params) {
        AppLogger.warn("AMUtils", params.toString());
    }

    /**
     * Looks the store up by the given key through a repository created on each call; when no store
     * is found, AML counts as not supported.
     */
    static boolean isAmlSupportedInDb(String url) {
        boolean isEnabled = false;
        IStoreRepository.UserStoreInput storeWrapper = ServiceFactory2.createStoreRepository().findStore(url);
        if (storeWrapper != null) {
            isEnabled = storeWrapper.getStore().isAmlEnabled();
            AppLogger.verbose("AMUtils", "AML support from DB");
        } else {
            AppLogger.verbose("AMUtils", "StoreWrapper is null, AML not supported");
        }
        return isEnabled;
    }

    /**
     * A missing entry or a null value reads as false.
     */
    static boolean isAmlSupportedInMemory(String url) {
        Boolean isEnabled = (Boolean) amlSupportCache.get(url);
        AppLogger.verbose("AMUtils", "AML support from in memory");
        return isEnabled != null && isEnabled.booleanValue();
    }

    /**
     * Copies every header, in response order, into a HeaderCopy; a response with no headers gives
     * an empty list.
     */
    public static ArrayList toHeaderList(HttpResponse httpResponse) {
        Header[] headers = httpResponse.getAllHeaders();
        ArrayList<HeaderCopy> headerCopies = new ArrayList<>(headers.length);
        for (Header header : headers) {
            headerCopies.add(new HeaderCopy(header));
        }
        return headerCopies;
    }

    /**
     * Only an AMException with a non-null original exception is mapped; anything else, and any
     * original type not listed, gives ERROR_AUTHMAN_UNKNOWN. The checks run in order and the first
     * instanceof that matches wins.
     */
    public static ErrorType mapToErrorType(Exception ex) {
        Exception originalException;
        if (!(ex instanceof AMException) || (originalException = ((AMException) ex).getOriginalException()) == null) {
            return ErrorType.ERROR_AUTHMAN_UNKNOWN;
        }
        if (originalException instanceof AccessDeniedException) {
            return ErrorType.ERROR_AUTHMAN_ACCESS_DENIED;
        }
        if (originalException instanceof BadArgumentException) {
            return ErrorType.ERROR_AUTHMAN_BAD_ARGUMENT;
        }
        if (originalException instanceof CancelledByUserException) {
            return ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER;
        }
        if (originalException instanceof CredentialTypeNotSupportedException) {
            return ErrorType.ERROR_AUTHMAN_CREDENTIAL_TYPE_NOT_SUPPORTED;
        }
        if (originalException instanceof FormatException) {
            return ErrorType.ERROR_AUTHMAN_FORMAT_EXCEPTION;
        }
        if (originalException instanceof InteractionNotAllowedException) {
            return ErrorType.ERROR_AUTHMAN_INTERACTION_NOT_ALLOWED;
        }
        if (originalException instanceof NetworkException) {
            return ErrorType.ERROR_AUTHMAN_NETWORK_EXCEPTION;
        }
        if (originalException instanceof NoKeyManagerException) {
            return ErrorType.ERROR_AUTHMAN_NO_KEY_MANAGER;
        }
        if (originalException instanceof OperationAbortedException) {
            return ErrorType.ERROR_AUTHMAN_OPERATION_ABORTED;
        }
        if (originalException instanceof PrimaryAuthException) {
            return ErrorType.ERROR_AUTHMAN_PRIMARY_AUTH;
        }
        if (originalException instanceof SessionExpiredException) {
            return ErrorType.ERROR_AUTHMAN_SESSION_EXPIRED;
        }
        if (originalException instanceof ProtocolException) {
            return mapProtocolExceptionType(originalException);
        }
        // An SSL failure is reported as a gateway detection error rather than as an authman error.
        if (originalException instanceof SSLFailureException) {
            return ErrorType.ERROR_GATEWAY_DETECTION_AUTHMAN_EXCEPTION;
        }
        if (originalException instanceof AMLException) {
            return mapAmlExceptionType(originalException);
        }
        return ErrorType.ERROR_AUTHMAN_UNKNOWN;
    }

    /**
     * Looks only at the direct cause, so a LoginCancelledByUser nested deeper gives UNKNOWN.
     */
    private static ErrorType mapAmlExceptionType(Exception ex) {
        Throwable cause = ex.getCause();
        if (cause instanceof LoginCancelledByUser) {
            return ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER;
        }
        return ErrorType.ERROR_AUTHMAN_UNKNOWN;
    }

    /**
     * Compares the whole message, ignoring case, with httpErrorMessage plus "404". A message equal
     * to the text checkStatusCode builds for 404 gives PAGE_NOT_FOUND; 401's different prefix, or
     * any other status, gives the general protocol type.
     */
    private static ErrorType mapProtocolExceptionType(Exception ex) {
        if (ex.getMessage().equalsIgnoreCase(httpErrorMessage + "404")) {
            return ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION_PAGE_NOT_FOUND;
        }
        return ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION;
    }

    /**
     * A linear scan with a case-insensitive name match that returns the first match, or null when
     * none matches; every element must be a HeaderCopy, or the cast fails.
     */
    public static HeaderCopy findHeader(List headerList, String name) {
        Iterator it = headerList.iterator();
        while (it.hasNext()) {
            HeaderCopy header = (HeaderCopy) it.next();
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }
}
