/*
 * Process-wide registry that maps session IDs to their FIDO2 virtual driver, with add, lookup and
 * removal by session ID.
 */
package com.pelvaro.client.module.vd.fido2

import com.pelvaro.client.module.vd.VirtualDriver
import java.util.concurrent.ConcurrentHashMap

object CtxFidoVdaClientRepository {

    private val clientMonitorMap = ConcurrentHashMap<String, VirtualDriver>()

    @JvmStatic
    @Synchronized
    fun addToClientRepository(sessionId: String, virtualDriver: Fido2VirtualDriver) {
        // A second add for the same session ID replaces the earlier driver.
        clientMonitorMap[sessionId] = virtualDriver
    }

    @JvmStatic
    fun getFidoClientForSession(sessionId: String):  Fido2VirtualDriver {
        // Throws when nothing is stored for sessionId, because a null map result cannot be cast to
        // the non-null return type.
        return clientMonitorMap[sessionId] as Fido2VirtualDriver
    }

    fun removeFromClientRepository(sessionId: String) {
        clientMonitorMap.remove(sessionId)
    }
}
