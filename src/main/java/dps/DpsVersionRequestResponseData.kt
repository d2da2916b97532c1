package dps

import com.google.gson.annotations.SerializedName

/**
 * Represents the data exchanged for obtaining dps version
 */
data class DpsVersionRequestResponseData(
    @SerializedName("pop_fqdn") val popFqdn: String = "",
    val token: String = "",
    val customerId: String = "",
    val correlationId: String = "",
    val domain: String = "",
)
