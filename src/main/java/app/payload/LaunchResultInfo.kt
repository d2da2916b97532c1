/*
 * Pairs a result code string with its message, and equality compares both fields.
 */
package app.payload

data class LaunchResultInfo(
    val code: String,
    val message: String
)
