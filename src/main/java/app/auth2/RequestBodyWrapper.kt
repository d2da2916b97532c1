/*
 * Streams an Apache HttpEntity as an OkHttp RequestBody, passing through its length and choosing
 * its media type.
 */
package app.auth2

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import org.apache.http.HttpEntity

internal class RequestBodyWrapper(private val entity: HttpEntity, private val contentType: String?) : RequestBody() {
    private val defaultContentType: MediaType? = MediaType.parse("application/octet-stream")
    /**
     * The media type is resolved once, in this order: the request's Content-Type header, then the
     * entity's own content type, then application/octet-stream. A value that cannot be parsed
     * gives a null media type.
     */
    private val resolvedContentType = when {
        null != contentType -> {
            MediaType.parse(contentType)
        }
        null != entity.contentType -> {
            MediaType.parse(entity.contentType.value)
        }
        else -> defaultContentType
    }

    override fun contentLength(): Long {
        // The entity's length is used as it is, so -1 tells OkHttp the length is unknown.
        return entity.contentLength
    }

    override fun contentType(): MediaType? {
        return resolvedContentType
    }

    override fun writeTo(sink: BufferedSink) {
        entity.writeTo(sink.outputStream())
    }
}
