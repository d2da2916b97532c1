/*
 * Categories a Response is filed under, from status-code classes to exception and XML parsing
 * failures.
 */
package com.pelvaro.workspace.helper.common

enum class ResponseCategory {
    SUCCESS,
    CLIENT_ERROR,
    SERVER_ERROR,
    REDIRECTION,
    INFORMATIONAL,
    ILLEGAL_EXCEPTION,
    XML_PARSING_ERROR
}
