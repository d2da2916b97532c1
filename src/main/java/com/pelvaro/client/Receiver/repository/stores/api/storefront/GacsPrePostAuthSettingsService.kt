/*
 * Fetches a pre-authentication or post-authentication settings document for a store and returns it
 * as a JSON string inside a MessageResponse. handleRequest reads a base URL from shared
 * preferences and hands it to fetchPrePostAuthSettings. That method extends the URL with platform
 * and optional channel path segments, builds the GET through createHttpGet, and sends it through
 * the data store. When the JWT feature flag is on, it checks the signed response against the two
 * companion certificates before decoding the payload. The postAuth field must be set through
 * setPostAuth before handleRequest, because it selects the preference key, the extra header and
 * every analytics label.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import android.net.Uri
import androidx.preference.PreferenceManager
import app.analytics.AnalyticsTracker
import app.auth2.AuthServiceClient
import app.factory.ServiceLocator
import app.talmeren.ManagedConfigManager
import app.talmeren.MdmPolicy
import resources.ResourceIds
import flags.FeatureFlags
import http.client.CustomHttpGet
import http.client.HeaderCopy
import app.params2.MessageResponse
import app.params2.ResourceStoreRequest
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.api.ApiService
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.GacsPolicyHelper
import com.pelvaro.client.Receiver.util.HttpUtil
import com.pelvaro.client.Receiver.util.JwtUtil
import com.pelvaro.client.Receiver.util.autoconfig.utils.GACSUtil
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.net.URI
import java.net.URISyntaxException

/**
 * Koin-aware ApiService: the injected SecurityUtils is resolved through the KoinComponent, while
 * result state is kept through the inherited setRequest, setResult and buildResourceResult.
 */
class GacsPrePostAuthSettingsService : ApiService(), KoinComponent {

    /**
     * Resolved lazily by Koin on first access, which happens only in the JWT validation branch,
     * where it is handed to GacsPolicyHelper.validate.
     */
    private val securityUtils: SecurityUtils by inject()

    /**
     * Starts false, so a caller that never calls setPostAuth gets the pre-auth key, pre-auth
     * labels and no auth-domain header.
     */
    private var postAuth: Boolean = false

    /**
     * Each put* helper writes only the "Param1" key, so a later call replaces the label an earlier
     * one set in the same map.
     */
    private fun putCertificateFailure(param1: MutableMap<String, String>, postAuth: Boolean) {
        if (postAuth) {
            param1.put("Param1", "GACSV2_CERTIFICATE_VERIFICATION_POST_AUTH_FAILURE")
        } else {
            param1.put("Param1", "GACSV2_CERTIFICATE_VERIFICATION_PRE_AUTH_FAILURE")
        }
    }

    /**
     * Labels a signature check that threw SignatureValidationError, split into post-auth and
     * pre-auth variants by the flag passed in.
     */
    private fun putSignatureFailure(param1: MutableMap<String, String>, postAuth: Boolean) {
        if (postAuth) {
            param1.put("Param1", "GACSV2_SIGNATURE_VALIDATION_POST_AUTH_FAILURE")
        } else {
            param1.put("Param1", "GACSV2_SIGNATURE_VALIDATION_PRE_AUTH_FAILURE")
        }
    }

    /**
     * Called only after GacsPolicyHelper.validate returns true, just before the JWT payload is
     * decoded.
     */
    private fun putSignatureSuccess(param1: MutableMap<String, String>, postAuth: Boolean) {
        if (postAuth) {
            param1.put("Param1", "GACSV2_SIGNATURE_VALIDATION_POST_AUTH_SUCCESS")
        } else {
            param1.put("Param1", "GACSV2_SIGNATURE_VALIDATION_PRE_AUTH_SUCCESS")
        }
    }

    /**
     * Used only on the non-JWT path, where the raw response body is returned without any signature
     * check.
     */
    private fun putAuthSuccess(param1: MutableMap<String, String>, postAuth: Boolean) {
        if (postAuth) {
            param1.put("Param1", "GACSV2_POST_AUTH_SUCCESS")
        } else {
            param1.put("Param1", "GACSV2_PREAUTH_SUCCESS")

        }
    }
    /**
     * Adds the header that asks the server to send the response as a JWT signed with RSA and
     * SHA-384, which the JWT branch then expects to parse.
     */
    private fun addAcceptHeader(httpGet: CustomHttpGet) {
        // The map holds exactly one entry, so the loop below adds one header.
        val header = HashMap<String, String>()
        header["Citrix-Client-ResponseAndSignatureAcceptType"] = "JWTWithRSAAndSHA384"
        for ((key, value) in header) {
            httpGet.addHeader(key, value)
        }
    }

    /**
     * Builds the GET for the settings URL: common headers first, then a JSON Accept header, then
     * the auth-domain header when postAuth is set, then the settings header from HttpUtil.
     */
    private fun createHttpGet(uri: Uri, store: Store, dataStore: AuthServiceClient): CustomHttpGet {
        // Converts the Android Uri into a java.net.URI; a malformed string throws
        // URISyntaxException, which the caller's general Exception handler catches and reports as
        // a pre- or post-auth failure.
        val uriFetchPrePostSettings = URI(uri.toString())
        val httpGet = CustomHttpGet(uriFetchPrePostSettings)
        HttpUtil.addCommonGetHeaders(httpGet)
        HttpUtil.setGetAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)
        // The auth-domain header is sent only for post-auth requests; pre-auth requests go out
        // without it.
        if (postAuth) {
            // Prefers the store's cacheKey, then the URL the data store holds for the store's
            // nickname, and uses an empty string when both are null, so the header is always set
            // in post-auth mode.
            val authURl = if (store.cacheKey != null) store.cacheKey!!
            else if (dataStore.getStoreUrl(store.nickname) != null) dataStore.getStoreUrl(store.nickname)
            else ""
            httpGet.setHeader(HeaderCopy("Citrix-Authdomain", authURl))
        }
        // Logged at severe level, so the pre/post choice shows up in logs filtered to
        // high-severity entries.
        AppLogger.severe(
            "HttpUtil", "GACS_V2_settings", "Gacs v2 pre-post settings called " +
                    " ispostAuth  = $postAuth"
        )
        // Added after the other headers, so its values are in place before the request object is
        // returned.
        HttpUtil.addGacsSettingsHeader(store, httpGet)
        return httpGet
    }

    /**
     * Returns ERROR_SF_STORE_NULL whatever type is passed; handleRequest uses it only for the
     * null-store case.
     */
    override fun mapServiceError(type: ApiService.ServiceErrorType): ErrorType {
        return ErrorType.ERROR_SF_STORE_NULL
    }

    /**
     * Maps the success flag given to setResult onto the found or not-found response type.
     */
    override fun responseTypeFor(found: Boolean): ResponseType {
        return if (found) ResponseType.RESOURCES_FOUND else ResponseType.RESOURCES_NOT_FOUND
    }

    /**
     * Entry point: records the request, returns a failure result at once when the store is null,
     * and otherwise fetches settings and reports success only when a non-empty string comes back.
     */
    fun handleRequest(request: ResourceStoreRequest): MessageResponse {
        // Stays empty unless the fetch returns content, so any failure below ends in the not-found
        // branch.
        var jsonString = ""
        // The request is stored first, so buildResourceResult can build its result from it on
        // every return path, including the early null-store one.
        setRequest(request)
        var resourceResult: MessageResponse
        if (request.store == null) {
            setResult(false, mapServiceError(ApiService.ServiceErrorType.STORE_NULL))
            resourceResult = buildResourceResult(request)
            return resourceResult
        }

        // postAuth chooses which stored base URL is used; the two modes read separate preference
        // entries.
        val key = if (postAuth) "gacsPostAuthPreURLfKey" else "gacsPreAuthPreURLfKey"
        try {
            // A missing preference yields an empty string, which Uri.parse still accepts; the
            // request built from it is expected to fail and come back as an empty result.
            val prePostSettingsString =
                PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext())
                    .getString(key, "")
            val uriFetchPrePostSettings = Uri.parse(prePostSettingsString)
            val string = request.userInput
            val store = request.store
            // The store was checked for null above, which is why the non-null assertion holds
            // here.
            jsonString =
                fetchPrePostAuthSettings(uriFetchPrePostSettings, string, store!!)
        } catch (ex: URISyntaxException) {
            ex.printStackTrace()
        }
        // An empty string covers every failure inside the fetch: network or parse errors, a thrown
        // GacsError, and a JWT whose validation returned false.
        if (jsonString.isEmpty()) {
            // Failure is recorded with a null error type, unlike the null-store case, which
            // carries a mapped error.
            setResult(false, null)
            resourceResult = buildResourceResult(request)
        } else {
            setResult(true, null)
            resourceResult = buildResourceResult(request)
            // The message is set after buildResourceResult, so the settings JSON is attached to
            // the result object itself and not taken from request state.
            resourceResult.message = jsonString
        }
        return resourceResult
    }

    /**
     * Returns the settings JSON, or an empty string on any caught error or failed JWT validation;
     * it reports one "GACSV2" analytics event on every path that ends in a return or a caught
     * exception.
     */
    fun fetchPrePostAuthSettings(uri: Uri, userInput: String, store: Store): String {
        AppLogger.verbose(
            "GACSV2:GacsPrePostAuthSettingsService",
            "GacsPrePostAuthSettingsService  getGacsPrePostAuthSettings "
        )
        // Set only when the JWT passes validation, so it is what the method returns after a caught
        // exception.
        var finalString = ""
        // Collects the analytics parameters: Param1 holds the outcome label, and Param2/Param3
        // hold the exception's cause and message when something is thrown.
        val param1 = HashMap<String, String>()
        // Read by the finally-block log; it holds the raw response body, or the decoded payload
        // once the JWT branch runs.
        var stringFromLocal = ""
        try {
            val dataStore = ServiceLocator.getDataStore()
            // Redirects are not followed and the server certificate is validated for this fetch;
            // the nickname ties the request to the store's settings in the data store.
            val flags: AMParams.AMAuthFlags = AMParams.AMAuthFlags()
            flags.setFollowRedirects(false)
            flags.setValidateCertificate(true)
            flags.setNickname(store.nickname)

            // The channel stored under "gacsChannelKey" falls back to the app resource default
            // when nothing has been saved.
            val brandIdFromRes = CitrixApplication.getInstance().getString(ResourceIds.gacsDefaultChannel)
            val brandId = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance())
                .getString("gacsChannelKey", brandIdFromRes)
            val builder = uri.buildUpon()
                ?.appendPath("product")?.appendPath("workspace")
                ?.appendPath("os")
                ?.appendPath("android")
            // A channel segment is added only when the stored channel differs from the default,
            // ignoring case. With a stored value "beta", the example URL ends in
            // /os/android/channel/beta; a stored value that matches the default in any case adds
            // nothing.
            if (!brandId.equals(brandIdFromRes, ignoreCase = true)) {
                builder?.appendPath("channel")
                builder?.appendPath(brandId)
            }
            val u = builder!!.build()

            // The data store is asserted non-null here; if ServiceLocator returns null, the
            // resulting exception falls to the general handler and is labelled as an auth failure.
            val httpGet = createHttpGet(u, store, dataStore!!)
            AppLogger.verbose("GACSV2:GacsPrePostAuthSettingsService",
                " gacs pre-post auth  request for httpget = $httpGet")
            // The flag is read once and used twice, so the accept header and the response handling
            // always agree within one call.
            val gacsV2GetJwtFlag: Boolean = FeatureFlags.getInstance().isEnabled(ResourceIds.gacsV2GetJwtFeature)
            if (gacsV2GetJwtFlag)
                addAcceptHeader(httpGet)
            // The request is sent with the flags above, and the response body is read fully into a
            // string before any parsing.
            val `is` = dataStore.fetchLaunchStream(flags, httpGet)
            stringFromLocal = AMUtils.readStreamAsString(`is`)
            if (gacsV2GetJwtFlag) {
                // Takes the JWT out of the body, then validates it against the second certificate
                // and then the first, in that argument order, and decodes the payload only when
                // validate returns true.
                val jwtToken = GACSUtil.INSTANCE.getJWTTokenFromResponse(stringFromLocal)
                val policyHelper = GacsPolicyHelper
                // Certificates are read through the companion getters at call time, so a change in
                // managed-device state between calls changes which pair is used.
                if (policyHelper.validate(
                        jwtToken,
                        GacsCertificateProvider.secondCertificate,
                        GacsCertificateProvider.firstCertificate,
                        securityUtils)
                ) {
                    putSignatureSuccess(param1, postAuth)
                    finalString = JwtUtil.decodeJwtPayload(jwtToken)
                }
                // Copied so that the finally-block log shows the decoded payload, or an empty
                // string, and not the raw signed token.
                stringFromLocal = finalString
                // When validate returns false without throwing, this returns an empty string, and
                // the analytics event goes out with no Param1 label.
                return finalString
            } else {
                // Without the JWT flag, the raw body is treated as the settings JSON and labelled
                // a success with no signature check.
                putAuthSuccess(param1, postAuth)
                return stringFromLocal

            }
        } catch (ex: GacsPolicyHelper.GacsError) {
            // Caught before the general Exception handler, so GacsError subtypes get certificate
            // or signature labels and not the generic failure label.
            val message = ex.message
            ex.printStackTrace()
            AppLogger.info("GACSV2:GacsPrePostAuthSettingsService",
                "Error came in gacs signature verification $message${Unit}")
            // Any other GacsError subtype leaves Param1 unset, but Param2 and Param3 are still
            // filled.
            when (ex) {
                is GacsPolicyHelper.GacsError.CertificateValidationError -> {
                    putCertificateFailure(param1, postAuth)
                }
                is GacsPolicyHelper.GacsError.SignatureValidationError -> {
                    putSignatureFailure(param1, postAuth)
                }
                else -> {}
            }
            // toString on a missing cause or message gives the text "null", so both keys are
            // always present after an exception.
            param1.put("Param2", ex.cause.toString())
            param1.put("Param3", ex.message.toString())
        } catch (ex: Exception) {
            val message = ex.message
            ex.printStackTrace()
            AppLogger.info("GACSV2:GacsPrePostAuthSettingsService",
                "Error came in gacs pre post auth response $message${Unit}")
            // Any non-GacsError exception, including network, URI or stream errors, gets the
            // generic pre- or post-auth failure label.
            if (postAuth) {
                param1.put("Param1", "GACSV2_POST_AUTH_FAILURE")
            } else {
                param1.put("Param1", "GACSV2_PREAUTH_FAILURE")

            }
            param1.put("Param2", ex.cause.toString())
            param1.put("Param3", ex.message.toString())
        } finally {
            // Every outcome, including rethrown errors, is logged and reported
            AppLogger.verbose("GACSV2:GacsPrePostAuthSettingsService",
                " gacs pre-post auth  response $stringFromLocal")
            // Runs after a return in the try block too, so the event is tracked once per call,
            // with whatever labels were set on that path.
            AnalyticsTracker.getInstance().trackEvent(
                "GACSV2",
                param1
            )
        }
        // Reached only after a caught exception; it returns an empty string, since finalString is
        // set only after successful validation, which is followed directly by a return.
        return finalString
    }

    /**
     * Must be called before handleRequest, because the preference key, header and labels all read
     * this field during the call.
     */
    fun setPostAuth(postAuth: Boolean) {
        this.postAuth = postAuth
    }

    /**
     * Supplies the two PEM certificates used for JWT validation; the name given to the companion
     * is how fetchPrePostAuthSettings refers to them.
     */
    companion object GacsCertificateProvider {
        /**
         * Computed on each access: managed devices, as reported by MdmPolicy from the restrictions
         * manager, get one PEM string and all other devices get the other.
         */
        val secondCertificate: String
            get() = if (MdmPolicy.isManaged(ManagedConfigManager.getRestrictionsManager())) {
                "-----BEGIN CERTIFICATE-----\n" +
                        "MIIGaDCCBFCgAwIBAgIQSiuQMhCbSvWkXi+QYyHJqTANBgkqhkiG9w0BAQsFADCB\n" +
                        "sjEoMCYGA1UEAxMfR0FDUyBTaWduaW5nIFByaW1hcnkgUm9vdCBDQSBVUzEvMC0G\n" +
                        "A1UECxMmQ2l0cml4IENvZGUgU2lnbmluZyBQcmltYXJ5IFJvb3QgQ0EgVVMxHDAa\n" +
                        "BgNVBAoTE0NpdHJpeCBTeXN0ZW1zIEluYy4xGDAWBgNVBAcTD0ZvcnQgTGF1ZGVy\n" +
                        "ZGFsZTEQMA4GA1UECBMHRmxvcmlkYTELMAkGA1UEBhMCVVMwHhcNMjUwNTE0MTA1\n" +
                        "MDI2WhcNMzUwNTE0MTEwMDI2WjCBsjEoMCYGA1UEAxMfR0FDUyBTaWduaW5nIFBy\n" +
                        "aW1hcnkgUm9vdCBDQSBVUzEvMC0GA1UECxMmQ2l0cml4IENvZGUgU2lnbmluZyBQ\n" +
                        "cmltYXJ5IFJvb3QgQ0EgVVMxHDAaBgNVBAoTE0NpdHJpeCBTeXN0ZW1zIEluYy4x\n" +
                        "GDAWBgNVBAcTD0ZvcnQgTGF1ZGVyZGFsZTEQMA4GA1UECBMHRmxvcmlkYTELMAkG\n" +
                        "A1UEBhMCVVMwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQC0fNlpfdw/\n" +
                        "qIu0/ccaHBenj+2GmIlgbOdG25mJRnqcQ4Thl3tK7Dbdl5N4AL3oeaJQp2GF3S1B\n" +
                        "CZ11K5JUYKYsFRTSyGMK7YZO8LsAe2AKSUqW2tvX0FOprzaj7BXWySVYJP062JHC\n" +
                        "ogJ4k1ZycUOeUa77JoMZ53E26iWwSIwbSBjz0KJmG7FdtBBiAYBuhb+JOTfURUS9\n" +
                        "5VRQhygf3pv5k7Ox07/ZmTMRkrgQ0m1/Rdjz3JgXRsVuSWketVJQ2tHUpKN/o+2I\n" +
                        "l2B1LnIJ0OKKfKk9T+WvWI74w0n2kVZuTj1uy0PwZ6/OAdTWtonLLS5e5EhcFcda\n" +
                        "hyoz6XKkGb8dptJddSCJ3nfpJ2jx+HH0MB5pPvleYrJoezxxx+BmBJTzgBaZERhM\n" +
                        "CGqMlfZyldEVmhb59xnly+Vj/0GFd9rgWRFFaJk7Vs5H8eJN/+EAziRqAR5kzkkX\n" +
                        "oBZJg8m7hpw5uWfpLHoQU6K468NfEdiaZ8Q/Q6PYr1BT5CHQMK6PgycS/m5zlQ2V\n" +
                        "JDdCzY70sM7qQyy8gqe/7R9fWV4KpkQtquVlLlaxb0eEqT/LdO9PQmxidaCV3UBf\n" +
                        "t/91/zNRqAUJZWK8sfOicmuRsShMIdYmvzJ9Vacax0RkDUFtx+fbcCthWVtgR9SG\n" +
                        "O+QdTodOABDDwJUOjp68RyQh3QuN3aQPmQIDAQABo3gwdjAOBgNVHQ8BAf8EBAMC\n" +
                        "AYYwDwYDVR0TAQH/BAUwAwEB/zATBgNVHSUEDDAKBggrBgEFBQcDAzAfBgNVHSME\n" +
                        "GDAWgBQBKQG8nbAv7lPTvYwh37fkQIomzzAdBgNVHQ4EFgQUASkBvJ2wL+5T072M\n" +
                        "Id+35ECKJs8wDQYJKoZIhvcNAQELBQADggIBAIUw47Byt37NL9WuDK0UOfyYIRyZ\n" +
                        "Dpg9OKUlWhxSWo9pr8PnYm3ZPvUp1BpNZT4lr3og+n0o0A18uNr3PJIu5YVFC2YI\n" +
                        "xB9L+HUGF634SLpBCg2TAgn4D19OTnDvWtVwmKFnrrgOvfTRneGc/X1KPUgh9SZV\n" +
                        "cI0U0aJUGHC7zvEpnPtrzhJlU3J4qqiH1QJzeB2vTllsGILgFoHleTW9DBzz1H0L\n" +
                        "yS5bYdfqKy3Cq7Xf00hnbaUnuQfcyVtSLGjTwvbuSmpBlqqkP3c0+f1dmSEabOVx\n" +
                        "efjjZvcHyHgBFP8TC5nY561QNWXxo+0qvQSuZWD+cf/TQ5BPSgbmL67+e4wX7F6s\n" +
                        "k15wz97iD9SJ3K9LU4s0GxufV3LoKnUSVavt1/I+s6A/Rpc8SHUyTzQ7tdesohBd\n" +
                        "9nSurdoeYxiIJyC3MSJM/sxPTfTdPe5dg+MLSCi2Hh1bfD77S4GD3FR4hJ7D54GL\n" +
                        "xqkXmAYk5WjZ8RW8/l+OPxCmFBF9J1eItanL6LsltGgxBUBtk1qb/Km1XTnwtLT7\n" +
                        "OJ+NkTfcnLRqZC6md2sGYOo6LUTIpZmMFAY2OogBO8Oh9/not78GZ/52WK+NJx+O\n" +
                        "nzw65JqxPMKEOyTcMoNEQO880thF+wQWFWcx0i3nKeLuAlrE7s3kF+UTXUfX2tCn\n" +
                        "dBnr2BJK4UwZtmHf\n" +
                        "-----END CERTIFICATE-----\n"
            } else {
                "-----BEGIN CERTIFICATE-----\n" +
                        "MIIFRTCCA62gAwIBAgIUCSx9mxZp0asPdwwrvh8Nh3TE5CowDQYJKoZIhvcNAQEM\n" +
                        "BQAwgZQxCzAJBgNVBAYTAlVTMRAwDgYDVQQIDAdGbG9yaWRhMRgwFgYDVQQHDA9G\n" +
                        "b3J0IExhdWRlcmRhbGUxIzAhBgNVBAoMGkNsb3VkIFNvZnR3YXJlIEdyb3VwLCBJ\n" +
                        "bmMuMR0wGwYDVQQLDBRDaXRyaXggU3lzdGVtcywgSW5jLjEVMBMGA1UEAwwMR0FD\n" +
                        "UyBQcmltYXJ5MB4XDTI0MDEyNjIwMzk1MloXDTM0MDEyMzIwMzk1MlowgZQxCzAJ\n" +
                        "BgNVBAYTAlVTMRAwDgYDVQQIDAdGbG9yaWRhMRgwFgYDVQQHDA9Gb3J0IExhdWRl\n" +
                        "cmRhbGUxIzAhBgNVBAoMGkNsb3VkIFNvZnR3YXJlIEdyb3VwLCBJbmMuMR0wGwYD\n" +
                        "VQQLDBRDaXRyaXggU3lzdGVtcywgSW5jLjEVMBMGA1UEAwwMR0FDUyBQcmltYXJ5\n" +
                        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzeSAaH0Cpue3YjvWF7es\n" +
                        "lh2dCyYoaadgFQZjcygNnBiM/naUPIGXj5lyOFMvjQcqGkefWlDn+43U0F1N+b/R\n" +
                        "AaEoYANoD25RcqQlFEACV3yHfP3rqy6fmQnhwlHwvwKUMtX/TWambfQIv9UVx4Av\n" +
                        "IanFYd+xETiTDxDwAXPDmWvBEqKy9H5aI9Gl25z99IBs48l+PEyreuHyqp2a5WyL\n" +
                        "+EgfH25V9QZbWfugebPKC+h5/liXaHIsPiuGl+fu2xWV6ghVyVuldk0xcpLk4Was\n" +
                        "29GLWhSTG4i7YQuSaKuiOqZXMJstYOhj74/Znh7zAVAHcSNnu+rKv3fZI8T2wcSX\n" +
                        "iNB8rL+TpHSsja1uKBsqG+IsgDDgzCekDK/fzr/muTWYc6wswomS0ljnHr2TJauA\n" +
                        "kQH9+OfjSwx6wN0IpqNMV9cwx1AzOiL5r/kL42mTnN+hTPRrQL5kZrDWj0g+ehr8\n" +
                        "4NULvdIEOHjGaA+fov/g4MuvUlUkjF3Ql+P21G+/EE4BAgMBAAGjgYwwgYkwHQYD\n" +
                        "VR0OBBYEFDqr7StQaAkN1n3zf+UmkcmLZofXMB8GA1UdIwQYMBaAFDqr7StQaAkN\n" +
                        "1n3zf+UmkcmLZofXMBIGA1UdEwEB/wQIMAYBAf8CAQEwEQYDVR0gBAowCDAGBgRV\n" +
                        "HSAAMAsGA1UdDwQEAwIBhjATBgNVHSUEDDAKBggrBgEFBQcDAzANBgkqhkiG9w0B\n" +
                        "AQwFAAOCAYEAngsfvI57ZvP0ZElLh1pgtKd175N/4vGiulbzjYZCYhqDM/k1IJ2E\n" +
                        "p6XsKk1sQkEyO/+SLRenuvZm2FDsfB+RCpcLzqD21bkk7lCNNkrZLDv6aopWTPBB\n" +
                        "77wP6sRcEFdboyKS8tKkbS03YAQosLhdhOmu4dlzfX9qa51b6+vEFDVCnN9cF3G1\n" +
                        "nwYdC8qIKSmXnEXrk7B3USHFk5N73LNxL0ZhuFt4u/QZ+/LKJ///ZSscH6if2KNk\n" +
                        "fo2btynd+d0L4Kv7kBVqYEcPiogMr7Z7qf0KB5pTlmgr0FnmJjQxrV4xZrnUcztL\n" +
                        "eHdLJOVMhPzQDXBgJ+63LORGvdMpL2ikt9veXUjgHC0NvhB9mk3om1kpI80iqH/a\n" +
                        "mEqsuj79zDi4XrAVuMkkDJDZQOvsr/n1TxN2ltVKUl6N38UHtEwCduR2mmpjCsMo\n" +
                        "UAZTDEftRDHUUGQ0KABmCucXS+4rpWvu3MXiMejnbTmmhvYERqyYgKPH58nB2c99\n" +
                        "DDh6sP53om2w\n" +
                        "-----END CERTIFICATE-----\n"
            }
         /**
          * Follows the same managed-or-not rule as secondCertificate, and is passed to validate
          * after it.
          */
         val firstCertificate: String
            get() = if (MdmPolicy.isManaged(ManagedConfigManager.getRestrictionsManager())) {
                "-----BEGIN CERTIFICATE-----\n" +
                        "MIIGZDCCBEygAwIBAgIQQ+nOQYgNTRCGs2CIMn1TTTANBgkqhkiG9w0BAQsFADCB\n" +
                        "sDEnMCUGA1UEAxMeR0FDUyBTaWduaW5nIEJhY2t1cCBSb290IENBIFVTMS4wLAYD\n" +
                        "VQQLEyVDaXRyaXggQ29kZSBTaWduaW5nIEJhY2t1cCBSb290IENBIFVTMRwwGgYD\n" +
                        "VQQKExNDaXRyaXggU3lzdGVtcyBJbmMuMRgwFgYDVQQHEw9Gb3J0IExhdWRlcmRh\n" +
                        "bGUxEDAOBgNVBAgTB0Zsb3JpZGExCzAJBgNVBAYTAlVTMB4XDTI1MDUxMzA2NDMx\n" +
                        "OFoXDTQ1MDUxMzA2NTMxOFowgbAxJzAlBgNVBAMTHkdBQ1MgU2lnbmluZyBCYWNr\n" +
                        "dXAgUm9vdCBDQSBVUzEuMCwGA1UECxMlQ2l0cml4IENvZGUgU2lnbmluZyBCYWNr\n" +
                        "dXAgUm9vdCBDQSBVUzEcMBoGA1UEChMTQ2l0cml4IFN5c3RlbXMgSW5jLjEYMBYG\n" +
                        "A1UEBxMPRm9ydCBMYXVkZXJkYWxlMRAwDgYDVQQIEwdGbG9yaWRhMQswCQYDVQQG\n" +
                        "EwJVUzCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAKe5PtnDAlh7Adpd\n" +
                        "2jmQICh47ODcEB+XT7Xfr0w1uMI0dThtVd/GenouNDYc8+7ZS+x07uZl9qoM1Wzw\n" +
                        "iCLjqvf0IQJNVydfYhtjWRrS3metmFYmn5ge5K8jNA/wv+RuIdXV2GXQ8xUiGPJ7\n" +
                        "5JFNkRHtkHpC5Uhy9SZld7q1HxfE9j2IRInKdKK6vYBqXR5gy2YfspzcFpooKOLp\n" +
                        "akIYc22uszY9twxDuWQSgDYbLHhjsqIGkjTLRFcGaz40yU3rHlcSZK88ZcTDFaTo\n" +
                        "cOt3taZuBxmdlF0B/G/isNGzRSRos6PHGdrrXWINSpcxZbhI4Nvpqg7sntbwn+GR\n" +
                        "XUleIL+sDItVcPEs1JeKB2XS0v47JUJBo4L9+vSjOKSaqT9vA/pi//xcVhWbanwi\n" +
                        "euJGM+IjqdLQD6RPbmMQyGEJP1WgtFtzQOGdljmbNCG7N9uP7NDiC8umh/roWZXf\n" +
                        "k/AbDDwGAGtJz3QF2HotgMUsmkXMd/tc2LCcUZZMU9Leh4a8TgQX+sCb6VtQSV1h\n" +
                        "cur4O3H1u+wER+wuajmVOqBkoYATw31ZM8F3xiAqRXxo2LU+1bV647NgikPMn1Ha\n" +
                        "fgkzl4x8C85zdEeHyKRqm/+VEMM2ta2+g89p+pqfBtssp1F2IVBkxmOBzxJQVA01\n" +
                        "RM/cY+Jr6X2imbCnzIryTvxmvIU9AgMBAAGjeDB2MA4GA1UdDwEB/wQEAwIBhjAP\n" +
                        "BgNVHRMBAf8EBTADAQH/MBMGA1UdJQQMMAoGCCsGAQUFBwMDMB8GA1UdIwQYMBaA\n" +
                        "FJb8w6Ip17Py2HTag7PBMfAEkaLSMB0GA1UdDgQWBBSW/MOiKdez8th02oOzwTHw\n" +
                        "BJGi0jANBgkqhkiG9w0BAQsFAAOCAgEAk6Q5D6NdwN4NE0E4cjC9QePHhZqnHZ7q\n" +
                        "iuuDpb9gWnyifenOhZIoBloaDjyWjqgpQgyPslbUxYCxhM/j13W9LbKrbE8e4nUF\n" +
                        "14wmhEXqQpmpj4ZVAIPRpSE0Du/ASA2EUhUwtxI75/u+Ca6rJzxrFkt7vM6mpRiN\n" +
                        "YbwGGUvyJfN0K0IDB7381qbYTbHCJ4thfZKh32VJ6T827J3XNUBAUnQNWVg+k32M\n" +
                        "TfFtVW9qtwGjI8pINRS13WYy9D4wsYZ4skGRuU+5ytboTo9p+L8b5Q7YzYNpk2F/\n" +
                        "xhF+Lo9j+m1m8F+gGej1khJjCl+ohmw99VE/Wa2HDlMVfo5iJosFVI1ihi/5Qr73\n" +
                        "V+qVsYYx8qV7gA3NwoVvR+tx5T0vyq85zM6mIWjaWFi2AmgQIBlmhdVO+vF9H95/\n" +
                        "Jy7EyUigL6hln5BXg3+PcO85KhABSdC3ynHs2w02Jb3eS6+IL/BZ9yeGSXZEQGSx\n" +
                        "zpLb+ESkPAS0GN0Rh+cch9YtWnk/RUC8fjifQiOZ92eT3GGSlLVOOjEIpZ2yUTjY\n" +
                        "RDwDzo+dhjqKWN7/uk65H/DlHjz6H/dt6MIi0j9vopexSKO1pHodlFgwMxIy4A/Z\n" +
                        "YyfGIuwuIzmoeJDNQMBmPAbTqV9vFNnggoi+ODd5bQ7LqqEqdGCkzbP1YelkkLHK\n" +
                        "iUEFgmvS+FE=\n" +
                        "-----END CERTIFICATE-----\n"
            } else {
                "-----BEGIN CERTIFICATE-----\n" +
                        "MIIFWzCCA8OgAwIBAgIUOAY34krYg1RHRKOpfj6ln6YjuOUwDQYJKoZIhvcNAQEM\n" +
                        "BQAwgZ8xCzAJBgNVBAYTAlVTMRAwDgYDVQQIDAdGbG9yaWRhMRgwFgYDVQQHDA9G\n" +
                        "b3J0IExhdWRlcmRhbGUxIzAhBgNVBAoMGkNsb3VkIFNvZnR3YXJlIEdyb3VwLCBJ\n" +
                        "bmMuMR0wGwYDVQQLDBRDaXRyaXggU3lzdGVtcywgSW5jLjEgMB4GA1UEAwwXR0FD\n" +
                        "UyBTaGFyZWQgQmFja3VwIFJvb3QwHhcNMjQwMTI2MjA0MzQxWhcNNDQwMTIxMjA0\n" +
                        "MzQxWjCBnzELMAkGA1UEBhMCVVMxEDAOBgNVBAgMB0Zsb3JpZGExGDAWBgNVBAcM\n" +
                        "D0ZvcnQgTGF1ZGVyZGFsZTEjMCEGA1UECgwaQ2xvdWQgU29mdHdhcmUgR3JvdXAs\n" +
                        "IEluYy4xHTAbBgNVBAsMFENpdHJpeCBTeXN0ZW1zLCBJbmMuMSAwHgYDVQQDDBdH\n" +
                        "QUNTIFNoYXJlZCBCYWNrdXAgUm9vdDCCAaIwDQYJKoZIhvcNAQEBBQADggGPADCC\n" +
                        "AYoCggGBAL4IYc5G/U5VfFoexftQqYn6Qpz1rzVzurhZwkh9LR78OWlxqs1TAfue\n" +
                        "gSRrb/h5c2X0jSe3IfuyN1BQCynJ5fLFRtH9kDCs1u/pDPr7ujCDolOaEVufy6ta\n" +
                        "zta4M8QPNkV6xp5T3YFncXI58l9pLsT4Vgutrkr8s8wjkIV4wSxgCso5QQGviEuh\n" +
                        "T6gKS1gUCauaVXVDp3Af4aWcYAOKJ07BelR98EhRlKHzO8MnVSt3gwmUIuwB8iVY\n" +
                        "o/faMTqnQD6w3hF/xMCx8yuYy7b9JoLkWTci7OovvAFwdnkjjoet6geZCuh6jU6q\n" +
                        "aAweWBsn3pSVjUMb3j7jnN+cydymnodtaZn1R7XRyEzjtiqmZQOSKjZDwicyW4bQ\n" +
                        "xXUghBWsqQs/XTIwWZiF5aUggtdoEi4vJrsn0O3zIxfB0kI/c8S5hV9OxhArbsX/\n" +
                        "GGCsd2G1eX3pDvOnr3Nzec+1A8jwejv+Ut1PzfPbjCr736gT30qC5XR+noxr2nU4\n" +
                        "J3UOdhZcpQIDAQABo4GMMIGJMB0GA1UdDgQWBBRb2dE4XEXNwmFCRilGAhqXewXy\n" +
                        "uTAfBgNVHSMEGDAWgBRb2dE4XEXNwmFCRilGAhqXewXyuTASBgNVHRMBAf8ECDAG\n" +
                        "AQH/AgEBMBEGA1UdIAQKMAgwBgYEVR0gADALBgNVHQ8EBAMCAYYwEwYDVR0lBAww\n" +
                        "CgYIKwYBBQUHAwMwDQYJKoZIhvcNAQEMBQADggGBABNxt/hrdHqCLbJa5Iu1bBYh\n" +
                        "IGRqNYWXtn+nBE0SICvbA16h4tEpcT8ejuYq6Z+nSMTp4+s0jndFF1YEMX84+WQe\n" +
                        "TP4hlGwYd+iKzO+AWSfBQmuKpnegiI1RkzkCbliZKWMQbhTJBfcdNCkJP1zwN501\n" +
                        "vFxFxd343mCOj6MxWbAyNqu8Ftw7YSJLgRxTZwNbhEZHY4+bDf4HLxhz0vuMtiD3\n" +
                        "UeVRwSq2J9V5e7G5Kjbs7BjnBqhon6BJXAtW+AJYXptgAJ85kuAr3fOgzo4V6RHe\n" +
                        "D3L5uQkuy7yEyJLS/fymkoj9Ldl3/6gapoaHM3pMIegVgKP8Cj9ba6NjEkEBubJR\n" +
                        "UMx0Ozp67Ei4iVaR1GZpQWdlPt9CgHmAHu32IK0XNUM/kbQepEVls0zj7vU569LN\n" +
                        "bhzlk5zwEgJmx+/aeUH1ixO3bxKstM2nGZMTyb+M3ELNB8eRj8s8fxTR1eQTNDy7\n" +
                        "sbEKzAUz7xK+9GLMf7Ck5pGEgD6MGrvZZaHp6HQiLw==\n" +
                        "-----END CERTIFICATE-----\n"
            }
    }
}
