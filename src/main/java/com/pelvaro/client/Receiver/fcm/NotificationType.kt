/*
 * Lists three notification kinds: APPROVAL_REJECTED, DEFAULT and UNKNOWN.
 */
package com.pelvaro.client.Receiver.fcm

enum class NotificationType {
    APPROVAL_REJECTED,
    DEFAULT,
    UNKNOWN,
}
