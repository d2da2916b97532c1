/*
 * Parses a policy document with policies and system at the top level into a WebSaaSPolicyDocument
 * without an expiry time; both keys are required, so a missing one makes org.json throw
 * JSONException.
 */
package app.parse

import app.cache.WebSaaSPolicyDocument
import org.json.JSONObject

open class WebPolicyParser(private val webSaaSDocumentString: String) : WebPolicyParserBase() {
        fun parse(): WebSaaSPolicyDocument {
                val jsonObject = JSONObject(webSaaSDocumentString)
                val policiesJsonArray = jsonObject.getJSONArray(policiesKey)
                val policies = parsePolicies(policiesJsonArray)
                val systemJsonObject = jsonObject.getJSONObject(systemKey)
                val system = parseSystem(systemJsonObject)
                return WebSaaSPolicyDocument(policies, system)
        }
}
