/*
 * Declares a Throwable subclass whose optional message defaults to null when omitted.
 */
package com.pelvaro.client.Receiver.common

class SessionFailedError(message: String? = null) : Throwable(message)
