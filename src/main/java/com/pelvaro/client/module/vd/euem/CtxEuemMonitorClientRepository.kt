/*
 * Keeps a process-wide map from session id to that session's Euem record, so the session's Euem
 * virtual driver can be looked up later. Entries stay in the map until removeFromClientRepository
 * drops them.
 */
package com.pelvaro.client.module.vd.euem

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object CtxEuemMonitorClientRepository {
    @JvmField
    var isAcrCalled = AtomicBoolean(false)
    private val clientMonitorMap: ConcurrentHashMap<String, CtxEuemSessionInfo> = ConcurrentHashMap<String, CtxEuemSessionInfo>()

    @JvmStatic
    @Synchronized
    fun addToClientRepository(sessionId: String, ctxEuemSessionInfo: CtxEuemSessionInfo) {
        // A second add with the same session id replaces the earlier record.
        clientMonitorMap.put(sessionId, ctxEuemSessionInfo)
    }

    @JvmStatic
    fun getEuemClientForSession(sessionId: String): EuemVirtualDriver? {
        var euemVirtualDriver: EuemVirtualDriver? = null
        // An unknown session id gives null here, so the method returns null.
        val ctxEuemSessionInfo: CtxEuemSessionInfo? = clientMonitorMap.get(sessionId)
        if (null != ctxEuemSessionInfo) {
            euemVirtualDriver = ctxEuemSessionInfo.euemVirtualDriver
        }
        return euemVirtualDriver
    }

    fun removeFromClientRepository(sessionId: String) {
        clientMonitorMap.remove(sessionId)
    }
}
