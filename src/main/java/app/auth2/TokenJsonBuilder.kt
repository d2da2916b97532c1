/*
 * Turns a token response and its service URL into a fixed JSON structure by filling a format
 * template. The URL is parsed into host, port, scheme, path, query and full strings. These fill
 * the protection scope and token service URL sections, and the token fields fill the value
 * section.
 */
package app.auth2

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import java.net.URL
import java.util.Locale

class TokenJsonBuilder(
    private val tokenResponse: RequestTokenResponse,
    private val serviceUrl: String
) {
    /**
     * The template has eighteen placeholders, and toJson passes eighteen arguments. Both ports are
     * %d, so they take an Int. The arguments must stay in the same order as the placeholders.
     */
    private val template = """{
                               "m_createdUsingGatewaySSO":false,
                               "m_credsFamily":{
                                  "m_credsFamily":1
                               },
                               "m_id":{
                                  "m_id":1
                               },
                               "m_primary":true,
                               "m_protScope":{
                                  "m_hostname":"%s",
                                  "m_port":%d,
                                  "m_scheme":"%s",
                                  "m_serviceRealm":"%s"
                               },
                               "m_protocol":"ExplicitForms",
                               "m_storeId":"",
                               "m_tokenFamily":{
                                  "m_tokenFamily":1
                               },
                               "m_tokenServiceUrl":{
                                  "m_canonicalUrlKey":"%s/",
                                  "m_canonicalUrlStr":"%s",
                                  "m_host":"%s",
                                  "m_port":%d,
                                  "m_rawPathAndQuery":"%s",
                                  "m_rawQuery":"%s",
                                  "m_scheme":"%s",
                                  "m_uri":"%s",
                                  "m_url":"%s"
                               },
                               "m_value":{
                                  "m_value":"%s",
                                  "mIssueDate":"%s",
                                  "mExpiryDate":"%s",
                                  "mLifeSpan":"%s",
                                  "mWebLogOffUrl":"%s"
                               }
                            }"""
    fun toJson(): String {
        // A malformed URL throws here, or in toURI, before any formatting happens.
        val url = URL(serviceUrl)
        val uri = url.toURI()
        // Locale.ENGLISH keeps the lowercasing the same whatever the device locale is.
        val host = uri.host.lowercase(Locale.ENGLISH)
        val scheme = uri.scheme
        val serviceRealm = tokenResponse.tokenForService
        var port = uri.port
        val rawPath = uri.rawPath
        // A URL with no query gives an empty string, not the text null.
        val rawQuery = uri.rawQuery ?: ""
        val uriString = uri.toString()
        val urlString = url.toString()
        val token = tokenResponse.token
        val issueDate = tokenResponse.tokenIssuedDate
        val expiryDate = tokenResponse.tokenExpiryDate
        val lifeSpan = tokenResponse.tokenLifeTime
        val webLogoffUrl = tokenResponse.webLogoffUrl
        // URI reports -1 when the URL has no explicit port. An https URL with no port gets 443 and
        // an http one gets 80. Any other scheme keeps -1.
        if (port == -1) {
            port = when (scheme) {
                "http" -> 80
                "https" -> 443
                else -> port
            }

        }
        // The URL is passed twice, for the canonical key (followed by a slash) and the canonical
        // string. Only the raw path goes into m_rawPathAndQuery.
        return String.format(template, host, port, scheme, serviceRealm, url, url,
            host, port, rawPath, rawQuery, scheme, uriString, urlString,
            token, issueDate, expiryDate, lifeSpan, webLogoffUrl)
    }
}
