/*
 * Turns a session throwable into a short string key. SSL exceptions recognised by DialogManager
 * yield a key carrying their SSL SDK status. Other known exception types map to fixed or
 * module-specific keys, and anything else, null included, becomes SESSION_RUNTIME_ERROR.
 */
package app.analytics2

import com.pelvaro.cck.jsse.ssl.CitrixSSLException
import com.pelvaro.client.module.FatalModuleException
import com.pelvaro.client.module.vd.FatalVirtualDriverException
import com.pelvaro.client.module.vd.VirtualDriverException
import com.pelvaro.client.module.vd.thinwire.UnsupportedTwVersion
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver
import com.pelvaro.hdx.client.gui.DialogManager
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException
import com.pelvaro.hdx.client.session.StackException
import java.net.ConnectException

object ErrorKeyMapper {
    @JvmStatic
    fun toErrorKey(e: Throwable?): String {
        // SSL failures take precedence over every other exception type
        if (e != null && DialogManager.isSslException(e)) {
            val sslException: CitrixSSLException = DialogManager.asSslException(e)
            // The status is appended straight after SSL_SDK_ERROR with no separator, unlike the VD
            // and module keys, which put an underscore before the module name.
            return "SSL_SDK_ERROR${sslException.relatedSslsdkStatus}"
        }
        // Branches are tested top to bottom and the first matching type wins, so null falls
        // through to the else key.
        return when (e) {
            is ConnectException -> "CONNECTION_ERROR"
            is ProxyException -> e.errorKey.takeIf { !it.isNullOrEmpty() } ?: "PROXY_ERROR"
            is FatalVirtualDriverException -> "FATAL_VD_ERROR_${e.sourceModuleName}"
            is VirtualDriverException -> "VD_ERROR_${e.sourceModuleName}"
            is FatalModuleException -> "FATAL_MODULE_ERROR_${e.sourceModuleName}"
            is StackException -> e.errorKey.takeIf { !it.isNullOrEmpty() } ?: "STACK_ERROR"
            is TwTwoDriver.ThinWireModeUnsupportedException -> "TW_MODE_NOT_SUPPORTED_ERROR"
            is TwTwoDriver.ThinWireException -> "TW_ERROR"
            is UnsupportedTwVersion -> "EXC_UNSUPPORTED_TW1_VERSION"
            else -> "SESSION_RUNTIME_ERROR"
        }
    }
}
