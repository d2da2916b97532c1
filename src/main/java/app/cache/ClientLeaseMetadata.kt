package app.cache

/**
 * A resource's connection-lease metadata from the store: whether it may launch from a lease, its
 * launch preference, the lease type and version, and the resource key the lease is filed under.
 */
data class ClientLeaseMetadata(
    val launchPreference: String,
    val leaseSupported: Boolean,
    val leaseType: String,
    val leaseVersion: String,
    val resourceKey: String
)
