package com.pelvaro.shield.crypto.exceptions

/**
 * Exception to signal that one or more mandatory parameters to Crypto package are not sent during init
 */
class CryptoInitFailedException : Exception("endpointDeviceId is required!")
