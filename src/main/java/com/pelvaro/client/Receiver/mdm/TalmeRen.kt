/*
 * Routes MDM SDK logging into the app's "MDM" logger. Each method returns 0.
 */
package com.pelvaro.client.Receiver.mdm

import contracts.MdmLogger

object TalmeRen : MdmLogger {
    private var logger: com.pelvaro.sdk.logging.api.Logger =
        com.pelvaro.sdk.logging.api.Logger.getLogger("MDM")

    override fun debug(tag: String, msg: String, tr: Throwable?): Int {
        // Only e forwards the Throwable; debug, info and w drop it.
        logger.debug1(tag, msg)
        return 0
    }

    override fun info(tag: String, msg: String, tr: Throwable?): Int {
        logger.info(tag, msg)
        return 0
    }

    override fun e(tag: String, msg: String, tr: Throwable?): Int {
        logger.error(tag, msg, tr)
        return 0
    }

    override fun w(tag: String, msg: String, tr: Throwable?): Int {
        logger.warning(tag, msg)
        return 0
    }
}
