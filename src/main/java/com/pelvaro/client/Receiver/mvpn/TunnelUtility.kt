package com.pelvaro.client.Receiver.mvpn

import android.content.Context
import android.net.http.SslError
import android.os.Bundle
import android.os.Looper
import android.os.Messenger
import android.webkit.WebView
import android.webkit.WebViewClient
import app.cache.WebSaaSPolicyDocument
import resources.ResourceIds
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.StoreUtil
import com.pelvaro.mvpn.api.MicroVPNSDK
import com.pelvaro.mvpn.api.WorkspaceBundleConstants
import com.pelvaro.mvpn.api.WorkspaceBundleConstants.SplitTunnelMode
import com.pelvaro.mvpn.exception.MvpnException
import com.pelvaro.mvpn.exception.NetworkTunnelNotStartedException
import flags.FeatureFlags
import java.net.MalformedURLException
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.regex.Pattern
import org.koin.core.KoinComponent
import org.koin.core.inject

internal object TunnelUtility : KoinComponent {

    private val logger: Logger2 by inject()

    @JvmStatic
    fun canTunnel(): Boolean {
        // The repository is resolved on each call, so it reflects the store that is active at that
        // moment.
        val storeRepository: IStoreRepository by inject()
        val activeStore = StoreUtil.findActiveDefaultStore(storeRepository)
        return if (activeStore != null) {
            val featureFlags: FeatureFlags by inject()
            // No active store means tunnelling is off. Otherwise the flag is read per store
            // nickname and must not be null.
            featureFlags.isFeatureEnabled(ResourceIds.enable_micro_vpn, activeStore.nickname)!!
        } else false
    }

    @JvmStatic
    fun enableWebViewTunnel(context: Context, webView: WebView, client: WebViewClient?): Boolean {
        try {
            if (client != null) {
                // The client overload is used only when the caller supplies its own WebViewClient.
                MicroVPNSDK.enableWebViewObjectForNetworkTunnel(context, webView, client)
            } else {
                MicroVPNSDK.enableWebViewObjectForNetworkTunnel(context, webView)
            }
            return true
        } catch (e: NetworkTunnelNotStartedException) {
            logger.logWarning("MVPN-Workspace", "NetworkTunnelNotStartedException occurred while enabling WebView tunnelling, ${e.message}")
        } catch (e: MvpnException) {
            logger.logWarning("MVPN-Workspace", "MvpnException occurred while enabling WebView tunnelling, ${e.message}")
        }
        // Reached only when the SDK threw, so false means the WebView is not tunnelled.
        return false
    }

    private val hostPathPattern = Pattern.compile("^(\\*.)?(\\*.)?([^\\/\\s]+)(\\/\\*|\\/)?(.*)?$",
            Pattern.DOTALL)

    /**
     * Parses a tunnel pattern, extracting both the hostname and path portions (if they exist).
     * A null return indicates an invalid pattern.
     */
    @JvmStatic
    fun parseHostPattern(pattern: String): Pair<String?, String?>? {
        val hostPathMatcher = hostPathPattern.matcher(pattern)
        // An empty pattern or one that starts with '/' or whitespace fails to match and yields
        // null.
        return if (hostPathMatcher.find()) {
            val host = hostPathMatcher.group(3)
            val path = hostPathMatcher.group(5)
            Pair(host, path)
        } else {
            null
        }
    }

    @JvmStatic
    fun buildSplitTunnelConfig(webSaaSPolicyDocument: WebSaaSPolicyDocument): Pair<WorkspaceBundleConstants.SplitTunnelMode, Pair<ArrayList<String>?, ArrayList<String>>> {
        val mode: WorkspaceBundleConstants.SplitTunnelMode
        val positiveSet = HashSet<String>()
        val negativeSet = HashSet<String>()
        var wildcardPolicy: WebSaaSPolicyDocument.Policy? = null

        // Sort the host names from all of the tunnel policies.
        for (policy in webSaaSPolicyDocument.policies) {
            if (policy.patterns.size == 1 && "*/*" == policy.patterns[0]) {
                wildcardPolicy = policy
            } else {
                for (pattern in policy.patterns) {
                    // Patterns that do not parse, or have no host, are skipped rather than failing
                    // the whole config.
                    val hostPath = parseHostPattern(pattern!!) ?: continue
                    val host = hostPath.first ?: continue
                    val path = hostPath.second
                    if (policy.webSaaSPolicy.shouldTunnel() || !path.isNullOrEmpty()) {
                        // Tunneled hosts and hosts restricted to a specific path
                        // go in the negative set.
                        negativeSet.add(host)
                    } else {
                        // A host that is not tunnelled and has no path restriction is a candidate
                        // for exclusion from the tunnel.
                        positiveSet.add(host)
                    }
                }
            }
        }

        // A host in the negative set is never kept in the positive set.
        positiveSet.removeAll(negativeSet)

        // Second list: fixed WebSaaS hosts, plus the positive set in reverse mode.
        val negativeSet2: ArrayList<String> = arrayListOf("*.portal.example", "*.staging.example")
        // Stays null in OFF mode, where no host list is needed.
        var positiveSet2: ArrayList<String>? = null
        if (wildcardPolicy?.webSaaSPolicy?.shouldTunnel() == true) {
            // The wildcard policy tunnels all traffic.
            if (positiveSet.size > 0) {
                // Reverse split tunnel: the positive set is left out of the tunnel.
                mode = SplitTunnelMode.REVERSE
                // In REVERSE mode the excluded hosts appear in both returned lists.
                positiveSet2 = ArrayList(positiveSet)
                negativeSet2.addAll(positiveSet)
            } else {
                // Everything is tunnelled with no exceptions, so a wildcard with no excluded hosts
                // needs no split.
                mode = SplitTunnelMode.OFF
            }
        } else {
            // Split tunnel: only the negative set is tunneled.
            mode = SplitTunnelMode.ON
            // In ON mode the first list is the tunnelled hosts, not the positive set.
            positiveSet2 = ArrayList(negativeSet)
        }
        return Pair(mode, Pair(positiveSet2, negativeSet2))
    }

    @JvmStatic
    fun isOnMainThread(): Boolean {
        // Compares thread ids, so this works from any thread without a Handler.
        return Looper.getMainLooper().thread.id == Thread.currentThread().id
    }

    @JvmStatic
    fun isMitmSslError(error: SslError): Boolean {
        val primaryError = error.primaryError
        logger.logError("MVPN-Workspace", "isSSLErrorFromMITMProxy() called, primaryError : $primaryError")
        // Only untrusted-issuer errors can come from the tunnel proxy certificate. Expiry or
        // hostname errors always return false.
        if (primaryError == SslError.SSL_UNTRUSTED) {
            val sslCert = error.certificate

            val issuedToSubjectDN = sslCert.issuedTo.dName
            logger.logVerbose("MVPN-Workspace", "Issued to dName : $issuedToSubjectDN")

            try {
                // The X509 certificate is only reachable through the private field.
                val field = sslCert.javaClass.getDeclaredField("mX509Certificate")
                field.isAccessible = true
                // Only the leaf certificate is checked. The tunnel store must trust it directly,
                // not through intermediates.
                val x509Cert = field[sslCert] as X509Certificate

                val chain: Array<X509Certificate> = arrayOf(x509Cert)
                // Passing means the certificate was issued by the MicroVPN tunnel, so the SSL
                // error is caused by the tunnel rather than the server.
                MITMTrustManager.checkServerTrusted(chain, "generic")
                logger.logError("MVPN-Workspace", "MITM certificate error successfully verified")
                return true
            } catch (exp: CertificateException) {
                logger.logVerbose("MVPN-Workspace", "Not a MITM SSL certificate error. Got CertificateException while verifying cert chain")

            } catch (exp: IllegalAccessException) {
                logger.logWarning("MVPN-Workspace", "Got IllegalAccessException inside onReceivedSslError(), $exp")

            } catch (exp: NoSuchFieldException) {
                logger.logWarning("MVPN-Workspace", "Got NoSuchFieldException inside onReceivedSslError(), $exp")
            }
        }
        return false
    }

    @JvmStatic
    fun startTunnel(context: Context, messenger: Messenger, bundle: Bundle) {
        MicroVPNSDK.startTunnel(context, messenger, bundle)
    }

    @JvmStatic
    fun stopTunnel(context: Context) {
        MicroVPNSDK.stopTunnel(context)
    }

    private val wildcardUrlPattern = Pattern.compile("^(\\*.)?([^\\/\\s]+)(\\/\\S+)?$", Pattern.DOTALL)

    /**
     * If the specified URL matches the specified pattern, it returns the length of the matching
     * prefix of the URL.
     * Otherwise, it returns -1 to indicate no match.
     */
    fun matchPatternLength(caseSensitiveUrl: String, caseSensitivePattern: String): Int {
        // Both sides are lowercased so host and path comparisons ignore case.
        val url = caseSensitiveUrl.lowercase(Locale.getDefault())
        val pattern = caseSensitivePattern.lowercase(Locale.getDefault())
        try
        {
            val parsedUrl = URL(url)

            // The pattern '*/*' matches all urls.
            if (pattern == "*/*")
            {
                // 0 ranks the catch-all below every host or path match, which return positive
                // lengths.
                return 0
            }

            // A root path is treated as no path.
            val urlHost = parsedUrl.host
            val urlPath0 = parsedUrl.path
            var urlPath = if (urlPath0 == "/") null else urlPath0

            val matcher = wildcardUrlPattern.matcher(pattern)
            if (matcher.find())
            {
                val patternHostPrefix = matcher.group(1)
                val patternHost = matcher.group(2)!!
                var patternPath = matcher.group(3) ?: ""

                // A wildcard pattern matches the bare host as well as subdomains, since
                // endsWith("host.example") is true for "host.example" itself.
                val isSubDomainMatch = patternHostPrefix != null && urlHost.endsWith(patternHost)
                if (isSubDomainMatch || patternHostPrefix == null && urlHost == patternHost)
                {
                    if (!patternPath.isNullOrEmpty() && patternPath != "/*")
                    {
                        // Make path comparisons lax. We recognize the following path patterns:
                        // /path  - to tunnel /path and any below.
                        // /path* - to tunnel /path and /path* and any below.
                        // /path/ - to tunnel /path/ and any below.
                        // /path/*- to tunnel /path/ and any below.

                        // At this point the above are transformed as follows:
                        // /path -> /path/
                        // /path* -> /path
                        // /path/ -> /path/
                        // /path/* -> /path/

                        // After the transformations, the url path must start with the pattern path.
                        patternPath = when
                        {
                            patternPath.endsWith("/*") -> patternPath.substring(0,
                                    patternPath.length - 1)
                            patternPath.endsWith("*") -> patternPath.substring(0,
                                    patternPath.length - 1)
                            !patternPath.endsWith('/') -> "$patternPath/"
                            else -> patternPath
                        }

                        // A pattern path ending in '/' is compared against the url path with a trailing '/'.
                        if (patternPath.endsWith('/') && urlPath != null && !urlPath.endsWith('/'))
                        {
                            // Lets "/path" in the url match the pattern "/path/". Example: url
                            // path "/docs" becomes "/docs/".
                            urlPath = "$urlPath/"
                        }

                        return if (!urlPath.isNullOrEmpty() && urlPath.startsWith(patternPath))
                            // A longer result means a more specific pattern, so callers can pick
                            // the best of several matches.
                            patternHost.length + patternPath.length
                        else
                            -1
                    }
                    else
                    {
                        // matches the whole host; shorter than any path
                        // specific pattern
                        return patternHost.length
                    }
                }

                // pattern did not match url.
                return -1
            }

            // Not a valid pattern.
            return -1
        }
        catch (ex: MalformedURLException)
        {
            // An unparseable url is logged and treated as no match.
            AppLogger.info("MAMAppLogProvider", "MalformedURLException", ex.toString())
        }
        return -1
    }
}
