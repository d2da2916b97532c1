/*
 * Three log levels whose level is the ordinal plus one, so LOW is 1 and VERBOSE is 3.
 */
package com.pelvaro.client.Receiver.logger

enum class WorkspaceLogLevels {
    LOW,
    MEDIUM,
    VERBOSE;

    val level: Int
        get() {
            return ordinal + 1
        }
}
