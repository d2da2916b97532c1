/*
 * Decodes Base64 text using Android's default flags.
 */
package app.crypto2

import android.util.Base64

class Base64Utils {
    fun decodeBase64(data: String): ByteArray? = Base64.decode(data, Base64.DEFAULT)
}
