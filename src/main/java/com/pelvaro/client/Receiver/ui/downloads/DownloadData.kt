/*
 * Holds the details a WebView reports for a single file download.
 */
package com.pelvaro.client.Receiver.ui.downloads

data class DownloadData(
        var url: String?,
        var mimeType: String?,
        var userAgent: String?,
        var contentDisposition: String?,
        var contentLength: Long
)
