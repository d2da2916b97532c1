/*
 * Downloads the body at the given URL and parses it as a JSON object. Callers get null instead of
 * an exception when the fetch or the parse fails. Everything sits in the companion, so no instance
 * is ever needed.
 */
package app.payload

import com.pelvaro.client.Receiver.util.AppLogger
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection

class CasPublicIpProvider {
    companion object {
        val TAG = "CasPublicIPProvider"

        /**
         * Returns null after logging under TAG when the URL is malformed, the read raises any I/O
         * error, or the body is not a JSON object.
         */
        fun fetchCasJson(casUrl: String): JSONObject? {
            var casJson: JSONObject? = null
            try {
                val url = URL(casUrl)
                val connection: URLConnection = url.openConnection()
                val `is`: InputStream = connection.getInputStream()
                val charSet: String = connection.getContentEncoding() ?: "UTF-8"
                casJson = JSONObject(IOUtils.toString(`is`, charSet))
            } catch (ex: JSONException) {
                AppLogger.error(TAG, "Exception while creating connection with CAS URL " + ex.message)
            } catch (e: IOException) {
                AppLogger.error(TAG, "Exception while creating connection with CAS URL " + e.message)
            }
            return casJson
        }
    }
}
