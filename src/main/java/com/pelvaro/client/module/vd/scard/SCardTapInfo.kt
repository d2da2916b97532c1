/*
 * Holds one shared set of smart-card tap details, filled in by callers, and turns them into a JSON
 * payload carrying version, card name and, when set, the PKCS#11 library.
 */
package com.pelvaro.client.module.vd.scard

import org.json.JSONException
import org.json.JSONObject

class SCardTapInfo private constructor() {
    var cardName: String? = null
    var pkcs11Library: String? = null
    var version: Int = 0


    @Throws(JSONException::class)
    fun getTapPayload(): JSONObject {
        var json: JSONObject = JSONObject()
        json.put("version", version)
        json.put("cardName", cardName)
        // The pkcs11Library key is added only when a value is set, while version and cardName are
        // always put.
        if(pkcs11Library != null){
            json.put("pkcs11Library", pkcs11Library)
        }
        return json
    }


    companion object {
        @Volatile private var INSTANCE: SCardTapInfo? = null

        @JvmStatic
        fun getInstance(): SCardTapInfo {
            // Returns the stored instance once it is set. Otherwise it creates a new one under a
            // lock on the companion and stores it for later calls.
            return INSTANCE ?: synchronized(this) {
                SCardTapInfo().also { INSTANCE = it }
            }
        }
    }
}
