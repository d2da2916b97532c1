package com.pelvaro.shield.crypto.cryptohandle

/**
 * Defaults are id 0, persistent-key mode and one-byte arrays. The JWK string and endpoint RSA key
 * matter only when usePersistentKey is false, and persistentKeyName only when it is true.
 */
class CtxCryptoHandle {
    /**
     * cryptoHandleId: Encryption handler id required for all subsequent calls to the library
     */
    public var cryptoHandleId: Int = 0

    /**
     * Symmetric Key and nonce used by the handle
     */
    public var symmetricKey: ByteArray = ByteArray(1)

    /**
     * Boolean that indicates if the handle is using a persistent key or not
     */
    public var usePersistentKey: Boolean = true

    /**
     * Only valid when 'usePersistentKey' is set to 'false'. Contains the publicKey in JWK format
     */
    public var publicKeyJWKString: String = ""

    /**
     * Only valid when 'usePersistentKey' is set to 'false'. This key ensures only the desired endpoint can decrypt
     */
    public var endpointsFullRSAKey: ByteArray = ByteArray(1)

    /**
     *Only used when 'usePersistentKey' is set to 'true'. Contains the name of the persistent key used by the handler
     */
    public var persistentKeyName: ByteArray = ByteArray(1)
}
