/*
 * Carries a request's URL, optional byte body and optional headers. equals, hashCode and toString
 * are overridden so the body array is compared, hashed and printed by content rather than by array
 * reference.
 */
package contracts

import java.net.URL
import java.util.Arrays

data class HttpRequest(
        val url: URL,
        val body: ByteArray? = null,
        val headers: Map<String, String>? = null
) {
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as HttpRequest

                if (url != other.url) return false
                // Two null bodies count as equal, but a null body and an empty array do not.
                if (body != null) {
                        if (other.body == null) return false
                        if (!body.contentEquals(other.body)) return false
                } else if (other.body != null) return false
                if (headers != other.headers) return false

                return true
        }

        /**
         * Uses the same three fields as equals, so equal requests hash alike; a null body or null
         * headers contributes 0.
         */
        override fun hashCode(): Int {
                var result = url.hashCode()
                result = 31 * result + (body?.contentHashCode() ?: 0)
                result = 31 * result + (headers?.hashCode() ?: 0)
                return result
        }

        override fun toString(): String = "HttpRequest(url=$url, body=${Arrays.toString(body)}, headers=$headers)"
}
