package app.zalbelia.lease

/**
 * data object to keep number of items debug info
 */
data class DebugLeaseInfo(val storeId: String,
                          val keysCountOnServer: Int = 0, val leasesCountOnServer: Int = 0,
                          val keyMetadataCountOnDevice: Int = 0, val leaseMetadataCountOnDevice: Int = 0,
                          val keyFileCountOnDevice: Int = 0, val leaseFileCountOnDevice: Int = 0) {

}
