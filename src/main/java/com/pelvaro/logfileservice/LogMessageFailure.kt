/*
 * Failed logging outcome, carrying a numeric error code and its message.
 */
package com.pelvaro.logfileservice

data class LogMessageFailure(val errorCode: Int, val errorMsg: String) : LogMessageResult()
