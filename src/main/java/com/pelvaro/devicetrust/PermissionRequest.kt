package com.pelvaro.devicetrust

import qa.Consumer2

/**
 * Data class representing a permission request in the queue.
 *
 * Encapsulates all information needed to request a permission and communicate the result back to the caller.
 *
 * @property permission Android permission string to request
 * @property explanationText Dialog explanation text
 * @property settingsText Settings redirect dialog text
 * @property onResult Callback function for completion (true=granted, false=denied)
 */
data class PermissionRequest(
    val permission: String,
    val explanationText: String,
    val settingsText: String,
    val onResult: Consumer2<Boolean>
)
