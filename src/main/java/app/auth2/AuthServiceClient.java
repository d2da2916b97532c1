/*
 * Declares the network and session operations of an auth manager client. Most fetch methods take
 * AMAuthFlags plus a prepared GET, POST or HEAD request, and return a raw InputStream, a String, a
 * boolean or a parsed response type, reporting failure as AMException. The remaining methods cover
 * token storage and lookup, starting a logon and reading its status, store and gateway
 * configuration, decryption of values, and classification of errors.
 */
package app.auth2;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams.AMAuthFlags;
import com.pelvaro.client.Receiver.params.AMParams.AMStoreConfig;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.authMan.WebInterfaceInfo;
import com.pelvaro.client.Receiver.repository.authMan.api.ResponseData;
import com.pelvaro.client.Receiver.repository.stores.Gateway;

import http.client.CustomHttpGet;
import http.client.CustomHttpHead;
import http.client.CustomHttpPost;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public interface AuthServiceClient {

    ResponseData fetchResponse(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    InputStream fetchStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    InputStream fetchAuthStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    /**
     * The extra primitive flag is the only difference from fetchResponse's signature.
     */
    ResponseData fetchResponseChecked(AMAuthFlags flags, CustomHttpGet request, boolean option) throws AMException;

    InputStream fetchRawStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    SFWebCacheResponse fetchWebCache(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    /**
     * The flag is a boxed Boolean, so callers may pass null here, unlike the primitive flag of
     * fetchResponseChecked.
     */
    InputStream fetchStreamConditional(AMAuthFlags flags, CustomHttpGet request, Boolean option) throws AMException;

    InputStream fetchPageStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    PNAResponse fetchPnaResponse(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    AjaxResponse fetchAuthToken(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    PNAResponse fetchPnaResponseForm(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    InputStream fetchLoginStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    String fetchStringBody(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    InputStream fetchSecureStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    boolean checkResource(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    InputStream fetchFormStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    /**
     * The only operation taking a HEAD request; it still yields a parsed AjaxResponse.
     */
    AjaxResponse fetchTokenByCode(AMAuthFlags flags, CustomHttpHead request) throws AMException;

    InputStream fetchRequestStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    /**
     * Resolves store configuration from an address string alone, with no flags or request.
     */
    AMStoreConfig resolveParams(String address) throws AMException;

    InputStream fetchProxyStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    InputStream fetchConfigStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    /**
     * Declares no checked exception, so it can classify a caught exception inside a catch block
     * without further handling.
     */
    ErrorType mapErrorType(Exception exception);

    InputStream fetchSigningStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    /**
     * Looks token data up by a string tag.
     */
    TokenData getTokenData(String tag);

    void clearSession();

    /**
     * Takes no tag, so any key for the stored token must come from the TokenData itself.
     */
    void storeToken(TokenData data);

    /**
     * Reports bad input as FormatException rather than AMException.
     */
    String decryptValue(String value, String label) throws FormatException;

    /**
     * Both options are boxed Booleans and may be null; failures surface as SystemException.
     */
    AuthMan.LogonSessionInfo startLogon(String tag, Boolean forceAuth, Boolean useWebView) throws SystemException;

    AuthMan.LogonStatus getLogonStatus(String tokenTag);

    /**
     * Has the same signature as getLogonStatus.
     */
    AuthMan.LogonStatus checkLogonStatus(String tokenTag);

    String getStoreUrl(String storeAddress);

    InputStream fetchSessionStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    SFWebCacheResponse fetchWebCacheResponse(AMAuthFlags flags, CustomHttpGet request, boolean option) throws AMException;

    WebInterfaceInfo fetchWebInterfaceInfo(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    /**
     * Works on OkHttp request and response types directly instead of the custom request wrappers
     * used by the other calls.
     */
    okhttp3.Response buildHttpRequest(AMAuthFlags flags, okhttp3.Request request) throws AMException;

    /**
     * Builds a URL string from flags and a GET request and, unlike the fetch calls, declares no
     * exception.
     */
    String buildAuthUrl(AMAuthFlags flags, CustomHttpGet request);

    SFWebCacheResponse fetchWebCacheForStore(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    AjaxResponse fetchTokenForStore(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    InputStream fetchGatewayStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    /**
     * The two List parameters are raw types, so their element types get no compile-time check.
     */
    AMStoreConfig buildGatewayParams(AMStoreConfig config, Gateway gateway, List list1, List list2, boolean option, URL url1, URL url2) throws AMException;

    InputStream fetchLogoffStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    PNAResponse fetchPnaResponseSimple (AMAuthFlags flags, CustomHttpGet request) throws AMException;

    /**
     * Resolves a Gateway for a URL under the given flags.
     */
    Gateway resolveGateway(AMAuthFlags flags, URL url) throws AMException;

    InputStream fetchSessionInfoStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    InputStream fetchAppStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    InputStream fetchLaunchStream(AMAuthFlags flags, CustomHttpGet request) throws AMException;

    InputStream fetchIcaStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    InputStream fetchAppListStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

    InputStream fetchCertStream(AMAuthFlags flags, CustomHttpPost request) throws AMException;

}
