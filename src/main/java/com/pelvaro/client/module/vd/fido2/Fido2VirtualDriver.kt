package com.pelvaro.client.module.vd.fido2

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.Fido2PrivilegedApiClient
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.pelvaro.client.module.vd.VirtualDriver
import com.pelvaro.client.module.vd.VirtualDriverParameters
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.util.LogFacade
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * The FIDO2 channel ("CTXFIDO"). The host binds (request 1, response 2, commit 3), then sends each
 * authenticator request as a dispatch: a begin (4), data chunks (5) of a 16-bit length and the
 * bytes, and an end (6). The answer goes back through [dispatchReplyCallback] as reply begin, data
 * and end (7, 8, 9). Requests this client cannot hand to an authenticator are answered "not
 * supported".
 */
class Fido2VirtualDriver : VirtualDriver(FIDO2_VD_PARAMETERS) {

    /** The dispatches being received or waiting for their reply, by transaction id. */
    private val transactions = ConcurrentHashMap<Long, FidoTransationData>()

    var mActivity: Activity? = null
    var fido2ApiClient: Fido2PrivilegedApiClient? = null
    lateinit var authIntent: PendingIntent
    lateinit var currentCreateCredentialsAssertion: ClientDataPojo
    lateinit var currentClientDataHashAssertion: ByteArray

    /** Sends the reply to a dispatch: the status and, on success, the credential's response. */
    val dispatchReplyCallback = DispatchReplyCallback()

    inner class DispatchReplyCallback {
        fun replyCallback(status: Fido2Constants.FidoStatus, credential: PublicKeyCredential?, transactionId: Long, requestCode: Int) {
            val transaction = transactions.remove(transactionId) ?: return
            val stream = vStream ?: return
            val generator = Fido2ResponseGenerator(stream, credential)
            val response = credential?.response
            if (status == Fido2Constants.FidoStatus.FidoSuccess) {
                if (requestCode == Fido2Constants.RegisterRequestCode && response is AuthenticatorAttestationResponse) {
                    generator.generateCredentialReponseStruct(response)
                } else if (response is AuthenticatorAssertionResponse) {
                    generator.generateAuthAssertionResponseStruct(response, transaction.byteArrayAllowCredentialDescriptor)
                }
            }
            generator.sendDispatchReplyBegin(transaction.consumerId, transactionId, generator.responseStructure.size(), status)
            generator.sendDispatchReplyData(transaction.consumerId, transactionId)
            generator.sendDispatchReplyEnd(transaction.consumerId, transactionId)
        }
    }

    override fun initialize(profile: Profile?) {
    }

    /** The authenticator requests go through the Play services FIDO2 client of the session's context. */
    fun setContext(context: Context) {
        fido2ApiClient = Fido.getFido2PrivilegedApiClient(context)
    }

    /** The activity that shows the authenticator's prompt and gets its result. */
    fun setActivityContext(activity: ReceiverViewActivity?) {
        mActivity = activity
    }

    override fun processCommand() {
        val header = Fido2VdCommandHeader.createHeaderFromStream(vStream)
        val payload = header.byteCount - Fido2VdCommandHeader.HEADER_SIZE
        when (header.commandId) {
            Fido2Constants.CMD_BIND_REQUEST -> {
                vStream.skipBytes(payload)
                val response = ByteArrayOutputStream()
                Fido2VdCommandHeader.putHeaderDataInStream(response, Fido2Constants.CMD_BIND_RESPONSE, header.consumerId,
                    header.transactionId, Fido2VdCommandHeader.HEADER_SIZE)
                vStream.writeBytes(response.toByteArray(), 0, response.size())
            }
            Fido2Constants.CMD_DISPATCH_BEGIN -> {
                vStream.skipBytes(payload)
                transactions[header.transactionId] = FidoTransationData(header.consumerId, ByteArrayOutputStream(), ByteArray(0))
            }
            Fido2Constants.CMD_DISPATCH_DATA -> {
                val length = vStream.readUInt2()
                val data = ByteArray(length)
                vStream.readBytes(data, 0, length)
                vStream.skipBytes(payload - 2 - length)
                transactions[header.transactionId]?.fidodataCompleteByteArrayOutputStream?.write(data)
            }
            Fido2Constants.CMD_DISPATCH_END -> {
                vStream.skipBytes(payload)
                if (transactions.containsKey(header.transactionId)) {
                    LogFacade.logInfo(TAG, "FIDO2 request ${header.transactionId} cannot be handed to an authenticator")
                    FidoNotSupportedReply(this, header.transactionId).invoke()
                }
            }
            else -> vStream.skipBytes(payload)
        }
    }

    companion object {
        const val TAG = "Fido2VirtualDriver"

        private val FIDO2_VD_PARAMETERS = VirtualDriverParameters(
            "FIDO2 Virtual Channel", 1, 1, Fido2Constants.CTXFIDO_VIRTUAL_CHANNEL_NAME, 8192, 1, 0
        )
    }
}
