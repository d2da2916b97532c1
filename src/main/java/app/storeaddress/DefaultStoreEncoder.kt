/*
 * Encodes a store address by passing it to the inherited getEncodedStore.
 */
package app.storeaddress

class DefaultStoreEncoder(): StoreEncoderBase(), StoreAddressEncoder {

    override fun encode(storeAddress: String) : String {
        return getEncodedStore(storeAddress)
    }

}
