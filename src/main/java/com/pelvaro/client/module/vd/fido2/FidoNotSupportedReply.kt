/*
 * When invoked as a function, reports a FIDO-not-supported error with no payload for one
 * transaction through the driver's reply callback, tagged with the register request code.
 */
package com.pelvaro.client.module.vd.fido2

class FidoNotSupportedReply(private val driver: Fido2VirtualDriver, private val transactionId: Long) : () -> Unit {
    override fun invoke() {
        driver.dispatchReplyCallback.replyCallback(
            Fido2Constants.FidoStatus.FidoNotSupportedError,
            null,
            transactionId,
            Fido2Constants.RegisterRequestCode
        )
    }
}
