/*
 * Holds the device-posture parameters for one launch URL in singleton fields and runs the check.
 * runDpsCheck fills those fields with one of three URL parsers, checks the POP host against an
 * allow-list, and only then posts the version payload to the POP. A 200 answer passes launchUri to
 * EpaClient.startEpa. The customtab path rewrites launchUri into the cloudepapluginv2 form, while
 * the other paths keep the original URL. Fields are never cleared, so a parser that sets fewer of
 * them leaves values from an earlier call in place; environment should be set first, since the
 * HTTP client and the preference key read it.
 */
package com.pelvaro.client.Receiver.dps

import app.analytics.AnalyticsTracker
import android.net.Uri
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.google.gson.Gson
import dps.DpsVersionRequestResponseData
import dps.EpaClient
import java.io.IOException
import java.net.URLEncoder
import app.auth2.HttpClientProvider
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object EPALauncherHelper {
    /**
     * Host of the POP, used both as the request host and as the string matched by isFqdnValid.
     */
    private var popFqdn: String? = null
    private var token: String? = null
    private var schemeId: String? = null
    private var customerId: String? = null
    private var correlationId: String? = null
    private var optionalParam: String? = null
    private var extraParam: String? = null
    private  var domain: String? = null
    private var launchUri: Uri? = null
    /**
     * Defaults to empty, so until setEnvironment runs the preference key is plain "DPS_Enabled".
     */
    private var environment: String = ""
    private var epaScanner: EpaClient = EpaClient()
    /**
     *  Builds Payload that will be sent in the HTTP request
     *  Payload in turn contains app version and library version
     */
    fun buildVersionInfo(): JSONObject {
        // Produces a body such as {"appVersion":"25.11.0","libraryVersion":"0.0.1"}.
        val json = JSONObject().apply {
            put("appVersion", "25.11.0".removeSuffix(".DEV"))
            put("libraryVersion", "0.0.1")
        }
        return json
    }


    /**
     * Sends the version payload to the POP and starts the EPA scan
     * when the POP answers with 200.
     */

    fun sendPostureRequest(uri: Uri?) {
        AppLogger.verbose("EpaLauncherUtil", "makeHttpRequest Invoked")
        // A new client is built on every call from the current environment value.
        val client: OkHttpClient = HttpClientProvider.createHttpClient(environment)

        val jsonPayload: JSONObject = buildVersionInfo()
        val requestBody: RequestBody =
            RequestBody.create(MediaType.get("application/json; charset=utf-8"), jsonPayload.toString())

        // The token travels as "EPAAuthToken=<token>" in the Authorization header.
        val authHeader = "EPAAuthToken=$token"
        // popFqdn holds only the host, so the request always goes to its /version path over HTTPS.
        val url = "https://$popFqdn/version"

        val request: Request = Request.Builder().url(url)
            .addHeader("Citrix-CustomerId", customerId)
            .addHeader("Citrix-TransactionId", correlationId)
            .addHeader("Authorization", authHeader).post(requestBody).build()

        try {
            // execute() blocks the calling thread, and Android rejects network I/O on the main
            // thread, so runDpsCheck must be called off it.
            val response = client.newCall(request).execute()
            // Only exactly 200 starts the scan; any other code, including other 2xx codes, is just
            // logged.
            if (response.code() == 200) {
               startAndroidEpa(launchUri!!)
            } else {
                AppLogger.severe(
                    "EpaLauncherUtil", "DevicePosture",
                    "response code from HTTP request : ${response.code()}"
                )
            }
        } catch (e: IOException) {
            AppLogger.debug(
                "EpaLauncherUtil", "DevicePosture",
                "Error making HTTP request to DPS POP: ${e.message}"
            )
        }
    }

    fun parseCcTabData(uri: Uri?) {
        val scheme = uri.toString()
        val schemeData = scheme.substringAfter("://").split("/")
        AppLogger.verbose("EpaLauncherUtil", "CCTab schemeData length: ${schemeData.size}")
        customerId = schemeData.getOrNull(0) ?: ""
        correlationId = schemeData.getOrNull(1) ?: ""
        token = schemeData.getOrNull(2) ?: ""
        popFqdn = schemeData.getOrNull(3) ?: ""
        optionalParam = schemeData.getOrNull(4) ?: ""
        extraParam = schemeData.getOrNull(5) ?: ""

        // The four fields it reads are all non-null here because each missing segment became "".
        prepareLaunchSchemeForEpaScan()
    }

    fun runDpsCheck(url: String) {
        launchUri = Uri.parse(url)
        // An empty URL stops before any parsing or request.
        if (url.isEmpty() || launchUri == null) {
            AppLogger.severe(
                "EpaLauncherUtil", "DevicePosture", "DPS Check not executed. URL is empty."
            )
            return
        }

        // The customtab marker is tested first, so a URL containing both markers takes this
        // branch; a URL matching neither keeps the fields from earlier calls.
        if (url.contains(EventConstant.LOGIN_USING_CUSTOMTAB_WITH_DPS)) {
            parseCcTabData(launchUri)
        } else if (url.contains("ctxandroidcwadp")) {
            if (url.contains("cloudepapluginv2")) {
                parseEncodedJson(url)
            } else {
                parseWebViewV1Data(launchUri)
            }
        }
        if (isFqdnValid()) {
            sendPostureRequest(launchUri)
        } else {
            AppLogger.severe(
                "EpaLauncherUtil", "DevicePosture", "DPS Check not executed. FQDN is invalid"
            )
        }
    }

     /**
      * Uses a different segment order than parseCcTabData and leaves launchUri as the original
      * URL.
      */
     fun parseWebViewV1Data(uri: Uri?) {
        val scheme = uri.toString()
        val schemeData = scheme.substringAfter("://").split("/")
        AppLogger.verbose(
            "EpaLauncherUtil", "WebView V1 format schemeData length: ${schemeData.size}"
        )
        schemeId = schemeData.getOrNull(0) ?: ""
        popFqdn = schemeData.getOrNull(1) ?: ""
        token = schemeData.getOrNull(2) ?: ""
        customerId = schemeData.getOrNull(3) ?: ""
        correlationId = schemeData.getOrNull(4) ?: ""
    }

    /**
     * Turns the brace text after the first "Encoded_JSON" into JSON. For
     * "Encoded_JSON{popFqdn:a,token:t}" the braces are stripped, every ":" becomes "\":\"" and
     * every "," becomes "\",\"", and the result is wrapped as {"popFqdn":"a","token":"t"}. A colon
     * or comma inside a value is split the same way. If the marker is absent, indexOf gives -1 and
     * the text is taken from index 11.
     */
    fun parseEncodedJson(url: String) {
        val schemeDataIndex = url.indexOf("Encoded_JSON")
        val actSchemeData = url.substring(schemeDataIndex + "Encoded_JSON".length)

        var EncodeJSONData = actSchemeData.removePrefix("{").removeSuffix("}").replace(":", "\":\"")
            .replace(",", "\",\"")

        // Runs after quoting, so spaces inside values are removed too.
        EncodeJSONData = EncodeJSONData.replace(Regex("\\s+"), "")
        EncodeJSONData = "{" + "\"" + EncodeJSONData + "\"" + "}"
        // Keys absent from the text leave the matching fields null, and those nulls are copied
        // into the fields below.
        val data = Gson().fromJson(EncodeJSONData, DpsVersionRequestResponseData::class.java)
        popFqdn = data.popFqdn
        token = data.token
        customerId = data.customerId
        correlationId = data.correlationId
        // Only this parser sets domain, which prepareLaunchSchemeForEpaScan adds to the launch
        // scheme when present.
        domain = data.domain

    }

    /**
     * Writes the four values, plus domain if set, as {"pop_fqdn":"…","token":"…",…}, URL-encodes
     * the whole text in UTF-8, and appends it to the cloudepapluginv2 scheme.
     */
    fun prepareLaunchSchemeForEpaScan() {
        val params = mutableMapOf(
            "pop_fqdn" to popFqdn!!, "token" to token!!, "customer_id" to customerId!!, "correlation_id" to correlationId!!
        )
        domain?.let { params["domain"] = it }
        val encodedString = URLEncoder.encode(
            params.entries.joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }, "UTF-8"
        )
        var scheme = "ctxandroidcwadp://cloudepapluginv2/" + encodedString
        launchUri = Uri.parse(scheme)
    }

    fun setDpsEnabled(dpsEnabled: Boolean) {
        // Saves "true" or "false" under a key suffixed with the environment, then reports the
        // value.
        AppPreferences2.instance().set("DPS_Enabled" + environment, dpsEnabled.toString())
        storeDpsEnabled(dpsEnabled)
    }

    fun storeDpsEnabled(dpsEnabled: Boolean) {
        // No value is stored here: it logs the EpaClient tap results and sends the flag as an
        // analytics event.
        val res = epaScanner.getTapResults2()
        AppLogger.verbose("EpaLauncherUtil", "getTapResults returned: $res")
        AnalyticsTracker.getInstance()
            .trackEvent("DPS_Enabled", dpsEnabled.toString())  // Send analytics event
    }
    fun setEnvironment(value: String) {
        environment = value
    }

    fun startAndroidEpa(uri: Uri) {
        val res = epaScanner.startEpa(uri)
        AppLogger.verbose("EpaLauncherUtil", "startAndroidEPA returned: $res")

    }

    /**
     * Each pattern is anchored, so containsMatchIn needs the whole string to match. An optional
     * http or https prefix is allowed, and only one label of letters, digits or hyphens may come
     * before a listed suffix, so a host with two labels before the suffix fails. Some patterns
     * also need an /epa… path after the host. The regexes are compiled on every call.
     */
    fun isFqdnValid(): Boolean {
        val fqdnPatterns = listOf(
            "^(https?://)?([a-zA-Z0-9-]+)\\.cloud\\.com$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.cloudburrito\\.com$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.citrix\\.com$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.g\\.nssvctesting\\.net/epa/.*$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.g\\.nssvctesting\\.net/epa-alpha/.*$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.g\\.nssvctesting\\.net/epa-beta/.*$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.g\\.nssvctesting\\.net/epa-bmws/.*$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.cloud\\.us$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.cloudstaging\\.us$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.citrixcloud\\.jp$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.citrixcloudstaging\\.jp$",
            "^(https?://)?([a-zA-Z0-9-]+)\\.g\\.nssvctesting\\.net$"
        )
        val regexList = fqdnPatterns.map { Regex(it) }

        return regexList.any { it.containsMatchIn(popFqdn!!) }
    }


}
