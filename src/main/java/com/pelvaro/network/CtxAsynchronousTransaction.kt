package com.pelvaro.network

import com.pelvaro.network.socks.CtxSocksAsynchronousHandler
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call

/**
 * From Kotlin to native : This represents the Asynchronous HTTP Request Transaction created
 * to get cancelled later on.
 */
class CtxAsynchronousTransaction: ICtxAsynchronousTransaction {
    private var call: Call? = null
    private var handler: CtxSocksAsynchronousHandler? = null
    private val cancelled = AtomicBoolean(false)

    constructor(call: Call) {
        this.call = call
    }

    constructor(socksHandler: CtxSocksAsynchronousHandler) {
        this.handler = socksHandler
    }

    /**
     * Sets the flag before cancelling, so later calls do nothing. Exactly one of call or handler
     * is set, depending on which constructor built this object.
     */
    override fun cancel() {
        if (!cancelled.get()) {
            cancelled.set(true)

            // cancel OkHttp call
            call?.cancel()

            // cancel CtxSocksAsynchronousTransaction
            handler?.cancel()
        }
    }

    /**
     * Reports true once cancel() has run, even when neither call nor handler was set.
     */
    override fun isCancelled(): Boolean {
        return cancelled.get()
    }
}
