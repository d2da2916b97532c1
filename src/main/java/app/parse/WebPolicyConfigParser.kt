/*
 * Parses a policy document whose policies and system sections sit inside a cfg object, using the
 * shared helpers of WebPolicyParserBase, and adds the top-level exp value as the expiry time.
 */
package app.parse

import app.cache.WebSaaSPolicyDocument
import org.json.JSONObject

class WebPolicyConfigParser(private val webSaaSDocumentString: String) : WebPolicyParserBase() {
        private val configKey = "cfg"
        private val expirationKey = "exp"

        fun parse(): WebSaaSPolicyDocument {
                val jsonObject = JSONObject(webSaaSDocumentString)
                val configJsonObject = jsonObject.getJSONObject(configKey)
                val policiesJsonArray = configJsonObject.getJSONArray(policiesKey)
                val policies = parsePolicies(policiesJsonArray)
                val systemJsonObject = configJsonObject.getJSONObject(systemKey)
                val system = parseSystem(systemJsonObject)
                // exp must be present and numeric, or getInt throws JSONException.
                val expiryTime = jsonObject.getInt(expirationKey)
                return WebSaaSPolicyDocument(policies, system, expiryTime)
        }
}
