package device

/**
 * Reads the stored "managePolicyType": 0 when no policy lists stores, 1 when it lists exactly one,
 * 2 when it lists several (GoogleAdminStore writes it).
 */
object DeviceHelper {

    @JvmStatic
    fun isMultiStoreConfigured(mode: Int): Boolean = mode == 2

    @JvmStatic
    fun isNewStoreRequired(mode: Int): Boolean = mode == 1

    /**
     * Any policy store makes the stores managed.
     */
    @JvmStatic
    fun isManagedPolicy(mode: Int): Boolean = mode != 0

    @JvmStatic
    fun isRestrictedPolicy(mode: Int): Boolean = mode != 0
}
