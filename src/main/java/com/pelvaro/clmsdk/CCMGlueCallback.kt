/*
 * Declares the callbacks that report how a connection lease request ended and what happened along
 * the way, and CLMService implements them. They cover the final ICA file with its timing and
 * launch details, a failure with a transaction id and error id, CCM event ids, and GA, CAS and
 * clxmtp event strings. sendLaunchFailMsg and sendClxmtpCASEvent carry no @Throws, unlike the
 * rest.
 */
package com.pelvaro.clmsdk

import android.os.RemoteException

interface CCMGlueCallback {
    @Throws(RemoteException::class)
    fun sendFinalICAFile(gct: ByteArray?, connLeaseLaunchstartTime: Long, clxmtpTime: Long,
                         connectionType: String, resolutionType: String,
                         launchType: String, vsrStatus: String, endpointPublicKey:String,
                         transactionId: String, icaFileContents: String)

    fun sendLaunchFailMsg(transactionId: String, errorId: Int)

    @Throws(RemoteException::class)
    fun sendCCMEvent(eventId: Int)

    @Throws(RemoteException::class)
    fun sendConnLeaseGAEvent(action: String, category: String, label: String, dimension:HashMap<String,String>)

    @Throws(RemoteException::class)
    fun sendConnLeaseCASEvent(action: String, category: String, label: String, dimension:HashMap<String,String>)

    fun sendClxmtpCASEvent(eventType: String, eventCode: String, message: String)
}
