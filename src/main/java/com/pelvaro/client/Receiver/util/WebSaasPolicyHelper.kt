/*
 * Provides one shared helper that adds headers to policy requests, stores integers in the injected
 * preferences, checks whether a timestamp has passed and verifies a signed policy token against a
 * pinned issuer certificate. Verification starts in verifyPolicyAsync, which wraps
 * downloadAndVerify in an RxJava Observable. downloadAndVerify fetches a certificate from the
 * store's secure cert URI with the key id appended, and verifySignature checks that this
 * certificate was issued by the PEM from getCertificatePem and that its public key verifies the
 * token. A run that throws nothing emits one Boolean and then completes. The injected dependencies
 * are resolved on first use, so Koin must be started before any member that touches them is
 * called.
 */
package com.pelvaro.client.Receiver.util

import app.auth2.AuthServiceClient
import app.auth2.HttpClientFactory
import app.auth2.HttpClientProvider
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import http.client.CustomHttpGet
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.io.InputStream
import java.net.URI
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Implements KoinComponent so the by inject() delegates can resolve dependencies from the global
 * Koin container; instance gives one lazily built object to all callers, though the constructor
 * stays public.
 */
class WebSaasPolicyHelper : KoinComponent {
    private val settings: HttpRequestBuilder by inject()
    private val policyStore: AuthServiceClient by inject()
    private val securityUtils: SecurityUtils by inject()
    private val defaultPolicy: HttpClientFactory = HttpClientProvider
    /**
     * The named qualifier selects the AppPreferences binding registered as defaultSharedPreference
     * rather than an unqualified one.
     */
    protected val preferences: AppPreferences by inject(named("defaultSharedPreference"))

    companion object {
        @JvmStatic
        val instance: WebSaasPolicyHelper by lazy {
            WebSaasPolicyHelper()
        }
    }

    fun getStoredInt(storeId: String): Int {
        // Returns -1 when no value is stored under storeId, so a stored -1 reads the same as a
        // missing key.
        return preferences.getInt(storeId, -1)
    }

    fun setStoredInt(
        storeId: String,
        value: Int
    ) {
        preferences.putInt(storeId, value)
    }

    fun addPolicyHeaders(
        httpGet: CustomHttpGet,
        useDeprecatedAccept: Boolean,
        storeFront: StoreFrontStore
    ) {
        // Common headers go on first, then the Accept header, then the cookie.
        HttpUtil.addCommonGetHeaders(httpGet)
        HttpUtil.setGetAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_ALL)
        // The second Accept call picks the JSON content type when useDeprecatedAccept is false and
        // the JWT content type when it is true.
        HttpUtil.setGetAcceptHeader(
            httpGet,
            if (!useDeprecatedAccept) HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE else HttpUtil.AcceptHeaderType.ACCEPT_JWT_CONTENT_TYPE
        )
        // pendingScope is force-unwrapped, so a store without a pending scope throws
        // NullPointerException here.
        HttpUtil.setCookieHeader(httpGet, storeFront.pendingScope!!)
    }

    fun isExpired(timestamp: Int): Boolean {
        // The timestamp is taken as seconds since the epoch and widened to Long before
        // multiplying, because a value like 1,700,000,000 times 1000 would overflow Int.
        val date = Date(timestamp.toLong() * 1000)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("Etc/UTC")
        val times = dateFormat.format(date)
        val currentTime = dateFormat.format(Date())
        // Both times are formatted in UTC with fixed-width fields, so for four-digit years string
        // order matches time order; a timestamp of 0 gives 1970-01-01 00:00:00.000, which any
        // current time sorts after or equal to, so it reports expired.
        return currentTime.compareTo(times) >= 0
    }

    fun verifyPolicyAsync(
        KidValue: String,
        storeFront: StoreFrontStore,
        jwtToken: String
    ): Observable<Boolean> {
        // Nothing is fetched until a subscriber subscribes, and the work runs on whatever
        // scheduler that subscriber uses; RxJava routes an exception thrown inside create to
        // onError.
        return Observable.create { emitter ->
            downloadAndVerify(storeFront, KidValue, jwtToken, emitter)
        }
    }

    private fun downloadAndVerify(
        store: StoreFrontStore,
        kidValue: String,
        jwtToken: String,
        emitter: ObservableEmitter<Boolean>
    ) {
        val uriAsString = store.getWebSaaSPolicySecureCertUri().toString()
        // The key id is appended directly with no separator, so a URI ending in certs/ with kid
        // abc yields certs/abc, and any separator must already be part of the URI.
        val urlPath = uriAsString + kidValue
        val amAuthFlags = AMParams.AMAuthFlags()
        amAuthFlags.setStoreId(store.storeId)
        // The certificate download itself validates the server certificate and refuses redirects,
        // so a redirected response is not followed to another host.
        amAuthFlags.setValidateCertificate(true)
        amAuthFlags.setFollowRedirects(false)
        val httpGet = CustomHttpGet(URI(urlPath))
        HttpUtil.addCommonGetHeaders(httpGet)
        // Adds the customer id header built from the store's serverHostName2.
        HttpUtil.setGetCustomerIdHeaders(httpGet, store.serverHostName2)
        HttpUtil.setGetAcceptHeader(
            httpGet,
            HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE
        )
        // Blocking call; the whole response body is read into a string and treated as the leaf
        // certificate text.
        val stream: InputStream = policyStore.fetchLoginStream(amAuthFlags, httpGet)
        val certificate: String = AMUtils.readStreamAsString(stream)
        verifySignature(certificate, jwtToken, emitter, store)
        // Completion follows the single value that verifySignature emits on every branch, so
        // subscribers see one onNext then onComplete.
        emitter.onComplete()
    }

    // Emits true only if the downloaded certificate is issued by the pinned CA and its key verifies the token
    private fun verifySignature(
        certificate: String,
        token: String,
        emitter: ObservableEmitter<Boolean>,
        store: StoreFrontStore
    ) {
        // With no pinned issuer for the host, verification emits false even though the certificate
        // was already downloaded.
        val caCert = getCertificatePem(store)
        if (caCert.isEmpty()) {
            emitter.onNext(false)
            return
        }
        val leafCert: X509Certificate? = securityUtils.parseCertificate(certificate)
        // A null from parseCertificate throws on the force-unwrap, and the exception reaches the
        // subscriber as onError rather than a false value.
        val isIssuedBy = securityUtils.verifyIssuedBy(leafCert!!, caCert)
        if (isIssuedBy) {
            val certPK: PublicKey? = leafCert.publicKey
            if (certPK != null) {
                // Only tokens signed with SHA-256 and an RSA key matching the leaf certificate's
                // public key pass.
                val verified = securityUtils.verifyJwt(token, certPK, "SHA256withRSA")
                if (verified) {
                    emitter.onNext(true)
                } else {
                    emitter.onNext(false)
                }
            } else {
                emitter.onNext(false)
            }
        } else {
            emitter.onNext(false)
        }
    }

    // Pinned issuer certificate for the policy host, or an empty string for unknown hosts
    fun getCertificatePem(storeFront: StoreFrontStore): String {
        // Matching uses the exact host of the secure cert URI; a URI without an authority has a
        // null host and matches none of the pinned hosts.
        val host = storeFront.getWebSaaSPolicySecureCertUri().host
        // Each known host maps to its own pinned issuer certificate in PEM form.
        if (host == "trust-test.example") {
            return "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDuDCCAqACCQDMkSPzFsgV7DANBgkqhkiG9w0BAQsFADCBnDELMAkGA1UEBhMC\n" +
                    "VVMxCzAJBgNVBAgMAkZMMRgwFgYDVQQHDA9Gb3J0IExhdWRlcmRhbGUxHTAbBgNV\n" +
                    "BAoMFENpdHJpeCBTeXN0ZW1zLCBJbmMuMRswGQYDVQQLDBJXb3Jrc3BhY2UgU2Vj\n" +
                    "dXJpdHkxKjAoBgNVBAMMIW5nc3BvbGljeS5uZXRzY2FsZXJnYXRld2F5ZGV2Lm5l\n" +
                    "dDAgFw0yMjA0MDUwNTIwMTRaGA8zMDIxMDgwNjA1MjAxNFowgZwxCzAJBgNVBAYT\n" +
                    "AlVTMQswCQYDVQQIDAJGTDEYMBYGA1UEBwwPRm9ydCBMYXVkZXJkYWxlMR0wGwYD\n" +
                    "VQQKDBRDaXRyaXggU3lzdGVtcywgSW5jLjEbMBkGA1UECwwSV29ya3NwYWNlIFNl\n" +
                    "Y3VyaXR5MSowKAYDVQQDDCFuZ3Nwb2xpY3kubmV0c2NhbGVyZ2F0ZXdheWRldi5u\n" +
                    "ZXQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCzt3oV/ARV0yNnyqSv\n" +
                    "FtAFL9rbFScIgXfx7qIHoxEURKusMW3ysKbvGxPAcwzZMsPTy3BZgKF8UP/2OkYN\n" +
                    "ZHFPfuM/lyn6AzdVUqJo2QOF5FNEMWFtluqo5nYrJJ3ZSDaXVJahEOjyHdlqHAcz\n" +
                    "9VvbD6SrZ9BwVDIDfPUDVGh4DpohL0ZtKLMf6dtT6BF+/B+VIoEF3tbZ60U8snoM\n" +
                    "E5+p9i5QsMVmSdN30WQjQUPYsYhRRZXwg9TkakQjiSSKPtckFMqj9Qhh3EzFIixZ\n" +
                    "hVrH3X2g+R1SOcmlNtDlkMsnOHTVp8y0ycGOTuYcE2mf7gRwVIdGNIDdqJnj/LuH\n" +
                    "mfxRAgMBAAEwDQYJKoZIhvcNAQELBQADggEBAB9tSyiPqF2wXNcDfY6rEXOkusmz\n" +
                    "UuG1IKZ3G+aVvg1kHX5EhDL1mnqhXahq2VQeeJEJx+40DJ954mJzaTNJRncVOJ+P\n" +
                    "cUqlxSSAIxwVP3JhG83pyfS+flGtVKvTClcKdxSojI6ykr8WaVsAY3IfSpt1uWAD\n" +
                    "JWDVo4swk8a9VTVmp2MRyFbpP1oOFr35dXBs22BdWehfyuqT9oBV2VChp6GDgfMi\n" +
                    "LL2j/FSfaDzdUDy3SYVqTE98kHD2Q/f0yCcoa5uM833+V+pg8mbib5GTG9feA5HV\n" +
                    "k/JPcOOlE2gcSbIsD+aA/9aZZa7HJbIzwyod9BJ886BaSO6c8vLcQHhZ4Xs=\n" +
                    "-----END CERTIFICATE-----\n"
        }
        if (host == "trust-preprod.example") {
            return "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDqjCCApICCQCpk/veE8fdBTANBgkqhkiG9w0BAQsFADCBljELMAkGA1UEBhMC\n" +
                    "VVMxCzAJBgNVBAgMAkNBMRQwEgYDVQQHDAtTYW50YSBDbGFyYTEXMBUGA1UECgwO\n" +
                    "Q2l0cml4IFN5c3RlbXMxGzAZBgNVBAsMEldvcmtzcGFjZSBTZWN1cml0eTEuMCwG\n" +
                    "A1UEAwwlbmdzcG9saWN5Lm5ldHNjYWxlcmdhdGV3YXlzdGFnaW5nLm5ldDAeFw0y\n" +
                    "MjA2MjQxNzI2MzdaFw0zMjA2MjExNzI2MzdaMIGWMQswCQYDVQQGEwJVUzELMAkG\n" +
                    "A1UECAwCQ0ExFDASBgNVBAcMC1NhbnRhIENsYXJhMRcwFQYDVQQKDA5DaXRyaXgg\n" +
                    "U3lzdGVtczEbMBkGA1UECwwSV29ya3NwYWNlIFNlY3VyaXR5MS4wLAYDVQQDDCVu\n" +
                    "Z3Nwb2xpY3kubmV0c2NhbGVyZ2F0ZXdheXN0YWdpbmcubmV0MIIBIjANBgkqhkiG\n" +
                    "9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2HtrrtxEYngvMVJI3thJa5eu0cJ0OqEIg83t\n" +
                    "oYZ1MXZDzW6XHVvLZtO/UgvE9kTjEYMFtwu/LpKfD4EejhpHAPXx2T+xCjx/7b9u\n" +
                    "npg7N5VSiAyobjEZS0i7pO2ZhXrx2htYSysOLtNMBUeE84L2mzoqyvSIwMq3X3mU\n" +
                    "VjZPyRw+gVYxb9FAm9O/j9xe1KyVDCzJoS+8e3ylBZIZrG9MF6UONgTaDBI674R8\n" +
                    "MvHiVy1NnGi/Qp2bui2cQMClKIKseHsLqwmuiOg/0yAaA9KwwTHx3uQdD5tPqVOR\n" +
                    "TyZCYJEzf5sfMZhCjtmrMkPjL023TOsKE5wL2B2RUCm/olQPkQIDAQABMA0GCSqG\n" +
                    "SIb3DQEBCwUAA4IBAQBOizjxgXFxQHNbfG5DffTlYLqSMzZjdfQghOrECxKEiVWC\n" +
                    "Q65QiZxUu2UoKbu/TVfgeWxZ4hfD7mKtxBi3/LVR0To/uHRN9MBUtsIUX7TS7UNJ\n" +
                    "6/bZLNBErKEjafaX2drRBzuadmPXjyj+sw5jCaXZTyzARlXf7m21qZZxfOV4zA/7\n" +
                    "mRF3OxrEdm8KeRxeoGjbiEsPndksTbE8AsiDzPg13jJMJpHpBfA6ckr7FzFbZAHj\n" +
                    "nUXnXUuLTiSmcktne/LlPB2Er+Bg8Nc2zfqC8AclK1IuZFxX6bSDpVAdWjaKJjDs\n" +
                    "/lFBxh5R4vvkAT5laSVX10hYHS7As8QmiFhMWJFj\n" +
                    "-----END CERTIFICATE-----\n"
        }
        if (host == "trust-live.example") {
            return "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDlDCCAnwCCQDcOAPn92gYmDANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n" +
                    "VVMxCzAJBgNVBAgMAkZMMQwwCgYDVQQHDANGVEwxGzAZBgNVBAoMEkNpdHJpeCBT\n" +
                    "eXN0ZW1zIEluYzEbMBkGA1UECwwSV29ya3NwYWNlIFNlY3VyaXR5MScwJQYDVQQD\n" +
                    "DB5uZ3Nwb2xpY3kubmV0c2NhbGVyZ2F0ZXdheS5uZXQwHhcNMjIwNDI3MDQ0NzMx\n" +
                    "WhcNMzIwNDI0MDQ0NzMxWjCBizELMAkGA1UEBhMCVVMxCzAJBgNVBAgMAkZMMQww\n" +
                    "CgYDVQQHDANGVEwxGzAZBgNVBAoMEkNpdHJpeCBTeXN0ZW1zIEluYzEbMBkGA1UE\n" +
                    "CwwSV29ya3NwYWNlIFNlY3VyaXR5MScwJQYDVQQDDB5uZ3Nwb2xpY3kubmV0c2Nh\n" +
                    "bGVyZ2F0ZXdheS5uZXQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDK\n" +
                    "6HsIUIcV2q38/tl7rJEAaFJfmvDSfJyHFvFw9Ecg+4NBffv4DPMqDs6KMFDAy1lX\n" +
                    "AeKIFKS7qz444yQMWCJ/goue9KJEKGqEWLUH27i15INF9N5xJ0bIXa2ioO3UG5an\n" +
                    "CsPAwE+ZfJm61oNw+fZ/n/ar23IlA9MB6bDu0BsID50QBqNz5VvA/YhsPkoaOSkx\n" +
                    "JgWuA8Z+EaXUy1UfOVavqBKkS/miOrTzkcJ+4MtB2OJX6V+Fw7aO/zjTtzIu6VGx\n" +
                    "mbyZf7Xqc6fYSykr5dXn37eKiifTtdWGKWUr6xsHCAIw3DOkPKk/6Sj2k9uH89Eq\n" +
                    "o2HGCpJTGC+gVJOBQX21AgMBAAEwDQYJKoZIhvcNAQELBQADggEBAMY5TYxRwrI3\n" +
                    "gbmuPtPEKP6EtEsA080yjG703wfciCLH2DUADLc/in4DCeCvoBKtJdI3rZ0Xale2\n" +
                    "wyX3sjJ0n7vP1SICQR3suDrIhRFt9Pavu0xNZk6KiIpaIro1hGue5Gir9ZkwTNBF\n" +
                    "wHk5VmQZ27I3ri1BqVWV8kkWbG4Cp/7U8TFEC3ewpFEY7IRZ/9oAkSg00jQIUwGX\n" +
                    "nI5lXBZdg0SIiXD0vzPnYFDHHrUyVNzfb6kXPKQig6sold5Bd/hJvtimSo7xMFz6\n" +
                    "ZLmnfI4AF7co8bS0e64+7uxrH+vhKAwBChklTDKa9O17loPbLqovff6yHc359ovr\n" +
                    "r7DaxYdtMFY=\n" +
                    "-----END CERTIFICATE-----\n"
        }
        // An empty result is the signal verifySignature checks to emit false.
        return ""
    }

    fun selectStoreUri(
        storeFront: StoreFrontStore,
        preferSecure: Boolean
    ): URI {
        // When preferSecure is true the secure URI is used unless its string form is empty, in
        // which case the plain policy URI is the fallback; when false the plain URI is always
        // returned.
        val uri = if (preferSecure) {
            if (storeFront.getWebSaaSPolicySecureUri().toString().isEmpty()) {
                storeFront.getWebSaaSPolicyUri()
            } else {
                storeFront.getWebSaaSPolicySecureUri()
            }
        } else {
            storeFront.getWebSaaSPolicyUri()
        }
        return uri
    }
}
