/*
 * Cancellation handle for an in-flight request, with a query for its state.
 */
package com.pelvaro.network

interface ICtxAsynchronousTransaction {
    fun cancel();
    fun isCancelled(): Boolean
}
