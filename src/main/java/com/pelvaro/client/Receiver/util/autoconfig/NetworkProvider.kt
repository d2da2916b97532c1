package com.pelvaro.client.Receiver.util.autoconfig

import com.pelvaro.client.Receiver.util.autoconfig.utils.Result
import java.io.InputStream
import java.net.URL

/**
 * Fetches a configuration document over HTTPS and turns its body into a value.
 */
interface NetworkProvider {
    fun <T> httpGet(url: URL, deserializer: (InputStream) -> T): Result<T>
}
