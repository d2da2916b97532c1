/*
 * Builds the JSON body that describes this device for call home. It combines fixed client fields
 * with the device's local IPv4 address, model and OS version, and adds its endpoint public key as
 * a nested JWK object. One shared instance is created on first access through a holder object. The
 * device id comes from the shield helper and also selects the key pair whose public half is
 * fetched, so both fields describe the same device. If that key cannot be parsed, the builder
 * returns null instead of a payload.
 */
package com.pelvaro.client.Receiver.shield.utils

import android.os.Build
import app.factory.ServiceLocator
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.ReceiverUtils
import com.pelvaro.shield.crypto.CtxShieldCrypto
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent

class CallHomePayloadBuilder : KoinComponent {
    companion object {
        // Singleton instance of CallHomePayloadBuilder, initialized lazily and threadsafe
        @JvmStatic
        val instance: CallHomePayloadBuilder
            get() = CallHomePayloadBuilderHolder.instance
    }

    private object CallHomePayloadBuilderHolder {
        val instance = CallHomePayloadBuilder()
    }

    private val logTag = "Shield:CallHomePayloadBuilder"

    private val leaseTypeKey = "leaseType"
    private val leaseVersionKey = "leaseVersion"
    private val connectionLeaseTypesKey = "connectionLeaseTypes"
    private val endpointClientVersionKey = "endpointClientVersion"

    private val endpointClientTypeKey = "endpointClientType"

    private val endpointDeviceAddressKey = "endpointDeviceAddress"

    // device model: Build.MODEL
    private val endpointDeviceClientNameKey = "endpointDeviceClientName"

    private val endpointDeviceClientTypeKey = "endpointDeviceClientType"
    private val endpointDeviceClientTypeValue = "ica30"

    private val endpointDeviceIdKey = "endpointDeviceId"

    private val endpointDeviceOSTypeKey = "endpointDeviceOSType"
    private val endpointDeviceOSTypeValue = "Android"

    private val endpointDeviceOSVersionKey = "endpointDeviceOSVersion"

    // the endpoint public key, as a JWK json object
    private val endpointDevicePublicKeyKey = "endpointDevicePublicKey"
    /**
     * The shield helper is looked up once, when the shared instance is first created, and reused
     * by every buildPayload call.
     */
    private val endpointKeyProvider = ServiceLocator.getShieldHelper()

    /**
     * Build the payload required for call home.
     * Returns null when the public key cannot be parsed as json.
     */
    fun buildPayload(): String? {
        val deviceId: String = endpointKeyProvider.getOrCreateDeviceId()

        // fetch the endpoint public key in JWK format for Shield leasing
        val jwk: String = CtxShieldCrypto.fetchEndpointPublicKeypairInJwk(deviceId)
        try {
            // convert jwk to json object, and put as the endpoint device public key value
            val jwkObject: JSONObject = JSONObject(jwk)
            // connectionLeaseTypes is an array holding exactly one entry: lease type XD at version
            // 1.1.
            val connectionTypeObject = JSONObject()
                .put(leaseTypeKey, "XD")
                .put(leaseVersionKey, "1.1")

            // With org.json, putting a null value removes the key. A null IPv4 address or OS
            // version therefore leaves that field out instead of writing null.
            val payload = JSONObject()
                .put(connectionLeaseTypesKey, JSONArray().put(connectionTypeObject))
                .put(endpointClientVersionKey, "25.11.0")
                .put(endpointClientTypeKey, "Native")
                .put(endpointDeviceAddressKey, AndroidUtil.getLocalIpv4Address())
                .put(endpointDeviceClientNameKey, Build.MODEL)
                .put(endpointDeviceClientTypeKey, endpointDeviceClientTypeValue)
                .put(endpointDeviceIdKey, deviceId)
                .put(endpointDeviceOSTypeKey, endpointDeviceOSTypeValue)
                .put(endpointDeviceOSVersionKey, ReceiverUtils.PlatformHelper.getAndroidVersion())
                .put(endpointDevicePublicKeyKey, jwkObject)
            return payload.toString()
        } catch (e: JSONException) {
            AppLogger.info(logTag, "JSONException happens when get jwk object from crypto.")
        }
        return null
    }
}
