/*
 * Library exception carrying a message and an optional cause, which defaults to null.
 */
package com.pelvaro.gacsclientlib

class GacsException(message: String, cause: Throwable? = null): Exception(message, cause)
