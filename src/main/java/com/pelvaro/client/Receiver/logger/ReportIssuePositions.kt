/*
 * Gives each report-issue entry a fixed integer, returned identically by value, id and position.
 */
package com.pelvaro.client.Receiver.logger

enum class ReportIssuePositions(val type: Int) {
    APP_NAME(0),
    SUBJECT(1),
    DESCRIPTION(2),
    ISSUE_TIME(3),
    SCREENSHOTS(4),
    IMAGE_LIST(5),
    LOG_SETTINGS(6);

    val value get() = type
    val id get() = type
    val position get() = type
}
