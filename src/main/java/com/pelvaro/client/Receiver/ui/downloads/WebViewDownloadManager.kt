/*
 * Turns a WebView download into a system DownloadManager request. enqueueDownload hands off to
 * performDownload, which may rewrite the URL through the active default store's secure browse
 * address and attach cookies plus that store's pending scope. It then enqueues the request,
 * records the expected content length through DownloadManagerUtil and saves the returned download
 * id in preferences. All collaborators are injected lazily through Koin and resolved on first use
 * by the private getters.
 */
package com.pelvaro.client.Receiver.ui.downloads

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.StoreUtil
import downloadutil.DownloadManagerUtil
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import resources.ResourceIds

class WebViewDownloadManager : KoinComponent {
    private val logTag = "WebViewDownloadManager";
    /**
     * Lazy injections are resolved on the first call to the matching getter, not when the manager
     * is constructed.
     */
    private val downloadManager: Lazy<DownloadManager> = inject()
    private val cookieManager: Lazy<CookieManager> = inject()
    private val downloadUtil: Lazy<DownloadManagerUtil> = inject(named("downloadManagerUtil"))
    private val sharedPreferences: Lazy<AppPreferences> = inject(named("defaultSharedPreference"))
    /**
     * Only reorders the arguments for performDownload; nothing else happens here.
     */
    fun enqueueDownload(url: String?, mimeType: String?, useragent: String?, contentDisposition: String?, mContext: Context, storeRepository: IStoreRepository, enableSecureBrowse: Boolean, contentLength: Long) = performDownload(mContext, url, useragent, contentDisposition, mimeType, storeRepository, enableSecureBrowse, contentLength);
    private fun performDownload(mContext: Context, url: String?, useragent: String?, contentDisposition: String?, mimeType: String?, storeRepository: IStoreRepository, enableSecureBrowse: Boolean, contentLength: Long) {
        // Stays empty unless secure browse applies, so the Cookie header then ends with a bare
        // separator.
        var pendingScope = "";
        val storeFrontStore = StoreUtil.findActiveDefaultStore(storeRepository);
        // The URL is rewritten only when secure browse is requested and an active default store
        // exists; otherwise the caller's URL is downloaded as is.
        val filteredUrl = if (enableSecureBrowse && null != storeFrontStore) {
            pendingScope = storeFrontStore.getPendingScope()?:"";
            resolveSecureUrl(storeFrontStore, url);
        }
        else url;
        // Only the network target uses the rewritten URL, while the cookie lookup, title and file
        // name below still use the original URL.
        val request = DownloadManager.Request(Uri.parse(filteredUrl));
        addHeaders(request, pendingScope, useragent, url)
        request.setMimeType(mimeType)
        request.setDescription(mContext.getString(ResourceIds.downloading))
        // URLUtil.guessFileName builds the name from the content disposition, the URL and the mime
        // type, so the title matches the saved file name.
        request.setTitle(guessFileName(url, contentDisposition, mimeType))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessFileName(url, contentDisposition!!, mimeType))

        // enqueue returns the id that the system download service assigns to this request.
        val downloadByteId = getDownloadManager().enqueue(request)
        recordDownload(url, contentLength, mimeType)
        Toast.makeText(mContext, mContext.getString(ResourceIds.downloading), Toast.LENGTH_LONG).show()
        // Saved under a single fixed key, so each new download replaces the id of the previous
        // one.
        getSharedPreferences().putLong("PREF_DOWNLOAD_ID", downloadByteId)
    }
    private fun addHeaders(request: DownloadManager.Request, pendingScope: String, useragent: String?, url: String?) {
        // Sends the WebView's cookies for the original URL, followed by the pending scope after a
        // semicolon.
        request.addRequestHeader("Cookie", "${getCookieManager().getCookie(url)};$pendingScope")
        request.addRequestHeader("User-Agent", useragent)
    }
    private fun recordDownload(url: String?, contentLength: Long, mimeType: String?) {
        // A non-empty mime type means the caller's contentLength is trusted; otherwise the length
        // comes from fetchContentLength for the URL. A null URL yields a null key.
        if (!mimeType.isNullOrEmpty()) getDownloadUtil().saveContentLength(url?.let { getDownloadUtil().getDownloadKey(it) }, contentLength)
        else getDownloadUtil().saveContentLength(url?.let { getDownloadUtil().getDownloadKey(it) }, getDownloadUtil().fetchContentLength(url))
    }
    private fun getDownloadUtil(): DownloadManagerUtil = downloadUtil.value
    private fun getSharedPreferences(): AppPreferences = sharedPreferences.value
    private fun getCookieManager() = cookieManager.value
    private fun getDownloadManager(): DownloadManager = downloadManager.value
    private fun guessFileName(uri: String?, contentDisposition: String?, mimeType: String?): String =
        URLUtil.guessFileName(uri, contentDisposition, mimeType)
    // Routes the download URL through the store's secure browse address.
    private fun resolveSecureUrl(store: StoreFrontStore, url: String?): String? {
        val netscalarAddres = store.getProperty("SecureBrowseAddress");
        AppLogger.logVerbose(logTag, "netscalarAddres$netscalarAddres");
        // DownloadManagerUtil combines the store's SecureBrowseAddress property with the URL.
        // Either value may be null at this point.
        val secureBrowsedUrl = getDownloadUtil().getSecureBrowseUrl(netscalarAddres,url);
        AppLogger.logVerbose(logTag, "secureBrowsedUrl$secureBrowsedUrl");
        return secureBrowsedUrl;
    }
}
