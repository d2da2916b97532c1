/*
 * Successful logging outcome, carrying a message string with data-class equality.
 */
package com.pelvaro.logfileservice

data class LogMessageSuccess(val message: String) : LogMessageResult()
