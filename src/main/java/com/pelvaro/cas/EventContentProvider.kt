/*
 * Takes analytics events in through insert and turns the type, tracker id, JSON payload, user JSON
 * and product fields of the ContentValues into an Event via EventFactory. The write happens later,
 * on a HandlerThread that onCreate starts. onCreate must run first: until handler exists,
 * handler?.post does nothing, so inserts are parsed but never saved. Query, update, delete and
 * getType do no work and return null or 0.
 */
package com.pelvaro.cas

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.dao.EventDao
import com.pelvaro.cas.database.entity.Event
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * EventContentProvider is a content provider used to receive the analytics events from clients.
 * The content provider uses a background worker thread to save the events. It only knows about
 * Event objects, which it inserts into the database.
 */

internal class EventContentProvider : ContentProvider() {
    private var eventStore: EventDao? = null
    private var handler : Handler? = null

    /**
     * Wraps each payload value in Data. A string that parses as a JSON object becomes nested JSON,
     * so "{\"a\":1}" gives Data(JSONObject), while "abc" fails to parse and stays Data("abc").
     * Values that are not strings are wrapped as they are.
     */
    private fun parsePayload(payloadJson: JSONObject): HashMap<String, Data> {
        val map: HashMap<String, Data> = HashMap()
        val iterator = payloadJson.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val dataValue = payloadJson.get(key)
            val value: Data = if (dataValue is String){
                try {
                    //Its possible that the payload contains a json.
                    val json = JSONObject(dataValue)
                    Data(json)
                } catch (e: Exception) {
                    Data(dataValue)
                }
            } else {
                Data(dataValue)
            }
            map[key] = value
        }
        return map
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Only the exact CONTENT_URI is accepted; any other Uri is logged and nothing is stored.
        if (uri != CONTENT_URI) {
            Log.e(TAG, "Unknown URI: $uri")
            return null
        }

        values?.let {
            val gson = Gson()
            val type = values.getAsString("type")
            val trackerId = values.getAsInteger("tracker_id")
            val payloadJSON = values.getAsString("payload")
            // A missing user value makes Gson return null, which the next line replaces with an
            // empty map.
            val userInfo : Map<String,String>? = gson.fromJson<Map<String, String>>(values.getAsString("user"), object :
                TypeToken<Map<String?, String?>?>() {}.type)

            val user = userInfo ?: emptyMap()
            // A malformed payload string makes the JSONObject constructor throw, and the exception
            // reaches the insert caller.
            val payload: HashMap<String, Data> = parsePayload(JSONObject(payloadJSON))
            val productInfo = ProductInfo(values.getAsString("prod"), values.getAsString("prodVer"), values.getAsString("dvc"), user)

            val event =  EventFactory().createEvent(
                trackerId,
                type,
                payload,
                productInfo
            )

            // insert returns before the event is written, and it always returns null, so callers
            // get no row Uri.
            handler?.post { saveEvent(this,event) }
        }
        return null
    }

    override fun onCreate(): Boolean {
        // Without a context the provider reports failure, and eventStore and handler stay null.
        val context = context ?: return false
        eventStore = ComponentProvider.getDataRepository(context).eventDao()
        // One worker thread runs the posted saves one at a time, in the order they were posted.
        val handlerThread = HandlerThread(TAG)
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    companion object {
        private val TAG = "EventContentProvider"
        private val CONTENT_URI: Uri =
            Uri.parse("content://com.pelvaro.cas.EventContentProvider/Event")

        fun getContentUri(): Uri {
            return CONTENT_URI
        }

        private fun saveEvent(eventContentProvider: EventContentProvider, event: Event) {
            // Locking on the provider instance keeps saveEvent calls from overlapping on
            // eventStore.
            synchronized(eventContentProvider) {
                Log.d(TAG, "Saving the event to database")
                eventContentProvider.eventStore?.insertEvent(event)
            }
        }
    }
}
