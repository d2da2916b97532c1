/*
 * Splits a combined integer code into a request code and a transaction id, and turns a FIDO2
 * activity result into a status reply for an engine session. handleFidoResult hands its work to a
 * coroutine on Dispatchers.Default, so it returns before any reply is sent. A null Intent or a
 * missing credential extra gives a cancelled status. A credential whose response is an
 * AuthenticatorErrorResponse gives a status mapped from its error code, and any other credential
 * gives success with the credential attached. An exception in that path gives an unknown-error
 * status, and every reply goes to the dispatchReplyCallback of the client looked up by the session
 * id as a string.
 */
package com.pelvaro.client.module.vd.fido2

import android.content.Intent
import com.pelvaro.client.module.vd.fido2.Fido2Constants.FidoStatus
import com.pelvaro.util.LogFacade
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Fido2Util {

    companion object {

        // The first three digits of the combined code are the request code.
        @JvmStatic
        fun getRequestCodeFromCombinedString(combinedRequestCode: Int): Int {
            // Works on the decimal text, so 123456 gives "123" and then 123; text shorter than
            // three characters makes substring throw.
            val combinedRequestCodeStr = combinedRequestCode.toString()
            return combinedRequestCodeStr.substring(0, 3).toInt()
        }

        // The digits after the request code are the transaction id.
        @JvmStatic
        fun getTransactionIdFromCombinedString(combinedRequestCode: Int): Long {
            val combinedRequestCodeStr = combinedRequestCode.toString()
            // For 123456 this reads "456" as 456; with exactly three digits the rest is empty and
            // toLong throws NumberFormatException.
            return combinedRequestCodeStr.substring(3).toLong()
        }


        @JvmStatic
        fun handleFidoResult(
            data: Intent?,
            requestCode: Int,
            transactionId: Long?,
            engineSessionId: Int,
            scope: CoroutineScope
        ) {
            LogFacade.logError(Fido2VirtualDriver.TAG, "ActivityResult came ")
            scope.launch(Dispatchers.Default) {
                try {
                    if (data != null) {
                        val cred =
                            data.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA")
                        // A non-null Intent without the credential bytes is answered the same way
                        // as a null Intent, as a cancellation.
                        if (cred == null) {
                            CtxFidoVdaClientRepository
                                .getFidoClientForSession(engineSessionId.toString())!!
                                .dispatchReplyCallback
                                .replyCallback(
                                    FidoStatus.FidoCancelledError,
                                    null,
                                    transactionId!!,
                                    requestCode
                                )
                        } else {
                            // A parse failure here throws and is answered as FidoUnknownError by
                            // the catch below.
                            val credential = PublicKeyCredential.deserializeFromBytes(cred)
                            // The authenticator's own error code picks the status, and no
                            // credential is passed on.
                            if (credential.response is AuthenticatorErrorResponse) {
                                CtxFidoVdaClientRepository
                                    .getFidoClientForSession(engineSessionId.toString())!!
                                    .dispatchReplyCallback
                                    .replyCallback(
                                        FidoStatus.fromAndroiodErrorCode((credential.response as AuthenticatorErrorResponse).errorCode),
                                        null,
                                        transactionId!!,
                                        requestCode
                                    )
                            } else {
                                // Only this branch passes the parsed credential to the callback.
                                CtxFidoVdaClientRepository
                                    .getFidoClientForSession(engineSessionId.toString())!!
                                    .dispatchReplyCallback
                                    .replyCallback(
                                        FidoStatus.FidoSuccess,
                                        credential,
                                        transactionId!!,
                                        requestCode
                                    )
                            }
                        }
                    } else {
                        CtxFidoVdaClientRepository
                            .getFidoClientForSession(engineSessionId.toString())!!
                            .dispatchReplyCallback
                            .replyCallback(
                                FidoStatus.FidoCancelledError,
                                null,
                                transactionId!!,
                                requestCode
                            )
                    }
                } catch (e: Exception) {
                    CtxFidoVdaClientRepository
                        .getFidoClientForSession(engineSessionId.toString())!!
                        .dispatchReplyCallback
                        .replyCallback(
                            FidoStatus.FidoUnknownError,
                            null,
                            transactionId!!,
                            requestCode
                        )
                }

            }
        }


    }

}
