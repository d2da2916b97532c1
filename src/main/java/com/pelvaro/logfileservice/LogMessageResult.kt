/*
 * Sealed base of logging outcomes, so a when over them can be exhaustive.
 */
package com.pelvaro.logfileservice

sealed class LogMessageResult
