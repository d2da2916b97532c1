/*
 * Holds a response's status code, message, headers, optional body and optional exception. equals
 * and hashCode compare and hash the body array by content rather than by reference.
 */
package contracts

data class HttpResponse(
        val statusCode: Int,
        val statusMessage: String,
        val headers: Map<String, String>,
        val body: ByteArray? = null,
        val exception: Throwable? = null
) {
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as HttpResponse

                if (statusCode != other.statusCode) return false
                if (statusMessage != other.statusMessage) return false
                if (headers != other.headers) return false
                // Two null bodies count as equal, but a null body and an empty array do not.
                if (body != null) {
                        if (other.body == null) return false
                        if (!body.contentEquals(other.body)) return false
                } else if (other.body != null) return false
                // Throwable uses reference equality unless a subclass overrides equals, so two
                // separately built exceptions usually compare unequal.
                if (exception != other.exception) return false

                return true
        }

        override fun hashCode(): Int {
                var result = statusCode
                result = 31 * result + statusMessage.hashCode()
                result = 31 * result + headers.hashCode()
                result = 31 * result + (body?.contentHashCode() ?: 0)
                // Mirrors the fields used in equals; each null optional field adds 0.
                result = 31 * result + (exception?.hashCode() ?: 0)
                return result
        }

        /**
         * Prints the status line, the exception and only the number of headers, leaving out header
         * values and the body.
         */
        override fun toString(): String =
                """HttpResponse:
            |status = $statusCode $statusMessage
            |exception = $exception
            |header count = ${headers.size}""".trimMargin()
}
