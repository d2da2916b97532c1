package app.cache

import com.pelvaro.client.Receiver.repository.stores.documents.BrowserCapabilities
import java.net.URI

/**
 * A store's web and SaaS app policies: for each set of URL patterns, the browser capabilities that
 * apply there; the secure browse (gateway) address the protected traffic goes through, and when
 * the policy expires.
 */
class WebSaaSPolicyDocument(val policies: List<Policy>, val system: System, val expiryTime: Int = 0) {

    val secureBrowseAddress: String get() = system.secureBrowseAddress

    fun isConfigured(): Boolean = policies.isNotEmpty() && secureBrowseAddress.isNotBlank()

    /** The policy of the first entry whose patterns match the URL, or null. */
    fun getPolicyForUrl(url: String): WebSaaSPolicy? = policies.firstOrNull { it.matches(url) }?.webSaaSPolicy

    class Policy(val policyId: String?, val policyName: String?, val patterns: List<String>, val webSaaSPolicy: WebSaaSPolicy) {

        /** A pattern is host[/path] with * for any text; without a path it covers the whole host. */
        fun matches(url: String): Boolean {
            val uri = try { URI(url) } catch (e: Exception) { return false }
            val target = (uri.host ?: return false) + (uri.rawPath?.ifEmpty { null } ?: "/")
            return patterns.any { pattern ->
                val glob = pattern.split("*").joinToString(".*") { Regex.escape(it) }
                Regex("^$glob(/.*)?$", RegexOption.IGNORE_CASE).matches(target)
            }
        }
    }

    class System(val secureBrowseAddress: String)

    /** The capability values as the policy gives them; an absent capability leaves the browser as it is. */
    class WebSaaSPolicy {
        val capabilities = HashMap<BrowserCapabilities, String>()

        val isClipboardBlocked: Boolean get() = isOff(BrowserCapabilities.CLIPBOARD_V1)
        val isToolbarBlocked: Boolean get() = isOff(BrowserCapabilities.TOOLBAR_V1)
        val isDownloadBlocked: Boolean get() = isOff(BrowserCapabilities.DOWNLOAD_V1)
        val isFileUploadBlocked: Boolean get() = isOff(BrowserCapabilities.FILE_UPLOAD_V1)
        val isWatermarkBlocked: Boolean get() = isOn(BrowserCapabilities.WATERMARK_V1)
        val isLoggingBlocked: Boolean get() = isOn(BrowserCapabilities.LOGGING_V1)
        val isScreenCaptureBlocked: Boolean get() = isOn(BrowserCapabilities.SCREEN_CAPTURE_V1)

        fun shouldTunnel(): Boolean = isOn(BrowserCapabilities.PROXY_TRAFFIC_V1)

        private fun isOn(capability: BrowserCapabilities): Boolean =
            capabilities[capability]?.lowercase() in setOf("true", "enabled", "on", "1")

        private fun isOff(capability: BrowserCapabilities): Boolean =
            capabilities[capability]?.lowercase() in setOf("false", "disabled", "off", "0")
    }
}
