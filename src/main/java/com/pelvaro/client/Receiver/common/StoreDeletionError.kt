/*
 * An error that carries a required message and extends Throwable directly, not Exception.
 */
package com.pelvaro.client.Receiver.common

class StoreDeletionError(override val message: String) : Throwable(message)
