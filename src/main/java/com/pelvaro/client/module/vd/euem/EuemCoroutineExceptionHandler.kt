/*
 * Logs any exception a coroutine fails with, using the driver's TAG; passing
 * CoroutineExceptionHandler as the element key lets a coroutine context find this handler, and
 * nothing is rethrown.
 */
package com.pelvaro.client.module.vd.euem

import com.pelvaro.util.LogFacade
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class EuemCoroutineExceptionHandler(private val driver: EuemVirtualDriver) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogFacade.logger.error(driver.TAG, "Coroutine exception: ${exception.localizedMessage}")
    }
}
