/*
 * Error codes a HelperException can carry; UNKNOWN_ERROR is its default.
 */
package com.pelvaro.workspace.helper.common

enum class ErrorCode2 {
    UNKNOWN_ERROR,
    ACCOUNT_RECORD_NOT_FOUND,
    DISCOVERY_DOC_NOT_FOUND,
    HEADER_NOT_FOUND,
    HEADER_RESPONSE_ERROR
}
