package downloadutil

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import app.cache.WebSaaSPolicyDocument
import com.pelvaro.client.Receiver.common.AppPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.net.HttpURLConnection
import java.net.URL

/**
 * What the web and SaaS policy says about a download, and the bookkeeping of each download's
 * expected size.
 */
class DownloadManagerUtil : KoinComponent {
    private val preferences: AppPreferences by inject(named("defaultSharedPreference"))

    /** A URL whose file extension names a type other than a web page. */
    fun isDownloadable(url: String): Boolean {
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
        return mimeType != null && mimeType != "text/html"
    }

    fun isDownloadBlocked(url: String?, policyDocument: WebSaaSPolicyDocument?): Boolean =
        url != null && policyDocument?.getPolicyForUrl(url)?.isDownloadBlocked == true

    /** True when the URL's policy sends its traffic through the secure browse address. */
    fun getDownloadRestriction(url: String?, policyDocument: WebSaaSPolicyDocument?): Boolean =
        url != null && policyDocument?.getPolicyForUrl(url)?.shouldTunnel() == true

    fun getDownloadKey(url: String): String = "download_" + URLUtil.guessFileName(url, null, null)

    fun saveContentLength(key: String?, contentLength: Long) {
        if (key != null) preferences.putLong(key, contentLength)
    }

    /** The server's Content-Length for the URL, or -1 when it cannot be had. */
    fun fetchContentLength(url: String?): Long = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        try {
            connection.contentLengthLong
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        -1L
    }

    /** The URL as reached through the gateway's secure browse address: address/scheme/host/path. */
    fun getSecureBrowseUrl(secureBrowseAddress: String?, url: String?): String? {
        if (secureBrowseAddress.isNullOrEmpty() || url == null) return url
        val uri = Uri.parse(url)
        return secureBrowseAddress.trimEnd('/') + "/" + uri.scheme + "/" + uri.encodedAuthority +
            (uri.encodedPath ?: "") + (uri.encodedQuery?.let { "?$it" } ?: "")
    }
}
