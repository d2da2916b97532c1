package app.storeaddress

import org.apache.commons.codec.binary.Base64

/**
 * The store key as FeatureFlagManager builds it: the Base64 of the address's bytes.
 */
open class StoreEncoderBase {
    fun getEncodedStore(storeAddress: String): String = String(Base64.encodeBase64(storeAddress.toByteArray()))
}
