/*
 * Result variant carrying a numeric error code and message from a batch log call.
 */
package com.pelvaro.logfileservice

data class BatchLogMessagesFailure(val errorCode: Int, val errorMsg: String) : LogMessageResult()
