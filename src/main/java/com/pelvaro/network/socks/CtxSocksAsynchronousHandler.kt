/*
 * Declares a single cancel operation for an asynchronous handler.
 */
package com.pelvaro.network.socks

interface CtxSocksAsynchronousHandler {
	fun cancel()
}
