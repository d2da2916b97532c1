/*
 * Holds a snapshot of USB redirection diagnostics: V1 and V2 rule lists, client default rules, the
 * connected devices with their interfaces, and the new/existing-device connect policies. Helper
 * methods turn the lists into org.json arrays, and each element serializes itself. Devices nest
 * their interfaces as objects, V1 rules become objects with hex-string fields, and client default
 * rules become one-line strings. Numeric identifiers go through SupportabilityUtils.formatHex with
 * 2 digits for class, subclass and protocol, and 4 for vendor, product and release. Every property
 * is a mutable var, so each serializer reads whatever values are current when it is called.
 */
package com.pelvaro.client.module.vd.usb.diagnostics

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every constructor parameter has a default (zero, empty lists, NOT_ENABLED), so a no-argument
 * instance serializes to empty arrays.
 */
data class DiagnosticsItems(
        var isUsbDeviceRuleV2Enabled: Int = 0,
        var usbDeviceRuleV1: List<UsbDeviceRuleV1> = listOf(),
        var usbDeviceRuleV2: List<Any> = listOf(),
        var clientDefaultRules: List<ClientDeviceRule> = listOf(),
        var deviceList: List<CtxUsbDeviceItem> = listOf(),
        var connectNewRule: ConnectPolicy = ConnectPolicy.NOT_ENABLED,
        var connectExistingRule: ConnectPolicy = ConnectPolicy.NOT_ENABLED,
        var optimizedVcUsbInterfaceClassList: List<Int> = listOf()
) {

    /**
     * displayName is the constant's name with a "POLICY_" prefix, e.g. ASK carries "POLICY_ASK".
     */
    enum class ConnectPolicy(val displayName: String) {
        NOT_ENABLED("POLICY_NOT_ENABLED"),
        NEVER("POLICY_NEVER"),
        ASK("POLICY_ASK"),
        ALWAYS("POLICY_ALWAYS"),
        UNKNOWN("POLICY_UNKNOWN")
    }

    data class ClientDeviceRule(
            val action: String,
            val vid: Int? = null,
            val pid: Int? = null,
            val deviceClass: Int? = null,
            val subclass: Int? = null,
            val comment: String? = null
    ) {
        /**
         * Only non-null fields are written, each followed by a space, and the trailing trim drops
         * the last one. For action "DENY" with only deviceClass 3 set, the result is "DENY:
         * class=" plus formatHex(3, 2). clientDefaultRulesToJsonArray relies on this text.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("$action: ")
            vid?.let { sb.append("vid=" + SupportabilityUtils.formatHex(it, 4) + " ") }
            pid?.let { sb.append("pid=" + SupportabilityUtils.formatHex(it, 4) + " ") }
            deviceClass?.let { sb.append("class=" + SupportabilityUtils.formatHex(it, 2) + " ") }
            subclass?.let { sb.append("subclass=" + SupportabilityUtils.formatHex(it, 2) + " ") }
            comment?.let { sb.append("# $it") }

            return sb.toString().trim()
        }
    }

    /**
     * The field comments give each optional field's bit in flags. Only toStringValue consults
     * those bits. toJsonObject writes every non-null field whatever the flags say.
     */
    data class UsbDeviceRuleV1(
            val allow: Boolean,
            val flags: Long,
            val deviceClass: Int? = null,   //flag 1
            val subclass: Int? = null,      //flag 2
            val protocol: Int? = null,      //flag 4
            val vendor: Int? = null,        //flag 8
            val product: Int? = null,       //flag 16
            val release: Int? = null,       //flag 32
            val hostNotSupported: Boolean = false
    ) {
        fun toJsonObject(): JSONObject {
            val result = JSONObject()

            // allow is written as the string "1" or "0" rather than a JSON boolean.
            result.put("allow", if (allow)  "1" else  "0")

            // toString(16) gives lowercase hex with no padding or prefix, so flags 0x18 becomes
            // "18" and a negative value keeps its minus sign.
            val flagsHex = flags.toString(16)
            result.put("flags", flagsHex)

            deviceClass?.let { result.put("class", SupportabilityUtils.formatHex(it, 2)) }
            subclass?.let { result.put("subclass", SupportabilityUtils.formatHex(it, 2)) }
            protocol?.let { result.put("protocol", SupportabilityUtils.formatHex(it, 2)) }
            vendor?.let { result.put("vendor", SupportabilityUtils.formatHex(it, 4)) }
            product?.let { result.put("product", SupportabilityUtils.formatHex(it, 4)) }
            release?.let { result.put("release", SupportabilityUtils.formatHex(it, 4)) }

            // The key is omitted entirely when false rather than written as "false".
            if (hostNotSupported) {
                result.put("hostNotSupported", "true")
            }

            return result
        }

        fun toStringValue(): String {
            val sb = StringBuilder()
            sb.append("${if(allow) "ALLOW" else "DENY"}: ")
            // Each call tests one bit. With flags 0x18, only the vendor (0x8) and product (0x10)
            // calls append, giving "ALLOW: vendor=… product=…" for an allow rule.
            appendConditional(sb, flags, 0x1, "class", deviceClass, 2)
            appendConditional(sb, flags, 0x2, "subclass", subclass, 2)
            appendConditional(sb, flags, 0x4, "protocol", protocol, 2)
            appendConditional(sb, flags, 0x8, "vendor", vendor, 4)
            appendConditional(sb, flags, 0x10, "product", product, 4)
            appendConditional(sb, flags, 0x20, "release", release, 4)

            if (hostNotSupported) {
                sb.append("# host not supported")
            }

            // trim strips the space left after the last appended field when there is no host note.
            return sb.toString().trim()
        }

        // Appends "name=value " when the mask bit is set; a missing value is written as "null"
        private fun appendConditional(sb: StringBuilder, flags: Long, flagMask: Long, paramName: String, value: Int?, hexDigits: Int) {
            if ((flags and flagMask) != 0L) {
                sb.append("$paramName=" + value?.let { SupportabilityUtils.formatHex(it, hexDigits) } + " ")
            }
        }

    }

    data class CtxUsbDeviceItem(
            var displayName: String? = null,
            var deviceId: String? = null,
            var vid: Int? = null,
            var pid: Int? = null,
            var interfaceList: List<CtxUsbDeviceInterface> = listOf(),
            var release: String? = null,
            var redirectionState: String? = null,
            var deviceType: String? = null,
            var isDenied: Boolean = false,
            var denyRule: String? = null
        ) {
        /**
         * Null fields are left out, but "interfaces" and "isDenied" are always present.
         * "interfaces" becomes an empty array when the device has no interfaces.
         */
        fun toJsonObject(): JSONObject {
            val result = JSONObject()

            displayName?.let { result.put("displayName", it) }
            deviceId?.let { result.put("deviceId", it) }
            vid?.let { result.put("vid", SupportabilityUtils.formatHex(it, 4)) }
            pid?.let { result.put("pid", SupportabilityUtils.formatHex(it, 4))}
            release?.let { result.put("release", it)}

            result.put("interfaces", interfaceListToJsonArray())
            redirectionState?.let { result.put("redirectionState", it)}
            deviceType?.let { result.put("deviceType", it) }
            // Unlike UsbDeviceRuleV1.allow, isDenied is stored as a JSON boolean.
            result.put("isDenied", isDenied)
            denyRule?.let { result.put("denyRule", it) }

            return result
        }

        private fun interfaceListToJsonArray(): JSONArray {
            val result = JSONArray()
            // Interfaces keep their list order in the array.
            for (cudi in interfaceList) {
                result.put(cudi.toJsonObject())
            }
            return result
        }
    }

    data class CtxUsbDeviceInterface (
        var interfaceNum: String? = null,
        var interfaceClass: Int? = null,
        var interfaceSubclass: Int? = null,
        var interfaceProtocol: Int? = null
        ){
        /**
         * Uses the same "class", "subclass" and "protocol" key names and 2-digit hex width as the
         * V1 rule objects.
         */
        fun toJsonObject(): JSONObject {
            val result = JSONObject()

            interfaceNum?.let { result.put("interfaceNum", it)}
            interfaceClass?.let { result.put("class", SupportabilityUtils.formatHex(it, 2))}
            interfaceSubclass?.let { result.put("subclass", SupportabilityUtils.formatHex(it, 2))}
            interfaceProtocol?.let { result.put("protocol", SupportabilityUtils.formatHex(it, 2))}

            return result
        }
    }

    /**
     * Produces an array of strings, not objects, using ClientDeviceRule.toString for each rule in
     * list order.
     */
    fun clientDefaultRulesToJsonArray(): JSONArray {
        val result = JSONArray()
        for (rule in clientDefaultRules) {
            result.put(rule.toString())
        }
        return result
    }

    /**
     * Each device contributes one object, including its nested interfaces array.
     */
    fun deviceListToJsonArray(): JSONArray {
        val result = JSONArray()
        for (device in deviceList) {
            result.put(device.toJsonObject())
        }
        return result
    }

    /**
     * Unlike toStringValue, the objects here include every non-null field regardless of the flag
     * bits.
     */
    fun usbDeviceRuleV1ToJsonArray(): JSONArray {
        val result = JSONArray()
        for (rule in usbDeviceRuleV1) {
            result.put(rule.toJsonObject())
        }
        return result
    }

    companion object {
        const val TAG = "DiagnosticsItems"
    }
}
