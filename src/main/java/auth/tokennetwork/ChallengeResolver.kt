/*
 * Builds the XML bodies, headers and parameters that token-service calls send, and tests whether a
 * reply is a token response. The requesttoken body is built from a DOM document, and the
 * destroytoken body from DestroyRequest's own document. Both are serialized through the same
 * transformer. The requesttoken content type and namespace are derived from the library's
 * constants.
 */
package auth.tokennetwork

import com.pelvaro.auth.AMUrl
import com.pelvaro.auth.exceptions.FormatException
import com.pelvaro.auth.impl.messages.DestroyRequest
import com.pelvaro.auth.impl.messages.DestroyResponse
import com.pelvaro.auth.impl.messages.TokenResponse
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import java.io.StringWriter
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.w3c.dom.Document
import retrofit2.Response

/**
 * Builds the bodies and headers of the token service's requests (requesttoken for a challenge,
 * destroytoken, OAuth revocation) and recognises its token responses.
 */
class ChallengeResolver {
    /**
     * The content type and namespace come from the library's response and destroy constants with
     * one word replaced, so they change if those constants change.
     */
    private val requestTokenType = TokenResponse.ContentType.replace("requesttokenresponse", "requesttoken")
    private val requestTokenNamespace = DestroyRequest.Namespace.replace("destroytoken", "requesttoken")

    /**
     * Creates a requesttoken root with three child elements in the same namespace. mapOf keeps
     * insertion order, so the children appear as listed: realm, service root hint, then template.
     */
    fun requestBody(authChallenge: AuthChallenge): RequestBody {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val root = document.createElementNS(requestTokenNamespace, "requesttoken")
        document.appendChild(root)
        mapOf(
            "for-service" to authChallenge.realm,
            "for-service-url" to authChallenge.servicerootHint,
            "reqtokentemplate" to authChallenge.reqtokentemplate
        ).forEach { (name, value) ->
            root.appendChild(document.createElementNS(requestTokenNamespace, name)).textContent = value
        }
        return RequestBody.create(MediaType.parse(requestTokenType), serialize(document))
    }

    /**
     * The match is a case-insensitive prefix, so a header that adds parameters such as a charset
     * still counts. A missing header gives false.
     */
    fun isTokenResponse(response: Response<ResponseBody>): Boolean =
        response.headers()["content-type"]?.startsWith(TokenResponse.ContentType, ignoreCase = true) == true

    /**
     * True only when canonicalizing changes the string; null and already canonical URLs give
     * false.
     */
    fun needsSanitizing(serviceUrl: String?): Boolean = serviceUrl != null && sanitize(serviceUrl) != serviceUrl

    /**
     * The canonical form of a service URL (lower-case host, no default port, no user info or
     * fragment), as the token rows are keyed by it; a URL that does not parse is kept as it is.
     */
    fun sanitize(serviceUrl: String): String =
        try {
            // A malformed URL makes AMUrl throw FormatException, and that is the only exception
            // caught here.
            AMUrl(serviceUrl).canonicalUrlStr
        } catch (e: FormatException) {
            serviceUrl
        }

    fun resolveBaseUrl(url: URL): String = "${url.protocol}://${url.authority}/"

    /**
     * Puts the token after a fixed scheme word; createHeaders uses it.
     */
    fun authorizationHeader(token: String) = "CitrixAuth $token"

    /**
     * Form fields for an OAuth revocation call, which sends the token together with the client it
     * was issued to.
     */
    fun buildRevokeParams(token: String, clientId: String): Map<String, String> =
        mapOf("token" to token, "client_id" to clientId)

    fun buildDestroyTokenBody(token: String): RequestBody =
        RequestBody.create(MediaType.parse(DestroyRequest.ContentType), serialize(DestroyRequest(token).asXmlDocument))

    /**
     * Accepts only the destroy-response type, so the server replies in the format the destroy call
     * expects.
     */
    fun createHeaders(token: String): Map<String, String> =
        mapOf("Authorization" to authorizationHeader(token), "Accept" to DestroyResponse.ContentType)

    /**
     * Uses a default transformer with no output properties set and writes the whole document into
     * a string.
     */
    private fun serialize(document: Document): String =
        StringWriter().also { TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(it)) }
            .toString()
}
