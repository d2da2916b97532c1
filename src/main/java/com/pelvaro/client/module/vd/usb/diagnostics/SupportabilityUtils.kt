/*
 * Collects USB diagnostics for a support report. It snapshots the attached Android USB devices
 * into item records that hold their interfaces and redirection state. It also parses rule data and
 * connect-policy data that arrive as little-endian byte buffers, and marks each device as denied
 * or not by checking it against the parsed rules. resolveCapDdcV1Rule produces the rule list that
 * setIsDeniedAndDeviceType reads back from DiagnosticsItems, so rules have to be stored there
 * before devices are marked. processSupportabilityRequestData then turns the whole
 * DiagnosticsItems into indented UTF-8 JSON. Parsing and serialization errors are logged and
 * turned into partial or error-only results instead of being passed on.
 */
package com.pelvaro.client.module.vd.usb.diagnostics

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import app.resources.ResourceIds
import com.pelvaro.client.module.vd.usb.CtxUsbContext
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice
import com.pelvaro.client.module.vd.usb.diagnostics.DiagnosticsItems.ClientDeviceRule
import com.pelvaro.client.module.vd.usb.diagnostics.DiagnosticsItems.CtxUsbDeviceInterface
import com.pelvaro.client.module.vd.usb.diagnostics.DiagnosticsItems.CtxUsbDeviceItem
import com.pelvaro.client.module.vd.usb.diagnostics.DiagnosticsItems.UsbDeviceRuleV1
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.util.LogFacade
import audio.FeatureFlags
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Utility class for gathering supportability data from USB devices.
 *
 * This class provides methods to extract device information, interface details,
 * and configuration settings for diagnostic and supportability purposes.
 */
object SupportabilityUtils {
    const val TAG = "SupportabilityUtils"

    /**
     * Produces zero-padded lowercase hex with at least width digits: formatHex(255, 4) gives
     * "00ff". A wider value is not truncated, and a negative Int prints as its 32-bit two's
     * complement, such as ffffffff.
     */
    @JvmStatic
    fun formatHex(value: Int, width: Int): String {
        return String.format(Locale.US, "%0" + width + "x", value);
    }

    /**
     * Builds the report object from the rule lists, the device list and the display names of both
     * connect policies. If any step throws, everything added so far is discarded and the result
     * holds only an "Error" entry. The result is logged in either case.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun gatherSupportabilityDataJson(diagnosticsItems: DiagnosticsItems): JSONObject {
        var result: JSONObject;

        try {
            result = JSONObject();

            result.put("ddcRulesV2Enabled", diagnosticsItems.isUsbDeviceRuleV2Enabled);
            result.put("ddcRulesV1", diagnosticsItems.usbDeviceRuleV1ToJsonArray());
            result.put("clientDefaultDeviceRules", diagnosticsItems.clientDefaultRulesToJsonArray());
            result.put("deviceList", diagnosticsItems.deviceListToJsonArray());

            result.put("connectNewSetting", diagnosticsItems.connectNewRule.displayName);
            result.put("connectExistingSetting", diagnosticsItems.connectExistingRule.displayName);
        } catch (e: Exception) {
            LogFacade.logWarning(TAG, "USB", "Error creating supportability data JSON: ${e.message}");
            // A new object replaces the partly filled one, so a report never mixes real data with
            // the error message.
            result = JSONObject();
            result.put("Error", "Failed to gather supportability data: ${e.message}");
        }

        LogFacade.logError(TAG, "Supportability Data: $result");
        return result;
    }

    /**
     * Snapshots every device in the USB context map as an item, logging each one along the way.
     * Each map value must be a UsbDevice, or the cast throws ClassCastException and the whole
     * snapshot fails.
     */
    @JvmStatic
    fun generateDeviceList(): List<CtxUsbDeviceItem> {
        val deviceList = CtxUsbContext.getDeviceList();
        return deviceList.values.map {
            val device = it as UsbDevice;
            LogFacade.logError(TAG, "deviceName=${device.deviceName}, vendorId=${device.vendorId}, productId=${device.productId}, interfaceCount=${device.interfaceCount}");
            SupportabilityUtils.generateUsbDeviceItems(device);
        };
    }

    /**
     * Derives one rule per interface from a device snapshot, then flattens them into one list in
     * device order. A device with a null vid or pid is skipped entirely. An interface with a null
     * class or subclass adds no rule. Empty input gives an empty list.
     */
    @JvmStatic
    fun generateLocalUsbDeviceRules(deviceList: List<CtxUsbDeviceItem>): List<ClientDeviceRule> {
        var returnList: MutableList<List<ClientDeviceRule>>? = null;

        for (device in deviceList) {
            var ddcRules: MutableList<ClientDeviceRule>? = null;
            val vid = device.vid;
            if (vid == null) {
                continue;
            }

            val pid = device.pid;
            if (pid == null) {
                continue;
            }

            val deviceName = device.displayName ?: "Unknown Device";
            val interfaceList = device.interfaceList;

            // A fresh list per device, so a device whose interfaces all lack a class or subclass
            // still adds an empty list, which flattens away.
            ddcRules = ArrayList();
            for (interfaceItem in interfaceList) {
                val interfaceClass = interfaceItem.interfaceClass;
                if (interfaceClass != null) {
                    val interfaceSubClass = interfaceItem.interfaceSubclass;
                    if (interfaceSubClass != null) {
                        val ddcRule = generateRule(interfaceClass, interfaceSubClass, deviceName, vid, pid);
                        if (ddcRule != null) {
                            ddcRules.add(ddcRule);
                        }
                    }
                }
            }
            if (ddcRules != null) {
                if (returnList == null) {
                    returnList = ArrayList();
                }
                returnList.add(ddcRules);
            }
        }

        // Flatten the list of lists into a single list
        return returnList?.flatten() ?: emptyList();
    }

    /**
     * An ALLOW rule is scoped to this vendor, product and class, with no subclass. A DENY rule
     * carries class and subclass but no vendor or product, so it reads as applying to that
     * interface type on any device. For example, class 3 on vid 1133 and pid 49234 gives ALLOW for
     * that vid, pid and class 3, while class 9 with subclass 0 gives DENY for class 9, subclass 0.
     */
    private fun generateRule(
        interfaceClass: Int,
        interfaceSubClass: Int,
        name: String,
        vendorId: Int,
        productId: Int,
    ): ClientDeviceRule? {
        return when (interfaceClass) {
            // Mass storage, HID, video and smart card interfaces are allowed
            8,
            3,
            14,
            11 -> {
                ClientDeviceRule(
                    action = "ALLOW",
                    vid = vendorId,
                    pid = productId,
                    deviceClass = interfaceClass,
                    comment = name
                )
            }
            else -> {
                ClientDeviceRule(
                    action = "DENY",
                    deviceClass = interfaceClass,
                    subclass = interfaceSubClass,
                    comment = name
                )
            }
        };
    }

    /**
     * Arguments are positional: the interface id as a string, then class, subclass and protocol.
     */
    private fun generateUsbDeviceInterfaceObject(iface: UsbInterface): CtxUsbDeviceInterface {
        return CtxUsbDeviceInterface(
            iface.id.toString(),
            iface.interfaceClass,
            iface.interfaceSubclass,
            iface.interfaceProtocol
        );
    }

    /**
     * Missing descriptor strings fall back separately, so a device with neither string is named
     * "Unknown Manufacturer Unknown Product".
     */
    private fun generateUsbDeviceName(device: UsbDevice): String {
        val manufacturer = device.manufacturerName ?: "Unknown Manufacturer";
        val product = device.productName ?: "Unknown Product";

        return "$manufacturer $product";
    }

    /**
     * A null rule field acts as a wildcard. Vendor and product must match the device, and at least
     * one interface must match class, subclass and protocol together. A device with no interfaces
     * never matches, even against a rule with every field null.
     */
    private fun isRuleMatching(rule: UsbDeviceRuleV1, device: CtxUsbDeviceItem): Boolean {
        var matches = false;

        if ((rule.vendor == null || rule.vendor == device.vid) &&
            (rule.product == null || rule.product == device.pid)) {
            val interfaceList = device.interfaceList;
            if (interfaceList.isNotEmpty()) {
                for (interfaceItem in interfaceList) {
                    if ((rule.deviceClass == null || rule.deviceClass == interfaceItem.interfaceClass) &&
                        (rule.subclass == null || rule.subclass == interfaceItem.interfaceSubclass) &&
                        (rule.protocol == null || rule.protocol == interfaceItem.interfaceProtocol)) {
                        matches = true;
                        break;
                    }
                }
            }

        }

        return matches;
    }

    /**
     * The feature flag's name comes from a string resource, and the flag counts as off when
     * FeatureFlags has no value for it.
     */
    @JvmStatic
    val isUSBDiagnosticsFeatureEnabled: Boolean
        get() {
            val result: Boolean;

            val context = SessionManager.getInstance().getContext();
            val usbDiagnosticsFlag = context.getString(ResourceIds.usb_diagnostics_feature);
            result = FeatureFlags.getInstance().IsFeatureEnabled(usbDiagnosticsFlag, false);

            return result;
        }

    /**
     * Returns the report as UTF-8 bytes of JSON indented by four spaces. If gathering throws, the
     * empty object created here gets an "Error" entry and is sent in place of the report.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun processSupportabilityRequestData(diagnosticsItems: DiagnosticsItems): ByteArray {
        var result: ByteArray;

        var jsonReturnData = JSONObject();
        try {
            jsonReturnData = SupportabilityUtils.gatherSupportabilityDataJson(diagnosticsItems);
        } catch (e: Exception) {
            LogFacade.logWarning(TAG, "USB", "Error gathering supportability data: ${e.message}");
            jsonReturnData.put("Error", "There was an error on the client when gathering supportability data: ${e.message}");
        }
        val jsonConfigString = jsonReturnData.toString(4);
        result = jsonConfigString.toByteArray(Charsets.UTF_8);

        return result;
    }

    /**
     * Reads a one-byte rule count, then that many 15-byte records starting at offset 1. Each
     * record holds an unused byte, a redirect-state byte, 32-bit presence flags, then class,
     * subclass, protocol, and 16-bit vendor, product and version. With a count of 2, the buffer
     * needs 31 bytes and the second record starts at offset 16. If the buffer runs short, the
     * rules parsed so far are still returned.
     */
    @JvmStatic
    fun resolveCapDdcV1Rule(buffer: ByteArray): MutableList<UsbDeviceRuleV1> {
        val rules = mutableListOf<UsbDeviceRuleV1>()
        try {
            // Count of rules
            val count = LittleEndianUtils.readUInt8At(buffer, 0)
            var index = 1

            for (i in 0..<count) {
                LittleEndianUtils.readUInt8At(buffer, index) // 1 byte, not used
                val redirectionState = LittleEndianUtils.readUInt8At(buffer, index + 1) // 1 byte
                // Only a state byte of exactly 1 counts as redirecting; any other value gives a
                // rule that is not redirecting.
                val isRedirecting = (redirectionState == 1)

                val flags = LittleEndianUtils.readUInt32At(buffer, index + 2) // 4 bytes

                // Presence masks for optional values
                val hasDeviceClass = (flags and 0x1L) != 0L
                val hasSubclass = (flags and 0x2L) != 0L
                val hasProtocol = (flags and 0x4L) != 0L
                val hasVendor = (flags and 0x8L) != 0L
                val hasProduct = (flags and 0x10L) != 0L
                val hasVersion = (flags and 0x20L) != 0L
                val hasWildcard = (flags and 0x40L) != 0L

                // Every field is read whatever the flags say, so each record keeps its fixed
                // 15-byte size. A field whose presence bit is clear becomes null below, and
                // isRuleMatching treats that null as a wildcard.
                val deviceClass = LittleEndianUtils.readUInt8At(buffer, index + 6) // 1 byte
                val subclass = LittleEndianUtils.readUInt8At(buffer, index + 7) // 1 byte
                val protocol = LittleEndianUtils.readUInt8At(buffer, index + 8) // 1 byte
                val vendor = LittleEndianUtils.readUInt16At(buffer, index + 9) // 2 bytes
                val product = LittleEndianUtils.readUInt16At(buffer, index + 11) // 2 bytes
                val version = LittleEndianUtils.readUInt16At(buffer, index + 13) // 2 bytes

                index += 15 // Move index after the rule struct

                val rule = UsbDeviceRuleV1(
                    isRedirecting,
                    flags.toLong(),
                    if (hasDeviceClass) deviceClass else null,
                    if (hasSubclass) subclass else null,
                    if (hasProtocol) protocol else null,
                    if (hasVendor) vendor else null,
                    if (hasProduct) product else null,
                    if (hasVersion) version else null,
                    hasWildcard
                )

                rules.add(rule)
            }

            LogFacade.logError(TAG, "Processed $count rules: $rules")

        } catch (e: Exception) {
            LogFacade.logWarning(TAG, "USB", "Error parsing rules: ${e.message}")
        }

        return rules
    }

    /**
     * Reads a signed 32-bit value at offset 0. A received -1 maps to the first ConnectPolicy entry
     * and 0 maps to the second. A value that lands outside the entries, such as -5, gives UNKNOWN.
     */
    @JvmStatic
    fun resolveCapUsbConnect(buffer: ByteArray): DiagnosticsItems.ConnectPolicy {
        // The received value is offset by one from the index of the policy entries
        val backingInt = LittleEndianUtils.readInt32At(buffer, 0)

        val policy = DiagnosticsItems.ConnectPolicy.entries.getOrNull(backingInt + 1) ?: DiagnosticsItems.ConnectPolicy.UNKNOWN

        return policy
    }

    /**
     * Replaces the device list with copies that carry the deny verdict from the stored V1 rules.
     * Every device gets the same fixed deviceType text. The V1 rules must be stored in
     * diagnosticsItems before this runs, or no device is denied.
     */
    @JvmStatic
    fun setIsDeniedAndDeviceType(diagnosticsItems: DiagnosticsItems){
        val deviceList = diagnosticsItems.deviceList

        val updatedDeviceList = deviceList.map { device ->
            val (isDenied, deniedReason) = SupportabilityUtils.checkDeviceAgainstRules(device, diagnosticsItems.usbDeviceRuleV1)
            device.copy(
                deviceType = "Function not supported.",
                isDenied = isDenied,
                denyRule = deniedReason
            )
        }

        diagnosticsItems.deviceList = updatedDeviceList
    }

    /**
     * Returns whether the device is denied, plus the denying rule's text. Only the first matching
     * rule counts, so rule order decides the outcome. An allowing match and no match at all both
     * give (false, null).
     */
    fun checkDeviceAgainstRules(device: CtxUsbDeviceItem, rules: List<UsbDeviceRuleV1>): Pair<Boolean, String?> {
        var result: Pair<Boolean, String?>?
        val matchingRule = rules.firstOrNull { rule -> isRuleMatching(rule, device)}
        if (matchingRule != null) {
            if (matchingRule.allow){
                result = Pair(false, null)
            } else {
                result = Pair(true, matchingRule.toStringValue())
            }
        } else {
            result = Pair(false, null)
        }

        return result
    }

    /**
     * Interfaces are read by index from 0 to interfaceCount - 1, keeping the device's own order.
     * The device id becomes a string, and the USB release version is copied into the release
     * field.
     */
    fun generateUsbDeviceItems(usbDevice: UsbDevice): CtxUsbDeviceItem {
        val usbDeviceInterfaces = (0 until usbDevice.interfaceCount).map {
            val iface: UsbInterface = usbDevice.getInterface(it)
            (this::generateUsbDeviceInterfaceObject)(iface)
        }

        val name = generateUsbDeviceName(usbDevice)
        val id = usbDevice.deviceId.toString()
        val vendorId = usbDevice.vendorId
        val productId = usbDevice.productId
        val versionNumber = usbDevice.version

        val redirectionState = getRedirectionState(usbDevice)

        return CtxUsbDeviceItem(
            displayName = name,
            deviceId = id,
            vid = vendorId,
            pid = productId,
            interfaceList = usbDeviceInterfaces,
            release = versionNumber,
            redirectionState = redirectionState
        )
    }

    /**
     * Maps the tracked redirect state to a display label. A device with no tracked record gives a
     * null state and so reads as "Local", the same as UNSET.
     */
    fun getRedirectionState(usbDevice: UsbDevice): String {
        val ctxUsbDevice = CtxUsbDevice.findCtxUsbDeviceByUsbDevice(usbDevice)
        val redirectionState = ctxUsbDevice?.redirectState
        var redirectionStateDiagnosticOutput = "Local"
        when (redirectionState) {
            USBRedirectState.CONNECTING -> redirectionStateDiagnosticOutput = "Connecting to server"
            USBRedirectState.ANNOUNCED -> redirectionStateDiagnosticOutput = "Announced to server"
            USBRedirectState.INUSE -> redirectionStateDiagnosticOutput = "OtherSession"
            USBRedirectState.ACCEPTED -> redirectionStateDiagnosticOutput = "ThisSession"
            USBRedirectState.REJECTED -> redirectionStateDiagnosticOutput = "Rejected by server"
            USBRedirectState.STOPPED -> redirectionStateDiagnosticOutput = "Stopped by server"
            USBRedirectState.IGNORED -> redirectionStateDiagnosticOutput = "Ignored due to no display focus"
            USBRedirectState.GONE -> redirectionStateDiagnosticOutput = "Device removed"
            USBRedirectState.VETOED -> redirectionStateDiagnosticOutput = "Vetoed by local policy"
            USBRedirectState.ERROR -> redirectionStateDiagnosticOutput = "Error occurred"
            USBRedirectState.UNSET, null -> redirectionStateDiagnosticOutput = "Local"
        }

        return redirectionStateDiagnosticOutput
    }
}
