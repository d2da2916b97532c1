package dps

import v8.c_2

/**
 * Represents the data exchanged for obtaining dps version
 */
data class DpsVersionRequestResponseData(
    @c_2("pop_fqdn") val popFqdn: String = "",
    val token: String = "",
    val customerId: String = "",
    val correlationId: String = "",
    val domain: String = "",
)
