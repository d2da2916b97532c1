/*
 * Result variant holding the per-record results of one batch log call.
 */
package com.pelvaro.logfileservice

data class BatchLogMessageSuccess(val logMessageResult: List<LogMessageResult>) : LogMessageResult()
