/*
 * Declares a message-less error type that extends Throwable directly, not Exception.
 */
package com.pelvaro.client.Receiver.common

class NoDataError : Throwable()
