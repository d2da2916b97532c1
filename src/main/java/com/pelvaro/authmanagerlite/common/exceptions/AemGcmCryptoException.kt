package com.pelvaro.authmanagerlite.common.exceptions

/**
 * A token column that could not be encrypted or decrypted.
 */
class AemGcmCryptoException(message: String?, cause: Throwable?) : AMLException(message, cause)
