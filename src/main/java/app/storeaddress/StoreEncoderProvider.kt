/*
 * Hands every caller the same DefaultStoreEncoder, typed as a StoreAddressEncoder.
 */
package app.storeaddress

class StoreEncoderProvider {

    companion object{

        private val encoder = DefaultStoreEncoder()

        fun getEncoder() : StoreAddressEncoder {
            return encoder
        }

    }

}
