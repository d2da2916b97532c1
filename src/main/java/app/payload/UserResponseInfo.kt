/*
 * Carries a response string plus an optional actionId and compromisedDevice value.
 */
package app.payload

data class UserResponseInfo(
    val response: String,
    val actionId: String?,
    val compromisedDevice: String?
)
