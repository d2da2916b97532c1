/*
 * Describes one attached image: display name, content Uri and byte size.
 */
package com.pelvaro.client.Receiver.logger.data

import android.net.Uri

data class Image2(val name: String, val uri: Uri, val size: Long) {
    override fun toString(): String {
        return "Image(name=$name, uri=$uri, size=$size)"
    }
}
