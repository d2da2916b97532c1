package com.pelvaro.authmanagerlite.common.exceptions

/**
 * A response whose content type is not the one expected.
 */
class UnexpectedResponseType(message: String?) : AMLException(message)
