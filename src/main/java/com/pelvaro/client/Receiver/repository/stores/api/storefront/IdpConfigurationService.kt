/*
 * Fetches an identity provider configuration document over HTTP and reduces it to the android
 * webview type. getIdpConfiguration builds a GET with common headers and a JSON accept header. It
 * reads the whole stream as UTF-8 text through the injected auth client, with no UI, and passes
 * that text to parseIdpConfiguration. The work runs inside Single.create, so nothing is fetched
 * until the Single is subscribed. A null URL, and an AMException, IOException or JSONException,
 * are all reported as NoDataError.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import io.reactivex.Single
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.stores.IdpConfigurationWebViewType
import com.pelvaro.client.Receiver.util.HttpUtil
import http.client.CustomHttpGet
import app.auth2.AuthServiceClient
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Handles retrieving idp client configuration data from the backend.
 */
class IdpConfigurationService : KoinComponent {

    /**
     * Resolved through Koin only when first used, so the client and logger are not looked up until
     * a fetch or log call.
     */
    private val httpClientLazy = inject<AuthServiceClient>()
    private val loggerLazy = inject<Logger2>()

    private fun getHttpClient() = httpClientLazy.value
    private fun getLogger() = loggerLazy.value

    /**
     * Key of the JSON object that holds the webview type for this client.
     */
    private val platform = "android"
    private val webViewTypeKey = "webviewType"
    private val logTag = "IdpConfigurationService"

    /**
     * Reads the android webview type from the IDP configuration JSON.
     */
    @Throws(JSONException::class)
    fun parseIdpConfiguration(idpConfigurationJson: String): IdpConfigurationWebViewType {
        // Example: {'android':{'webviewType':'x'}} yields fromValue('x'). A missing android object
        // or webviewType key throws JSONException, which getIdpConfiguration turns into
        // NoDataError.
        val rootObj = JSONObject(idpConfigurationJson)
        val platformObj = rootObj.getJSONObject(platform)
        val webviewTypeValue = platformObj.getString(webViewTypeKey)
        return IdpConfigurationWebViewType.fromValue(webviewTypeValue)
    }

    /**
     * Requests IDP configuration data for a store.
     */
    fun getIdpConfiguration(storeId: String, configurationUrl: String?): Single<IdpConfigurationWebViewType> =
        Single.create {

        val amAuthFlags = AMParams.AMAuthFlags()
        amAuthFlags.setStoreId(storeId)
        amAuthFlags.setShowUi(false)

        getLogger().logVerbose(logTag, "Fetching IDP client configuration")

        // Callers get the same NoDataError here as for a failed fetch, and no request is built.
        if (configurationUrl == null) {
            getLogger().logWarning(logTag, "IDP client configuration url is null.")
            it.onError(NoDataError())
            return@create
        }

        val httpGetUrl = CustomHttpGet(configurationUrl)
        HttpUtil.addCommonGetHeaders(httpGetUrl)
        HttpUtil.setGetAcceptHeader(httpGetUrl, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)

        val sw = StringWriter()
        var instream: InputStream? = null

        try {
            instream = getHttpClient().fetchRequestStream(amAuthFlags, httpGetUrl)
            // The whole body is buffered into the writer before parsing; an IOException during the
            // copy is caught below.
            IOUtils.copy(instream, sw, "UTF-8")
            val idpConfiguration = sw.toString()

            val idpConfigurationWebViewType = parseIdpConfiguration(idpConfiguration)

            getLogger().logVerbose(logTag, "IDP client configuration successfully fetched " + idpConfigurationWebViewType.value)
            it.onSuccess(idpConfigurationWebViewType)
        } catch (amException: AMException) {
            getLogger().logWarning(logTag, "AMException occurred while fetching IDP configuration")
            it.onError(NoDataError())
        } catch (ioException: IOException) {
            getLogger().logWarning(logTag, "IOException occurred while fetching IDP configuration")
            it.onError(NoDataError())
        } catch (jsonException: JSONException) {
            getLogger().logWarning(logTag, "JSONException occurred while fetching IDP configuration")
            it.onError(NoDataError())
        } finally {
            // Runs on success and after every caught error; instream is still null if the fetch
            // itself threw.
            instream?.close()
            sw.close()
        }
    }
}
