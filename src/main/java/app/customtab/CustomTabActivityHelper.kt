/*
 * Launches a browser custom tab for an auth page and, when device posture is enabled, first
 * fetches posture values from a token endpoint and appends them to the page URI. openAuthPage
 * drives the flow. With no package it hands off to the fallback handler. Otherwise appendDpsValues
 * calls fetchDpsValues, which sets the customerId and deviceId fields, posts a JSON request, and
 * turns the response into an encoded string or an error marker. Separately, bindCustomTabService
 * binds the browser's service, and the connection callbacks store or clear the client that
 * getCustomTabSession and openCustomTabSession use to create sessions.
 */
package app.customtab

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.customtab.DpsResponseData
import com.pelvaro.authmanagerlite.data.EventConstant
import logging.Logger2 as Logger
import sessiontype.AuthType2 as AuthType
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.inject
import org.koin.core.qualifier.named
import com.google.gson.Gson

class CustomTabActivityHelper : ServiceConnectionListener, AMLKoinComponent {

    private val tag = "CustomTabActivityHelper"

    private val loggerLazy = inject<Logger>()
    private val clientDependencyLazy = inject<IAMLClientDependency>(named("amlClientDependencyWrapper"))

    private var customTabClient: CustomTabsClient? = null
    private var serviceConnection: CustomTabsServiceConnection? = null
    private var customTabSession: CustomTabsSession? = null
    private var connectionCallback: ConnectionCallback? = null

    private val logger
        get() = loggerLazy.value


    /**
     * Set by fetchDpsValues before each request and read later by buildDpsUriFromResponse, so that
     * method relies on the value from the same fetch.
     */
    private var customerId = ""
    /**
     * Holds a fresh random UUID for each fetch. It is sent as device_id in the body and as the
     * transaction header, and echoed as correlation_id in the appended values.
     */
    private var deviceId = ""


    protected val clientDependency: IAMLClientDependency
        get() = clientDependencyLazy.value

    fun launchCustomTab(packageName: String?, context: Context, customTabsIntent: CustomTabsIntent, uri: Uri) {
        // Pinning the intent to the chosen package opens the URI in that browser instead of
        // letting the system pick a handler.
        customTabsIntent.intent.setPackage(packageName)
        customTabsIntent.launchUrl(context, uri)
    }

    fun appendDpsValues(ccTabUri: Uri, storeUrl: String): Uri {

        val customTabUrl = ccTabUri.toString()

        // Runs the whole network round trip synchronously, so this call blocks until the token
        // request completes or fails.
        val dpsUri = fetchDpsValues(ccTabUri, storeUrl);

        // Either error marker leaves the URI unchanged. Any other result, including an empty one,
        // is appended as the dps_values query parameter.
        if (dpsUri.isNotEmpty()
            && (dpsUri.equals("ERROR")
                    || dpsUri.equals("DPS_RESPONSE_INVALID_PLATFORM"))) {
            Log.d(tag, "error while /token request operation : " + dpsUri);
            return Uri.parse(customTabUrl);
        } else{
            Log.d(tag,"adding dps info into the uri for CCTab");
            return Uri.parse(customTabUrl + "&dps_values=" + dpsUri);
        }
    }

    /**
     * Returns an empty string for null input or when UTF-8 encoding is unsupported, so callers
     * cannot tell those cases apart from an empty value.
     */
    fun urlEncode(dpsUrl: String?): String {
        var encodedDpsUrl = "";
        try {
            if(dpsUrl!= null)
                // Form encoding turns spaces into plus signs and colons into %3A, e.g. "otp:1 x"
                // becomes "otp%3A1+x".
                encodedDpsUrl = URLEncoder.encode(dpsUrl, "UTF-8")
        } catch (ex: UnsupportedEncodingException) {
            ex.printStackTrace();
        }
        return encodedDpsUrl;
    }

    /**
     * Any parse failure is caught and yields "ERROR". This includes a null body: Gson returns
     * null, so the field access throws.
     */
    fun buildDpsUriFromResponse(responseBodyString : String?):String{
        Log.d(tag, "buildEncodedDPSUriFromResponse called");
        var dpsUrl = "ERROR";

        var dpsUrlToEncode: String ;
        try {
            val dpsTokenResponse = Gson().fromJson<DpsResponseData>(responseBodyString, DpsResponseData::class.java);

            // Builds space-separated key:value pairs and encodes them as a whole, so they travel
            // as a single query value.
            dpsUrlToEncode = "pop_url:" + dpsTokenResponse.popUrl + " pop_fqdn:" + dpsTokenResponse.popFqdn + " otp:" + dpsTokenResponse.otp + " correlation_id:" + deviceId;
            dpsUrl = urlEncode(dpsUrlToEncode);
            // Slash-joined identifiers and response fields, appended to the event constant and
            // reported through the client dependency.
            var navUrl = "://"+customerId+"/"+deviceId+"/"+dpsTokenResponse.token+"/"+dpsTokenResponse.popFqdn+"/"+ dpsTokenResponse.otp+"/"+  dpsTokenResponse.popUrl

            var logEventStr = EventConstant.LOGIN_USING_CUSTOMTAB_WITH_DPS + navUrl
            clientDependency.onEvent(logEventStr);
        } catch (e: Exception ) {
            Log.e(tag,"Failed to parse response: "+e.message)
            dpsUrl = "ERROR"
        }
        return dpsUrl;
    }

    /**
     * The customer id and correlation id go into request headers, and the JSON payload is posted
     * as a UTF-8 JSON body.
     */
    fun buildTokenRequest(url:String, customerId:String, correlationId:String, jsonPayload: JSONObject):Request{
       val mediaType : MediaType? = MediaType.parse("application/json; charset=utf-8");
       val requestBody = RequestBody.create(mediaType, jsonPayload.toString());
       val request = Request.Builder().url(url).addHeader("Citrix-CustomerId",customerId).addHeader("Citrix-TransactionId", correlationId).post(requestBody).build();
       return request;
    }

    /**
     * Combines fixed os and platform values with the current deviceId, so fetchDpsValues must set
     * deviceId before calling this.
     */
    private fun buildDpsRequestBody():JSONObject{
        val jsonObject = JSONObject()
        jsonObject.put("os", "OPERATING_SYSTEM_ANDROID") ;
        jsonObject.put("device_id", deviceId);
        jsonObject.put("platform", "PLATFORM_CWA_CUSTOM_TAB");
        jsonObject.put("otp", "");
        return jsonObject;
    }

    @Throws(JSONException::class)
    fun parseErrorResponse(response: Response) : String{
        var dpsUrlToEncode = "ERROR";
        val responseString = response.body()?.string();
        if (responseString != null && responseString.isNotEmpty()) {
            val jsonObject = JSONObject(responseString);
            if (jsonObject.has("detail")) {
                var detailMsg = jsonObject.getString("detail");
                // Only a detail message containing "invalid platform", in any letter case, gets
                // its own marker. Every other failure reads as "ERROR".
                if (detailMsg.contains("invalid platform", true)) {
                    dpsUrlToEncode = "DPS_RESPONSE_INVALID_PLATFORM"
                }
            }
        }
        return dpsUrlToEncode;
    }

    fun executeTokenRequest(request: Request):String{
        var dpsUrl = "ERROR";
        // Creates a new client for each call. The execute call below runs synchronously on the
        // calling thread.
        var client = OkHttpClient();
        try{
            var response = client.newCall(request).execute();
            // Only status 200 counts as success. Any other code, including other 2xx codes, goes
            // to error parsing.
            if(response.code() == 200){
                dpsUrl = buildDpsUriFromResponse(response.body()?.string());
                Log.d(tag,"Token request response received successfully");

            }else{
                dpsUrl = parseErrorResponse(response);
                Log.d(tag,"Error Received For Token Request --- $dpsUrl");
            }

        }catch (ex : ConnectException){
           // A connection failure, like any other exception caught below, leaves the initial
           // "ERROR" value as the result.
           Log.e(tag, "getEpaToken ConnectException: " + ex.message);
        }catch (ex : Exception){
            val errorMsg = ex.message;
            ex.printStackTrace();
            Log.e(tag, "getEpaToken Exception: " + errorMsg + "  --- " + Unit);
        }
        return dpsUrl;
    }

     /**
      * Order matters here: both ids are set before the body and request are built from them.
      * resolveTokenEndpoint runs outside the try block in executeTokenRequest, so a malformed
      * store URL throws out of this method.
      */
     fun fetchDpsValues(ccTabUri: Uri, storeUrl: String): String {
         customerId=clientDependency.customerId
         deviceId = generateCorrelationId()
         var jsonObj = buildDpsRequestBody();

        val epaApiURL = resolveTokenEndpoint(storeUrl);
         var request = buildTokenRequest(epaApiURL, customerId, deviceId, jsonObj);
         return executeTokenRequest(request);
    }

    /**
     * Also serves as the deviceId for each fetch.
     */
    fun generateCorrelationId() = UUID.randomUUID().toString()
    fun buildTokenUrl(storeUrl:String): String{
        var deviceUrl : URL? = null;
        deviceUrl= URL(storeUrl)
        // Keeps only the scheme and host, dropping any port, path and query, then appends /token.
        return deviceUrl.protocol + "://" + deviceUrl.host + "/token"
    }

    /**
     * Maps known store domains to fixed endpoints by substring match, checked top to bottom. Any
     * other store URL has its endpoint derived from the URL itself.
     */
    fun resolveTokenEndpoint(storeUrl : String) : String{
        if (storeUrl.contains("region-one.example")) {
            return "https://checks.region-one.example/token";
        } else if(storeUrl.contains("region-two.example")) {
            return "https://checks.region-two.example/token";
        } else if(storeUrl.contains("region-three.example")) {
            return "https://checks.region-three.example/token";
        } else if(storeUrl.contains("region-four.example")){
            return "https://checks.region-four.example/token";
        } else if(storeUrl.contains("region-five.example")){
            return "https://checks.region-five.example/token";
        } else if (storeUrl.contains("region-six.example")) {
            return "https://checks.region-six.example/token";
        }else if (storeUrl.contains("testlab.example/stage-a")) {
            return "https://checks-a.testlab.example/token";
        } else if (storeUrl.contains("testlab.example/stage-b")) {
            return "https://checks-b.testlab.example/token";
        } else if (storeUrl.contains("testlab.example/stage")) {
            return "https://checks.testlab.example/token";
        } else{
            return buildTokenUrl(storeUrl);
        }

    }

    fun setConnectionCallback(connectionCallback: ConnectionCallback?) {
        this.connectionCallback = connectionCallback
    }

    /**
     * Creates or retrieves an exiting CustomTabsSession.
     *
     * @return a CustomTabsSession.
     */
    fun getCustomTabSession(): CustomTabsSession? {
        // Without a client there can be no session, so any cached one is dropped. Otherwise a
        // session with no callback is created on first use and reused afterward.
        if (null == customTabClient) {
            customTabSession = null
        } else if (null == customTabSession) {
            customTabSession = customTabClient!!.newSession(null)
        }
        return customTabSession
    }

    fun openCustomTabSession(customTabCallback: CustomTabsCallback): CustomTabsSession? {
        var session: CustomTabsSession? = null
        if (customTabClient != null) {
            // Unlike getCustomTabSession, each call creates a fresh session with the given
            // callback and caches nothing. Before the service connects it returns null.
            session = customTabClient!!.newSession(customTabCallback)
        }
        return session
    }

    fun bindCustomTabService(packageName: String?, context: Context) {
        // Skips binding when already connected. A null package also skips binding, leaving the
        // client null.
        if (customTabClient != null) {
            return
        }

        if (packageName != null) {
            serviceConnection = WeakServiceConnection(this)
            CustomTabsClient.bindCustomTabsService(context, packageName, serviceConnection!!)
        }
    }

    /**
     * @see ServiceConnectionListener.onServiceConnected
     */
    override fun onServiceConnected(client: CustomTabsClient) {
        logger.debug(tag,"!@ onServiceConnected...")
        // The client is stored before the callback runs, so the callback can already open sessions
        // through this helper.
        customTabClient = client
        customTabClient?.warmup(0L)
        connectionCallback?.onCustomTabsConnected()
    }


    /**
     * @see ServiceConnectionListener.onServiceDisconnected
     */
    override fun onServiceDisconnected() {
        // Clearing both makes later getCustomTabSession calls return null until the service
        // reconnects.
        customTabClient = null
        customTabSession = null
        connectionCallback?.onCustomTabsDisconnected()
    }


    fun openAuthPage(packageName: String?, context: Context, customTabsIntent: CustomTabsIntent, uri: Uri,
                     authType: AuthType, fallbackHandler: FallbackHandler?, storeUrl: String) {

        // if can't find a package that support custom tab, fallback to web view
        if (packageName == null) {
            logger.debug(tag, "!@ package name is null, falling back to webview...")

            fallbackHandler?.launch(context, uri, authType, storeUrl)
            clientDependency.onEvent(EventConstant.LOGIN_USING_WEBVIEW)

        } else {
            var appenedAuthPageUri = uri
            // The posture fetch runs here on the caller's thread before the launch. On an error
            // marker, the plain URI is launched.
            if (clientDependency.isDevicePostureServiceEnabled) {
                appenedAuthPageUri = appendDpsValues(uri, storeUrl)
            }
            launchCustomTab(packageName, context, customTabsIntent, appenedAuthPageUri)
            clientDependency.onEvent(EventConstant.LOGIN_USING_CUSTOMTAB)
        }
    }
}
