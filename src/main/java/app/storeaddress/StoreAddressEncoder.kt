package app.storeaddress

/**
 * Turns a store address into the key the feature flags are stored under.
 */
interface StoreAddressEncoder {
    fun encode(storeAddress: String): String
}
