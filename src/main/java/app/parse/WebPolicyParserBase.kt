/*
 * Holds the JSON parsing shared by WebPolicyParser and WebPolicyConfigParser. parsePolicies turns
 * each array entry into a Policy through parsePolicy. parsePolicy reads an optional id and name, a
 * required list of pattern strings and a required policy object, whose browser capabilities become
 * a map. parseSystem reads the required secure browse address. policiesKey and systemKey are
 * public so that subclasses can find these sections, which may sit at different depths.
 */
package app.parse

import app.cache.WebSaaSPolicyDocument
import com.pelvaro.client.Receiver.repository.stores.documents.BrowserCapabilities
import org.json.JSONArray
import org.json.JSONObject

open class WebPolicyParserBase {
        private val idKey = "id"
        private val nameKey = "name"
        private val patternsKey = "patterns"
        private val policyKey = "policy"
        private val secureBrowseAddressKey = "secureBrowseAddress"
        val policiesKey = "policies"
        val systemKey = "system"

        /**
         * Sizes the list to the array length up front and keeps the entries in array order.
         */
        private fun parseStringArray(array: JSONArray): ArrayList<String> {
                val count = array.length()
                val list = ArrayList<String>(count)
                for (index in 0 until count) {
                        list.add(array.getString(index))
                }
                return list
        }

        private fun parseCapabilities(jsonObject: JSONObject): WebSaaSPolicyDocument.WebSaaSPolicy {
                val webSaaSPolicy = WebSaaSPolicyDocument.WebSaaSPolicy()
                // Loops over the enum rather than over the JSON, so only keys that match a
                // BrowserCapabilities jsonKey are kept; unknown JSON keys are ignored, and absent
                // capabilities get no map entry.
                val capabilities = BrowserCapabilities.values()
                for (capability in capabilities) {
                        if (jsonObject.has(capability.jsonKey))
                                webSaaSPolicy.capabilities[capability] = jsonObject.getString(capability.jsonKey)
                }
                return webSaaSPolicy
        }

        fun parsePolicies(policiesJsonArray: JSONArray): ArrayList<WebSaaSPolicyDocument.Policy> {
                val count = policiesJsonArray.length()
                val policies = ArrayList<WebSaaSPolicyDocument.Policy>(count)
                for (index in 0 until count) {
                        val policyJsonObject = policiesJsonArray.getJSONObject(index)

                        policies.add(parsePolicy(policyJsonObject))
                }

                return policies
        }

        fun parsePolicy(policyJsonObject: JSONObject): WebSaaSPolicyDocument.Policy {
                // id and name may be missing and then become null, whereas patterns and policy
                // must exist, or getJSONArray and getJSONObject throw JSONException.
                val policyId: String? = if (policyJsonObject.has(idKey))
                        policyJsonObject.getString(idKey)
                else
                        null

                val policyName: String? = if (policyJsonObject.has(nameKey))
                        policyJsonObject.getString(nameKey)
                else
                        null

                val patternsJsonArray = policyJsonObject.getJSONArray(patternsKey)
                val patterns = parseStringArray(patternsJsonArray)

                val policyJsonData = policyJsonObject.getJSONObject(policyKey)
                val policyData = parseCapabilities(policyJsonData)

                return WebSaaSPolicyDocument.Policy(policyId, policyName, patterns, policyData)
        }

        fun parseSystem(systemJsonObject: JSONObject): WebSaaSPolicyDocument.System {
                val secureBrowseAddress = systemJsonObject.getString(secureBrowseAddressKey)
                return WebSaaSPolicyDocument.System(secureBrowseAddress)
        }
}
