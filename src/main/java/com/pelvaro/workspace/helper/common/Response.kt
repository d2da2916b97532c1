/*
 * Holds a result's status code, body, message, headers and category. Only the message is readable,
 * and HelperException uses it as its message. Equality and hashing cover all five fields.
 */
package com.pelvaro.workspace.helper.common

class Response(
    private val responseCode: Int,
    private val body: String?,
    private val message: String?,
    private val responseHeader: Map<String, List<String>>?,
    private val responseType: ResponseCategory
) {
    fun getMessage(): String? = message

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Response) return false

        return responseCode == other.responseCode &&
            body == other.body &&
            message == other.message &&
            responseHeader == other.responseHeader &&
            responseType == other.responseType
    }

    override fun hashCode(): Int {
        // Combines the fields with multiplier 31, and a null field adds 0. For example, code 200
        // with a null body gives 31*200+0 = 6200 after the next line.
        var result = responseCode
        result = 31 * result + (body?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (responseHeader?.hashCode() ?: 0)
        result = 31 * result + responseType.hashCode()
        return result
    }

    override fun toString(): String {
        return "Response(responseCode=$responseCode, body=$body, message=$message, responseHeader=$responseHeader, responseType=$responseType)"
    }
}
