/*
 * Holds two nullable strings: an encoded form and a hashed form.
 */
package sdk.pendo.io.compose

internal data class EncodedAndHashed(
    val encoded: String?,
    val hashed: String?,
)
