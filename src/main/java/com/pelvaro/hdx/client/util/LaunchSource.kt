/*
 * Four launch origins, each carrying the identical string reported as launchSource.
 */
package com.pelvaro.hdx.client.util

enum class LaunchSource(val source: String) {
    WebExtension("WebExtension"),
    WorkspaceApp("WorkspaceApp"),
    IcaDownload("IcaDownload"),
    Hybrid("Hybrid")
}
