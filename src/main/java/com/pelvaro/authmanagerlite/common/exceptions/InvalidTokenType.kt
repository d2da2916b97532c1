package com.pelvaro.authmanagerlite.common.exceptions

/**
 * A fetched token of a type the flow cannot use.
 */
class InvalidTokenType(message: String?) : AMLException(message)
