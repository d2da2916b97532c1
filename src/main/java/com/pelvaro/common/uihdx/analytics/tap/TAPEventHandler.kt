/*
 * Sends analytics events through a CAS tracker, adding persisted default attributes and per-user
 * properties, and checks each payload with the validator, which can rewrite a failing payload
 * before it goes out. getOrCreate builds a single instance under a lock; construction creates the
 * CAS client and tracker and loads default attributes from multiprocess preferences. trackAction,
 * logEventWithDimension and trackEvent go through buildEventMap, validateEvent and validateAndSend
 * to the swappable sendEventFun, while logEvent sends at once and returns the tracker's result.
 * When the client reports a tenant id, a background thread fetches auth data and requests
 * authorization.
 */
package com.pelvaro.common.uihdx.analytics.tap

import android.content.Context
import android.os.Bundle
import analytics.AnalyticsHandler
import app.analytics.EventHubData
import app.analytics.toCasConfig
import app.analytics.TapAnalyticalConfiguration
import app.multiprocess.MultiprocessSharedPreferences
import com.pelvaro.cas.CasConfiguration
import com.pelvaro.cas.CasManager
import com.pelvaro.cas.CasManager.CasCallback
import com.pelvaro.cas.Data
import com.pelvaro.cas.ProductInfo
import com.pelvaro.cas.Tracker
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.common.uihdx.util.Utils
import analytics.AnalyticsValidator
import com.pelvaro.validator.ValidationResultJNI as ValidationResult
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * The context is held weakly; once it is collected, geo info is skipped and default attributes are
 * neither loaded nor saved.
 */
class TAPEventHandler private constructor(private val contextRef: WeakReference<Context>, private val settings : TapAnalyticalConfiguration, private val validator : AnalyticsValidator) : AnalyticsHandler() {

    private val config : CasConfiguration
    private val client: CasManager
    private val deviceInfo: ProductInfo
    private val session: Tracker
    private val eventListener: CasCallback
    private val settingsKey : String
    private val defaultAttributes : JSONObject
    private var preferences: MultiprocessSharedPreferences? = null
    private val userProperties : HashMap<String, Any> = hashMapOf<String,Any>()
    /**
     * Starts as sendEvent and is switched to sendEventNoOp after a SecurityException, so later
     * sends through validateAndSend are dropped for the life of the instance.
     */
    private var sendEventFun: (TAPEventType, HashMap<String, Data>) -> Unit

    init {
        // The callback runs startRefreshThread, so authorization is refreshed off the thread that
        // invoked the callback.
        eventListener = CasCallback { tenantUniqueId -> startRefreshThread(this, tenantUniqueId) }
        config = CasConfiguration(Int.MAX_VALUE,SESSION_TIMEOUT_MILLIS,true)
        client = CasManager.getInstance(contextRef.get(), eventListener , config)
        deviceInfo = ProductInfo(settings.productName, settings.productVersion)
        session = client.createTracker(settings.trackerId, deviceInfo)
        settingsKey = settings.trackerId.toString()
        // Must run after settingsKey is set, because it reads that key; it also assigns
        // preferences, which saveAttributes needs.
        defaultAttributes = loadDefaultAttributes()
        sendEventFun = ::sendEvent
    }
    companion object {
        private lateinit var instance: TAPEventHandler
        /**
         * Fifteen minutes, which is 900,000 ms, passed to CasConfiguration as its second argument.
         */
        private val SESSION_TIMEOUT_MILLIS: Long = TimeUnit.MINUTES.toMillis(15)
        private val LOCK = Any()
        private val sendEventNoOp: (TAPEventType, HashMap<String, Data>) -> Unit = { _, _ -> }
        fun getOrCreate(context: Context,settings: TapAnalyticalConfiguration, analyticsValidator: AnalyticsValidator): TAPEventHandler {
            // Double-checked creation: callers after the first get the same instance, and their
            // context, settings and validator are ignored.
            if (!::instance.isInitialized) {
                synchronized(LOCK) {
                    if (!::instance.isInitialized) {
                        instance = TAPEventHandler(WeakReference(context), settings,analyticsValidator)
                        instance.initialize()
                    }
                }
            }
            return instance
        }
        private fun startRefreshThread(handler: TAPEventHandler, id: Int) {
            Thread{
                refreshAttributes(handler, id)
            }.start()
        }
        private fun refreshAttributes(handler: TAPEventHandler, id: Int) {
            // A null callback result passes a null config to requestAuthorization; a result of
            // another type fails the cast on this background thread.
            val eventHubData: EventHubData? = handler.settings.authDataCallback(id) as EventHubData?
            handler.client.requestAuthorization(handler.settings.trackerId, eventHubData?.let {
                it.toCasConfig()
            })
        }
    }

    /**
     * Exceptions other than SecurityException are swallowed, so a failed send is lost without a
     * log entry.
     */
    private fun sendEvent(type: TAPEventType, map: HashMap<String, Data>) {
        try {
            session.sendEvent(type.toString(), map)
        } catch (se: SecurityException) {
            AppLogger.log("HandleTAPEvents", "SecurityException while sending event: " + se.message)
            sendEventFun = sendEventNoOp
        } catch (_: Exception) { }
    }

    /** Validates and redacts if needed, then sends the event. */
    private fun validateAndSend(type: TAPEventType, eventName: String, eventMetaData: JSONObject) {
        val map = buildEventMap(eventName, eventMetaData)
        val valResult = validateEvent(eventName, map)
        if (valResult.isValid) {
            sendEventFun(type, map)
        } else {
            // The validator rewrites the failing JSON payload using the error, and the result is
            // parsed back into a Data map before sending.
            valResult.error?.let { err ->
                val safeMap = Utils.convertJsonStringToPayload(
                    validator.decorateTelemetryAnalyticsMetadata(Utils.convertPayloadToJson(map), err)
                )
                sendEventFun(type, safeMap)
            } ?: run {
                // Without error details nothing can be redacted, so the original map is sent
                // unchanged.
                AppLogger.log("HandleTAPEvents", "Validation failed but error is null")
                sendEventFun(type, map)
            }
        }
    }
    private fun validateEvent(eventName: String, map: HashMap<String, Data>): ValidationResult {
        val s=Utils.convertPayloadToJson(map)

        return validator.validateTelemetryAnalyticsMetadata(s, eventName)
    }

    /**
     * Copies every key of jsonObject2 into jsonObject1 in place, so the caller's object is changed
     * and jsonObject2 wins on clashes; for example, {"a":1} merged with {"a":2,"b":3} gives
     * {"a":2,"b":3}. Returns null if a step throws.
     */
    private fun mergeJSONObjects(jsonObject1: JSONObject, jsonObject2: JSONObject): JSONObject? {
        return try {
            val keys = jsonObject2.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val value = jsonObject2[key]
                jsonObject1.put(key, value)
            }
            jsonObject1
        } catch (e: Exception) {
            AppLogger.log("HandleTAPEvents","Exception in mergeJSONObjects : $e")
            null
        }
    }
    override fun logEventWithDimension(eventName: String, dimensionName: String, value: String) {
        trackAction(eventName, mutableMapOf(dimensionName to value))
    }

    override fun trackAction(eventName: String, attributes: MutableMap<String, Any>?) {
        // If geo info is requested but the context is gone, a becomes null and the caller's
        // attributes and user properties are both dropped.
        var a = if (validator.shouldIncludeGeographicalInfo(eventName)){
            contextRef.get()?.let { ctx -> Utils.addGeoInfoToMap(ctx, attributes) }
        } else attributes
        // User properties overwrite attributes of the same name and are written into the caller's
        // map.
        a?.putAll(userProperties)
        val attributesJson = JSONObject(a?.toMap() ?: emptyMap<String, Any>())
        validateAndSend(TAPEventType.Action, eventName, attributesJson)
    }

    override fun saveAttributes(attributes: Bundle?) {
        if (attributes != null) {
            // Bundle values replace default attributes with the same key; the whole set is then
            // stored as a JSON string under settingsKey, and is kept only in memory when
            // preferences is null.
            attributes.keySet()?.forEach { key ->
                defaultAttributes.put(key, attributes.get(key))
            }
        }
        preferences?.putString(settingsKey,
            defaultAttributes.toString()
        )
    }

    /**
     * Default attributes are merged over the event metadata, so a default overrides a metadata key
     * with the same name.
     */
    fun buildEventMap(eventName: String, eventMetaData: JSONObject) = hashMapOf<String, Data>(
        "eventName" to Data(eventName),
        "applicationId" to Data(settings.applicationId),
        "instanceId" to Data(settings.instanceId),
        "eventMetadata" to Data(
            mergeJSONObjects(eventMetaData, defaultAttributes)
        )
    )

    fun loadDefaultAttributes() : JSONObject {
        preferences = contextRef.get()?.let {
            MultiprocessPreferenceHelper.getPreferences(
                it, "events.default.attributes"
            )
        }
        // A missing or unparsable stored value yields an empty object.
        return try {
            JSONObject(preferences?.getString(settingsKey, "{}") ?: "{}")
        } catch (e: JSONException) {
            JSONObject()
        }
    }
    override fun setUserProperty(userPropertyName: String, value: String) {
        // Only trackAction and logEvent add these properties; trackEvent does not.
        userProperties[userPropertyName]=value
    }
    fun trackEvent(eventType: TAPEventType, eventName: String, eventMetaData: JSONObject) {
        // Adds context data to the metadata when the validator asks for it
        val mutableMetadata: JSONObject = if (validator.shouldIncludeGeographicalInfo(eventName)) {
            // If the context is gone or addGeoInfoToJson returns null, the metadata passes through
            // unchanged.
            contextRef.get()?.let { ctx ->
                Utils.addGeoInfoToJson(ctx, eventMetaData)?:eventMetaData
            } ?: run {
                eventMetaData
            }
        } else {
            eventMetaData
        }

        validateAndSend(eventType, eventName, mutableMetadata)
    }

    fun logEvent(eventName: String, attributes: MutableMap<String, Any>?): Boolean {
        // Same geo and user-property handling as trackAction, including dropping attributes when
        // the context is gone.
        var a = if(validator.shouldIncludeGeographicalInfo(eventName))
            contextRef.get()?.let { ctx -> Utils.addGeoInfoToMap(ctx, attributes) }
        else attributes
        a?.putAll(userProperties)
        val attributesJson = JSONObject(a?.toMap() ?: emptyMap<String, Any>())
        var map = buildEventMap(eventName,attributesJson)
        val valResult = validateEvent(eventName, map)
        var eName = eventName
        var type = TAPEventType.Action
        if (valResult.isValid) {

        } else {
            // Unlike validateAndSend, a failed validation also replaces the event name with
            // type.toString(). When the error is null, the map is sent unredacted under that name.
            valResult.error?.let { err ->
                map = Utils.convertJsonStringToPayload(
                    validator.decorateTelemetryAnalyticsMetadata(Utils.convertPayloadToJson(map), err)
                )
                eName = type.toString()
            } ?: run {
                AppLogger.log("HandleTAPEvents", "Validation failed but error is null")
                eName = type.toString()
            }
        }

        // Goes directly to the tracker, bypassing sendEventFun, so it still sends after a
        // SecurityException, and any exception reaches the caller.
        return session.sendEventImmediately(eName,map)
    }
}
