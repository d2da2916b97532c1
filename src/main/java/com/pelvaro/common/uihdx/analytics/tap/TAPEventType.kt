package com.pelvaro.common.uihdx.analytics.tap

/** The kind of a TAP event; its name is sent as the event type. */
enum class TAPEventType {
    Action,
    Metadata
}
